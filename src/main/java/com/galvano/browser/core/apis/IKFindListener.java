/*
 * Reports find-in-page results: the active match, the match count, and whether counting finished.
 */
package com.galvano.browser.core.apis;

public interface IKFindListener {
	void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
}
