/*
 * TextView that adds a checkable state, an optional font from XML attributes, all caps only for
 * English, and a layout callback. Every constructor ends in the three-argument form, which reads
 * the font path, font style, fake-bold and upper-case values from the TypefacedTextView styleable
 * and then applies the typeface. setChecked refreshes the drawable state so onCreateDrawableState
 * can add state_checked, and setSingleLine and setMaxLines record their values for later reads.
 */
package com.galvano.browser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.AllCapsTransformationMethod;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.common.res.ui.attrs.AttrResources;
import com.galvano.browser.utils.FontUtils;

import java.util.Locale;

public class TypefacedTextView extends TextView implements Checkable {

    private static final String defaultFontPath = null;
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};


    private boolean checked;
    private String fontPath;
    private int fontStyle = 0;
    private boolean fakeBold;
    private boolean singleLine;
    private int maxLines;

    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.AttrStyleables.TypefacedTextView, defStyleAttr, 0);
        fontPath = a.getString(3);
        if (TextUtils.isEmpty(fontPath)) {
            fontPath = defaultFontPath;
        }
        fontStyle = a.getInt(1, 0);
        fakeBold = a.getBoolean(2, false);
        boolean useUpperCase = a.getBoolean(0, false);
        // All caps applies only when the flag is set and the configured locale's language is
        // English; other locales keep the text as written.
        if (isEnglishLocale(context) && useUpperCase) {
            setTransformationMethod(new AllCapsTransformationMethod(context));
        }
        applyTypeface();
        a.recycle();
    }

    private void applyTypeface() {
        // With a font path the file is loaded and failures are ignored. Without one, API 16 and
        // above build a typeface from fontStyle with a style of 1 when fakeBold is set, else 0,
        // while older versions only set fake bold on the paint.
        if (!TextUtils.isEmpty(fontPath)) {
            try {
                Typeface typeface = FontUtils.loadTypeface(getContext(), fontPath);
                if (typeface != null) {
                    setTypeface(typeface);
                }
            } catch (Exception e) {
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                try {
                    int style = fakeBold ? 1 : 0;
                    setTypeface(FontUtils.createTypeface(fontStyle, style));
                } catch (Exception e) {
                }
            } else {
                getPaint().setFakeBoldText(fakeBold);
            }
        }
    }

    public static boolean isEnglishLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        boolean isEnglishLocale = false;
        // A null locale counts as not English.
        if (locale != null) {
            isEnglishLocale = Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
        }
        return isEnglishLocale;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout pass, once super has positioned the text.
        if(layoutListener != null) {
            layoutListener.onViewLayout(this);
        }
    }
    
    private OnLayoutListener layoutListener = null;
    public void setOnLayoutListener(OnLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }
    public interface OnLayoutListener {
        void onViewLayout(TypefacedTextView view);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        this.singleLine = singleLine;
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
    }

    /**
     * Returns the last value passed to setMaxLines, or 0 if it was never called.
     */
    public int getMaxLinesInternal() {
        return this.maxLines;
    }

}
