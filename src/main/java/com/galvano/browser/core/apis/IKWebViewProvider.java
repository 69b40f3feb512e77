/*
 * Declares the operations a web engine implementation supplies: loading and navigation, history
 * save and restore, settings and client hooks, key, touch and accessibility dispatch, timers,
 * private browsing and page capture. KWebView holds one implementation and forwards nearly every
 * call to it, returning a default value when none is set.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.core.kandroidwebview.KAndroidWebViewFlipper;

import java.util.Map;

public interface IKWebViewProvider {
	void clearCookies();

	void resumeJavaScriptTimers();

	void pauseJavaScriptTimers();

	int getContentHeight();

	int getContentMeasuredHeight();

	int getContentScrollY();

	SslCertificate getCertificate();

	IKWebBackForwardList getBackForwardList();

	/**
	 * KWebView calls this with width and height 0 and forThumbnail false, so the implementation
	 * decides what zero sizes mean.
	 */
	Bitmap captureBitmap(int width, int height, Bitmap.Config config,
			boolean forThumbnail);

	IKWebViewClient getKWebViewClient();

	long getLastShownTimestamp();

	String getOriginalUrl();
	
	AbstractKWebView.HitTestResult getHitTestResult();

	Bitmap loadFavicon(String url);

	float getScale();

	IKWebSettings getSettings();

	ElementWebView getElementWebView();

	String getTitle();

	String getUrl();

	int getProgress();

	/**
	 * Must return a usable view by the time KWebView.setProvider runs, because that call adds it
	 * as the wrapper's child straight away.
	 */
	KAndroidWebViewFlipper getWebViewContainer();

	void stopLoading();

	void setNetworkAvailable(boolean networkUp);

	boolean isLoading();

	/**
	 * Reached from KWebView only while JsBridgeConfig.enabled is set; otherwise interfaces go to
	 * the prompt bridge.
	 */
	void addJavascriptInterface(Object object, String name);

	boolean canGoBack();

	boolean canGoForward();

	void dispatchMessage(Message msg);

	/**
	 * The dispatch methods return whether the event was handled, and KWebView returns that result
	 * from its own key, touch and motion overrides.
	 */
	boolean dispatchKey(KeyEvent event);

	boolean dispatchKeyDown(int keyCode, KeyEvent event);

	boolean dispatchKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

	boolean dispatchKeyUp(int keyCode, KeyEvent event);

	public boolean performLongClick();

	String getReferer();

	void clearFormData();

	void reload();

	/**
	 * Both history methods receive the caller's state bundle, passed through by KWebView.
	 */
	IKWebBackForwardList restoreBackForwardList(Bundle inState);

	void destroy();

	IKWebBackForwardList saveBackForwardList(Bundle outState);

	void setEmbeddedTitleBar(View mEmbeddedTitleBar);

	void setFindListener(IKFindListener findListener);

	void setDownloadListener(IKDownloadListener downloadListener);

	void setInitialScale(int scale);

	void setScrollBarStyle(int insideoverlay);

	void setSize(int width, int height);

	void loadUrlWithState(String baseUrl, boolean isPrivilege);

	void loadUrl(String url);

	void loadUrlWithHeaders(String baseUrl, Map<String, String> extraHeaders);

	void setPageActive(boolean active);

	void setWebBackForwardListClient(IKWebBackForwardListClient client);

	void setKWebViewClient(IKWebViewClient client);

	void setKWebViewDataClient(IKWebViewDataClient client);

	void setPrivateBrowsingEnabled(boolean enabled);

	void setVisibleView(boolean visible);

	InputConnection createInputConnection(EditorInfo outAttrs);

	void loadData(String data, String mimeType, String encoding);

	void loadDataWithBaseUrl(String baseUrl, String data,String mimeType, String encoding, String historyUrl);

	boolean dispatchGenericMotion(MotionEvent event);

	boolean dispatchHoverEvent(MotionEvent event);

	void initAccessibilityEvent(AccessibilityEvent event);

	void initAccessibilityNodeInfo(AccessibilityNodeInfo info);

	void goBack();

	void goForward();

	void resumeTimers();

	void pauseTimers();

	void setContextMenuListener(View.OnCreateContextMenuListener contextMenuListener);



	void setLongClickListener(View.OnLongClickListener longClickListener);

	void setOnScrollChangedListener(
			IKOnScrollChangedListener onScrollChangedListener);

	boolean dispatchTouchEvent(MotionEvent event);

	boolean dispatchTrackballEvent(MotionEvent event);

	/**
	 * Like addJavascriptInterface, reached only while JsBridgeConfig.enabled is set.
	 */
	void removeJavascriptInterface(String jsInterfaceName);

	/**
	 * Receives the action id and arguments from KWebView.performAccessibilityAction.
	 */
	boolean performAccessibility(int i, Bundle b);

	void clearCache(boolean includeDiskFiles);

	boolean isPrivateBrowsing();

	void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener);

	String[] getQueryParts(String query, String params);

	/**
	 * KWebView reports 0 when no implementation is set and skips its focus request when this
	 * returns 1.
	 */
	int getWebViewType();

	View getInnerView();
}
