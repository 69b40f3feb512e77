/*
 * Reports whether Build.BRAND is exactly "samsung" (case-sensitive). The answer is computed once
 * and cached as -1 for unknown, 0 for no and 1 for yes.
 */
package com.galvano.browser.utils;

import android.os.Build;

public class SamsungDevice {
    private static int cachedSamsung = -1;

    public static boolean isSamsung() {
        if (cachedSamsung == -1) {
            cachedSamsung = "samsung".equals(Build.BRAND) ? 1 : 0;
        }
        return cachedSamsung == 1;
    }
}
