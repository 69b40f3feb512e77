package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Colours of the main screen. Slot 4 is the mask laid over the address bar while it slides
 * between the home page and a web page, so it takes the bar's own background colour.
 */
public class ThemeColors {
	// skin modes: 0 normal, 256 night
	public static int getColor(int skinMode, int resourceId) {
		switch (resourceId) {
		case 4:
			return skinMode == 256 ? R.color.address_bg_night : R.color.address_bg;
		default:
			throw new RuntimeException("ThemeColors getColor");
		}
	}
}
