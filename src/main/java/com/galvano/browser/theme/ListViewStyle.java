/*
 * Maps a list-view skin mode and a slot to a resource id. Slots 4 to 7 and 9 are answered here and
 * the rest go to BaseStyle, so slots 3, 8 and anything above 9 throw. getDividerSize converts half
 * a density-independent pixel to pixels through UIUtil.dipToPx.
 */
package com.galvano.browser.theme;

import android.content.Context;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.UIUtil;

public class ListViewStyle {
	
	// skin modes: 0 normal, 256 night
	public static int getResource(final int skinMode,final int resourceId) {
		switch(skinMode){
		case 0:
			return getNormalResource(resourceId);
		case 256:
			return getNightResource(resourceId);
		default:
			throw new RuntimeException("ListViewStyle getResource");
		}
	}
	
	public static int getDividerSize(final Context context) {
		return UIUtil.dipToPx(context, 0.5f);
	}
	
	/**
	 * In both modes, slot 4 returns the same drawable that BaseStyle gives for slot 2.
	 */
	static int getNightResource(final int resourceId) {
		switch(resourceId) {
		case 4:
			return R.drawable.address_background_private;
		case 5:
			return R.color.home_bg_color;
		case 6:
			return R.color.list_item_text_color_dark;
		case 7:
			return R.drawable.kui_list_divider_with_padding_dark;
		case 9:
			return R.drawable.sliding_item_img_right_dark;
		}
		
		return BaseStyle.getNightResource(resourceId);
	}
	
	static int getNormalResource(final int resourceId) {
		switch(resourceId) {
		case 4:
			return R.drawable.address_background;
		case 5:
			return R.color.white;
		case 6:
			return R.color.address_bar_text_color_black_bg;
		case 7:
			return R.drawable.kui_list_divider_with_padding;
		case 9:
			return R.drawable.sliding_item_img_right;
		}
		
		return BaseStyle.getNormalResource(resourceId);
	}
}
