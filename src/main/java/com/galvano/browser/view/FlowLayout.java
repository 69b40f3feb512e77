/*
 * Lays children out in lines, as rows when orientation is 0 and as columns otherwise. A line wraps
 * when the next child would pass the available length or when its LayoutParams sets newLine.
 * onMeasure does all the placement: it measures each visible child, works out its top-left corner
 * and stores it in that child's LayoutParams through setPosition. onLayout only reads those stored
 * corners, so a layout pass relies on the measure pass before it. Each gap comes from the child's
 * own LayoutParams when set there, and from the container defaults read from XML otherwise.
 * Children beyond maxLines get a zero size.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.common.ui.widget.res.AttrResources;

/**
 * 流式布局（类似hbox/vbox），注意，子控件必须是FlowLayout.LayoutParams类型
 */
public class FlowLayout extends ViewGroup {
    /**
     * Default gap in pixels after a child along a row. It is used when the child's LayoutParams
     * gives none. It comes from XML attribute index 2 and defaults to 0.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    /**
     * With 0, lines run horizontally and wrap downward. With any other value they run vertically
     * and wrap to the right, and onMeasure swaps the axes to match.
     */
    private int orientation = 0;
    /**
     * When true, drawChild overlays spacing arrows and newLine marks on each child.
     */
    private boolean debugDraw = false;
    /**
     * Once a child would open line maxLines + 1, that child and every later visible child are
     * measured at 0x0. A new value takes effect at the next measure pass.
     */
    public int maxLines = Integer.MAX_VALUE;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return convertLayoutParams(p);
    }

    public FlowLayout(Context context) {
        super(context);

        readAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inner space left after padding. Each child gets this size as its measuring limit, and in
        // the line direction it is also the wrap limit.
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int selfWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int selfHeightMode = MeasureSpec.getMode(heightMeasureSpec);


        int maxLength;
        int maxLengthMode;
        // maxLength is the limit along the line direction. For example, with orientation 0 a row
        // wraps against the inner width.
        if (orientation == 0) {
            maxLength = selfWidth;
            maxLengthMode = selfWidthMode;
        } else {
            maxLength = selfHeight;
            maxLengthMode = selfHeightMode;
        }

        int childCount = getChildCount();

        // running position along the current line, including spacing
        int positionX = 0;
        // thickness of all lines before the current one
        int positionY = 0;
        // Set once maxLines is passed. From then on each remaining visible child is only measured
        // at 0x0, and its stored position is not updated.
        boolean ignoreChildren = false;
        // Counts lines opened so far, starting at 1 for the first line.
        int xLineNumber = 1;

        // lineThickness is the largest cross-axis size on the current line. The WithSpacing value
        // adds that child's cross-axis gap, and the next line is offset by it.
        int lineThicknessWithSpacing = 0;
        int lineThickness = 0;
        // totalMaxX is the longest line end reached, without trailing spacing. totalMaxY is the
        // cross-axis extent up to the end of the current line.
        int totalMaxX = 0;
        int totalMaxY = 0;
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            int visibility = child.getVisibility();
            // GONE children take no space and keep whatever position they stored before.
            if (visibility == View.GONE) {
                continue;
            }

            if (ignoreChildren) {
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                continue;
            }

            int childWidthMode;
            int childHeightMode;

            // An EXACTLY size for the container is passed to children as an AT_MOST limit, so a
            // child can be smaller than the container. AT_MOST and UNSPECIFIED are passed on
            // unchanged.
            if (selfWidthMode == MeasureSpec.EXACTLY) {
                childWidthMode = MeasureSpec.AT_MOST;
            } else {
                childWidthMode = selfWidthMode;
            }

            if (selfHeightMode == MeasureSpec.EXACTLY) {
                childHeightMode = MeasureSpec.AT_MOST;
            } else {
                childHeightMode = selfHeightMode;
            }

            int widthMeasureSpec2;
            int heightMeasureSpec2;
            // If child.measure throws, the child keeps the measured size it had before, and
            // placement goes on using that size.
            try {
                widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(selfWidth, childWidthMode);
                heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(selfHeight, childHeightMode);
                child.measure(widthMeasureSpec2, heightMeasureSpec2);
            } catch (Exception e) {
                // measuring errors are ignored
            }

            // This cast needs every child to carry FlowLayout.LayoutParams. checkLayoutParams and
            // the generate methods provide that for children added through the usual addView
            // paths.
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            int xSpacing = getHorizontalSpacing(layoutParams);
            int ySpacing = getVerticalSpacing(layoutParams);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int childMaxLength;
            int childMaxOther;
            int lengthSpacing;
            int otherSpacing;

            // Maps width and height to the line axis (length) and the cross axis (other), so the
            // code below works for both orientations.
            if (orientation == 0) {
                childMaxLength = childWidth;
                childMaxOther = childHeight;
                lengthSpacing = xSpacing;
                otherSpacing = ySpacing;
            } else {
                childMaxLength = childHeight;
                childMaxOther = childWidth;
                lengthSpacing = ySpacing;
                otherSpacing = xSpacing;
            }


            // lineLength is where this child's far edge would land on the current line, and
            // positionX then adds its trailing gap. For example, with positionX 0, a 100-wide
            // child and a gap of 10, lineLength is 100 and positionX is 110. A following 50-wide
            // child then gets a lineLength of 160.
            int lineLength = positionX + childMaxLength;
            positionX = lineLength + lengthSpacing;

            // Wraps when newLine is set, or when the child's end passes the limit. Under
            // UNSPECIFIED there is no limit, so only newLine wraps. A wrap on the very first child
            // adds no offset, because the previous thickness is still 0, but it still counts as a
            // line against maxLines.
            if (layoutParams.newLine || (maxLengthMode != MeasureSpec.UNSPECIFIED && lineLength > maxLength)) {
                xLineNumber++;
                if (xLineNumber > maxLines) {
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));

                    // children beyond maxLines are measured with zero size
                    ignoreChildren = true;
                    continue;
                }
                // Shifts past the previous line's thickness plus its gap, then starts the new line
                // with this child alone. For example, a tallest child of 40 with a vertical gap of
                // 8 puts the next row 48 lower.
                positionY += lineThicknessWithSpacing;
                positionX = childMaxLength + lengthSpacing;
                lineThickness = childMaxOther;
                lineThicknessWithSpacing = childMaxOther + otherSpacing;
                lineLength = childMaxLength;
            }

            // Widens the current line's thickness so it fits this child.
            lineThicknessWithSpacing = Math.max(lineThicknessWithSpacing, childMaxOther + otherSpacing);
            lineThickness = Math.max(lineThickness, childMaxOther);

            int childPosX;
            int childPosY;
            if (orientation == 0) {
                // The child starts at the line end minus its own size. For example, with
                // lineLength 160, width 50 and paddingLeft 12, x is 122.
                childPosX = getPaddingLeft() + lineLength - childWidth;
                childPosY = getPaddingTop() + positionY;
            } else {
                childPosX = getPaddingLeft() + positionY;
                childPosY = getPaddingTop() + lineLength - childHeight;
            }

            layoutParams.setPosition(childPosX, childPosY);

            totalMaxX = Math.max(totalMaxX, lineLength);
            // Assigned rather than maxed, because lines only move forward, so the current line
            // always gives the furthest extent.
            totalMaxY = positionY + lineThickness;
        }

        int measuredWidth;
        int measuredHeight;

        if (orientation == 0) {
            measuredWidth = totalMaxX + getPaddingLeft() + getPaddingRight();
            measuredHeight = totalMaxY + getPaddingTop() + getPaddingBottom();
        } else {
            measuredWidth = totalMaxX + getPaddingTop() + getPaddingBottom();
            measuredHeight = totalMaxY + getPaddingLeft() + getPaddingRight();
        }

        // In vertical mode the line-axis total is a height, so the two totals are swapped before
        // resolveSize. resolveSize takes an EXACTLY size as given and clamps to an AT_MOST bound.
        if (orientation == 0) {
            int resolvedWidth = resolveSize(measuredWidth, widthMeasureSpec);
            int resolvedHeight = resolveSize(measuredHeight, heightMeasureSpec);
            setMeasuredDimension(resolvedWidth, resolvedHeight);
        } else {
            int resolvedWidth = resolveSize(measuredHeight, widthMeasureSpec);
            int resolvedHeight = resolveSize(measuredWidth, heightMeasureSpec);
            setMeasuredDimension(resolvedWidth, resolvedHeight);
        }
    }

    /**
     * Any per-child value other than the -1 marker wins over the container default, including 0.
     */
    private int getVerticalSpacing(LayoutParams layoutParams) {
        return layoutParams.hasVerticalSpacing() ? layoutParams.verticalSpacing : verticalSpacing;
    }

    private int getHorizontalSpacing(LayoutParams layoutParams) {
        return layoutParams.hasHorizontalSpacing() ? layoutParams.horizontalSpacing : horizontalSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            child.layout(layoutParams.positionX, layoutParams.positionY,
                    layoutParams.positionX + child.getMeasuredWidth(), layoutParams.positionY + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);

        drawDebugMarkers(canvas, child);

        return result;
    }

    /**
     * Returning false for other LayoutParams types makes addView convert them through
     * generateLayoutParams(p).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    protected LayoutParams createDefaultLayoutParams() { return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }

    public LayoutParams createLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    /**
     * Only width and height carry over in the conversion. Spacing stays unset and newLine stays
     * false.
     */
    protected LayoutParams convertLayoutParams(ViewGroup.LayoutParams p) { return new LayoutParams(p);}

    /**
     * Holds the per-child spacing overrides and the newLine flag, plus the corner that onMeasure
     * computes and onLayout reads.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Marks a spacing that XML did not give, so the container default applies.
         */
        private static int UNSET = -1;

        private int horizontalSpacing = UNSET;
        private int verticalSpacing = UNSET;
        private boolean newLine = false;
        private int positionX;
        private int positionY;

        public LayoutParams(int width, int height) { super(width, height); }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            readAttributes(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public boolean hasHorizontalSpacing() {
            return horizontalSpacing != UNSET;
        }

        public boolean hasVerticalSpacing() {
            return verticalSpacing != UNSET;
        }

        public void setPosition(int x, int y) {
            positionX = x;
            positionY = y;
        }

        /**
         * Attribute index 0 is the horizontal gap, 2 the vertical gap and 1 newLine. Missing gaps
         * stay at -1, and the array is recycled even if reading fails.
         */
        private void readAttributes(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.FlowLayout_LayoutParams);
            try {
                horizontalSpacing = a.getDimensionPixelSize(0, UNSET);
                verticalSpacing = a.getDimensionPixelSize(2, UNSET);
                newLine = a.getBoolean(1, false);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Missing attributes give 0 spacing, orientation 0 and no debug drawing. The TypedArray is
     * recycled in finally.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.FlowLayout);

        try {
            horizontalSpacing = a.getDimensionPixelSize(2, 0);
            verticalSpacing = a.getDimensionPixelSize(3, 0);
            orientation = a.getInteger(1, 0);
            debugDraw = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Draws a yellow arrow for a per-child gap and a green one for the container default. It also
     * draws a red tick at the leading edge of a newLine child. New Paint objects are created on
     * each call.
     */
    private void drawDebugMarkers(Canvas canvas, View child) {
        if (!debugDraw) {
            return;
        }

        Paint yellow = createDebugPaint(0xFFFFFF00);
        Paint green = createDebugPaint(0xFF00FF00);
        Paint red = createDebugPaint(0xFFFF0000);

        float x, y;

        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

        // The arrow runs from the child's right edge at mid-height for the length of the gap. Two
        // 4-pixel strokes at its end form the head.
        if (layoutParams.horizontalSpacing > 0) {
            x = child.getRight();
            y = child.getTop() + child.getHeight() / 2.0f;
            canvas.drawLine(x, y, x + layoutParams.horizontalSpacing, y, yellow);
            canvas.drawLine(x + layoutParams.horizontalSpacing - 4.0f, y - 4.0f, x + layoutParams.horizontalSpacing, y, yellow);
            canvas.drawLine(x + layoutParams.horizontalSpacing - 4.0f, y + 4.0f, x + layoutParams.horizontalSpacing, y, yellow);
        } else if (horizontalSpacing > 0) {
            x = child.getRight();
            y = child.getTop() + child.getHeight() / 2.0f;
            canvas.drawLine(x, y, x + horizontalSpacing, y, green);
            canvas.drawLine(x + horizontalSpacing - 4.0f, y - 4.0f, x + horizontalSpacing, y, green);
            canvas.drawLine(x + horizontalSpacing - 4.0f, y + 4.0f, x + horizontalSpacing, y, green);
        }

        if (layoutParams.verticalSpacing > 0) {
            x = child.getLeft() + child.getWidth() / 2.0f;
            y = child.getBottom();
            canvas.drawLine(x, y, x, y + layoutParams.verticalSpacing, yellow);
            canvas.drawLine(x - 4.0f, y + layoutParams.verticalSpacing - 4.0f, x, y + layoutParams.verticalSpacing, yellow);
            canvas.drawLine(x + 4.0f, y + layoutParams.verticalSpacing - 4.0f, x, y + layoutParams.verticalSpacing, yellow);
        } else if (verticalSpacing > 0) {
            x = child.getLeft() + child.getWidth() / 2.0f;
            y = child.getBottom();
            canvas.drawLine(x, y, x, y + verticalSpacing, green);
            canvas.drawLine(x - 4.0f, y + verticalSpacing - 4.0f, x, y + verticalSpacing, green);
            canvas.drawLine(x + 4.0f, y + verticalSpacing - 4.0f, x, y + verticalSpacing, green);
        }

        if (layoutParams.newLine) {
            if (orientation == 0) {
                x = child.getLeft();
                y = child.getTop() + child.getHeight() / 2.0f;
                canvas.drawLine(x, y - 6.0f, x, y + 6.0f, red);
            } else {
                x = child.getLeft() + child.getWidth() / 2.0f;
                y = child.getTop();
                canvas.drawLine(x - 6.0f, y, x + 6.0f, y, red);
            }
        }
    }

    /**
     * Antialiased 2-pixel stroke in the given ARGB color.
     */
    private Paint createDebugPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        return paint;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
}
