// Stub written for this project: the G5 type "Undefined" and its only value.
package com.e1c.g5rt.types.base;

public final class UndefinedG5Type {

    private UndefinedG5Type() {
    }

    /** The host's value "Undefined". */
    public enum UndefinedValue {
        INSTANCE
    }
}
