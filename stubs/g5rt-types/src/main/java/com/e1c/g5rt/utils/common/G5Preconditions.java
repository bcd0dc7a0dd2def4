// Stub written for this project: argument checks of the G5 runtime.
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {

    private G5Preconditions() {
    }

    /** Throws IllegalArgumentException with the message when the value is null or empty. */
    public static void checkIsNotNullOrEmpty(String value, String message) {
        if (!G5Strings.isNotNullOrEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws IllegalArgumentException with the message when the value is null. */
    public static void checkArgumentNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
