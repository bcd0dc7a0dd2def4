/**
 * Содержит реализацию объекта G5, реализующего клиентский ECS, с помощью которого можно:<br>
 * * подключаться к ECS;<br>
 * * получать и отправлять сообщения.
 *
 */
module com.e1c.g5rt.appliedobjects.ecs.runtime {
	
	exports com.e1c.g5rt.appliedobjects.ecs.runtime;
	
	// Transitive so that callers see the annotation, value and common ECS types used in this
	// package's public signatures.
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.g5rt.types;
	requires transitive com.e1c.g5rt.appliedobjects.ecs.common;
	requires com.e1c.g5rt.appliedobjects.ecs.client;
	requires com.e1c.g5rt.appliedobjects.security.runtime;
	
}
