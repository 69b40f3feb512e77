/*
 * Shows a popup with a header row above a list of items, turning the item titles from string
 * resource ids into text, and hands the chosen entry's resource id to the listener, which must be
 * non-null.
 */
package com.galvano.browser.screen.controller;

import android.content.Context;
import android.view.View;

import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.BitmapUtils;

public class HomeMoreController {
	public interface ChoiceChangeListener {
		public void onSelect(int selectedItem);
	}

	public static void show(Context context, final int[] headerTitle, boolean[] headerState, final int[] itemTitle, boolean[] itemState,
			final ChoiceChangeListener listener, View anchor, int offsetX, int offsetY){
		final SmartPopupWindow popup = new SmartPopupWindow(context);
		popup.setListMode(2);
		String[] titles = new String[itemTitle.length];
		for(int i=0; i<itemTitle.length; i++){
			titles[i] = context.getString(itemTitle[i]);
		}
		popup.setItemsWithHeader(headerTitle, headerState, titles, itemState, 0, 0);
		popup.setItemSelectedWithHeaderListener(new SmartPopupWindow.KSmartPopupItemSelectedWithHeaderListener() {
			@Override
			public void onItemSelectedWithHeader(int pagePos, int pos) {
				// A pagePos of 0 means the header row, where pos indexes headerTitle. Any other
				// pagePos picks itemTitle[pagePos - 1], so pagePos 3 yields itemTitle[2].
				if(pagePos==0) {
					listener.onSelect(headerTitle[pos]);
				}else{
					listener.onSelect(itemTitle[pagePos-1]);
				}
			}
        });
		BitmapUtils.showPopup(popup, anchor, offsetX, offsetY, true);
	}
}
