/*
 * Text view that reads a fake-bold paint flag from a styleable boolean at construction, notifies
 * an optional listener after every layout pass, and remembers the last single-line and max-lines
 * values set through its own setters.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.shared.ui.attrs.res.AttrResources;

public class BoldTextView extends TextView {

	private boolean fakeBold;
	
	private OnLayoutListener layoutListener = null;

	/**
	 * Invoked when this view has been laid out.
	 *
	 */
	public interface OnLayoutListener {
		public void onViewLaidOut(BoldTextView view);
	}

	private int maxLines;

	private boolean singleLine;

	public BoldTextView(Context context) {
		this(context, null);
	}

	public BoldTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				AttrResources.AttrStyleables.BoldTextView, defStyle, 0);
				// Index 0 of the BoldTextView styleable, false by default; it is applied to the
				// paint before the typed array is recycled.
				this.fakeBold = typedArray.getBoolean(
						0, false);
		applyFakeBold();
		typedArray.recycle();
	}

	private void applyFakeBold() {
		getPaint().setFakeBoldText(fakeBold);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Runs after super so the listener sees the final bounds and line layout.
		if(layoutListener != null) {
			layoutListener.onViewLaidOut(this);
		}
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		layoutListener = listener;
	}
	
	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		this.singleLine = singleLine;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// Only calls that go through this override are recorded; getMaxLinesInternal returns 0
		// until this setter has run.
		this.maxLines = maxLines;
	}

	public int getMaxLinesInternal() {
		return maxLines;
	}
}
