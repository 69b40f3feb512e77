/*
 * Custom toggle view that draws a sliding background and a handle from four scaled bitmaps and
 * reports changes to one OnKCheckBoxOnCheckListener. init loads the bitmaps and precomputes the
 * geometry. onTouchEvent runs a small state machine (idle, down, dragging): a tap starts a
 * frame-by-frame animation that onDraw advances, while a drag moves thumbX directly and is settled
 * by commitChange. onDraw rebuilds the whole picture from thumbX on each frame. Bitmaps are
 * recycled on detach and reloaded on reattach.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.BrowserLogger;

/**
 * Toggle drawn from bitmaps. The reported state (isChecked) is derived from thumbX. The checked
 * field picks the handler image and the direction of the tap animation.
 */
public class KSwitchButton extends View {
    private Bitmap thumbBitmap;
    private Bitmap bufferBitmap;
    private Bitmap border;
    private Bitmap switchBg;
    private Bitmap handlerOn;
    private Bitmap handlerOff;

    /**
     * One tracker for the life of the view; it is fed every event in onTouchEvent and read when a
     * drag ends.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private boolean checked = false;
    private boolean pressed = false;
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;
    private int touchMode;
    private float switchWidth;
    private float borderWidth;
    private float handlerWidth;
    private float switchHeight;
    private float borderHeight;
    private float density;
    /**
     * Static, so every instance shares these two values and each init overwrites them with values
     * computed from its own display density.
     */
    private static float thumbTop;
    private static float thumbPadding;
    private float dragPosition;
    private float thumbScrollRange;
    private float touchX;
    private float touchY;
    private int touchSlop;
    private int minFlingVelocity;
    private boolean animating = false;
    /**
     * Index into animPositions for the running tap animation; it counts up when turning on and
     * down when turning off.
     */
    private int animPosition = 0;
    /**
     * Left edge of the handle in view pixels, running from offRect.left to onRect.left; isChecked
     * derives the reported state from it.
     */
    float thumbX;
    /**
     * Eleven handle positions: index 0 is the off position and index 10 is the full scroll range.
     */
    private float[] animPositions = new float[11];
    private Paint paint = new Paint();
    private RectF onRect;
    private RectF offRect;
    private OnKCheckBoxOnCheckListener checkListener;

    public KSwitchButton(Context context) {
        super(context);
        init();

    }

    public KSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        BrowserLogger.debug("KSwitchButton", "initUI");

        // Requested sizes only guide the sample size; all geometry below uses the actual decoded
        // bitmap sizes.
        switchBg = loadBitmap(getResources(), R.drawable.setting_switch_bg, 108, 60);
        border = loadBitmap(getResources(), R.drawable.switch_border2, 80, 60);
        handlerOff = loadBitmap(getResources(), R.drawable.setting_switch_handler, 45, 45);
        handlerOn = loadBitmap(getResources(), R.drawable.setting_switch_handler_on, 45, 45);
        switchWidth = switchBg.getWidth();
        borderWidth = border.getWidth();
        handlerWidth = handlerOn.getWidth();
        switchHeight = switchBg.getHeight();
        borderHeight = border.getHeight();
        density = getResources().getDisplayMetrics().density;
        thumbPadding = 2.5f * density;
        thumbTop = 8.5f * getResources().getDisplayMetrics().density;
        // Example with density 2, borderWidth 80 and handlerWidth 45: thumbPadding is 5, so
        // onRect.left = 80 + 10 - 45 = 45 and offRect.left = -1.
        onRect = new RectF((int) (borderWidth + thumbPadding * 2 - handlerWidth), 0, (int) (borderWidth + thumbPadding * 2), handlerWidth);
        offRect = new RectF(0 - density / 2, 0, handlerWidth - density / 2, handlerWidth);

        // The ViewConfiguration object provides methods to get various distances, speeds,
        // times, and other distance- or speed-related platform constants used by the UI.
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        // Same expression as onRect.left, so the scroll range ends exactly at the on position (45
        // in the example above).
        thumbScrollRange = getThumbScrollRange();

        // precomputed thumb positions for the toggle animation
        animPositions[0] = 0 - density / 2;
        // With a range of 45, the positions are 4.5, 9, … 45, so a tap animation moves the handle
        // in ten equal steps.
        for (int i = 1; i <= 10; i++) {
            animPositions[i] = (thumbScrollRange / 10.0f) * i;
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach has recycled the bitmaps they are reloaded here; thumbX and checked are
        // left alone, so the position survives.
        if (switchBg == null || switchBg.isRecycled()) {
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // thumbBitmap and bufferBitmap normally refer to the same bitmap because cropToRoundRect
        // returns bufferBitmap; the isRecycled check turns the second call into a no-op.
        recycleBitmap(thumbBitmap);
        recycleBitmap(bufferBitmap);
        recycleBitmap(switchBg);
        recycleBitmap(handlerOn);
        recycleBitmap(handlerOff);
        recycleBitmap(border);
    }

    private void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * Same as setChecked except that it does not invalidate. Neither method calls the listener.
     */
    protected void setSwitchState(boolean state) {
        BrowserLogger.debug("KSwitchButton", "setSwitchState");
        checked = state;

        if (checked) {
            thumbX = onRect.left;
        } else {
            thumbX = offRect.left;
        }

    }

    protected void setChecked(boolean chktags) {
        checked = chktags;
        if (checked) {
            thumbX = onRect.left;
        } else {
            thumbX = offRect.left;
        }

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BrowserLogger.debug("KSwitchButton", "onDraw");
        // While animating, checked still holds the state from before the tap. From off, the index
        // climbs 0..10, one position per frame. Once it reaches 11, checked becomes true and the
        // listener fires. Going from on runs 10..0 and then flips to false at -1. That gives
        // eleven moving frames plus one final frame at the last position.
        if (animating) {
            if (!checked) {
                if (animPosition >= 0 && animPosition <= 10) {
                    thumbX = animPositions[animPosition++];
                } else {
                    animPosition = 10;
                    animating = false;
                    checked = true;// right
                    if (checkListener != null) {
                        checkListener.onCheckChanged(this, true);
                    }
                }
            } else {//checked
                if (animPosition >= 0 && animPosition <= 10) {
                    BrowserLogger.debug("KSwitchButton", "mCurPosition--->" + animPosition);
                    thumbX = animPositions[animPosition--];
                } else {
                    animPosition = 0;
                    animating = false;
                    checked = false;// left
                    if (checkListener != null) {
                        checkListener.onCheckChanged(this, false);
                    }
                }

            }

            // Frees the previous frame's cropped copy before building a new one.
            recycleBitmap(thumbBitmap);
            // The crop starts at L = -thumbX + switchWidth/2 - handlerWidth/2 + thumbPadding and
            // is drawn at D = handlerWidth/2 - switchWidth/2 + thumbX. Since L + D = thumbPadding,
            // the rounded window always sits at x = thumbPadding with width borderWidth, while the
            // background image slides underneath by thumbX.
            thumbBitmap = cropToRoundRect(switchBg, (int) (-thumbX + switchWidth / 2.0f - handlerWidth / 2.0f + thumbPadding),
                    (int) (-thumbX + switchWidth / 2.0f - handlerWidth / 2.0f + thumbPadding + borderWidth), switchHeight / 2.0f,
                    switchHeight / 2.0f);
            canvas.drawBitmap(thumbBitmap, handlerWidth / 2.0f - switchWidth / 2.0f + thumbX, thumbTop, paint);
            // The handle image follows checked, so during a tap animation it switches only on the
            // final frame.
            canvas.drawBitmap(checked ? handlerOn : handlerOff, thumbX, thumbTop - thumbPadding, paint);
            // Requests the next frame, keeping the animation going until animating is cleared.
            invalidate();
        } else {
            recycleBitmap(thumbBitmap);
            thumbBitmap = cropToRoundRect(switchBg, (int) (-thumbX + switchWidth / 2.0f - handlerWidth / 2.0f + thumbPadding),
                    (int) (-thumbX + switchWidth / 2.0f - handlerWidth / 2.0f + thumbPadding + borderWidth), switchHeight / 2.0f,
                    switchHeight / 2.0f);
            canvas.drawBitmap(thumbBitmap, handlerWidth / 2.0f - switchWidth / 2.0f + thumbX, thumbTop, paint);

            BrowserLogger.debugFormat("KSwitchButton", "is pressed:%s", pressed);
            canvas.drawBitmap(checked ? handlerOn : handlerOff, thumbX, thumbTop - thumbPadding, paint);
        }
    }

    public Bitmap cropToRoundRect(Bitmap srcBitmap, int borderLeft, int borderRight, float radiusX, float radiusY) {
        // Allocates a new bitmap on every call and stores it in bufferBitmap as well as returning
        // it; releasing it is left to the caller.
        bufferBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bufferBitmap);
        Paint paint = new Paint();
        final Rect dst = new Rect(borderLeft, 0, borderRight, (int) switchBg.getHeight());
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        // Draws the mask as a rounded rectangle using radiusX for both corner radii; half the
        // switch height gives pill-shaped ends.
        canvas.drawRoundRect(rectF, radiusX, radiusX, paint);
        // SRC_IN keeps source pixels only where the mask was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Using dst as both the source and destination rectangle keeps the pixels at their
        // original coordinates.
        canvas.drawBitmap(srcBitmap, dst, dst, paint);

        return bufferBitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; with the example numbers the view is 80 + 2·5 = 90
        // pixels wide and borderHeight tall.
        setMeasuredDimension((int) (borderWidth + thumbPadding * 2), (int) borderHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y = ev.getY();
                // Presses outside the hit area or while disabled leave touchMode unchanged, so
                // later moves take whichever branch it already holds.
                if (isEnabled() && hitThumb(x, y)) {
                    pressed = true;
                    touchMode = TOUCH_MODE_DOWN;
                    touchX = x;
                    touchY = y;
                }

                BrowserLogger.debug("KSwitchButton", "ACTION_DOWN");
                BrowserLogger.debug("KSwitchButton", "hitThumb(x, y)--->" + hitThumb(x, y));
                BrowserLogger.debug("KSwitchButton", "mTouchX--->" + touchX);
                BrowserLogger.debug("KSwitchButton", "mTouchY--->" + touchY);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (touchMode) {
                    case TOUCH_MODE_IDLE:
                        // Didn't target the thumb, treat normally.
                        BrowserLogger.debug("KSwitchButton", "ACTION_MOVE");
                        BrowserLogger.debug("KSwitchButton", "TOUCH_MODE_IDLE");
                        pressed = false;

                        break;

                    case TOUCH_MODE_DOWN: {
                        pressed = true;
                        float x = ev.getX();
                        float y = ev.getY();
                        // A drag starts once the finger moves more than touchSlop along either
                        // axis from the down point.
                        if (Math.abs(x - touchX) > touchSlop || Math.abs(y - touchY) > touchSlop) {
                            touchMode = TOUCH_MODE_DRAGGING;
                            dragPosition = thumbX;
                            // Keeps a scrolling parent from taking over the gesture once dragging
                            // has begun.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            touchX = x;
                            touchY = y;
                            return true;
                        }

                        BrowserLogger.debug("KSwitchButton", "ACTION_MOVE");
                        BrowserLogger.debug("KSwitchButton", "TOUCH_MODE_DOWN");
                        BrowserLogger.debug("KSwitchButton", "mTouchX--->" + touchX);
                        BrowserLogger.debug("KSwitchButton", "mTouchY--->" + touchY);
                        break;
                    }

                    case TOUCH_MODE_DRAGGING: {
                        pressed = true;
                        float x = ev.getX();
                        float dx = x - touchX;
                        // The lower clamp is TOUCH_MODE_IDLE, whose value is 0, and the upper
                        // clamp is the scroll range. Example: dragPosition 40 with dx 20 and a
                        // range of 45 gives 45.
                        float newPos = Math.max(TOUCH_MODE_IDLE, Math.min(dragPosition + dx, getThumbScrollRange()));
                        BrowserLogger.info("KSwitchButton", "newPos--->" + newPos);
                        if (newPos != dragPosition) {
                            dragPosition = newPos;
                            thumbX = dragPosition;
                            // touchX advances only when the thumb actually moves, so dx is
                            // measured from the last point that moved it.
                            touchX = x;

                            invalidate();
                        }

                        BrowserLogger.debug("KSwitchButton", "ACTION_MOVE");
                        BrowserLogger.debug("KSwitchButton", "TOUCH_MODE_DRAGGING");
                        BrowserLogger.debug("KSwitchButton", "mTouchX--->" + touchX);
                        BrowserLogger.debug("KSwitchButton", "mTouchY--->" + touchY);
                        BrowserLogger.debug("KSwitchButton", "mThumbPosition--->" + dragPosition);
                        return true;
                    }
                }
                invalidate();

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                BrowserLogger.debug("KSwitchButton", "ACTION_CANCEL");
                BrowserLogger.debug("KSwitchButton", "mTouchMode--->" + touchMode);

                BrowserLogger.debug("KSwitchButton", "isChecked()--->" + isChecked());

                pressed = false;
                invalidate();

                // A drag is settled by commitChange, which also resets touchMode.
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    commitChange(ev);
                    return true;
                }
                // A tap counts only when no drag started, the gesture ended with UP rather than
                // CANCEL, and the view is enabled; the current state is passed because the
                // animation moves away from it.
                if (touchMode == TOUCH_MODE_DOWN && ev.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
                    animateToggle(isChecked());
                }

                touchMode = TOUCH_MODE_IDLE;
                mVelocityTracker.clear();
                invalidate();
                break;
            }
            default:
                break;
        }
        BrowserLogger.debug("KSwitchButton", "mIsPressed--->" + pressed);

        invalidate();
        // Always returns true, so this view keeps receiving the rest of the gesture even when the
        // press missed.
        return true;

    }

    private int getThumbScrollRange() {
        // Example: 80 + 2·5 - 45 = 45, the distance from the off position to the on position.
        return (int) (borderWidth + thumbPadding * 2 - handlerWidth);

    }

    /**
     * Despite its name, the area checked is the whole measured switch, widened by touchSlop on
     * every side.
     */
    private boolean hitThumb(float x, float y) {
        float slop = touchSlop;
        int left = (int) (0 - slop);
        int right = (int) (borderWidth + thumbPadding * 2 + slop);
        float buttom = borderHeight + slop;
        return x > left && x < right && y > 0 - slop && y < buttom;
    }

    private void commitChange(MotionEvent ev) {
        final boolean newState;

        touchMode = TOUCH_MODE_IDLE;

        // Only a real UP on an enabled view commits a new state; a CANCEL or a disabled view snaps
        // the thumb back instead.
        final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();

        // Sends a synthetic CANCEL to the base View so that its own press and click tracking ends
        // without firing a click.
        cancelTouch(ev);

        BrowserLogger.debug("KSwitchButton", "commitChange--->" + commitChange);

        if (commitChange) {
            // Units of 1000 give the velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float xVelocity = mVelocityTracker.getXVelocity();
            // A fast fling decides by direction alone, so rightward means on. Otherwise the
            // handle's center is compared with the track's center. Example: thumbX 30 gives a
            // center of 30 + 22.5 = 52.5, which is at least 40 + 5 = 45, so the result is on.
            if (Math.abs(xVelocity) > minFlingVelocity) {
                newState = xVelocity > 0;
            } else {
                newState = thumbX + handlerWidth / 2.0f >= borderWidth / 2.0f + thumbPadding;
            }

            final boolean changed = newState != checked;
            checked = newState;
            setThumbPosition(checked);

            // The listener fires only when the state differs from the stored checked value.
            if (changed && checkListener != null) {
                checkListener.onCheckChanged(this, newState);
            }
        } else {
            // Snaps to whichever side the thumb is nearer, without changing checked or calling the
            // listener.
            setThumbPosition(isChecked());
        }

    }

    public boolean isChecked() {
        // Threshold at half the travel. Example: 40 + 5 - 22.5 = 22.5, so a thumbX of 22.5 or more
        // reads as checked.
        return thumbX >= borderWidth / 2.0f + thumbPadding - handlerWidth / 2.0f;
    }

    private void cancelTouch(MotionEvent ev) {
        // A copy is obtained so the caller's event is not modified; the copy is recycled after
        // use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void animateToggle(boolean newState) {
        animating = true;
        // checked is set to the current state; onDraw flips it when the animation finishes.
        checked = newState;
        if (!checked) {
            animPosition = 0;
        } else {
            animPosition = 10;

        }

    }

    private void setThumbPosition(boolean checked) {
        if (checked) {
            thumbX = onRect.left;
        } else {
            thumbX = offRect.left;
        }
    }

    public void setKCheckBoxOnCheckListener(OnKCheckBoxOnCheckListener onCheckListener) {
        this.checkListener = onCheckListener;
    }

    // ///resource loader///
    public Bitmap loadBitmap(Resources res, int id, int resWidth, int resHeight) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // First pass decodes only the bounds, filling outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeResource(res, id, opt);
        opt.inSampleSize = calculateInSampleSize(opt, resWidth, resHeight);

        opt.inJustDecodeBounds = false;

        // Second pass decodes the pixels, scaled down by the chosen sample size.
        return BitmapFactory.decodeResource(res, id, opt);
    }

    public int calculateInSampleSize(BitmapFactory.Options opt, int reqWidth, int reqHeight) {
        int height = opt.outHeight;
        int width = opt.outWidth;
        int inSampleSize = 1;
        // Uses the smaller of the two rounded ratios so that neither side shrinks far below its
        // target. Example: 300×120 requested as 108×60 gives ratios 2 and 3, so 2 is chosen. The
        // decoder itself rounds the sample size down to a power of two.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    // notified when the switch state changes
    public static interface OnKCheckBoxOnCheckListener {
        /**
         * Called from commitChange when a drag or fling changes the state, and from onDraw when a
         * tap animation finishes; buttonView is the switch itself.
         */
        void onCheckChanged(View buttonView, boolean state);
    }

}
