// Stub written for this project: an immutable string of bytes.
package com.e1c.g5rt.bytes;

public final class ByteString {

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Wraps the array without copying; the caller no longer changes it. */
    public static ByteString wrap(byte[] bytes) {
        return new ByteString(bytes);
    }

    /** A copy of the bytes. */
    public byte[] toByteArray() {
        return bytes.clone();
    }
}
