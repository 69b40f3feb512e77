/*
 * Exposes a platform HttpAuthHandler as IKHttpAuthHandler, sending proceed's credentials and
 * cancel straight to the wrapped handler, which must not be null.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.HttpAuthHandler;

import com.galvano.browser.core.apis.IKHttpAuthHandler;

class HttpAuthHandlerBridge implements IKHttpAuthHandler {
	private final HttpAuthHandler handler;

	HttpAuthHandlerBridge(HttpAuthHandler handler) {
		this.handler = handler;
	}

	@Override
	public void proceed(String username, String password) {
		handler.proceed(username, password);
	}

	@Override
	public void cancel() {
		handler.cancel();
	}
}
