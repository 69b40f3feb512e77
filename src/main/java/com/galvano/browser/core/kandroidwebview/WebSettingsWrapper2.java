/*
 * Implements IKWebSettings for a tab by forwarding each call to the settings of the view that
 * controller wraps at that moment. Most setters reach only that view. Private browsing, user agent
 * and text zoom are also copied to every view that can still be reached in webViews. That list is
 * the one TabManager changes, so any views it adds or trims are seen here. Static helpers set the
 * user agent and text zoom of a new view, and applyToWebView copies the current view's private
 * flag and user agent onto another view.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class WebSettingsWrapper2 implements IKWebSettings {

	CurrentWebViewDelegate controller;
	/**
	 * This is the same list object the constructor receives, which TabManager passes as its own
	 * chain, so it always reflects the current chain.
	 */
	LinkedList<SoftReference<ElementWebView>> webViews;

	public WebSettingsWrapper2(LinkedList<SoftReference<ElementWebView>> webViews, CurrentWebViewDelegate controller) {
		this.controller = controller;
		this.webViews = webViews;
	}

	/**
	 * Starts from the view's own default user agent when the mobile user agent is chosen in
	 * settings, and from a fixed desktop string otherwise. A suffix is then appended and the
	 * result is set on the view.
	 */
	public static void applyUserAgent(Context context, ElementWebView webView) {
		IKWebSettings ws = webView.getElementSettings();
		String baseUa;
		if (BrowserSettingsModel.getInstance().isWebViewMobileUa()) {
			baseUa = ws.getUserAgent(context);
		} else {
			baseUa = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
		}

		baseUa += " EXAMPLEAPP/1";
		ws.setUserAgent(baseUa);
	}

	/**
	 * Sets text zoom from the page font size setting.
	 */
	public static void applyDefaultSettings(ElementWebView webview) {
		IKWebSettings ws = webview.getElementSettings();
		ws.setTextZoom(BrowserSettingsModel.getInstance().getPageFontSize());
	}

	public boolean isPrivateBrowsing() {
		return controller.getElementSettings().isPrivateBrowsing();
	}

	/**
	 * The current view is set first, and every other reachable view then gets the value read back
	 * from it, so all views end up with what the current view reports. Collected entries are
	 * skipped.
	 */
	public void setPrivateBrowsing(boolean privateBrowsing) {
		controller.getElementSettings().setPrivateBrowsing(privateBrowsing);
		for (SoftReference<ElementWebView> ref : webViews) {
			ElementWebView w = ref.get();
			if (w == null)
				continue;
			w.setPrivateBrowsingEnabled(controller.getElementSettings().isPrivateBrowsing());
		}
	}

	@Override
	public void setMinimumFontSize(int size) {
		controller.getElementSettings().setMinimumFontSize(size);
	}

	@Override
	public void setMinimumLogicalFontSize(int size) {
		controller.getElementSettings().setMinimumLogicalFontSize(size);
	}

	@Override
	public void setDefaultFontSize(int size) {
		controller.getElementSettings().setDefaultFontSize(size);
	}

	@Override
	public void setDefaultFixedFontSize(int size) {
		controller.getElementSettings().setDefaultFixedFontSize(size);
	}

	@Override
	public void setJavaScriptEnabled(boolean enabled) {
		controller.getElementSettings().setJavaScriptEnabled(enabled);
	}

	@Override
	public void setLoadsImagesAutomatically(boolean enabled) {
		controller.getElementSettings().setLoadsImagesAutomatically(enabled);
	}

	@Override
	public boolean isLoadsImagesAutomatically() {
		return controller.getElementSettings().isLoadsImagesAutomatically();
	}

	@Override
	public void setPluginState(PluginState state) {
		controller.getElementSettings().setPluginState(state);
	}

	@Override
	public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
		controller.getElementSettings().setJavaScriptCanOpenWindowsAutomatically(enabled);
	}

	@Override
	public String getDefaultTextEncoding() {
		return controller.getElementSettings().getDefaultTextEncoding();
	}

	@Override
	public void setUserAgent(String ua) {
		controller.getElementSettings().setUserAgent(ua);
		for (SoftReference<ElementWebView> ref : webViews) {
			ElementWebView w = ref.get();
			if (w == null)
				continue;
			w.getElementSettings().setUserAgent(controller.getElementSettings().getUserAgent());
		}
	}

	@Override
	public String getUserAgent() {
		return controller.getElementSettings().getUserAgent();
	}

	@Override
	public void setZoomEnabled(boolean enabled) {
		controller.getElementSettings().setZoomEnabled(enabled);
	}

	@Override
	public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
		controller.getElementSettings().setLayoutAlgorithm(algorithm);
	}

	@Override
	public void setLoadWithOverviewMode(boolean enabled) {
		controller.getElementSettings().setLoadWithOverviewMode(enabled);
	}

	@Override
	public void setUseWideViewPort(boolean enabled) {
		controller.getElementSettings().setUseWideViewPort(enabled);
	}

	@Override
	public void setAllowFileAccess(boolean enabled) {
		controller.getElementSettings().setAllowFileAccess(enabled);
	}

	@Override
	public void setSaveFormData(boolean enabled) {
		controller.getElementSettings().setSaveFormData(enabled);
	}

	@Override
	public void setAppCacheEnabled(boolean enabled) {
		controller.getElementSettings().setAppCacheEnabled(enabled);
	}

	@Override
	public void setDatabaseEnabled(boolean enabled) {
		controller.getElementSettings().setDatabaseEnabled(enabled);
	}

	@Override
	public void setDomStorageEnabled(boolean enabled) {
		controller.getElementSettings().setDomStorageEnabled(enabled);
	}

	@Override
	public void setAppCachePath(String appCachePath) {
		controller.getElementSettings().setAppCachePath(appCachePath);
	}

	@Override
	public void setDatabasePath(String databasePath) {
		controller.getElementSettings().setDatabasePath(databasePath);
	}

	@Override
	public void setGeolocationDatabasePath(String databasePath) {
		controller.getElementSettings().setGeolocationDatabasePath(databasePath);
	}

	@Override
	public void setMultipleWindowsEnabled(boolean enabled) {
		controller.getElementSettings().setMultipleWindowsSupport(enabled);
	}

	@Override
	public void setCacheMode(int mode) {
		controller.getElementSettings().setCacheMode(mode);
	}

	@Override
	public void setTextZoom(int textZoom) {
		BrowserLogger.debugFormat("wywdbg", "setTextZoom : %d", textZoom);
		controller.getElementSettings().setTextZoom(textZoom);
		for (SoftReference<ElementWebView> ref : webViews) {
			ElementWebView w = ref.get();
			if (w == null)
				continue;
			w.getElementSettings().setTextZoom(controller.getElementSettings().getTextZoom());
		}
	}

	@Override
	public void setBlockNetworkImage(boolean block) {
		controller.getElementSettings().setBlockNetworkImage(block);
	}

	@Override
	public boolean getBlockNetworkImage() {
		return controller.getElementSettings().getBlockNetworkImage();
	}

	@Override
	public String getUserAgent(Context context) {
		return controller.getElementSettings().getUserAgent(context);
	}

	@Override
	public void setAllowFileAccessFromFileUrls(boolean allow) {
		controller.getElementSettings().setAllowFileAccessFromFileUrls(allow);
	}

	/**
	 * TabManager calls this for new views once settings exist and for every rebuilt view. It
	 * overwrites the user agent that applyUserAgent set earlier.
	 */
	public void applyToWebView(ElementWebView webView) {
		webView.setPrivateBrowsingEnabled(controller.getElementSettings().isPrivateBrowsing());
		webView.getElementSettings().setUserAgent(controller.getElementSettings().getUserAgent());
	}

}
