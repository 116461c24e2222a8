/*
 * Static helpers: a random UUID string, and checks that treat null and a zero-length string alike
 * as empty.
 */
package com.callalin.platform.store.internal;

import java.util.UUID;

public class Utility {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
