/*
 * Builds the bar that offers to make this app the default browser. Confirming opens the system's
 * default-apps settings, and showing the bar marks the tip state shared through
 * InfoBarController.tipState, whose isDue check decides whether later calls build the bar at all.
 */
package com.galvano.browser.content.widget.infobar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * The bars the main screen offers by itself.
 */
public class InfoBars {

	/**
	 * The bar asking to make this the default browser, or null when it already is, or the tip
	 * has had its turn (see InfoBarController.tipState).
	 */
	public static InfoBar createDefaultBrowserBar(final Activity activity) {
		// A null activity, a tip that is not due, or this app already being the default handler
		// each yield null, so callers must check the result before showing it.
		if (activity == null || !InfoBarController.tipState.isDue() || isDefaultBrowser(activity)) {
			return null;
		}
		BottomInfoBar bar = new BottomInfoBar(null, activity, InfoBar.InfoBarType.DefaultBrowser);
		bar.configure(BottomInfoBar.BarLayout.CONTENT_ONLY,
				activity.getString(R.string.infobar_default_browser_message),
				activity.getString(R.string.infobar_default_browser_later),
				activity.getString(R.string.infobar_default_browser_set), 0, null, null);
		bar.setListener(new BottomInfoBar.BottomInfoBarListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onConfirm(View v) {
				try {
					// When no activity handles this action, the exception is only printed, and
					// confirming has no visible effect.
					activity.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		bar.setShowListener(new InfoBarOnShowListener() {
			@Override
			public void onShow(InfoBar infoBar, boolean beginCycle) {
				InfoBarController.tipState.markShown();
			}
		});
		return bar;
	}

	private static boolean isDefaultBrowser(Activity activity) {
		// Resolves the default handler for a bare http view intent; no resolved activity, or a
		// package other than this app's, gives false.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		ResolveInfo info = activity.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null
				&& activity.getPackageName().equals(info.activityInfo.packageName);
	}
}
