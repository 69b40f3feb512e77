package com.galvano.browser.content.widget.infobar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A column of info bars over a page or the home page, highest priority first. The column keeps to
 * the top edge unless setGravity says otherwise.
 */
public class InfoBarContainer extends LinearLayout {
	private final ViewGroup parent;
	private int gravity = Gravity.TOP;

	/**
	 * With attachNow the container goes into parent at once. Otherwise it goes in with its first
	 * bar, on top of whatever parent holds by then (a page view added later would cover it).
	 */
	public InfoBarContainer(Context context, ViewGroup parent, boolean attachNow) {
		super(context);
		this.parent = parent;
		setOrientation(LinearLayout.VERTICAL);
		if (attachNow) {
			attach();
		}
	}

	@Override
	public void setGravity(int gravity) {
		super.setGravity(gravity);
		this.gravity = gravity;
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
			requestLayout();
		}
	}

	private void attach() {
		if (parent == null) {
			return;
		}
		if (getParent() == null) {
			parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		}
		bringToFront();
	}

	/**
	 * A bar already held is not added again.
	 */
	public boolean addInfoBar(InfoBar bar) {
		if (bar == null || bar.container == this) {
			return false;
		}
		if (bar.container != null) {
			bar.container.removeInfoBar(bar);
		}
		attach();
		int index = 0;
		while (index < getChildCount() && barAt(index).getPriority() >= bar.getPriority()) {
			index++;
		}
		addView(bar, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bar.container = this;
		bar.onShown();
		return true;
	}

	void removeInfoBar(InfoBar bar) {
		removeView(bar);
		bar.container = null;
	}

	/**
	 * A page starts loading url: the bars of the page before go.
	 */
	public void dismissInfoBarsFor(String url) {
		for (InfoBar bar : bars()) {
			bar.dismiss();
		}
	}

	public boolean hasInfoBarOfType(InfoBar.InfoBarType type) {
		for (InfoBar bar : bars()) {
			if (bar.getType() == type) {
				return true;
			}
		}
		return false;
	}

	public void removeInfoBarsOfType(InfoBar.InfoBarType type) {
		for (InfoBar bar : bars()) {
			if (bar.getType() == type) {
				bar.dismiss();
			}
		}
	}

	public void updateTheme() {
		for (InfoBar bar : bars()) {
			bar.applyTheme();
		}
	}

	private InfoBar barAt(int index) {
		return (InfoBar) getChildAt(index);
	}

	private ArrayList<InfoBar> bars() {
		ArrayList<InfoBar> list = new ArrayList<InfoBar>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof InfoBar) {
				list.add((InfoBar) child);
			}
		}
		return list;
	}
}
