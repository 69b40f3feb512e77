package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Title bar shown over the activity title in edit mode: a cancel button and a select-all button
 * whose text says whether the next tap selects all or none.
 */
public class PopupEditTitle extends RelativeLayout implements View.OnClickListener {

    public interface OnEditChangeListener {
        /** Select all. */
        void onEnterEditMode();

        /** Select none. */
        void onExitEditMode();

        void onEditCancel();
    }

    private OnEditChangeListener listener;
    private TextView selectAllButton;
    private boolean allSelected = false;

    public PopupEditTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.popup_edit_cancel).setOnClickListener(this);
        selectAllButton = (TextView) findViewById(R.id.popup_edit_select_all);
        selectAllButton.setOnClickListener(this);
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
     * true when everything is selected, so the button offers to select none.
     */
    public void setSelectAllBottonText(boolean allSelected) {
        this.allSelected = allSelected;
        selectAllButton.setText(allSelected ? R.string.s_general_select_none : R.string.s_general_select_all);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.popup_edit_cancel) {
            listener.onEditCancel();
        } else if (allSelected) {
            setSelectAllBottonText(false);
            listener.onExitEditMode();
        } else {
            setSelectAllBottonText(true);
            listener.onEnterEditMode();
        }
    }
}
