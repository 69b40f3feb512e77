/*
 * Declares the load-side callbacks a tab receives: navigation decisions, page start and finish,
 * errors, request interception, certificate and authentication prompts, keys, scaling and login
 * requests.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

/**
 * Page-load callbacks of one view, as WebViewClient gives them but without the WebView argument.
 */
public interface IKWebViewClient {
	/**
	 * As in WebViewClient, true means the caller handles url and the view does not load it.
	 */
	boolean shouldOverrideUrlLoading(String url);

	void onPageStarted(String url, Bitmap favicon);

	void onPageFinished(String url);

	void onLoadResource(String url);

	void onReceivedError(int errorCode, String description, String failingUrl);

	void onFormResubmission(Message dontResend, Message resend);

	void doUpdateVisitedHistory(String url, boolean isReload);

	/**
	 * A non-null response is used in place of fetching url; null lets the request go ahead.
	 */
	WebResourceResponse shouldInterceptRequest(String url);

	void onTooManyRedirects(Message cancelMsg, Message continueMsg);

	void onReceivedSslError(SslErrorHandler handler, SslError error);

	void onReceivedHttpAuthRequest(IKHttpAuthHandler handler, String host, String realm);

	boolean shouldOverrideKeyEvent(KeyEvent event);

	void onUnhandledKeyEvent(KeyEvent event);

	void onScaleChanged(float oldScale, float newScale);

	void onReceivedLoginRequest(String realm, String account, String args);
}
