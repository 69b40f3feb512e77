package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

/**
 * Private mode's cookie and Local Storage snapshot: entering takes the snapshot, leaving drops the
 * cookies made since and puts the storage back. The work is CookieDbManager's.
 */
public class PrivateModeSupport {
	private final CookieDbManager manager;

	private PrivateModeSupport(CookieDbManager manager) {
		this.manager = manager;
	}

	public static boolean isSupported() {
		return CookieDbManager.isSupported();
	}

	public static PrivateModeSupport get(Context context) {
		return new PrivateModeSupport(CookieDbManager.getInstance(context));
	}

	public void setPrivate(boolean enable) {
		manager.scheduleOperation(enable);
	}
}
