package com.galvano.browser.core.apis;

import android.os.Message;

public interface IKCreateWindowParams {
	/**
	 * The message whose obj is the WebView.WebViewTransport for the new window.
	 */
	Message getResultMsg();
}
