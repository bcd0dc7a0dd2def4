/**
 * Stub written for this project: the G5 value types, byte strings and utilities that the ECS
 * runtime uses. The two libraries of the runtime's public API come with it.
 */
module com.e1c.g5rt.types {
    exports com.e1c.g5rt.types;
    exports com.e1c.g5rt.types.vals;
    exports com.e1c.g5rt.types.base;
    exports com.e1c.g5rt.types.collections.iface;
    exports com.e1c.g5rt.bytes;
    exports com.e1c.g5rt.utils.common;

    requires transitive streamsupport;
    requires transitive org.threeten.bp;
}
