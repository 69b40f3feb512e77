package com.galvano.browser.utils;

import android.content.Context;
import android.provider.Settings;

public class BrightnessUtils {
    /**
     * The system screen brightness, 0 to 255; 128 when the setting cannot be read.
     */
    public static int getSystemBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }
}
