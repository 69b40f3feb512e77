/*
 * EditText that applies a font loaded from a path given in its XML attributes. The two
 * constructors that take attributes read index 2 of the TypefacedButton styleable, fall back to
 * defaultFontPath when it is empty and load the typeface through FontUtils. The context-only
 * constructor keeps the default font.
 */
package com.galvano.browser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.common.res.ui.attrs.AttrResources;
import com.galvano.browser.utils.FontUtils;

public class TypefacedEdit extends EditText {
	
	private static final String defaultFontPath = null;
	
	private String fontPath;
	
	public TypefacedEdit(Context context) {
		super(context);
	}
	
	public TypefacedEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs, 0);
	}
	
	public TypefacedEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
	}
	
	private void applyAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrResources.AttrStyleables.TypefacedButton, defStyle, 0);
		fontPath = a.getString(2);
		if (TextUtils.isEmpty(fontPath)) {
			fontPath = defaultFontPath;
		}
		applyTypeface();
		// Recycled only after the attribute has been read, as TypedArray requires.
		a.recycle();
	}
	
	private void applyTypeface() {
		// Nothing is set when the path is empty, when loading returns null, or when loading
		// throws.
		if (!TextUtils.isEmpty(fontPath)) {
			try {
				Typeface typeface = FontUtils.loadTypeface(getContext(), fontPath);
				if (typeface != null) {
					setTypeface(typeface);
				}
			} catch (Exception e) {
			}
		}
	}
}
