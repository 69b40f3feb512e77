/*
 * Gives every load and content callback a default, so subclasses override only what they need.
 * Wherever the engine waits for an answer, the default declines rather than leaving the engine
 * waiting: form reposts and redirects send the don't-resend message, and certificate errors and
 * authentication requests are cancelled. Decision callbacks answer false or null, so the engine
 * keeps its own behaviour. Overriding an engine-facing method that forwards, rather than the hook
 * it forwards to, bypasses that hook for every subclass relying on it.
 */
package com.galvano.browser.core.glue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvano.browser.core.apis.IKHttpAuthHandler;
import com.galvano.browser.core.apis.IKWebViewClient;

/**
 * Client with nothing to do by default. Subclasses override only what they handle. Some engine
 * callbacks are passed on under the names subclasses override: shouldOverrideUrlLoading to
 * shouldOverrideUrl, onTooManyRedirects to onPostRedirect, onReceivedError to onLoadError,
 * onReceivedTitle to onTitleChanged, doUpdateVisitedHistory to onUrlChanged,
 * onGeolocationPermissionsShowPrompt to onGeolocationPrompt and getLoadingView to
 * getVideoLoadingProgressView. The page-content callbacks are here too, for subclasses that also
 * implement IKWebViewDataClient.
 */
public abstract class BaseWebViewClient implements IKWebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		// False by default, so the view loads every URL itself unless a subclass overrides
		// shouldOverrideUrl.
		return shouldOverrideUrl(url);
	}

	public boolean shouldOverrideUrl(String url) {
		return false;
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(String url) {
	}

	@Override
	public void onLoadResource(String url) {
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		// The failing URL fills both URL parameters, and the description is not passed on.
		onLoadError(errorCode, failingUrl, failingUrl);
	}

	public void onLoadError(int errorCode, String failingUrl, String originalUrl) {
	}

	@Override
	public void onFormResubmission(Message dontResend, Message resend) {
		// Sending dontResend declines to post the form again; the engine waits until one of the
		// two messages is sent.
		dontResend.sendToTarget();
	}

	@Override
	public void doUpdateVisitedHistory(String url, boolean isReload) {
		// isReload is dropped, so onUrlChanged fires for reloads as well as for new URLs.
		onUrlChanged(url);
	}

	public void onUrlChanged(String url) {
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(String url) {
		return null;
	}

	@Override
	public void onTooManyRedirects(Message cancelMsg, Message continueMsg) {
		// cancelMsg arrives as dontResend and continueMsg as resend, so the default onPostRedirect
		// cancels the redirect.
		onPostRedirect(cancelMsg, continueMsg);
	}

	public void onPostRedirect(Message dontResend, Message resend) {
		dontResend.sendToTarget();
	}

	@Override
	public void onReceivedSslError(SslErrorHandler handler, SslError error) {
		// The load stops on every certificate error unless a subclass overrides this and calls
		// proceed.
		handler.cancel();
	}

	@Override
	public void onReceivedHttpAuthRequest(IKHttpAuthHandler handler, String host, String realm) {
		// Without an override, every authentication request is declined and no credentials are
		// sent.
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onUnhandledKeyEvent(KeyEvent event) {
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
	}

	@Override
	public void onReceivedLoginRequest(String realm, String account, String args) {
	}

	public void onProgressChanged(int newProgress) {
	}

	public void onReceivedTitle(String title) {
		// Titles are always reported as not a reload, since the engine callback carries no such
		// flag.
		onTitleChanged(title, false);
	}

	public void onTitleChanged(String title, boolean isReload) {
	}

	public void onReceivedIcon(Bitmap icon) {
	}

	public void onReceivedTouchIconUrl(String url, boolean precomposed) {
	}

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
	}

	public void onShowCustomView(View view, int requestedOrientation,
			WebChromeClient.CustomViewCallback callback) {
	}

	public void onHideCustomView() {
	}

	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		// False tells the engine that no window will be opened, so resultMsg is never sent.
		return false;
	}

	public void onRequestFocus() {
	}

	public void onCloseWindow() {
	}

	/**
	 * The boolean page-dialog callbacks answer false, so the engine shows its own dialog.
	 */
	public boolean onJsAlert(String url, String message, JsResult result) {
		return false;
	}

	public boolean onJsConfirm(String url, String message, JsResult result) {
		return false;
	}

	public boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result) {
		return false;
	}

	public boolean onJsBeforeUnload(String url, String message, JsResult result) {
		return false;
	}

	public boolean onJsTimeout() {
		return false;
	}

	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return false;
	}

	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// Without an override of onGeolocationPrompt, the callback is never invoked and the origin
		// gets no answer.
		onGeolocationPrompt(origin, callback);
	}

	public void onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
	}

	public void onGeolocationPermissionsHidePrompt() {
	}

	public void getVisitedHistory(ValueCallback<String[]> callback) {
	}

	public Bitmap getDefaultVideoPoster() {
		return null;
	}

	public View getLoadingView() {
		// Null from the forwarded hook means there is no custom view while a video loads.
		return getVideoLoadingProgressView();
	}

	public View getVideoLoadingProgressView() {
		return null;
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
	}

	public void onShowFileChooser(ValueCallback<Uri[]> uploadFile,
			WebChromeClient.FileChooserParams fileChooserParams) {
	}

	/**
	 * Takes String paths rather than Uris, and is not one of the IKWebViewDataClient callbacks.
	 */
	public void showFileChooser(ValueCallback<String[]> filePathCallback) {
	}

	public void onCacheManifestReceived(String cacheManifest) {
	}
}
