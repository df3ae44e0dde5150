package com.torrorex;

/**
 * Conversions of loosely typed values, such as AMQP header values.
 */
public class Conv {

    /**
     * A number as int, anything else by parsing its text.
     */
    public static int asInteger(Object value) {
        if (value instanceof Number) {
            // Fractions are truncated and out-of-range values wrap, as intValue does.
            return ((Number) value).intValue();
        }
        // Null becomes "", so null and blank text both throw NumberFormatException.
        return Integer.parseInt(NS(value).trim());
    }

    /**
     * The value's text; null gives "".
     */
    public static String NS(Object value) {
        return value == null ? "" : value.toString();
    }
}
