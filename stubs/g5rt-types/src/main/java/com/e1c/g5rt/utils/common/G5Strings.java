// Stub written for this project: string checks of the G5 runtime.
package com.e1c.g5rt.utils.common;

public final class G5Strings {

    private G5Strings() {
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
