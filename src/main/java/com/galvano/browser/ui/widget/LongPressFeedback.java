package com.galvano.browser.ui.widget;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * The feedback a long press on a list row gives.
 */
public class LongPressFeedback {

    public static void perform(View view) {
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }
}
