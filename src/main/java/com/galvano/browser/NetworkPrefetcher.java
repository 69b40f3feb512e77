/*
 * Issues prefetch requests by loading, in a hidden KWebView, a generated HTML page of prefetch
 * link tags for fixed URLs and frequently visited history entries. start creates the single
 * instance and registers it for network changes. The page is built on a background task and loaded
 * on the UI thread, and every connect event rebuilds it. When the last linked URL finishes
 * loading, or the network drops, release destroys the view, unregisters the listener and clears
 * the instance so a later start begins fresh.
 */
package com.galvano.browser;

import android.net.NetworkInfo;
import android.os.Handler;

import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.glue.BaseWebViewClient;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.model.impl.UrlSuggestionQuery;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.BackgroundTasks;

import java.util.Vector;

import org.chromium.base.ThreadUtils;

public class NetworkPrefetcher extends BaseWebViewClient implements
		NetworkStateObserver.NetworkStateListener {

	private static NetworkPrefetcher instance;
	private KWebView webView = null;
	/**
	 * Set by every appendLink, so after a build it holds the URL of the final link tag;
	 * onPageFinished compares against it.
	 */
	private String lastUrl = null;

	/**
	 * Repeat calls reuse the existing instance but register and prefetch again.
	 */
	public static void start() {
		if (instance == null) {
			instance = new NetworkPrefetcher();
		}
		instance.registerAndPrefetch();
	}

	private void registerAndPrefetch() {
		NetworkStateObserver.addListener(this);
		// With no network nothing loads now, but the listener is already registered so a later
		// connect event triggers the load.
		if (!NetworkStateObserver
				.isNetworkAvailable(BrowserActivity.getInstance())) {
			return;
		}
		prefetchPage();
	}

	private void prefetchPage() {
		BackgroundTasks.post(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = buildHtml();
				loadHtml(sb.toString());
			}
		});
	}

	private void loadHtml(final String htmlData) {
		ThreadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				IKWebViewProvider provider = EngineController
						.getInstance().getCoreEnv().getProviderFactory()
						.createProvider(BrowserActivity.getInstance(), null, false, false);
				// A previous prefetch view is unregistered from settings and destroyed before the
				// new one replaces it, so at most one exists at a time.
				if (webView != null) {
					BrowserSettingsModel.getInstance().unregisterSettings(
							webView.getSettings());
					webView.destroy();
				}
				webView = new KWebView(BrowserActivity.getInstance());
				webView.setProvider(provider);
				webView.resumeTimers();
				webView.setKWebViewClient(NetworkPrefetcher.this);
				// Loaded with null MIME type and encoding; page completion arrives through this
				// class's onPageFinished.
				webView.loadData(htmlData, null, null);
			}
		});
	}

	private StringBuilder buildHtml() {
		StringBuilder sb = newHtmlBuilder();
		appendDefaultLinks(sb);
		appendHistoryLinks(sb);
		closeHtml(sb);
		return sb;
	}

	private StringBuilder appendDefaultLinks(StringBuilder sb) {
		String urls[] = { "http://www.google.com",
				"http://ssdk.adkmob.com/b/?mid=" };
		for (int i = 0; i < urls.length; i++) {
			appendLink(sb, urls[i]);
		}
		return sb;
	}

	/**
	 * Only entries visited at least 5 times get a link; e.g. counts 12, 4 and 7 add two links. A
	 * null or empty result adds none, leaving lastUrl on the last default link.
	 */
	private StringBuilder appendHistoryLinks(StringBuilder sb) {
		Vector<GridItem> gItems = UrlSuggestionQuery.getMostVisited(
				BrowserActivity.getInstance(), 6);
		if (gItems == null || gItems.isEmpty()) {
			return sb;
		}
		for (GridItem item : gItems) {
			if (item.getVisitCount() < 5) {
				continue;
			}
			appendLink(sb, item.getUrl());
		}
		return sb;
	}

	private StringBuilder newHtmlBuilder() {
		StringBuilder html = new StringBuilder();
		html.append("<body><head>");
		return html;
	}

	private StringBuilder appendLink(StringBuilder sb, String url) {
		lastUrl = url;
		sb.append("<link rel=\"prefetch\" href=\"" + url + "\">");
		return sb;
	}

	private StringBuilder closeHtml(StringBuilder sb) {
		sb.append("</head></body>");
		return sb;
	}

	/**
	 * A disconnect releases the view and drops this listener; a connect rebuilds and reloads the
	 * page.
	 */
	@Override
	public void onNetworkChanged(NetworkInfo info) {
		boolean connected = NetworkStateObserver.isConnected(info);
		if (!connected) {
			release();
			return;
		}
		prefetchPage();
	}

	/**
	 * Does nothing without a view, so a disconnect before any load keeps the listener registered
	 * and the instance set.
	 */
	private void release() {
		if (webView == null) {
			return;
		}
		webView.clearCookies();
		BrowserSettingsModel.getInstance().unregisterSettings(
				webView.getSettings());
		webView.destroy();
		NetworkStateObserver.removeListener(this);
		webView = null;
		instance = null;
	}

	@Override
	public void onPageFinished(String url) {
		if(!url.equals(lastUrl)){
			return;
		}
		// release the prefetch view a few seconds after the last prefetched URL finishes
		new Handler(ThreadUtils.getUiThreadLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				release();
			}
		}, 5 * 1000);
	}
}
