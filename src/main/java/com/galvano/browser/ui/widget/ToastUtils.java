package com.galvano.browser.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Display Toast.
 *
 */
public class ToastUtils {
    /**
     * One toast is shared by the showLong calls, so a new text replaces the one on screen instead
     * of queueing behind it.
     */
    private static Toast toast;

    /**
     * Shows a new short toast with the given string resource.
     */
    public static void showShort(Context context, int strId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getResources().getString(strId), true);
    }

    /**
     * Shows a new short toast with the given text.
     */
    public static void showShort(Context context, String string) {
        if (context == null) {
            return;
        }
        showToast(context, string, true);
    }

    /**
     * Shows the given string resource in the shared toast with a long duration.
     */
    public static void showLong(Context context, int strId) {
        if (context == null) {
            return;
        }
        // This passes false, which selects the long duration.
        showReusableToast(context, context.getResources().getString(strId), false);
    }

    /**
     * Shows the given text in the shared toast with a long duration.
     */
    public static void showLong(Context context, String content) {
        if (context == null) {
            return;
        }
        showReusableToast(context, content, false);
    }

    /**
     * Shows a new toast, short if {@code delay} is true, long otherwise.
     */
    private static void showToast(Context context, String string, boolean delay) {
        // Here true means LENGTH_SHORT and false means LENGTH_LONG.
        if (delay) {
            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, string, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the text in the shared toast, creating it on first use;
     * short if {@code delay} is true, long otherwise.
     */
    private static void showReusableToast(Context context, String content, boolean delay) {
        int duration = delay ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        if (toast == null) {
            // The shared toast is built from the application context of the first caller and
            // keeps it for every later call.
            toast = Toast.makeText(context.getApplicationContext(), content, duration);
        } else {
            toast.setText(content);
            toast.setDuration(duration);
        }
        toast.show();
    }
}
