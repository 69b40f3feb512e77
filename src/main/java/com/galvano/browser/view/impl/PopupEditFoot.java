/*
 * Routes taps on the two buttons from the inflated layout to one listener, which is set separately
 * and may be left unset. show and hide toggle the whole bar's visibility. The enable setters act
 * on the buttons, so they need onFinishInflate to have run first.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Bottom bar shown in edit mode with a delete and a move button for the selected items.
 */
public class PopupEditFoot extends LinearLayout implements View.OnClickListener {

    public interface OnEditChangeListener {
        void onSelectFolder();

        void confirmDeleteSelected();
    }

    private OnEditChangeListener listener;
    private View deleteButton;
    private View moveButton;

    public PopupEditFoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        deleteButton = findViewById(R.id.popup_edit_delete);
        moveButton = findViewById(R.id.popup_edit_move);
        // Both buttons share this view as their click handler, so onClick tells them apart by
        // comparing the clicked view with the stored references.
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
    }

    public void setOnEditChangeListener(OnEditChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * deleteButton is null until onFinishInflate has run, so this must not be called before
     * inflation.
     */
    public void setClearnLayoutEnable(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    public void setMoveLayoutEnable(boolean enabled) {
        moveButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on either button are ignored.
        if (listener == null) {
            return;
        }
        if (v == deleteButton) {
            listener.confirmDeleteSelected();
        } else {
            // Only the move button can reach here, since it is the only other view given this
            // listener.
            listener.onSelectFolder();
        }
    }
}
