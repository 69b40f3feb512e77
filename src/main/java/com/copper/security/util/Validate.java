package com.copper.security.util;

public class Validate {
    /**
     * Throws IllegalStateException with the message when the condition is false.
     */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
