/*
 * Callback run from InfoBar.onShown after InfoBarContainer.addInfoBar has placed the bar.
 */
package com.galvano.browser.content.widget.infobar;

public interface InfoBarOnShowListener {
	/**
	 * InfoBar.onShown passes beginCycle as true.
	 */
	void onShow(InfoBar infoBar, boolean beginCycle);
}
