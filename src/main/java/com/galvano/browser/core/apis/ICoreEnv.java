package com.galvano.browser.core.apis;

import android.app.Activity;
import android.content.Context;

/**
 * The engine-wide side of the web core: cookies, stored data, visited pages and the factory that
 * makes tab views.
 */
public interface ICoreEnv {

	interface HistoryManager {
		void markVisited(String url);
	}

	interface VisitedLinks {
		void addUrl(String url);
	}

	interface BookmarkCache {
		void add(String url);
	}

	interface CacheManager {
		void clearCache();
	}

	interface IconDatabase {
		void open(String path);

		void close();
	}

	interface WebViewLifecycle {
		void pause();

		void resume();

		/**
		 * Drops the session state (session cookies) before private mode changes.
		 */
		void clearState();
	}

	/**
	 * Makes the tab-view factory for the activity. Later calls keep the first one.
	 */
	void init(Activity activity, boolean force);

	IKCookieManager getCookieManager();

	HistoryManager getHistoryManager();

	VisitedLinks getVisitedLinks();

	BookmarkCache getBookmarkCache();

	CacheManager getCacheManager();

	IconDatabase getIconDatabase();

	WebViewLifecycle getWebViewLifecycle();

	IKWebViewDataClear getDataClear(Context context);

	IKWebViewFactory getWebViewFactory();

	default IKWebViewFactory getProviderFactory() {
		return getWebViewFactory();
	}

	void setLoadsImagesAutomatically(boolean flag);

	void setSupportMultipleWindows(boolean flag);
}
