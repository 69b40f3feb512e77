package com.galvano.browser.core.apis;

import android.content.Context;

/**
 * Settings of a tab's page views. WebSettingsWrapper writes them to one view; WebSettingsWrapper2
 * forwards them to the view a tab currently shows. Callers use two names for several settings:
 * each pair below is one setting, and each implementation overrides one name of the pair.
 */
public interface IKWebSettings {

	enum LayoutAlgorithm {
		NORMAL, SINGLE_COLUMN, NARROW_COLUMNS
	}

	enum PluginState {
		ON, ON_DEMAND, OFF
	}

	void setMinimumFontSize(int size);

	void setMinimumLogicalFontSize(int size);

	void setDefaultFontSize(int size);

	void setDefaultFixedFontSize(int size);

	void setJavaScriptEnabled(boolean flag);

	void setLoadsImagesAutomatically(boolean flag);

	void setPluginState(PluginState state);

	void setJavaScriptCanOpenWindowsAutomatically(boolean flag);

	void setLayoutAlgorithm(LayoutAlgorithm layoutAlgorithm);

	void setLoadWithOverviewMode(boolean flag);

	void setUseWideViewPort(boolean flag);

	void setAllowFileAccess(boolean flag);

	void setSaveFormData(boolean flag);

	void setAppCacheEnabled(boolean flag);

	void setDatabaseEnabled(boolean flag);

	void setDomStorageEnabled(boolean flag);

	void setAppCachePath(String path);

	void setDatabasePath(String path);

	void setGeolocationDatabasePath(String path);

	void setCacheMode(int mode);

	void setTextZoom(int textZoom);

	void setBlockNetworkImage(boolean flag);

	boolean getBlockNetworkImage();

	/**
	 * The engine's own user agent, before any per-site or desktop agent was set.
	 */
	String getUserAgent(Context context);

	default boolean getLoadsImagesAutomatically() {
		return isLoadsImagesAutomatically();
	}

	default boolean isLoadsImagesAutomatically() {
		return getLoadsImagesAutomatically();
	}

	default String getDefaultTextEncodingName() {
		return getDefaultTextEncoding();
	}

	default String getDefaultTextEncoding() {
		return getDefaultTextEncodingName();
	}

	default void setUserAgentString(String ua) {
		setUserAgent(ua);
	}

	default void setUserAgent(String ua) {
		setUserAgentString(ua);
	}

	default String getUserAgentString() {
		return getUserAgent();
	}

	default String getUserAgent() {
		return getUserAgentString();
	}

	default void setSupportZoom(boolean flag) {
		setZoomEnabled(flag);
	}

	default void setZoomEnabled(boolean flag) {
		setSupportZoom(flag);
	}

	default void setSupportMultipleWindows(boolean flag) {
		setMultipleWindowsEnabled(flag);
	}

	default void setMultipleWindowsEnabled(boolean flag) {
		setSupportMultipleWindows(flag);
	}

	default void setMultipleWindowsSupport(boolean flag) {
		setSupportMultipleWindows(flag);
	}

	default void setAllowFileAccessFromFileURLs(boolean flag) {
		setAllowFileAccessFromFileUrls(flag);
	}

	default void setAllowFileAccessFromFileUrls(boolean flag) {
		setAllowFileAccessFromFileURLs(flag);
	}

	default String getDefaultUserAgent(Context context) {
		return getUserAgent(context);
	}

	default String buildUserAgent(Context context) {
		return getUserAgent(context);
	}

	/**
	 * The text zoom percentage under the name the tab uses.
	 */
	default void setFontSize(int size) {
		setTextZoom(size);
	}

	default boolean isBlockingLoads() {
		return getBlockNetworkImage();
	}

	default void setBlockingLoads(boolean flag) {
		setBlockNetworkImage(flag);
	}

	/**
	 * Per view only: WebSettingsWrapper applies it, and every view registers its own wrapper, so
	 * the forwarding wrapper needs no copy.
	 */
	default void setGeolocationEnabled(boolean flag) {
	}

	/**
	 * Per view only, as setGeolocationEnabled.
	 */
	default void setAllowUniversalAccessFromFileURLs(boolean flag) {
	}

	/**
	 * The platform engine has no maximum font size or cache sizes to set, so these do nothing.
	 */
	default void setMaximumFontSize(int size) {
	}

	default void setWebViewCacheSize(int size) {
	}

	default void setMemoryCacheSize(int size) {
	}
}
