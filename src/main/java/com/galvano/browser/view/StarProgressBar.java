/*
 * Draws a row of copies of one star drawable. Stars up to the fraction progress are tinted
 * progressColor and the rest backgroundColor. onDraw splits the row at a pixel width and draws the
 * stars twice under two clip rects, so a partly filled star shows both colors. onMeasure sizes the
 * row from numStars, or, given an exact width, derives numStars from it, so measuring can change
 * the star count. The constructor throws when the attributes give no usable star drawable.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.common.ui.widget.res.AttrResources;

public class StarProgressBar extends View {

    private int numStars = 0;

    private float progress;
    private int progressColor;
    private int backgroundColor;
    private Drawable starDrawable = null;
    private float starWidth;
    private float starSpacing;

    public StarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    /**
     * Ignores counts that are not positive or are unchanged. A later measure with an exact width
     * replaces this value.
     */
    public void setNumStars(int stars) {
        if (stars <= 0 || numStars == stars) {
            return;
        }

        numStars = stars;

        requestLayout();
    }

    /**
     * Clamped to the range 0 to 1, so 1.4 becomes 1.0. Redraws only when the value changes.
     */
    public void setProgress(float p) {
        p = Math.max(0.0f, Math.min(1.0f, p));

        if (p == progress) {
            return;
        }

        progress = p;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(getPaddingLeft(), getPaddingTop());

        // Splits the filled amount into whole stars and a fraction. For example, 5 stars at 0.5
        // give 2.5, so cnt is 2 and the fraction 0.5. With starWidth 20 and spacing 4, the split
        // width is 48 + 10 = 58.
        float cntF = numStars * progress;
        int cnt = (int) cntF;
        cntF = cntF - cnt;

        int width = (int) ((starWidth + starSpacing) * cnt) + (int) (starWidth * cntF);

        canvas.save();
        canvas.clipRect(0, 0, width, starWidth);
        // The same drawable is shared by both passes, so its tint is reset before each one.
        // SRC_ATOP colors only its opaque pixels.
        starDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

        for (int i = 0; i < numStars; ++i) {
            int offset = (int) (i * (starWidth + starSpacing));

            // Stars that start past the split would fall fully outside this clip.
            if (offset > width) {
                break;
            }
            starDrawable.setBounds(offset, 0, offset + (int) starWidth, 0 + (int) starWidth);

            starDrawable.draw(canvas);
        }
        canvas.restore();

        canvas.save();
        canvas.clipRect(width, 0, getWidth() - getPaddingLeft(), starWidth);
        starDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        for (int i = 0; i < numStars; ++i) {
            int offset = (int) (i * (starWidth + starSpacing));

            // Skips stars that end wholly left of the split. A star crossing the split is drawn in
            // both passes, and each clip keeps only its own part.
            if (offset < width - starWidth) {
                continue;
            }
            starDrawable.setBounds(offset, 0, offset + (int) starWidth, 0 + (int) starWidth);

            starDrawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // Fits as many stars as possible, where n stars need n*w + (n-1)*s. For example, an
            // inner width of 100 with w 20 and s 4 gives 104 / 24 = 4 stars.
            numStars = (int) ((width + starSpacing) / (starWidth + starSpacing));
        } else if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            // For example, 5 stars 20 wide with a spacing of 4 give 116. The max guards against
            // the negative result when numStars is 0.
            width = Math.max(0, (int) (numStars * starWidth + (numStars - 1) * starSpacing));
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        } else if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            height = (int) starWidth;
        }

        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, AttrResources.Styleable.StarProgressBar, 0, 0
        );

        // Attribute index 5, the star drawable, is required, and construction fails without it.
        if (!a.hasValue(5)) {
            throw new RuntimeException("should provide star res!");
        }

        starDrawable = a.getDrawable(5);
        if (starDrawable == null) {
            throw new RuntimeException("star res not exist!");
        }

        numStars = a.getInt(2, 5);
        starWidth = a.getDimension(6, 0);
        starSpacing = a.getDimension(3, 0);
        progressColor = a.getColor(1, 0);
        backgroundColor = a.getColor(0, 0);
        progress = a.getFloat(4, 0.0f);

        // A zero width falls back to the drawable's intrinsic width. Stars are drawn as squares of
        // that size.
        if (starWidth == 0) {
            starWidth = starDrawable.getIntrinsicWidth();
        }

        a.recycle();
    }
}
