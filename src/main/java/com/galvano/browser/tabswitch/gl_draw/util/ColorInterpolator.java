package com.galvano.browser.tabswitch.gl_draw.util;

import android.animation.ArgbEvaluator;

/**
 * Blends two ARGB colours channel by channel.
 */
public class ColorInterpolator {

	private static final ArgbEvaluator evaluator = new ArgbEvaluator();

	/**
	 * fraction 0 gives from, 1 gives to.
	 */
	public static int interpolate(int from, int to, float fraction) {
		return (Integer) evaluator.evaluate(fraction, from, to);
	}
}
