/*
 * Declares the content-side callbacks of a tab: progress, title and icons, full-screen views,
 * opening and closing windows, page dialogs, console output, geolocation prompts, visited history,
 * video placeholders and file choosers.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Page-content callbacks of one view, as WebChromeClient gives them but without the WebView
 * argument (onCreateWindow keeps it, for the new window's transport).
 */
public interface IKWebViewDataClient {
	void onProgressChanged(int newProgress);

	void onReceivedTitle(String title);

	void onReceivedIcon(Bitmap icon);

	void onReceivedTouchIconUrl(String url, boolean precomposed);

	void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

	void onHideCustomView();

	/**
	 * The WebView is kept because the new view must be set on the transport in resultMsg.obj
	 * before the message is sent; true claims the window.
	 */
	boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg);

	void onRequestFocus();

	void onCloseWindow();

	/**
	 * As in WebChromeClient, true means the handler owns the dialog and must confirm or cancel
	 * result; false lets the engine show its own.
	 */
	boolean onJsAlert(String url, String message, JsResult result);

	boolean onJsConfirm(String url, String message, JsResult result);

	boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result);

	boolean onJsBeforeUnload(String url, String message, JsResult result);

	boolean onJsTimeout();

	boolean onConsoleMessage(ConsoleMessage consoleMessage);

	void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

	void onGeolocationPermissionsHidePrompt();

	void getVisitedHistory(ValueCallback<String[]> callback);

	Bitmap getDefaultVideoPoster();

	View getLoadingView();

	/**
	 * Two file-chooser forms, one taking a single Uri and one an array; the engine waits until the
	 * callback receives a value.
	 */
	void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture);

	void onShowFileChooser(ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams);

	void onCacheManifestReceived(String cacheManifest);
}
