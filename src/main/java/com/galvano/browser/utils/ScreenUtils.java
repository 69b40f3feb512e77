package com.galvano.browser.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class ScreenUtils {
    private static final ScreenUtils instance = new ScreenUtils();

    public static ScreenUtils getInstance() {
        return instance;
    }

    /**
     * True while the activity shares the screen in multi-window mode (API 24 on). Its window is
     * then shorter than the screen, so the root and visible-frame heights no longer tell whether
     * the keyboard is open.
     */
    public boolean isLayoutSuppressed(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context instanceof Activity
                && ((Activity) context).isInMultiWindowMode();
    }
}
