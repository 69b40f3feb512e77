/*
 * Listens for clipboard changes and, when copy-to-open is enabled and the browser is not in the
 * foreground, pulls a web URL out of newly copied text and shows a floating QuickOpenView offering
 * to open it. start registers the listener, stop removes it, and hideQuickOpen dismisses a bar
 * that is showing. Copying the same text again is ignored through lastClipText. A bar that is
 * still showing is reused for the new URL rather than replaced.
 */
package com.galvano.browser.service;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.stats.WindowStats;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ClipboardMonitor {
	
	static final String logTag = "a";

	private ClipboardManager clipboardManager;
	private QuickOpenView quickOpenView;
	private ClipChangeListener clipListener;
	private Context context;
	private String lastClipText;

	public ClipboardMonitor(Context context) {
		this.context = context;
	}

	/**
	 * A failure here is only logged. If the manager lookup itself fails it stays null, and stop
	 * then has nothing to remove.
	 */
	public void start() {
		try {
			clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipListener = new ClipChangeListener(clipboardManager);
			clipboardManager.addPrimaryClipChangedListener(clipListener);
			Log.i(logTag, ClipboardMonitor.class.getSimpleName() + " onCreate");
		} catch (Exception e) {
			DebugLog.log(logTag, e.toString());
		}
	}

	public void hideQuickOpen(){
		if(quickOpenView!=null && quickOpenView.isShowing()){
			quickOpenView.dismiss();
		}
	}

	class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
		
		private ClipboardManager clipboard;

		ClipChangeListener(ClipboardManager clipboard) {
			this.clipboard = clipboard;
		}

		@Override
		public void onPrimaryClipChanged() {
			// With the preference off the change is ignored, and a warning is logged because the
			// listener is still registered.
			if (!AppPreferences.getInstance(context).isCopyToOpen()) {
				BrowserLogger.warn(logTag, "[Error] Clipboard listerner should be unregistered.");
				return;
			}
			
			// No bar is offered while the browser itself is in front.
			if (isBrowserForeground()) {
				return;
			}
			
			ClipData clip = clipboard.getPrimaryClip();
			if (clip == null) {
				return;
			}
			
			// Only the first clip item is examined.
			ClipData.Item item = clip.getItemAt(0);
			if (item.getText() == null) {
				return;
			}

			String clipData = item.getText().toString().trim();
			// lastClipText is updated before URL extraction, so copying the same non-URL text
			// again is also skipped.
			if(!TextUtils.isEmpty(clipData) && !clipData.equals(lastClipText)){
				lastClipText = clipData;
				String url = CommonUtils.extractWebUrl(lastClipText);
				if(TextUtils.isEmpty(url)){
					return;
				}
				Pattern wepPattern = Patterns.WEB_URL;
				// The extracted URL must match Patterns.WEB_URL as a whole, not just contain a
				// match.
				if(wepPattern.matcher(url).matches()){
					showQuickOpen(url);
				}
			}
		}
	}
	


	protected void showQuickOpen(String clipUrl) {
		// A bar that is still showing gets the new URL; otherwise a fresh view, which adds its own
		// window, is built.
		if (quickOpenView == null || !quickOpenView.isShowing()) {
			quickOpenView = new QuickOpenView(context);
		}
		quickOpenView.setData(clipUrl);
		WindowStats.reportWindow((byte) 7, (byte) 1, (byte) 0);
	}

	// Returns true if this browser is one of the foreground packages.
	protected boolean isBrowserForeground() {
		String[] pkgList = getForegroundPackages();
		for (String activePkg : pkgList) {
			// Besides this app's own package, a second fixed package name also counts as the
			// browser.
			if (activePkg !=null && (activePkg.equals(context.getPackageName()) || activePkg.equals("com.galvano.browser_fast"))){
				return true;
			}
		}
		return false;
	}

	private String[] getForegroundPackages() {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> result = am.getRunningAppProcesses();
		Set<String> pkgList = new HashSet<String>();
		for (ActivityManager.RunningAppProcessInfo processInfo : result) {
			// Only processes at IMPORTANCE_FOREGROUND count. The set drops package names shared by
			// several processes.
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				pkgList.addAll(Arrays.asList(processInfo.pkgList));
			}
		}
		return pkgList.toArray(new String[pkgList.size()]);
	}

	public void stop() {
		Log.i(logTag, ClipboardMonitor.class.getSimpleName() + " onDestroy");
		if (clipboardManager != null && clipListener != null) {
			clipboardManager.removePrimaryClipChangedListener(clipListener);
		}
	}

}
