/*
 * Holds the slots shared by the other style tables: getResource picks night (256) or normal (0)
 * and throws for any other mode or for a slot outside 0 to 2. Night swaps the black and white of
 * slots 0 and 1, with black_eighty_alpha for slot 1. HomeViewStyle and ListViewStyle fall back to
 * these tables.
 */
package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

public class BaseStyle {
	// skin modes: 0 normal, 256 night
	public static int getResource(int skinMode, int resourceId) {
		switch(skinMode){
		case 256:
			return getNightResource(resourceId);
		case 0:
			return getNormalResource(resourceId);
		default: 
			throw new RuntimeException("BaseStyle getResource");
		}
	}
	
	static int getNightResource(int resourceId) {
		switch(resourceId){
		case 0:
			return R.color.white;
		case 1:
			return R.color.black_eighty_alpha;
		case 2:
			return R.drawable.address_background_private;
		default:
			throw new RuntimeException("BaseStyle getNightResource");
		}
	}
	
	static int getNormalResource(int resourceId) {
		switch(resourceId) {
		case 0:
			return R.color.black;
		case 1:
			return R.color.white;
		case 2:
			return R.drawable.address_background;
		default:
			throw new RuntimeException("BaseStyle getNormalResource");
		}
	}
}
