/*
 * Draws a filled right triangle covering one corner of the view, chosen by an integer attribute,
 * with a text label rotated to lie along the triangle's diagonal. Attributes are read once in the
 * constructor, and the path and text bounds are built on the first draw with a nonzero size and
 * then reused by later draws.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.shared.ui.attrs.res.AttrResources;

public class CornerTipView extends View {
	private String text;

	private int textColor;

	private int pathColor;

	private int corner;

	private int textSize;

	private TextPaint paint;

	private Rect textBounds = new Rect();

	private Path cornerPath = new Path();

	private float textOffsetX;

	private float textOffsetY;

	/**
	 * Degrees the canvas is rotated before drawing the text; set together with the path in
	 * buildPath.
	 */
	private int rotation = 0;

	public CornerTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		this.readAttributes(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.buildPath();

		paint.setColor(pathColor);
		canvas.drawPath(cornerPath, paint);

		paint.setColor(textColor);
        // Text is drawn about the view center: after translating and rotating, subtracting the
        // text bounds' center puts the label's midpoint at the origin, then the attribute offsets
        // shift it; e.g. bounds centerX 40 with offset 0 start the text at x = -40.
        canvas.translate(getWidth() / 2, getHeight() / 2);
        canvas.rotate(rotation);
        canvas.drawText(text, -textBounds.centerX() - textOffsetX,
        		-textBounds.centerY() - textOffsetY, paint);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                AttrResources.AttrStyleables.CornerTipView, 0, 0);

		text = array.getString(5);

		textColor = array.getColor(
				4, 0);

		pathColor = array.getColor(
				3, 0);

		// Text size defaults to 16sp converted to pixels with the display metrics.
		textSize = array.getDimensionPixelSize(6,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, this
								.getResources().getDisplayMetrics()));

		textOffsetX = array.getDimension(
				1, 0);

		textOffsetY = array.getDimension(
				2, 0);

		// Values 0 to 3 select the corner in buildPath; any other value adds no triangle.
		corner = array.getInt(0, 0);
		array.recycle();
	}

	private void buildPath() {
		// Builds only once: after the first build the path is not empty, so later size changes
		// keep the first shape.
		if (getWidth() != 0 && getHeight() != 0 && cornerPath.isEmpty()) {
			switch (corner) {
            // Case 0 fills the top-left half with text at -45 degrees; case 1 the top-right at 45,
            // case 2 the bottom-right at 135, and case 3 the bottom-left at -135.
            case 0:
                rotation = -45;
                cornerPath.moveTo(0, 0);
                cornerPath.lineTo(getWidth(), 0);
                cornerPath.lineTo(0, getHeight());
                break;
            case 1:
                rotation = 45;
                cornerPath.moveTo(0, 0);
                cornerPath.lineTo(getWidth(), 0);
                cornerPath.lineTo(getWidth(), getHeight());
                break;
            case 2:
                rotation = 135;
                cornerPath.moveTo(getWidth(), 0);
                cornerPath.lineTo(getWidth(), getHeight());
                cornerPath.lineTo(0, getHeight());
                break;
            case 3:
                rotation = -135;
                cornerPath.moveTo(0, 0);
                cornerPath.lineTo(getWidth(), getHeight());
                cornerPath.lineTo(0, getHeight());
                break;
            default:
                break;
			}
			cornerPath.close();

			paint.setTextSize(textSize);
			// Bounds are measured after the size is set so onDraw can center the label; the text
			// attribute has to be present because its length is taken here.
			paint.getTextBounds(text, 0, text.length(), textBounds);
		}
	}

}
