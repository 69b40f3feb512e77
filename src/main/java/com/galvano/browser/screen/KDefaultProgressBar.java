/*
 * A ProgressBar that draws a looping bitmap sweep over the filled part of the bar and can fade
 * itself out. One ValueAnimator, wrapped in AnimatorImpl, serves two modes. KIndeterminate loops 0
 * to 1, updating bitmapX and animFraction and invalidating so that onDraw clips the bitmap to the
 * filled width. Dismiss runs 1 to 0, holding progress at maxProgress while fading the view, then
 * hides it and restores alpha. The fields drawing, animFraction and bitmapX are written by
 * animator callbacks and read in onDraw. init runs in the constructor and again lazily after
 * onDetachedFromWindow has released the animator and bitmap.
 */
package com.galvano.browser.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.extreme.privacy.fast.xpbrowser.R;

public class KDefaultProgressBar extends ProgressBar {

    /** The duration of the animation to indeterminate progress */
    private static int indeterminateDuration = 1000;

    /** The duration of the progress bar dismissed progress */
    private static int dismissDuration = 100;

    /** The vertical clip inset of the indeterminate drawable in dp */
    private static float dpHeight = 0.2f;

    /** The flag of enabling indeterminate mode */
    private boolean indeterminate = true;

    /**
     * The flag of whether the indeterminate drawable is being drawn
     */
    private boolean drawing = false;

    /** The fraction of the animation completed */
    private float animFraction;

    /** The indeterminate drawable */
    private Bitmap indeterminateBitmap;

    /** The canvas X-axis of the indeterminate drawable */
    private int bitmapX;

    /**
     * Pixel width of the decoded sweep bitmap. It is drawn starting at bitmapX minus this width,
     * so it enters from left of the clip origin.
     */
    private int bitmapWidth;

    /** The screen width in pixel */
    private int screenWidth;

    /** The vertical clip inset in pixel */
    private int barHeightPx;

    /** The max value of the progress bar */
    private int maxProgress;

    /** The progress value of the progress bar */
    private int progress;

    /** The animation mode of the KProgressBar */
    public static enum AnimMode {
        Dismiss,
        KIndeterminate
    }

    /** The system paint for canvas */
    private Paint paint;

    /** The animation implementation wrapper */
    private IAnimatorController animator;

    public KDefaultProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Overwrite the {@link ProgressBar#setProgress(int)} method
     */
    @Override
    @RemotableViewMethod
    public synchronized void setProgress(int progress) {
        // Keeps the value exactly as passed, because the clip and sweep math read this field
        // rather than the superclass's progress.
        this.progress = progress;
        super.setProgress(progress);
    }

    /**
     * @see android.view.View#setVisibility(int)
     * @param withAnim whether the setVisibility method invocation performed
     *            animation
     */
    public void setVisibility(final int visibility, final boolean withAnim) {
        // The animator is null after onDetachedFromWindow, so it is rebuilt before use.
        if (animator == null) {
            init(getContext());
        }
        // Only a request for INVISIBLE with animation fades out. VISIBLE, GONE, or any request
        // without animation is applied immediately and resets progress to 0.
        if (withAnim && visibility == View.INVISIBLE) {
            animator.play(AnimMode.Dismiss);
        } else {
            // ValueAnimator.cancel also calls onAnimationEnd. Cancelling a running Dismiss
            // therefore sets INVISIBLE itself, and the setVisibility on the next line must come
            // after it so the requested visibility wins.
            animator.cancel();
            setVisibility(visibility);
            setProgress(0);
        }
    }

    /**
     * Sets the max progress value for the KProgressBar.
     * 
     * @param max The max progress value used when drawing to canvas
     */
    public void setSpecialMaxProgress(int max) {
        // Used as a divisor in onDraw and in the sweep position, so it must be non-zero.
        maxProgress = max;
    }

    /**
     * @param indeterminate whether start the progress be indeterminate mode
     */
    public void setKIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /**
     * @return whether meets the kindeterminate-style progress bar
     */
    public boolean isKIndeterminate() {
        return indeterminate;
    }

    /**
     * play switches the shared animator to the infinite sweep and starts it, replacing any Dismiss
     * in progress.
     */
    public void startKIndeterminate() {
        if (animator == null) {
            init(getContext());
        }
        animator.play(AnimMode.KIndeterminate);
    }

    /**
     * Drops the animator and recycles the bitmap. init must run again before either is used, which
     * setVisibility and startKIndeterminate do.
     */
    private void release() {
        if (animator != null) {
            animator.release();
        }
        animator = null;
        if (indeterminateBitmap != null && !indeterminateBitmap.isRecycled()) {
            indeterminateBitmap.recycle();
        }
        indeterminateBitmap = null;
        paint = null;
    }

    private void init(Context context) {
        // The inset is taken off both the top and bottom of the sweep's clip.
        barHeightPx = dpToPx(context, dpHeight);
        screenWidth = getScreenWidth();
        // Seeded from the ProgressBar max. KProgressBar later replaces it through
        // setSpecialMaxProgress.
        maxProgress = getMax();
        indeterminateBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.kui_kprogressbar_kindeterminate_drawable);
        bitmapWidth = indeterminateBitmap.getWidth();
        // A new AnimatorImpl has no mode until play is called.
        animator = new AnimatorImpl();
        animator.init();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mode stays Dismiss after a fade ends or is cancelled, so the sweep is skipped until
        // the next play switches modes.
        if (animator != null && animator.currentMode() == AnimMode.Dismiss) {
            return;
        }
        if (drawing) {
            canvas.save();
            if (paint == null) {
                paint = new Paint();
            }
            // Fades in over each loop. At fraction 0 the alpha is 0; at 0.5 it is 3.87*0.25 -
            // 2.87*0.125 = 0.609, giving 155. The curve rises above 1 near 0.9, which Math.min
            // caps at 255.
            paint.setAlpha((int) (Math.min((3.87 * Math.pow(animFraction, 2))
                    - (2.87 * Math.pow(animFraction, 3)), 1) * 255));
            // Clips to the filled width plus one pixel. For example, screenWidth 1080, progress
            // 850 and maxProgress 1000 give 1080*850/1000 = 918, so the right edge is 919.
            canvas.clipRect(0, barHeightPx, screenWidth * progress / maxProgress
                    + 1, getHeight() - barHeightPx);
            // Drawn at bitmapX - bitmapWidth, so at fraction 0 the bitmap sits entirely left of x
            // = 0.
            canvas.drawBitmap(indeterminateBitmap, bitmapX - bitmapWidth, 0,
                    paint);
            canvas.restore();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-measured so that sweep and clip widths follow rotation.
        screenWidth = getScreenWidth();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the bitmap and animator when the view leaves the window. Later calls to
        // setVisibility or startKIndeterminate rebuild them.
        release();
        super.onDetachedFromWindow();
    }

    private int getScreenWidth() {
        // Uses the full display width, not the view's own width, as the basis for the sweep and
        // the clip.
        WindowManager windowManager = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 and then rounds. For example, 0.2 dp at density 3 gives rint(1.1) = 1, and at
        // density 1 gives rint(0.7) = 1, so the inset is one pixel at these densities.
        return (int) Math.rint(dp * scale + 0.5f);
    }

    /**
     * The narrow contract the view uses to drive its single animator.
     */
    private interface IAnimatorController {

        /** Initialize the implementation state */
        void init();

        /**
         * Removes the listeners and drops the underlying animator.
         */
        void release();

        /**
         * Starts the animation for the given mode.
         * 
         * @param mode the specialty progress mode
         */
        void play(AnimMode mode);

        void cancel();

        AnimMode currentMode();
    }

    /**
     * Reuses one ValueAnimator for both modes, and play reconfigures it each time. The listeners
     * read mode when they fire, not when they were created.
     */
    private class AnimatorImpl implements IAnimatorController {

        private ValueAnimator animator;

        private Animator.AnimatorListener animatorListener;

        private ValueAnimator.AnimatorUpdateListener updateListener;

        private AnimMode mode;

        @Override
        public void init() {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // mode is non-null here because the animator is started only from play, which
                    // sets mode first.
                    switch (mode) {
                        case KIndeterminate:
                            // Stops the infinite loop once the view is hidden. The resulting
                            // onAnimationEnd clears drawing.
                            if (getVisibility() == View.INVISIBLE) {
                                cancel();
                                break;
                            }
                            float fraction = (Float) animator.getAnimatedValue();
                            animFraction = fraction;
                            // Moves the sweep from 0 to the filled width plus bitmapWidth. With a
                            // filled width of 918 and a 200 px bitmap, fraction 0.5 gives 559, so
                            // the bitmap is drawn at 359.
                            bitmapX = (int) ((screenWidth * progress
                                    / maxProgress + bitmapWidth) * fraction);
                            invalidate();
                            break;
                        case Dismiss:
                            if (getVisibility() == View.INVISIBLE) {
                                cancel();
                                break;
                            }
                            // Holds the bar full on every frame of the fade.
                            KDefaultProgressBar.this.setProgress(maxProgress);
                            float alpha = (Float) animator.getAnimatedValue();
                            // Applies the animated value, going from 1 to 0, as the whole view's
                            // alpha.
                            setAlpha(alpha);
                            break;
                    }
                }
            };
            animatorListener = new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    switch (mode) {
                        case KIndeterminate:
                            // onDraw paints the sweep only while this flag is true.
                            KDefaultProgressBar.this.drawing = true;
                            break;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also reached after cancel. Cancelling a sweep clears drawing, and cancelling
                    // a fade still hides the view.
                    switch (mode) {
                        case KIndeterminate:
                            drawing = false;
                            break;
                        case Dismiss:
                            KDefaultProgressBar.this
                                    .setVisibility(View.INVISIBLE);
                            // Restores full opacity so the bar is opaque the next time it is
                            // shown.
                            setAlpha(1.0f);
                            break;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            };
            animator.addListener(animatorListener);
            animator.addUpdateListener(updateListener);
        }

        @Override
        public void release() {
            // Stops the animation, then removes the view's callbacks so the animator no longer
            // touches this view.
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
            animatorListener = null;
            updateListener = null;
        }

        @Override
        public void play(AnimMode mode) {
            // start notifies start listeners, so mode has to be set first for onAnimationStart to
            // see KIndeterminate.
            this.mode = mode;
            switch (mode) {
                case KIndeterminate:
                    animator.setFloatValues(0.0f, 1.0f);
                    animator.setDuration(indeterminateDuration);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new LinearInterpolator());
                    break;
                case Dismiss:
                    animator.setFloatValues(1.0f, 0.0f);
                    animator.setDuration(dismissDuration);
                    // Clears the INFINITE repeat count left by a previous sweep, so the fade runs
                    // once.
                    animator.setRepeatCount(0);
                    animator.setInterpolator(new LinearInterpolator());
                    break;
            }
            animator.start();
        }

        @Override
        public void cancel() {
            // Does nothing when play has never run or after release has nulled the animator.
            if (animator == null || mode == null)
                return;
            animator.cancel();
        }

        @Override
        public AnimMode currentMode() {
            return mode;
        }
    }
}
