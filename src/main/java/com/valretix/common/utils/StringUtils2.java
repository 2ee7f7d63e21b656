package com.valretix.common.utils;

/**
 * String checks that need no Android classes.
 */
public class StringUtils2 {

    private StringUtils2() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
