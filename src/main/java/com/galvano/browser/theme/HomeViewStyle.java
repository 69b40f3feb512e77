/*
 * Maps a home-page skin mode and a resource slot to a resource id. Slots 4 to 9, 13 and 15 to 34
 * are answered here. Every other slot falls through to BaseStyle, which returns slots 0 to 2 and
 * throws for the rest, so slots 3, 10 to 12 and 14 throw. getDimAlpha is independent of the
 * tables.
 */
package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

public class HomeViewStyle {
	
	// skin modes: 0 normal, 256 night
	public static int getResource(final int skinMode,final int resourceId) {
		switch(skinMode){
		case 0:
			return getNormalResource(resourceId);
		case 256:
			return getNightResource(resourceId);
		default:
			throw new RuntimeException("HomeViewStyle getResource");
		}
	}
	public static float getDimAlpha(boolean isDim) {
		return isDim ? 0.7f : 1.0f;
	}
	
	/**
	 * Several slots share a resource: 5 and 32, 4 and 18, 9 and 25, 7 and 27, and 15, 28 and 31.
	 */
	static int getNightResource(final int resourceId) {
		switch(resourceId) {
		case 4:
			return R.color.home_bg_color;
		case 5:
		case 32:
			return R.drawable.kui_toolbar_window_night_24dp;
		case 6:
			return R.color.drag_grid_text_color;
		case 7:
			return R.color.home_page_title_night;
		case 8:
			return R.drawable.bookmark_default_icon_dark;
		case 9:
			return R.color.home_page_ad_action_btn_bg_night;
		case 13:
			return R.drawable.more_night;
		case 15:
			return R.color.home_page_title_btn_night;
		case 16:
			return R.drawable.kui_shortcut_add_night;
		case 17:
			return R.drawable.main_page_arrow_icon_night;
		case 18:
			return R.color.home_bg_color;
		case 19:
			return R.color.home_page_address_bar_night_bg;
		case 20:
			return R.color.home_page_address_bar_dividing_line_night;
		case 21:
			return R.color.home_page_address_bar_title_night;
		case 22:
			return R.drawable.main_page_widget_voice_icon_night;
		case 23:
			return R.color.home_page_ad_title_night;
		case 24:
			return R.color.home_page_ad_body_night;
		case 25:
			return R.color.home_page_ad_action_btn_bg_night;
		case 26:
			return R.color.home_page_ad_action_text_night;
		case 27:
			return R.color.home_page_title_night;
		case 28:
			return R.color.home_page_title_btn_night;
		case 29:
			return R.color.home_page_most_visit_item_title_night;
		case 30:
			return R.drawable.main_page_setting_icon_night;
		case 31:
			return R.color.home_page_title_btn_night;
		case 33:
			return R.color.white;
		case 34:
			return R.drawable.more_night_24dp;
		}
		
		// Reaching this line means the slot has no home-page entry; BaseStyle throws unless it is
		// 0 to 2.
		return BaseStyle.getNightResource(resourceId);
	}
	
	/**
	 * The pairings differ from the night table: slot 15 matches 7 and 27 here, not 28 and 31, and
	 * slot 26 shares white with 4 and 18. A change to one table therefore does not carry over to
	 * the other.
	 */
	static int getNormalResource(final int resourceId) {
		switch(resourceId) {
		case 4:
			return R.color.white;
		case 5:
		case 32:
			return R.drawable.kui_toolbar_window_24dp;
		case 6:
			return R.color.home_page_grid_text;
		case 7:
			return R.color.home_page_title;
		case 8:
			return R.drawable.bookmark_default_icon;
		case 9:
			return R.color.home_page_ad_action_btn_bg;
		case 13:
			return R.drawable.more;
		case 15:
			return R.color.home_page_title;
		case 16:
			return R.drawable.add;
		case 17:
			return R.drawable.main_page_arrow_icon;
		case 18:
			return R.color.white;
		case 19:
			return R.color.grey;
		case 20:
			return R.color.home_page_address_bar_dividing_line;
		case 21:
			return R.color.home_page_address_bar_title;
		case 22:
			return R.drawable.voice;
		case 23:
			return R.color.home_page_ad_title;
		case 24:
			return R.color.home_page_ad_body;
		case 25:
			return R.color.home_page_ad_action_btn_bg;
		case 26:
			return R.color.white;
		case 27:
			return R.color.home_page_title;
		case 28:
			return R.color.home_page_title_btn;
		case 29:
			return R.color.home_page_most_visit_item_title;
		case 30:
			return R.drawable.main_page_setting_icon;
		case 31:
			return R.color.home_page_title_btn;
		case 33:
			return R.color.black;
		case 34:
			return R.drawable.more_24dp;
		}
		
		return BaseStyle.getNormalResource(resourceId);
	}
}
