package com.galvano.browser.tabswitch;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;

/**
 * Fling physics for the card gallery, the same deceleration curve the platform scrollers use:
 * how far a fling at a given velocity travels, and how long a fling over a distance lasts.
 */
public class TabSwitchUtils {

	private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
	private static final float INFLEXION = 0.35f;

	/**
	 * Distance in pixels (not signed) a fling at velocity (pixels per second) travels.
	 */
	public static double getFlingOffset(Context context, int velocity) {
		if (velocity == 0) {
			return 0.0;
		}
		double coefficient = frictionCoefficient(context);
		double l = Math.log(INFLEXION * Math.abs(velocity) / coefficient);
		return coefficient * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * l);
	}

	/**
	 * Milliseconds a fling that travels distance pixels lasts.
	 */
	public static long getFlingDuration(Context context, float distance) {
		if (distance <= 0) {
			return 0L;
		}
		double coefficient = frictionCoefficient(context);
		return (long) (1000.0 * Math.pow(distance / coefficient, 1.0 / DECELERATION_RATE));
	}

	private static double frictionCoefficient(Context context) {
		float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		double physical = SensorManager.GRAVITY_EARTH * 39.37 * ppi * 0.84;
		return ViewConfiguration.getScrollFriction() * physical;
	}
}
