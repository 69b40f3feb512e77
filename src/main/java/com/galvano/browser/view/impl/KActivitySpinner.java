/*
 * Settings row on KWidget that adds a value label. applyAttributes stores the text and its size
 * from the styled attributes, and onFinishInflate pushes them into the inflated k_activity_spinner
 * layout before calling the base class.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

public class KActivitySpinner extends KWidget {
    protected String text;
    protected TextView valueView;
    protected int textSize;

    public KActivitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        valueView = (TextView) findViewById(R.id.value);
        summaryView = (TextView) findViewById(R.id.summary);
        // The label is made visible only for non-empty text; otherwise its visibility stays as the
        // layout declares it.
        if (!TextUtils.isEmpty(text)) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(text);
            // A size of 0 means the attribute was absent, so the layout's own text size is kept;
            // any other value is applied in sp.
            if (textSize != 0) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }

        super.onFinishInflate();
    }

    @Override
    protected void applyAttributes(TypedArray array) {
        // Reads positions 3 and 4 of the attribute array; a missing size becomes 0, which
        // onFinishInflate treats as unset.
        text = array.getString(3);
        textSize = array.getInt(4, 0);
    }

    public void setIsSummaryVisible(boolean visiable){
        if  (visiable){
            summaryView.setVisibility(View.VISIBLE);
        }else{
            summaryView.setVisibility(View.GONE);
        }
    }
    @Override
    protected int getLayout() {
        return R.layout.k_activity_spinner;
    }

}
