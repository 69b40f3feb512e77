package com.galvano.browser.core.apis;

import android.content.Context;

/**
 * Makes the engine side of a new tab view.
 */
public interface IKWebViewFactory {
	/**
	 * newView asks for a fresh page view instead of the one built in advance.
	 */
	IKWebViewProvider createWebViewProvider(Context context, IKWebViewSaveState state,
			boolean newView, boolean incognito);

	default IKWebViewProvider createProvider(Context context, IKWebViewSaveState state,
			boolean newView, boolean incognito) {
		return createWebViewProvider(context, state, newView, incognito);
	}
}
