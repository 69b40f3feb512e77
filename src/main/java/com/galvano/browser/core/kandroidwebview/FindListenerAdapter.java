/*
 * Passes each find-in-page result from the platform on to an IKFindListener. With a null listener
 * the results are dropped.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.WebView;

import com.galvano.browser.core.apis.IKFindListener;

class FindListenerAdapter implements WebView.FindListener {
	private final IKFindListener listener;

	FindListenerAdapter(IKFindListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
		if (listener != null) {
			listener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
		}
	}
}
