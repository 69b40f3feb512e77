/*
 * Maps an address-bar skin type and a resource slot to an Android resource id. getResource picks
 * one lookup table per skin, and each table answers slots 0 to 12. An unknown skin or slot throws
 * RuntimeException, so a new slot needs a case in all five tables. The same slot can name a color
 * in one table and a drawable in another, as slot 3 does, so a caller cannot assume one resource
 * type per slot.
 */
package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

public class AddressBarStyle {
	
	// skin types: 0 normal, 1 private, 2 unsafe, 3 warning, 256 night
	public static int getResource(int skinType, int resourceId) {
		// Example: getResource(256, 8) returns the dark refresh button, and getResource(4, 0)
		// throws.
		switch(skinType) {
		case 1:
			return getPrivateResource(resourceId);
		case 2:
			return getUnsafeResource(resourceId);
		case 3:
			return getWarningResource(resourceId);
		case 256:
			return getNightResource(resourceId);
		case 0:
			return getNormalResource(resourceId);
		default:throw new RuntimeException("AddressBarStyle getResource");
		}
	}
	
	/**
	 * Matches the private table in slots 0 to 4 and 12; slots 5 to 11 use the dark buttons and the
	 * night colors.
	 */
	static int getNightResource(int resourceId) {
		switch(resourceId) {	
		case 3:
			return R.color.address_bg_night;
		case 1:
			return R.drawable.address_mask_private;
		case 0:
			return R.drawable.address_bar_separate_private;
		case 4:
			return R.drawable.address_input_bar_bg_private;
		case 6:
			return R.drawable.kui_address_bar_sliding_menu_btn_dark;
		case 7:
			return R.drawable.kui_address_bar_stop_btn_dark;
		case 8:
			return R.drawable.kui_address_bar_refresh_btn_dark;
		case 9:
			return R.color.address_hotword_title_night;
		case 10:
			return R.color.address_hotword_1_night;
		case 11:
			return R.color.address_hotword_2_night;
		case 5:
			return R.color.text_dark_color;
		case 12:
			return R.drawable.download_icon_addressbar;
		default:throw new RuntimeException("AddressBarStyle getNightResource");
		}
	}

	/**
	 * Uses the unsafe toolbar buttons for slots 6 to 8 and the normal hotword colors for slots 9
	 * to 11, on the night background color of slot 3.
	 */
	static int getPrivateResource(int resourceId) {
		switch(resourceId) {
		case 3:
			return R.color.address_bg_night;
		case 1:
			return R.drawable.address_mask_private;
		case 0:
			return R.drawable.address_bar_separate_private;
		case 4:
			return R.drawable.address_input_bar_bg_private;
		case 6:
			return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
		case 7:
			return R.drawable.kui_address_bar_stop_btn_unsafe;
		case 8:
			return R.drawable.kui_address_bar_refresh_btn_unsafe;
		case 9:
			return R.color.address_hotword_title;
		case 10:
			return R.color.address_hotword_1;
		case 11:
			return R.color.address_hotword_2;
		case 5:
			return R.color.white;
		case 12:
			return R.drawable.download_icon_addressbar;
		default:throw new RuntimeException("AddressBarStyle getPrivateResource");
		}
	}
	
	/**
	 * Differs from the warning table only in slots 1, 3 and 4; every other slot is shared.
	 */
	static int getUnsafeResource(int resourceId) {
		switch(resourceId) {
		
		case 3:
			return R.drawable.address_security_unsafe_background;
		case 1:
			return R.drawable.address_mask_unsafe;
		case 0:
			return R.drawable.address_bar_separate;
		case 4:
			return R.drawable.address_input_bar_unsafe_bg;
		case 6:
			return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
		case 7:
			return R.drawable.kui_address_bar_stop_btn_unsafe;
		case 8:
			return R.drawable.kui_address_bar_refresh_btn_unsafe;
		case 9:
			return R.color.address_hotword_title;
		case 10:
			return R.color.address_hotword_1;
		case 11:
			return R.color.address_hotword_2;
		case 5:
			return R.color.white;
		case 12:
			return R.drawable.download_icon_addressbar;
		default:throw new RuntimeException("AddressBarStyle getUnsafeResource");
		}
	}
	
	/**
	 * Slot 3 here is a drawable background, while the normal and night tables return a color for
	 * it.
	 */
	static int getWarningResource(int resourceId) {
		switch(resourceId) {
		case 3:
			return R.drawable.address_security_warning_background;
		case 1:
			return R.drawable.address_mask_warning;
		case 0:
			return R.drawable.address_bar_separate;
		case 4:
			return R.drawable.address_input_bar_warning_bg;
		case 6:
			return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
		case 7:
			return R.drawable.kui_address_bar_stop_btn_unsafe;
		case 8:
			return R.drawable.kui_address_bar_refresh_btn_unsafe;
		case 9:
			return R.color.address_hotword_title;
		case 10:
			return R.color.address_hotword_1;
		case 11:
			return R.color.address_hotword_2;
		case 5:
			return R.color.white;
		case 12:
			return R.drawable.download_icon_addressbar;
		default:throw new RuntimeException("AddressBarStyle getWarningResource");
		}
	}
	
	/**
	 * Slots 3 and 4 return the same color resource, and slot 12 is the same drawable in every
	 * table.
	 */
	static int getNormalResource(int resourceId) {
		switch(resourceId) {
		case 3:
			return R.color.address_bg;
		case 1:
			return R.drawable.address_mask;
		case 0:
			return R.drawable.address_bar_separate;
		case 4:
			return R.color.address_bg;
		case 6:
			return R.drawable.kui_address_bar_sliding_menu_btn;
		case 7:
			return R.drawable.kui_address_bar_stop_btn;
		case 8:
			return R.drawable.kui_address_bar_refresh_btn;
		case 9:
			return R.color.address_hotword_title;
		case 10:
			return R.color.address_hotword_1;
		case 11:
			return R.color.address_hotword_2;
		case 5:
			return R.color.address_bar_text_color_black_bg;
		case 12:
			return R.drawable.download_icon_addressbar;
		default:throw new RuntimeException("AddressBarStyle getNormalResource");
		}
	}
	
}
