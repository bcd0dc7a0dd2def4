/** Stub written for this project: the G5 types of the ECS objects. */
module com.e1c.g5rt.appliedobjects.ecs.common {
    exports com.e1c.g5rt.appliedobjects.ecs.common;

    requires transitive com.e1c.g5rt.types;
}
