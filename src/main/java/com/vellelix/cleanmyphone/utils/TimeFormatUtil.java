/*
 * Formats a millisecond timestamp as a clock time in the device's default time zone, with
 * Locale.US keeping the AM/PM marker and the digits fixed; a new formatter is built on every call.
 */
package com.vellelix.cleanmyphone.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock times of a moment.
 */
public class TimeFormatUtil {

    /**
     * E.g. "02:05 PM".
     */
    public static String format12Hour(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(time));
    }

    /**
     * E.g. "14:05".
     */
    public static String format24Hour(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }
}
