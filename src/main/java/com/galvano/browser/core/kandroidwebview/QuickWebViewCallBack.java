package com.galvano.browser.core.kandroidwebview;

import android.os.Bundle;

/**
 * What a page view asks of the tab's chain of views.
 */
interface QuickWebViewCallBack {
	/**
	 * Keeps the state of the view at index, which a reclaimed view is rebuilt from.
	 */
	void saveTabState(int index, Bundle bundle);

	/**
	 * A link from the view at index opens in a new view of the chain.
	 */
	void openUrlInTab(String url, int index);

	/**
	 * The view finished about:blank, so the chain goes back to the previous view.
	 */
	void onWebViewClosed(ElementWebView webView);
}
