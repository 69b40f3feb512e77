/*
 * Adapts the platform WebChromeClient to IKWebViewDataClient. Each override passes its arguments
 * on and returns the client's answer unchanged, so the data client alone decides page dialogs, new
 * windows, custom views, geolocation prompts and file choosing for the view this is set on.
 */
package com.galvano.browser.core.kandroidwebview;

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

import com.galvano.browser.core.apis.IKWebViewDataClient;

/**
 * Forwards each WebChromeClient callback to the data client, dropping the WebView argument
 * (onCreateWindow keeps it for the new window's transport).
 */
class DataClientChromeAdapter extends WebChromeClient {
	private final IKWebViewDataClient client;

	DataClientChromeAdapter(IKWebViewDataClient client) {
		this.client = client;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		client.onProgressChanged(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		client.onReceivedTitle(title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		client.onReceivedIcon(icon);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		client.onReceivedTouchIconUrl(url, precomposed);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		client.onShowCustomView(view, callback);
	}

	/**
	 * The orientation the page asked for travels with the callback, and the two overloads stay
	 * separate calls on the client.
	 */
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		client.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onHideCustomView() {
		client.onHideCustomView();
	}

	/**
	 * The client's boolean goes straight back to the platform: true means it takes the request and
	 * answers through the transport in resultMsg.
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return client.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	/**
	 * Neither this nor onCloseWindow passes a view, so the client must already know which view it
	 * serves.
	 */
	@Override
	public void onRequestFocus(WebView view) {
		client.onRequestFocus();
	}

	@Override
	public void onCloseWindow(WebView window) {
		client.onCloseWindow();
	}

	/**
	 * For all four page dialogs the client's boolean is returned as is. True means it handles the
	 * dialog and must confirm or cancel result itself, and false lets the platform show its own.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return client.onJsAlert(url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return client.onJsConfirm(url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return client.onJsPrompt(url, message, defaultValue, result);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		return client.onJsBeforeUnload(url, message, result);
	}

	@Override
	public boolean onJsTimeout() {
		return client.onJsTimeout();
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return client.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		client.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		client.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		client.getVisitedHistory(callback);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return client.getDefaultVideoPoster();
	}

	/**
	 * The client's getLoadingView supplies the view shown while a video loads, under a different
	 * name from the platform's.
	 */
	@Override
	public View getVideoLoadingProgressView() {
		return client.getLoadingView();
	}

	/**
	 * Reports the chooser as shown whatever the client does, so the client must always answer
	 * filePathCallback, with null when nothing is picked.
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		client.onShowFileChooser(filePathCallback, fileChooserParams);
		return true;
	}
}
