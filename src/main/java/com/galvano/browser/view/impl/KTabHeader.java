/*
 * A tab strip: a row of equal-width titles lies over a sliding indicator that takes 1/n of the
 * width. setHeader builds the titles; a click or setCurrentTab marks one child selected, moves the
 * indicator by translationX and tells the listener. The night mode flag is read only while titles
 * are built, so it must be set before setHeader to take effect.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.theme.PopupAddressBarStyle;

public class KTabHeader extends FrameLayout {
	/**
	 * One params object shared by both layers added in the constructor, so each fills the header.
	 */
	private static final FrameLayout.LayoutParams matchParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	private LinearLayout indicatorContainer;
	private LinearLayout tabViews;
	private View indicatorView;

	private String[] headerTitles;
	private OnTabIndexChangedListener tabListener;
	private int currentTab = 0;
	private int securityResult;
	private boolean isPrivate;
	private boolean isNightMode;
	/**
	 * Click listener of header
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = tabViews.indexOfChild(v);
			setCurrentTab(index);
		}
	};

	public KTabHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		indicatorContainer = new LinearLayout(context);
		addView(indicatorContainer, matchParams);

		indicatorView = new View(context);
		indicatorView.setBackgroundResource(R.drawable.kui_address_helper_tab_widget_selected);
		// Weight 1 against the weight sum set in buildTabs, the title count, makes the indicator
		// 1/n of the width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		indicatorContainer.addView(indicatorView, params);

		// Added after the indicator layer, so the titles draw over it.
		tabViews = new LinearLayout(context);
		addView(tabViews, matchParams);
	}

	public View getIndicatorView() {
		return indicatorView;
	}

	/**
	 * Setup an {@link OnTabIndexChangedListener}
	 * 
	 * @param listener
	 */
	public void setOnTabIndexChangedListener(OnTabIndexChangedListener listener) {
		tabListener = listener;
	}

	public void setHeader(String[] titles) {
		headerTitles = titles;
		buildTabs();
	}

	/**
	 * Animates the {@link #indicatorView} to the correct position depending on the current
	 * tab
	 */
	private void animateIndicator(int index) {
		// Shifts by whole indicator widths: with 3 tabs on a 300 px header the indicator is 100
		// px, so index 2 moves it to 200.
		indicatorView.animate().translationX(indicatorView.getWidth() * index).start();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Re-applies the offset after each layout, since the indicator width it uses is known only
		// once laid out.
		animateIndicator(currentTab);
	}

	public void setCurrentTab(int value) {
		int count = tabViews.getChildCount();
		// currentTab starts at 0 and buildTabs already selects that child, so setCurrentTab(0)
		// on a new header notifies nobody.
		if (value < 0 || value >= count) {
			return;
		}
		if (value == currentTab) {
			return;
		}

		// Only the chosen child is selected, so the text color selector highlights one title.
		for (int i = 0; i < count; i++) {
			if (value == i) {
				tabViews.getChildAt(i).setSelected(true);
			} else {
				tabViews.getChildAt(i).setSelected(false);
			}
		}

		currentTab = value;

		animateIndicator(value);
		if (tabListener != null) {
			tabListener.onTabIndexChanged(value);
		}
	}

	/**
	 * build tab views
	 */
	private void buildTabs() {
		// Null or empty titles leave the current tabs in place.
		if (headerTitles == null || headerTitles.length == 0) {
			return;
		}

		indicatorContainer.setWeightSum(headerTitles.length);

		tabViews.removeAllViews();
		TextView title = null;
		for (int i = 0; i < headerTitles.length; i++) {
			title = new TextView(getContext());
			title.setText(headerTitles[i]);
			if (isNightMode) {
				title.setTextColor(getResources().getColor(
						PopupAddressBarStyle.getResource(256, 0)));
			} else {
				title.setTextColor(getResources().getColorStateList(R.color.kui_address_bar_tab_text_selector));
			}
			title.setTextSize(14);
			title.setOnClickListener(clickListener);
			title.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1;
			tabViews.addView(title, params);
		}
		// currentTab survives rebuilds; when the new list is shorter, no title is marked selected.
		if (currentTab < tabViews.getChildCount()) {
			tabViews.getChildAt(currentTab).setSelected(true);
		}
	}

	public void setIndicatorContainerBg(int bg) {
		indicatorContainer.setBackgroundResource(bg);
	}

	public void setIndicatorBg(int bg) {
		indicatorView.setBackgroundResource(bg);
	}

	public void setSecurityResult(int securityResult) {
		this.securityResult = securityResult;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	public void setIsNightMode(boolean mode) {
		isNightMode = mode;
	}

	/**
	 * Interface definition to be invoked with tab changes
	 */
	public interface OnTabIndexChangedListener {
		public void onTabIndexChanged(int index);
	}
}
