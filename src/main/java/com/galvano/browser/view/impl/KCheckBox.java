/*
 * Settings row that wraps a KSwitchButton and exposes it as a checkbox. A click anywhere on the
 * row flips the switch directly. Drags and taps handled inside the switch report back through
 * onCheckChanged, because this row registers itself as the switch's listener. Both paths reach the
 * one external listener with this row, not the inner switch, as the source view. setChecked moves
 * the switch without any callback.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

public class KCheckBox extends KWidget implements View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener {
    private KSwitchButton switchButton;
    private boolean checked;
    private KSwitchButton.OnKCheckBoxOnCheckListener checkListener;

    public KCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyAttributes(TypedArray array) {
        // Position 1 of the attribute array gives the initial state, defaulting to unchecked.
        checked = array.getBoolean(1, false);
    }

    @Override
    protected void onFinishInflate() {
        switchButton = (KSwitchButton) findViewById(R.id.switch_btn);
        summaryView = (TextView) findViewById(R.id.summary);
        // Applied before this row registers as the switch's listener, and setSwitchState never
        // notifies, so the initial state produces no callback.
        switchButton.setSwitchState(checked);
        super.onFinishInflate();
        setOnClickListener(this);
        // From here on, state changes the switch makes from its own touch handling come back to
        // onCheckChanged.
        switchButton.setKCheckBoxOnCheckListener(this);
    }

    @Override
    public void onClick(View v) {
        // The current state comes from the thumb position (isChecked). The checked field only
        // holds the initial attribute value.
        boolean isChecked = !switchButton.isChecked();
        // setChecked only snaps the thumb and redraws; it does not call the switch's listener, so
        // the change is reported by the call below.
        switchButton.setChecked(isChecked);
        onCheckChanged(v, isChecked);
    }

    @Override
    public void onCheckChanged(View buttonView, boolean isChecked) {
        if (checkListener != null) {
            // Re-reports the change with this row as the source, whichever path produced it.
            checkListener.onCheckChanged(this, isChecked);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting every event means the inner switch receives no touches while the row is not
        // clickable.
        if (!isClickable()) {
            // consume the whole touch event stream when not clickable
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setOnCheckListener(KSwitchButton.OnKCheckBoxOnCheckListener onCheckListener) {
        this.checkListener = onCheckListener;
    }

    public void setChecked(boolean checkState) {
        // Moves the thumb to the matching side without calling either listener.
        switchButton.setChecked(checkState);
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setIsSummaryVisible(boolean visiable) {
        if (visiable) {
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    @Override
    protected int getLayout() {
        return R.layout.k_switch_button;
    }

}
