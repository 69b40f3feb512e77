/*
 * Adapts a platform WebBackForwardList to IKWebBackForwardList. Every call first checks for a null
 * list, and each history item handed back is wrapped in an anonymous IKWebHistoryItem.
 */
package com.galvano.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebHistoryItem;

/**
 * A platform back/forward list under the engine interface. A missing list (a failed save or
 * restore) reads as empty: size 0, index -1, no items.
 */
class BackForwardListAdapter implements IKWebBackForwardList {
	private final WebBackForwardList list;

	BackForwardListAdapter(WebBackForwardList list) {
		this.list = list;
	}

	@Override
	public IKWebHistoryItem getCurrentItem() {
		return list != null ? wrap(list.getCurrentItem()) : null;
	}

	@Override
	public int getCurrentIndex() {
		return list != null ? list.getCurrentIndex() : -1;
	}

	@Override
	public IKWebHistoryItem getItemAt(int index) {
		// The index goes to the platform unchecked. The adapter only guards against a null list
		// here and, in wrap, a null item.
		return list != null ? wrap(list.getItemAtIndex(index)) : null;
	}

	@Override
	public int getSize() {
		return list != null ? list.getSize() : 0;
	}

	/**
	 * Returns null for a null item. Otherwise the wrapper keeps the item itself and reads url,
	 * original url, title and favicon from it on each call instead of copying them when it is
	 * wrapped.
	 */
	private static IKWebHistoryItem wrap(final WebHistoryItem item) {
		if (item == null) {
			return null;
		}
		return new IKWebHistoryItem() {
			@Override
			public String getUrl() {
				return item.getUrl();
			}

			@Override
			public String getOriginalUrl() {
				return item.getOriginalUrl();
			}

			@Override
			public String getTitle() {
				return item.getTitle();
			}

			@Override
			public Bitmap getFavicon() {
				return item.getFavicon();
			}
		};
	}
}
