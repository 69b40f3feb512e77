/*
 * A bottom bar holding a single clean button whose enabled state and look are set by the caller;
 * clicks go to a KRootMenuListener. Child views are looked up in onFinishInflate, so the bar must
 * be inflated from XML containing those ids. The setters check for null and do nothing before that
 * point. showMenu and hideMenu slide the bar by animating translationY between 0 and its own
 * height. The hidden flag records the last request.
 */
package com.galvano.browser.ui.smart.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

public class SmartPopRootMenu extends RelativeLayout implements View.OnClickListener {

	/** 清除标签按钮 */
	private RelativeLayout cleanLayout;

	/** 清除标签按钮文字 */
	private TextView cleanText;

	/**
	 * Tracks the last show or hide request, not whether the animation ran.
	 */
	private boolean hidden = true;

	private KRootMenuListener listener = null;

	public interface KRootMenuListener {
		/** 清空按钮 */
		public void onCleanClick(int id);
	}

	public SmartPopRootMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartPopRootMenu(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		// Runs once the XML children are attached. The button starts disabled and greyed until
		// setRootMenuButtonEnable(true) is called.
		initViews();
	}

	private void initViews() {
		cleanLayout = (RelativeLayout) this.findViewById(R.id.rootmenu_btn_clean_layout);
		cleanText = (TextView) this.findViewById(R.id.rootmenu_btn_clean);
		cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
		cleanLayout.setEnabled(false);
		cleanLayout.setOnClickListener(this);
	}

	public void setRootMenuButtonText(int text_id) {
		if (null != cleanText) {
			cleanText.setText(text_id);
		}
	}

	public void setRootMenuButtonEnable(boolean enable) {
		if (null != cleanLayout) {
			cleanLayout.setEnabled(enable);
			// Keeps the text colour and icon in step with the enabled state. Calling
			// setRootMenuButtonImg alone changes only the look, not clickability.
			setRootMenuButtonImg(enable);
		}
	}

	public void setRootMenuButtonImg(boolean enable) {
		if (null != cleanText) {
			Drawable drawable_delete;
			if (enable) {
				cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_enable));
				drawable_delete = getResources().getDrawable(R.drawable.footer_delete);
			} else {
				cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
				drawable_delete = getResources().getDrawable(R.drawable.footer_delete_unenable);
			}
			// setCompoundDrawables draws nothing without explicit bounds, so the drawable's
			// minimum size is used.
			drawable_delete.setBounds(0, 0, drawable_delete.getMinimumWidth(), drawable_delete.getMinimumHeight());  
			cleanText.setCompoundDrawables(drawable_delete, null, null, null); 
			cleanText.setCompoundDrawablePadding(6);
		}
	}

	public void showMenu() {
		// When the bar is not visible on screen it returns without animating and leaves hidden
		// unchanged.
		if (!isShown()) {
			return;
		}
		final ViewPropertyAnimator animator = animate();
		// Cancelling first lets the new target replace any slide still running.
		animator.cancel();
		animator.translationY(0);
		animator.setDuration(200);
		animator.start();
		hidden = false;
	}

	public void hideMenu() {
		// Set before the visibility check, so the request is recorded even when the animation is
		// skipped.
		hidden = true;
		if (!isShown()) {
			return;
		}
		final ViewPropertyAnimator animator = animate();
		animator.cancel();
		// Moving down by its own height puts the bar fully below its resting position.
		animator.translationY(this.getHeight());
		animator.setDuration(200);
		animator.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rootmenu_btn_clean_layout:
			if (null != listener) {
				// The listener always receives 0 here.
				listener.onCleanClick(0);
			}
			break;
		}
	}

	public void setKRootMenuListener(KRootMenuListener listener) {
		this.listener = listener;
	}

}
