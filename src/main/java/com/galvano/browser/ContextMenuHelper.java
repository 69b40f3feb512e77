/*
 * Builds and shows a long-press menu for the current page's hit-test result, then turns the user's
 * choice into controller commands and usage reports. onCreateContextMenu reads the hit result
 * stored as a tag on the controller's web-view holder. It picks the item list and the menuType,
 * menuSource and menuScope values from the result type and the incognito state. It then shows a
 * SmartListDialog whose click listener dispatches on the chosen string resource id. Those three
 * values are fields of this helper read when a click arrives, so each new menu overwrites what any
 * earlier dialog's listener sees.
 */
package com.galvano.browser;

import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.stats.WindowStats;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.ui.smart.widget.SmartListDialog;
import com.galvano.browser.ui.widget.WidgetHelper;
import com.galvano.browser.utils.ClipboardUtils;

import java.util.HashMap;

/**
 * One helper serves one MainController and keeps per-menu state between building the dialog and
 * handling the click.
 */
class ContextMenuHelper{

	/**
	 * menuScope and menuSource are passed unchanged as the first and third arguments of every
	 * WindowStats.reportWindow call made for this menu.
	 */
	private byte menuSource;
	private byte menuScope;

	/**
	 * String resource ids to list, in display order; the chosen id comes back through the item
	 * view's tag, so these ids also act as the command keys in the listener.
	 */
	private Integer[] menuItems;
	/**
	 * Set to 1, 2 or 3 by the three handled hit types; only the share branch of the listener reads
	 * it.
	 */
	private int menuType;

	private final MainController controller;
	public ContextMenuHelper(MainController controller) {
		this.controller = controller;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The hit result must already be stored on the holder view under this tag; its extra
		// string becomes url, which the listener captures and uses in most branches.
		final AbstractKWebView.HitTestResult result = (AbstractKWebView.HitTestResult)
				controller.getWebViewHolder().getTag(2146435073);
				final int type = result.getType();
				final String url = result.getExtra();
				// Reset for every menu so an earlier menu's values don't carry into reports;
				// incognito raises menuScope to 9 in each handled case.
				menuSource = 127;
				menuScope = 8;
				switch (type) {
				case 7: // link
					if (TabSwitchController.isIncognito()) {
						menuScope = 9;
						if (url != null && url.length() > 0 && !url.equals("about:blank")) {
							menuItems = new Integer[]{
									R.string.contextmenu_open_incognito_newtab,
									R.string.contextmenu_open_incognito_back,
									R.string.contextmenu_copy_curlink,
									R.string.contextmenu_share};
						} else {
							menuItems = new Integer[]{
									R.string.contextmenu_open_incognito_newtab,
									R.string.contextmenu_open_incognito_back,
									R.string.contextmenu_copy_curlink};
						}
					} else {
						// Same rule as the incognito branch, split over two tests: null, empty and
						// about:blank all give the four-item list without share.
						if (url != null && url.length() > 0) {
							if (!url.equals("about:blank")) {
								menuItems = new Integer[]{R.string.contextmenu_openlink_newtab,R.string.contextmenu_openlink_back,
										R.string.contextmenu_open_in_incognito_tab,R.string.contextmenu_copy_curlink,R.string.contextmenu_share};
							}else{
								menuItems = new Integer[]{R.string.contextmenu_openlink_newtab,R.string.contextmenu_openlink_back,
										R.string.contextmenu_open_in_incognito_tab,R.string.contextmenu_copy_curlink};
							}
						}else{
							menuItems = new Integer[]{R.string.contextmenu_openlink_newtab,R.string.contextmenu_openlink_back,
									R.string.contextmenu_open_in_incognito_tab,R.string.contextmenu_copy_curlink};
						}
					}
					menuType = 1;
					menuSource = 5;
					break;
				// Image entries use menuType 2 and image links 3, which the share branch checks.
				case 5: // image
					if (TabSwitchController.isIncognito()) {
						menuScope = 9;
						// Incognito replaces the plain new-tab and background entries and the
						// open-in-incognito entry with incognito new-tab and background entries,
						// giving five items instead of six.
						menuItems = new Integer[]{R.string.contextmenu_image_viewed,
								R.string.contextmenu_save_image,
								R.string.contextmenu_openpic_incognito_newtab,
								R.string.contextmenu_openpic_incognito_back, R.string.contextmenu_img_share};
					} else {
						menuItems = new Integer[] {
								R.string.contextmenu_image_viewed,
								R.string.contextmenu_save_image,
								R.string.contextmenu_open_newtab,
								R.string.contextmenu_open_back,
								R.string.contextmenu_openpic_in_incognito_tab,
								R.string.contextmenu_img_share };
					}
						menuType = 2;
						menuSource = 4;
					break;
				case 8: // image link
					if (TabSwitchController.isIncognito()) {
						menuScope = 9;
						// Six items here; the non-incognito list adds
						// contextmenu_open_in_incognito_tab, giving seven.
						menuItems = new Integer[] {
								R.string.contextmenu_view_pic,
								R.string.contextmenu_save_pic,
								R.string.contextmenu_openpiclink_incognito_newtab,
								R.string.contextmenu_openpiclink_incognito_back,
								R.string.contextmenu_copypiclink,
								R.string.contextmenu_img_share };
					} else {
						menuItems = new Integer[] {
								R.string.contextmenu_view_pic,
								R.string.contextmenu_save_pic,
								R.string.contextmenu_openpiclink_newtab,
								R.string.contextmenu_openpic_back,
								R.string.contextmenu_open_in_incognito_tab,
								R.string.contextmenu_copypiclink,
								R.string.contextmenu_img_share };
					}
					menuType = 3;
					menuSource = 6;
					break;
				}

				// The listener below closes over dialog and url and reads this helper's fields at
				// click time.
				final SmartListDialog dialog = new SmartListDialog(controller.getActivity());
				dialog.setChoiceItems(menuItems,new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Dismissed first, so the dialog closes even when there is no current web
						// view and the click is then dropped.
						dialog.dismiss();
						// The chosen entry's string id is read from the item view tag under
						// R.id.tag_id; each case below matches ids placed in menuItems.
						final int res = (Integer) v.getTag(R.id.tag_id);
						KWebView tmpWebView = controller.getCurrentWebView();
						if (null == tmpWebView) return;
						// The map carries the current web view and arg1 carries the chosen id;
						// this message is passed by the image-link new-tab, background,
						// incognito-tab, copy and fallback share cases, while the others pass url
						// or nothing.
						HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("_web_view_", tmpWebView);
						Message msg = controller.getHandler().obtainMessage(102, res, 0,map);
						switch (res) {
						// Link and image new-tab entries send command 9 with url; the report uses
						// second code 9, the same as the image-link new-tab case.
						case R.string.contextmenu_openlink_newtab:
							// just fall through
						case R.string.contextmenu_openpic_incognito_newtab:
							// just fall through
						case R.string.contextmenu_open_incognito_newtab:
							// just fall through
						case R.string.contextmenu_open_newtab:
							controller.sendCommand(9,url);
							WindowStats.reportWindow(menuScope,(byte) 9,menuSource);
							break;
						// Background entries for links and images call openInBackground with url
						// directly and report second code 10.
						case R.string.contextmenu_open_back:
							// just fall through
						case R.string.contextmenu_openlink_back:
							// just fall through
						case R.string.contextmenu_open_incognito_back:
							// just fall through
						case R.string.contextmenu_openpic_incognito_back:
							controller.openInBackground(url);
							WindowStats.reportWindow(menuScope,(byte) 10,menuSource);
							break;
						case R.string.contextmenu_favorite:
							controller.sendCommand(16);
							break;
						case R.string.contextmenu_unfavor:
							controller.sendCommand(17);
							break;
						case R.string.contextmenu_blank:
							controller.sendCommand(15);
							break;
						// Image-link new-tab entries pass the message built above instead of url
						// to command 10.
						case R.string.contextmenu_openpiclink_incognito_newtab:
							// just fall through
						case R.string.contextmenu_openpiclink_newtab:
							controller.sendCommand(10,msg);
							WindowStats.reportWindow(menuScope,(byte) 9,menuSource);
							break;
						// Image-link background opens go through the web view's requestImageRef
						// with the message rather than openInBackground.
						case R.string.contextmenu_openpic_back:
							// just fall through
						case R.string.contextmenu_openpiclink_incognito_back:
							tmpWebView.requestImageRef(msg);
							WindowStats.reportWindow(menuScope,(byte) 10,menuSource);
							break;
						case R.string.contextmenu_open_in_incognito_tab:
							controller.sendCommand(20,msg);
							WindowStats.reportWindow(menuScope,(byte) 11,menuSource);
							break;
						case R.string.contextmenu_openpic_in_incognito_tab:
							controller.sendCommand(22,url);
							WindowStats.reportWindow(menuScope,(byte) 11,menuSource);
							break;
						// Link copy writes url straight to the clipboard, while image-link copy
						// sends command 11 with the message and a false flag; both report second
						// code 12.
						case R.string.contextmenu_copy_curlink:
							ClipboardUtils.copyToClipboard(controller.getActivity(),url);
							WindowStats.reportWindow(menuScope,(byte) 12,menuSource);
							break;
						case R.string.contextmenu_copypiclink:
							controller.sendCommand(11,msg,Boolean.valueOf(false));
							WindowStats.reportWindow(menuScope,(byte) 12,menuSource);
							break;
						// Save entries send command 14 and view entries command 13, both with url,
						// for images and image links alike.
						case R.string.contextmenu_save_image:
							// just fall through
						case R.string.contextmenu_save_pic:
							controller.sendCommand(14,url);
							WindowStats.reportWindow(menuScope,(byte) 8, menuSource);
							break;
						case R.string.contextmenu_image_viewed:
							// just fall through
						case R.string.contextmenu_view_pic:
							controller.sendCommand(13, url);
							WindowStats.reportWindow(menuScope,(byte) 7, menuSource);
							break;
						case R.string.contextmenu_img_share:
							controller.sendCommand(23, url);
							WindowStats.reportWindow(menuScope,(byte) 14, menuSource);
							break;
						// Share picks its command from menuType: 1 and 2 send 18 with url, 0 sends
						// 19, and any other value sends 12 with the message. Only the link lists
						// contain contextmenu_share, and they set menuType 1.
						case R.string.contextmenu_share:
							if (menuType == 2) {
								controller.sendCommand(18, url);
							} else if (menuType == 1) {
								controller.sendCommand(18, url);
							} else if (menuType == 0) {
								controller.sendCommand(19);
							} else {
								controller.sendCommand(12, msg);
							}
							WindowStats.reportWindow(menuScope,(byte) 13, menuSource);
							break;
						}
					}
				});
				// Long-press feedback is given before the dialog appears.
				WidgetHelper.performLongPressFeedback(v);
				// A RuntimeException from show is printed and swallowed, and the open report with
				// second code 1 is sent only when show returns normally.
				try {
					dialog.show();
					WindowStats.reportWindow(menuScope, (byte) 1, menuSource);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
	}

	/**
	 * The four options-menu callbacks do nothing and report the event as handled by returning
	 * true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		return true;
	}

}
