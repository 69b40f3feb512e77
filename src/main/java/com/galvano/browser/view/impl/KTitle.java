/*
 * A title bar that inflates R.layout.k_title into itself and exposes its parts through getters so
 * callers can fill and wire the action areas. The child views are looked up in onFinishInflate. A
 * click on the title leaves the screen: a ToolkitActivity host gets onBackPressed, any other
 * activity is finished with a slide transition.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.toolkit.ToolkitActivity;

public class KTitle extends RelativeLayout implements View.OnClickListener {

	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private LinearLayout editLayout;

	private ImageView backIcon;
	private ImageView rightIcon;
	private ImageView editIcon;
	private TextView doneView;
	private TextView titleView;

	public interface OnClickBackListener {
		public void onBack();
	}

	private OnClickBackListener backListener = null;

	public KTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.k_title, this);
	}
	
	public KTitle(Context context) {
		super(context);
		inflate(getContext(), R.layout.k_title, this);
		// A view built in code gets no onFinishInflate from the framework, so it is called here to
		// look up the children; the XML constructor relies on the framework's call.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftLayout = (LinearLayout) findViewById(R.id.action_left_layout);
		rightLayout = (LinearLayout) findViewById(R.id.action_right_layout);
		editLayout = (LinearLayout) findViewById(R.id.action_edit_layout);
		editIcon = (ImageView) findViewById(R.id.action_edit);
		backIcon = (ImageView) findViewById(R.id.action_left);
		rightIcon = (ImageView) findViewById(R.id.action_right);
		doneView = (TextView) findViewById(R.id.action_done);
		titleView = (TextView) findViewById(R.id.name);
		
		// The title is the only view registered with this listener here.
		titleView.setOnClickListener(this);
	}

	public LinearLayout getActionLeftLayout() {
		return leftLayout;
	}

	public LinearLayout getActionRightLayout() {
		return rightLayout;
	}

	public LinearLayout getActionEditLayout() {
		return editLayout;
	}
	
	public ImageView getActionEdit() {
		return editIcon;
	}

	public ImageView getActionLeft() {
		return backIcon;
	}

	public ImageView getActionRight() {
		return rightIcon;
	}
	
	public TextView getActionDone() {
		return doneView;
	}

	public TextView getTitleLayoutView() {
		return titleView;
	}

	public void setTitle(int resid) {
		if (titleView != null) {
			titleView.setText(getContext().getString(resid));
		}
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public String getTitle() {
		// Null only when the layout had no view with R.id.name.
		return titleView != null ? titleView.getText().toString() : null;
	}

	public void setOnClickBack(OnClickBackListener listener) {
		backListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: {
			if (backListener != null) {
				backListener.onBack();
			}
		}
		case R.id.name:
			Context context = getContext();
			// ToolkitActivity goes through its own back handling; any other activity is finished
			// and the left-in/right-out animation is set right after finish, the point at which it
			// takes effect.
			if (context instanceof ToolkitActivity) {
				((Activity) context).onBackPressed();
			} else if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.finish();
				activity.overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
			}
			break;
		}
	}
}
