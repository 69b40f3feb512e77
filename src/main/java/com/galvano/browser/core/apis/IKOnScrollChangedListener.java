/*
 * Called when a page view scrolls, with the new and old scroll offsets.
 */
package com.galvano.browser.core.apis;

import com.galvano.browser.core.kandroidwebview.ElementWebView;

public interface IKOnScrollChangedListener {
	void onScrollChanged(ElementWebView view, int l, int t, int oldl, int oldt);
}
