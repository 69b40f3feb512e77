package com.galvano.browser.ui.widget;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Small feedback helpers for views.
 */
public class WidgetHelper {

	/**
	 * Marks a long press on v with the long-press haptic feedback. Safe to call off the UI thread.
	 */
	public static void performLongPressFeedback(final View v) {
		if (v == null) {
			return;
		}
		v.post(new Runnable() {
			@Override
			public void run() {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		});
	}
}
