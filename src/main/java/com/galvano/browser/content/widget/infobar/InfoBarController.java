package com.galvano.browser.content.widget.infobar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.browser.BrowserTab;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.core.glue.KWebView;

/**
 * The main screen's side of the info bars: the default-browser tip and the bars' colours.
 */
public class InfoBarController {

	/**
	 * How often the default-browser tip was shown, and whether it was shown since the last reset.
	 * It is offered at most three times per run, once between resets.
	 */
	public static final TipState tipState = new TipState();

	public static class TipState {
		private int count;
		private String mark = "";

		public int getCount() {
			return count;
		}

		/**
		 * "" lets the tip come again.
		 */
		public void set(String mark) {
			this.mark = mark;
		}

		boolean isDue() {
			return count < 3 && mark.isEmpty();
		}

		void markShown() {
			count++;
			mark = "shown";
		}
	}

	private final KTabController tabController;

	public InfoBarController(MainController controller, KTabController tabController) {
		this.tabController = tabController;
	}

	/**
	 * Recolours every tab's bars and the home page's after night mode changed.
	 */
	public void updateTheme() {
		for (int i = 0; i < tabController.getTabCount(); i++) {
			BrowserTab tab = tabController.getTab(i);
			KWebView view = tab != null ? tab.getCurrentWebView() : null;
			if (view != null) {
				view.getInfobarContainer().updateTheme();
				view.getBottomInfobarContainer().updateTheme();
			}
		}
		BrowserTab current = tabController.getCurrentTab();
		InfoBarContainer home = current != null ? current.getInfoBarContainer() : null;
		if (home != null) {
			home.updateTheme();
		}
	}

	/**
	 * Shows the default-browser tip over the main view.
	 */
	public void show(Activity activity, View mainView) {
		InfoBar bar = InfoBars.createDefaultBrowserBar(activity);
		if (bar != null && mainView instanceof ViewGroup) {
			InfoBarContainer container = new InfoBarContainer(activity, (ViewGroup) mainView, true);
			container.setGravity(android.view.Gravity.BOTTOM);
			container.addInfoBar(bar);
		}
	}
}
