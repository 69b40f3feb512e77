/*
 * Callback that is handed an info bar once that bar has been dismissed.
 */
package com.galvano.browser.content.widget.infobar;

public interface InfoBarDismissedListener {
	void onInfoBarDismissed(InfoBar bar);
}
