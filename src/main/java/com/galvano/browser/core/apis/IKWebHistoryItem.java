/*
 * One entry of a view's back/forward history: URLs, title and favicon.
 */
package com.galvano.browser.core.apis;

import android.graphics.Bitmap;

public interface IKWebHistoryItem {
	String getUrl();

	String getOriginalUrl();

	String getTitle();

	Bitmap getFavicon();
}
