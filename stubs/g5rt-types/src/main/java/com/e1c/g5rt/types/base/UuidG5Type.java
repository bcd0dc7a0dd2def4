// Stub written for this project: the G5 UUID type; only its empty value is used.
package com.e1c.g5rt.types.base;

import java.util.UUID;

public final class UuidG5Type {

    /** The all-zero UUID. */
    public static final UUID EMPTY_UUID = new UUID(0L, 0L);

    private UuidG5Type() {
    }
}
