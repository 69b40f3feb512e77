/*
 * Closes a Cursor unless it is null or already closed, and ignores any exception the close throws.
 */
package com.galvano.browser.utils;

import android.database.Cursor;

public class CursorUtils {
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
