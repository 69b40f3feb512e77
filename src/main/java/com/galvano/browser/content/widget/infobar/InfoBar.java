package com.galvano.browser.content.widget.infobar;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.galvano.browser.model.impl.BrowserSettingsModel;

/**
 * A bar shown over a page or the home page, held by an InfoBarContainer. Bars of higher priority
 * sit nearer the container's edge.
 */
public abstract class InfoBar extends LinearLayout {

	public enum InfoBarType {
		QueryLocation, PrivacyMode, ConfirmSavePassword, NightMode, SecuritySiteTip, DefaultBrowser
	}

	public enum InfoBarPriority {
		HIGH
	}

	private final InfoBarType type;
	private int priority;
	private InfoBarOnShowListener showListener;
	InfoBarContainer container;

	public InfoBar(Context context, InfoBarType type) {
		super(context);
		this.type = type;
		applyTheme();
	}

	public InfoBarType getType() {
		return type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The place among the bars comes from setPriority alone; the level changes nothing.
	 */
	public void setPriorityLevel(InfoBarPriority level) {
	}

	public void setShowListener(InfoBarOnShowListener listener) {
		this.showListener = listener;
	}

	void onShown() {
		if (showListener != null) {
			showListener.onShow(this, true);
		}
	}

	/**
	 * Takes the bar off the screen; a bar not shown is left alone.
	 */
	public void dismiss() {
		if (container != null) {
			container.removeInfoBar(this);
		}
	}

	/**
	 * Colours for the current day or night mode.
	 */
	public void applyTheme() {
		setBackgroundColor(BrowserSettingsModel.getInstance().isNightMode()
				? Color.parseColor("#2b2b2b") : Color.parseColor("#f2f2f2"));
	}
}
