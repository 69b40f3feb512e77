package com.galvano.browser.env;

/**
 * Fixed links and package names the screens open or check, with the build switches the debug
 * info shows.
 */
public class AppLinks {
	/**
	 * The browser's store page, opened in the store app.
	 */
	public static final String RATE_URL = "market://details?id=com.extreme.privacy.fast.xpbrowser";
	public static final String MARKET_LINK = RATE_URL;
	/**
	 * The same page as a web link, which opens with or without the store app.
	 */
	public static final String RATE_US_LINK = "https://play.google.com/store/apps/details?id=com.extreme.privacy.fast.xpbrowser";

	/**
	 * The platform browser, which holds the system bookmarks.
	 */
	public static final String bookmarkAppPackage = "com.android.browser";

	public static final boolean signCheck = true;
	public static final boolean crashLogReport = true;
}
