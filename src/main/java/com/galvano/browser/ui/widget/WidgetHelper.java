package com.galvano.browser.ui.widget;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Feedback for a long press that opens a menu or starts a drag.
 */
public class WidgetHelper {

    public static void performLongPressFeedback(View view) {
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }
}
