/*
 * Keeps a single process-wide queue of recently used views, ordered from oldest to newest and
 * capped by a limit taken from settings.
 */
package com.galvano.browser.core.kandroidwebview;

import com.galvano.browser.model.impl.BrowserSettingsModel;

import java.util.LinkedList;
import java.util.Queue;

public class WebViewRecycler {

	private Queue<ElementWebView> recentViews = new LinkedList<ElementWebView>();

	/**
	 * The constructor replaces the initial 10 with the value from settings.
	 */
	public int maxSize = 10;

	private static final WebViewRecycler instance = new WebViewRecycler();

	private WebViewRecycler() {
		maxSize = BrowserSettingsModel.getInstance().getWebViewRefCacheMax();
	}

	public static WebViewRecycler getInstance() {
		return instance;
	}

	/**
	 * Moves the view to the newest end. Once the size reaches maxSize, the oldest is dropped, so
	 * with maxSize 10 the queue keeps at most 9.
	 */
	public void recordView(ElementWebView webview) {
		if (recentViews.contains(webview))
			recentViews.remove(webview);

		recentViews.add(webview);
		if (recentViews.size() >= maxSize) {
			recentViews.poll();
		}
	}

	public void removeView(ElementWebView webview) {
		recentViews.remove(webview);
	}
}
