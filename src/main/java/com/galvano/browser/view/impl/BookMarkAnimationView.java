/*
 * Splits a bookmark bitmap into left and right halves and uses them as backgrounds for two
 * side-by-side ImageViews. A centre image and a button image are stacked in the middle column.
 * onLayout places all four children below topOffset, which is 0 unless set, and then resets their
 * pivots. The halves hinge at the central seam, the centre image pivots on its bottom edge and the
 * button on its top edge. The two half bitmaps belong to this view and are recycled when it is
 * detached.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.galvano.browser.utils.BrowserLogger;

import org.chromium.base.ApiCompatibilityUtils;

public class BookMarkAnimationView extends ViewGroup {
    private ImageView leftHalf;
    private ImageView rightHalf;
    private ImageView centerImage;
    private ImageView buttonImage;
    private BookMarkAnimationViewListener listener;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private int translateX = 0;
    private int translateY = 0;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private int topOffset;
    private LinearInterpolator interpolator = new LinearInterpolator();
    private float density = 1.0f;

    public BookMarkAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Custom drawing order is enabled so that getChildDrawingOrder can change the order in
        // which the four children, added left, right, centre, button, are drawn.
        setChildrenDrawingOrderEnabled(true);
        leftHalf = new ImageView(context);
        rightHalf = new ImageView(context);
        centerImage = new ImageView(context);
        buttonImage = new ImageView(context);
        addView(leftHalf);
        addView(rightHalf);
        addView(centerImage);
        addView(buttonImage);
    }

    /**
     * Takes ownership of the given bitmap: it is recycled after the halves are cut, so the caller
     * must not use it afterwards. An odd width loses its last column, since 101 pixels give two
     * 50-pixel halves.
     */
    public void setupBookmarkImage(Bitmap bookmarkImage) {
        int w = bookmarkImage.getWidth();
        int h = bookmarkImage.getHeight();
        bitmapWidth = w;
        bitmapHeight = h;
        try {
            leftBitmap = Bitmap.createBitmap(bookmarkImage, 0, 0, w / 2, h);
            rightBitmap = Bitmap.createBitmap(bookmarkImage, w / 2, 0, w / 2, h);
            ApiCompatibilityUtils.setBackgroundForView(leftHalf, new BitmapDrawable(leftBitmap));
            ApiCompatibilityUtils.setBackgroundForView(rightHalf, new BitmapDrawable(rightBitmap));
        } catch (Throwable ex) {
            leftHalf.setBackgroundColor(Color.GRAY);
            rightHalf.setBackgroundColor(Color.GRAY);
        }
        if (bookmarkImage != null && !bookmarkImage.isRecycled()) {
            bookmarkImage.recycle();
        }
        setPivots(w, h);
        computeTranslations(w, h);
    }

    /**
     * Pivots come from the children's current sizes, which are zero before the first layout;
     * onLayout calls this again once sizes exist.
     */
    private void setPivots(int w, int h) {
        leftHalf.setPivotX(leftHalf.getWidth());
        leftHalf.setPivotY(leftHalf.getHeight() / 2);
        rightHalf.setPivotX(0);
        rightHalf.setPivotY(rightHalf.getHeight() / 2);
        centerImage.setPivotX(centerImage.getWidth() / 2);
        centerImage.setPivotY(centerImage.getHeight());
        buttonImage.setPivotX(buttonImage.getWidth() / 2);
        buttonImage.setPivotY(0);
    }

    private void computeTranslations(int w, int h) {
        // For a 200 by 100 bitmap, translateX is -(50 × 0.7) = -35 and translateY is 25 × 0.7 =
        // 17.5, truncated to 17.
        translateX = (int) (-(w / 4) * 0.7f);
        translateY = (int) ((h / 4) * 0.7f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            leftBitmap.recycle();
        }
        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            rightBitmap.recycle();
        }
    }

    public void setButtonLoc(PointF buttonLoc) {
        buttonImage.setTranslationX(buttonLoc.x);
        buttonImage.setTranslationY(buttonLoc.y);
        BrowserLogger.debug("BookMarkAnimationView", "button x " + buttonLoc.x + " button y " + buttonLoc.y);
    }

    public void setBookMarkAnimationViewListener(BookMarkAnimationViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For a 400 by 300 view with topOffset 0, the halves take columns 0–200 and 200–400.
        // btnSize is 150, and l is 100. So the centre image covers rows 0–150 and the button
        // covers rows 150–300, both in columns 100–300.
        int w = r - l;
        int h = b - t;
        int halfW = w / 2;
        int btnSize = (h - topOffset) / 2;
        int yOff = topOffset;
        leftHalf.layout(0, yOff, halfW, h);
        rightHalf.layout(halfW, yOff, w, h);
        l = (w - halfW) / 2;
        centerImage.layout(l, yOff, l + halfW, yOff + btnSize);
        buttonImage.layout(l, yOff + btnSize, l + halfW, yOff + btnSize + btnSize);
        setPivots(w, h);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // Swap the drawing order of the first two children
        if (index == 0) {
            // With four children, the drawing order becomes right half, left half, centre, button,
            // so the left half is drawn over the right.
            index = 1;
        } else if (index == 1) {
            index = 0;
        }
        return index;
    }

    public interface BookMarkAnimationViewListener {
    }
}
