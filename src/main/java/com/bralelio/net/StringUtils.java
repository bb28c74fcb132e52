/*
 * Argument checks for the net package: each throws IllegalArgumentException naming the argument.
 */
package com.bralelio.net;

class StringUtils {

    static void throwIfNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    static void throwIfEmptyOrNull(String name, String value) {
        // The null check runs first, so length() is never called on null.
        throwIfNull(name, value);
        if (value.length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }
}
