package com.galvano.browser.core.glue;

/**
 * Night mode for page content: a dark style sheet is put into the page, and taken out again when
 * night mode ends.
 */
public class DisplayModeManager {
	private static final String STYLE_ID = "__night_mode_style__";
	private static final String NIGHT_CSS = "html,body,body *{background-color:#000 !important;"
			+ "color:#aaa !important;border-color:#333 !important}a,a *{color:#5a8ed6 !important}";

	private static DisplayModeManager instance;

	public static synchronized DisplayModeManager getInstance() {
		if (instance == null) {
			instance = new DisplayModeManager();
		}
		return instance;
	}

	private DisplayModeManager() {
	}

	/**
	 * Called when night mode changes, for every tab's view. isCurrentTab tells the shown tab from
	 * the others; every view gets the new mode, so a tab shown later already has it.
	 */
	public void updateMode(KWebView view, boolean night, boolean isCurrentTab) {
		apply(view, night, true);
	}

	public void applyNightMode(KWebView view, boolean night, boolean removeOld) {
		apply(view, night, removeOld);
	}

	/**
	 * Night puts the style sheet in (once per page). Day takes it out, but only when removeOld is
	 * set; a page loaded in day mode has none to take out.
	 */
	public void apply(KWebView view, boolean night, boolean removeOld) {
		if (view == null || view.getProvider() == null) {
			return;
		}
		if (night) {
			view.loadUrlWithState("(function(){if(document.getElementById('" + STYLE_ID + "'))return;"
					+ "var s=document.createElement('style');s.id='" + STYLE_ID + "';s.innerHTML='"
					+ NIGHT_CSS + "';(document.head||document.documentElement).appendChild(s);})();", true);
		} else if (removeOld) {
			view.loadUrlWithState("(function(){var s=document.getElementById('" + STYLE_ID + "');"
					+ "if(s)s.parentNode.removeChild(s);})();", true);
		}
	}
}
