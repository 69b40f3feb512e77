package com.galvano.browser.core.apis;

/**
 * A copy of a view's back/forward history.
 */
public interface IKWebBackForwardList {
	IKWebHistoryItem getCurrentItem();

	int getCurrentIndex();

	IKWebHistoryItem getItemAt(int index);

	int getSize();
}
