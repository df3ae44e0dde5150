/*
 * Null-tolerant checks: isNotBlank counts whitespace-only text as blank; isNullOrEmpty counts only
 * zero length.
 */
package com.torrorex.platform;

/**
 * String checks.
 */
public class StringUtils {

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
