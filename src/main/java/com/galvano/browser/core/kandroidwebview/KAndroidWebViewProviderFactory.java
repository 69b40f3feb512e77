package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewFactory;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.apis.IKWebViewSaveState;

/**
 * Makes KAndroidWebViewProviders. All of them share one WebViewFactory, made on first use with the
 * context of that call; page views need the main screen, so the first call must come after it
 * exists.
 */
class KAndroidWebViewProviderFactory implements IKWebViewFactory {
	private WebViewFactory webViewFactory;
	boolean loadsImagesAutomatically = true;
	boolean supportMultipleWindows = true;

	synchronized void init(Context context, boolean force) {
		if (webViewFactory == null || force) {
			webViewFactory = new WebViewFactory(context);
		}
	}

	/**
	 * The saved state is not used: a restored tab gets its history from its bundle afterwards.
	 */
	@Override
	public IKWebViewProvider createWebViewProvider(Context context, IKWebViewSaveState state,
			boolean newView, boolean incognito) {
		init(context, false);
		KAndroidWebViewProvider provider = new KAndroidWebViewProvider(
				new AbstractKWebView.Builder(context, webViewFactory, newView, incognito));
		IKWebSettings settings = provider.getSettings();
		settings.setLoadsImagesAutomatically(loadsImagesAutomatically);
		settings.setSupportMultipleWindows(supportMultipleWindows);
		return provider;
	}
}
