/*
 * A TextView that picks its typeface from XML attributes, applies an upper-case transform only
 * under an English locale, and acts as a Checkable by adding state_checked to its drawable state.
 * It also reports each layout pass to an optional listener and keeps the max-lines value it was
 * given.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.font.widget.res.attrs.AttrResources;
import android.text.method.AllCapsTransformationMethod;
import com.galvano.browser.utils.FontUtils;

import java.util.Locale;

public class TypefacedTextView extends TextView implements Checkable {
	
	public interface OnLayoutListener {
		void onLayout(TypefacedTextView view);
	}

	private static final String defaultFontName=null;
	private boolean fakeBold;
	private String fontName;
	private int fontStyle = 0;
	private OnLayoutListener layoutListener = null;
	
	public TypefacedTextView(Context context) {
		this(context, null);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefacedTextView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray array = context.obtainStyledAttributes(attrs,
				AttrResources.AttrStyleables.TypefacedTextView, defStyle, 0);
		// Styleable indexes read here: 3 font name, 1 style, 2 fake bold, 0 all caps. An empty
		// name becomes null, which sends applyFont to the style branch.
		fontName = array.getString(3);
  		if (TextUtils.isEmpty(fontName)) {
  			fontName = defaultFontName;
  		} 
		
		fontStyle = array.getInt(1, 0);
		
		fakeBold = array.getBoolean(2, false);
		
	    // all caps only applies to English locales
	    if (isEnglishLocale(context) && array.getBoolean(0, false)) {
		    setTransformationMethod(new AllCapsTransformationMethod(context));
	    }

		applyFont();

		array.recycle();
	}
	
	/**
	 * Only the language is compared, so en_US and en_GB both match; a null locale yields false.
	 */
	public static boolean isEnglishLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? Locale.ENGLISH.getLanguage()
                .equals(locale.getLanguage()) : false;
    }
	
	private void applyFont() {
		try {
			// A named font wins, and if loading returns null the current typeface stays. Without a
			// name, API 16 and later build a typeface from fontStyle with BOLD or NORMAL, while
			// older releases fake bold on the paint instead.
			if (!TextUtils.isEmpty(fontName)) {
				Typeface typeface = FontUtils.loadTypeface(getContext(), fontName);
				if (typeface != null) {
					setTypeface(typeface);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setTypeface(fakeBold ? FontUtils.createTypeface(fontStyle, Typeface.BOLD) : FontUtils.createTypeface(
							fontStyle, Typeface.NORMAL));
				} else {
					getPaint().setFakeBoldText(fakeBold);
				}
			}
		} catch (Exception e) {
			// a font that cannot be loaded leaves the default typeface
		}
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) layoutListener.onLayout(this);
    }
	
	public void setOnLayoutListener(OnLayoutListener listener) {
	    layoutListener = listener;
	}

	private boolean checked;

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Rebuilding the drawable state makes onCreateDrawableState add or drop state_checked.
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

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so state_checked can be merged in without overflowing the
		// array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
	
	private boolean singleLine;
	
	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		this.singleLine = singleLine;
	}
	
	private int maxLines;
	
	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		this.maxLines = maxlines;
	}

	
	/**
	 * Returns the last value passed through the setMaxLines override.
	 */
	public int getMaxLinesInternal() {
	    return this.maxLines;
	}
}
