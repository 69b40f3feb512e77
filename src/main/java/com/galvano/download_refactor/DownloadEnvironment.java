package com.galvano.download_refactor;

import android.content.Context;

import com.galvano.browser.BrowserApp;

/**
 * Where download code gets its context.
 */
public class DownloadEnvironment {
	public static Context getContext() {
		return BrowserApp.getAppContext();
	}
}
