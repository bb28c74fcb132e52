package com.bralelio.util;

public class StringUtils {

    /** "name" gives "Name"; an empty or null string is returned as it is. */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        // Only the first character changes, so "pushID" gives "PushID".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
