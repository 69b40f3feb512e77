package com.galvano.browser.content.widget.infobar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.browser.model.impl.BrowserSettingsModel;

/**
 * A bar with an optional icon, a message and two buttons. The left button cancels and the right
 * one confirms; either answer takes the bar away.
 */
public class BottomInfoBar extends InfoBar implements View.OnClickListener {

	public enum BarLayout {
		IMAGE_AND_CONTENT, CONTENT_ONLY
	}

	public interface BottomInfoBarListener {
		void onCancel();

		void onConfirm(View v);
	}

	private BottomInfoBarListener listener;
	private Button leftButton;
	private Button rightButton;

	/**
	 * owner is the object the bar speaks for; it may be null.
	 */
	public BottomInfoBar(Object owner, Context context, InfoBarType type) {
		super(context, type);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);
	}

	public void setListener(BottomInfoBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills the bar. icon, when given, replaces iconRes; detail, when given, is a second line under
	 * the message. An empty button label leaves that button out.
	 */
	public void configure(BarLayout layout, String message, String leftText, String rightText,
			int iconRes, Drawable icon, CharSequence detail) {
		removeAllViews();
		if (layout == BarLayout.IMAGE_AND_CONTENT) {
			ImageView image = new ImageView(getContext());
			if (icon != null) {
				image.setImageDrawable(icon);
			} else {
				image.setImageResource(iconRes);
			}
			addView(image, new LayoutParams(dp(32), dp(32)));
		}
		boolean night = BrowserSettingsModel.getInstance().isNightMode();
		TextView text = new TextView(getContext());
		text.setText(TextUtils.isEmpty(detail) ? message : message + "\n" + detail);
		text.setTextColor(night ? Color.LTGRAY : Color.DKGRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setPadding(dp(8), 0, dp(8), 0);
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		leftButton = addButton(leftText);
		rightButton = addButton(rightText);
	}

	private Button addButton(String label) {
		if (TextUtils.isEmpty(label)) {
			return null;
		}
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (listener == null) {
			return;
		}
		if (v == rightButton) {
			listener.onConfirm(v);
		} else if (v == leftButton) {
			listener.onCancel();
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
