/*
 * Settings row on KWidget with a value label in the k_button_item layout. The label text first
 * comes from styled attributes and is applied in onFinishInflate. It can later be replaced through
 * setValue or its setContent aliases. setEnabled recolors the label white or gray and forwards the
 * enabled state to both the label and the row.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

public class KButtonItem extends KWidget {
    protected String value;
    protected TextView valueView;
    protected int textSize;

    public KButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        valueView = (TextView) findViewById(R.id.value);
        // The label is shown only when the attribute gave non-empty text; a size of 0 keeps the
        // layout's text size, and any other size is in sp.
        if (!TextUtils.isEmpty(value)) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
            if (textSize != 0) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }

        super.onFinishInflate();
    }

    @Override
    protected void applyAttributes(TypedArray array) {
        // Positions 3 and 4 of the attribute array; a missing size defaults to 0.
        value = array.getString(3);
        textSize = array.getInt(4, 0);
    }
    
	public void setContent(int resourceId) {
		setValue(resourceId);
	}

	public void setContent(String content) {
		setValue(content);
	}
	
	public void setContentBg(int resourceId) {
		valueView.setBackgroundResource(resourceId);
	}
	
	/**
	 * Takes a color resource id rather than a color value and resolves it through the resources.
	 */
	public void setContentTextColor(int resourceId) {
	    valueView.setTextColor(getResources().getColor(resourceId) );
	}

    public void setValue(int resourceId) {
        setValue(getContext().getString(resourceId));
    }

    /**
     * valueView is assigned only in onFinishInflate, so this must not run before inflation
     * finishes; it changes the text but not the label's visibility.
     */
    public void setValue(String value) {
        this.value = value;
        valueView.setText(value);
    }

	@Override
	public void setEnabled(boolean enabled) {
		// Fixed colors for the enabled and disabled states replace any color set earlier through
		// setContentTextColor.
		if(enabled)
			valueView.setTextColor(Color.WHITE);
		else
			valueView.setTextColor(Color.GRAY);
		valueView.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	public void setIsSummaryVisible(boolean visiable){
		if (visiable){
			summaryView.setVisibility(View.VISIBLE);
		}else{
			summaryView.setVisibility(View.GONE);
		}
	}
	
    @Override
    protected int getLayout() {
        return R.layout.k_button_item;
    }
}
