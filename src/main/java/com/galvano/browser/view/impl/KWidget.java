/*
 * Abstract base for settings rows: a subclass supplies the layout and may read extra attributes,
 * while this class reads icon, title, summary and text sizes from the styled attributes and
 * applies them to the inflated views. The constructor reads attributes and then inflates
 * getLayout() into this row; onFinishInflate binds the views and turns the row into one focusable,
 * clickable item.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.R;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class KWidget extends LinearLayout {
	protected TextView titleView;
	protected TextView summaryView;
	protected ImageView iconView;
	protected int iconResId;
	protected String title = null;
	protected String summary = null;
	protected int titleSize;
	protected int summarySize;

	public KWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		initView();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				com.app.res.attrs.pref.AttrResources.AttrStyleables.KPref);
		// Values are read by position in the styleable array; 0 means no icon or no size override.
		iconResId = attributes.getResourceId(5, 0);
		title = attributes.getString(9);
		titleSize = attributes.getInt(11, 0);
		summary = attributes
				.getString(7);
		summarySize = attributes.getInt(8, 0);

		// Runs during construction, before the subclass's field initializers and constructor body,
		// so implementations must not rely on subclass fields; the array is recycled right after.
		applyAttributes(attributes);

		attributes.recycle();
	}

	private void initView() {
		// getLayout() is also a subclass call made from the constructor and must not depend on
		// subclass state.
		inflate(getContext(), getLayout(), this);
		ImageView icon = (ImageView) findViewById(R.id.icon);
	}

	@Override
	protected void onFinishInflate() {
		iconView = (ImageView) findViewById(R.id.icon);
		// The icon is shown only when an icon resource was given.
		if (iconResId != 0) {
			iconView.setVisibility(VISIBLE);
			iconView.setImageResource(iconResId);
			iconView.setScaleType(ImageView.ScaleType.CENTER);
		}

		titleView = (TextView) findViewById(com.extreme.privacy.fast.xpbrowser.R.id.name);
		
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
			// Sizes apply in sp and only when non-zero; otherwise the layout's size stays.
			if (titleSize != 0)
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
		}
		summaryView = (TextView) findViewById(com.extreme.privacy.fast.xpbrowser.R.id.summary);
	
		if (!TextUtils.isEmpty(summary)) {
			summaryView.setVisibility(VISIBLE);
			summaryView.setText(summary);
			if (summarySize != 0)
				summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, summarySize);
		}

		setGravity(Gravity.CENTER_VERTICAL);

		setFocusable(true);
		setClickable(true);
		// Children cannot take focus, so focus and clicks go to the row as a whole.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// This and setTitle and setSummary use views bound in onFinishInflate and need it to have
		// run; the fixed white or gray set here replaces any color from setTitleColor.
		if (enabled) {
			titleView.setTextColor(Color.WHITE);
			summaryView.setTextColor(Color.WHITE);
		} else {
			titleView.setTextColor(Color.GRAY);
			summaryView.setTextColor(Color.GRAY);
		}
		titleView.setEnabled(enabled);
		summaryView.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitleColor(int colorResId) {
		// Takes a color resource id and resolves it, not a color value.
		int color = getResources().getColor(colorResId);
		titleView.setTextColor(color);
	}
	
	public void setSummary(String sum) {
		summaryView.setText(sum);
	}

	protected abstract int getLayout();

	protected abstract void applyAttributes(TypedArray a);

}
