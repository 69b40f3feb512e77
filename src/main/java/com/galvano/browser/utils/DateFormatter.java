/*
 * Formats epoch milliseconds with the given SimpleDateFormat pattern, using a new formatter on
 * each call.
 */
package com.galvano.browser.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static String formatTime(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(timeMillis));
    }
}
