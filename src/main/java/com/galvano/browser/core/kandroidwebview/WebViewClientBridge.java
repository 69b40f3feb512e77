/*
 * Adapts platform WebViewClient callbacks to an IKWebViewClient, forwarding each one without its
 * WebView argument. A few callbacks do more: onReceivedError resets the view's cache mode before
 * forwarding, and shouldInterceptRequest falls back to the base class when the listener returns
 * null. HTTP auth requests reach the listener with the platform handler wrapped in an
 * HttpAuthHandlerBridge.
 */
package com.galvano.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.browser.core.apis.IKWebViewClient;

class WebViewClientBridge extends WebViewClient {
    /**
     * Must be non-null: the constructor takes it unchecked and every callback calls it.
     */
    private IKWebViewClient mListener;
	
    public WebViewClientBridge(IKWebViewClient listener) {
        mListener = listener;

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The listener's result is returned as is: true tells WebView not to load the URL itself.
        return mListener.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	mListener.onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    	mListener.onPageFinished(url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    	mListener.onLoadResource(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
    	// A load error replaces any cache mode set elsewhere with LOAD_DEFAULT; the null checks
    	// keep this step from blocking the listener call.
    	if (null != view) { 
    		if (null != view.getSettings()) { 
    			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 
    		} 
    	}
    	mListener.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    	mListener.onFormResubmission(dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    	mListener.doUpdateVisitedHistory(url, isReload);
    }

    @Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A null from the listener falls back to the base WebViewClient, whose default is also
		// null, so WebView loads the resource itself.
		WebResourceResponse resp = mListener.shouldInterceptRequest(url);
		if (resp == null) {
			resp = super.shouldInterceptRequest(view, url);
		}
		return resp;
	}

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
    	mListener.onTooManyRedirects(cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	mListener.onReceivedSslError(handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host, String realm) {
    	mListener.onReceivedHttpAuthRequest(new HttpAuthHandlerBridge(handler), host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return mListener.shouldOverrideKeyEvent(event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
       	mListener.onUnhandledKeyEvent(event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    	mListener.onScaleChanged(oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
            String account, String args) {
    	mListener.onReceivedLoginRequest(realm, account, args);
    }
}
