/*
 * Image view kept square by measuring with the width spec for both axes. It draws a rounded-square
 * backdrop filled with mColor, then its image inset to four fifths of the size, with an optional
 * ad label in the top-right corner. The backdrop bitmap is built in onSizeChanged and reused until
 * the size changes. setImageURL loads a bitmap through ImageLoader and posts either the result or
 * the fallback resource to the UI thread; onDetachedFromWindow cancels that load. Touch down dims
 * the image with a multiply color filter, and up or cancel removes it.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.utils.BrowserLogger;

import org.chromium.base.ThreadUtils;

public class SquareImageView extends ImageView {

    public static final String TAG = "SquareImageView";

    private String mImageUrl;
    /**
     * The backdrop and the size it was built for, kept per instance.
     */
    private Drawable mDrawable;
    /**
     * Size the backdrop was last built for; onSizeChanged compares against it to skip rebuilding.
     */
    private int mWidth, mHeight;
    private Context mContext;
    private Bitmap mBitmap;
    /**
     * When set, onDraw overlays mBitmap in the top-right corner.
     */
    private boolean mIsShowAdIcon = false;
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mDestRect;
    /**
     * Backdrop fill color, taken from resources at construction and replaced by
     * setBackgroundColor; onDraw re-applies it on each draw.
     */
    private int mColor;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_ad_label);
            mDestRect = new Rect(getWidth() * 2 / 3, 0, getWidth(), getHeight() / 3);
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }

        mColor = mContext.getResources().getColor(R.color.home_grid_image_default_bg_color);
    }

    private void initialize(int width, int height) {
        try {
            // Throws IllegalArgumentException for a zero width or height; the catch leaves
            // mDrawable null, so the next onSizeChanged tries again.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();

            mFillPaint.setDither(true); // 获取更清晰的图像采样
            mFillPaint.setColor(mColor);
            mFillPaint.setStrokeWidth(1F);

            int browW = Math.round(getWidth());
            // The path is laid out in a 100 by 100 unit box and scaled by view width over 100; for
            // a 200 px view the scale is 2.
            float scale = browW / 100F;
            canvas.scale(scale, scale);
            // Outlines a rounded square, with edge midpoints at (50,0), (0,50), (50,100) and
            // (100,50) joined by curves through the corners.
            Path path = new Path();
            path.moveTo(50.0f, 0.0f);
            path.cubicTo(32.66391f, 2.1230589E-15f, 27.841715f, 1.264252f, 27.841715f,
                    1.264252f);
            path.cubicTo(14.674299f, 2.775164f, 2.6541452f, 14.666095f,
                    1.264252f, 27.841715f);
            path.cubicTo(1.264252f, 27.841715f, 1.1725517E-15f, 32.66391f, 1.110223E-16f,
                    50.0f);
            path.cubicTo(4.440892E-16f, 67.33609f, 1.264252f, 72.15829f, 1.264252f,
                    72.15829f);
            path.lineTo(1.264252f, 72.15829f);
            path.cubicTo(2.775164f, 85.3257f, 14.666095f, 97.345856f, 27.841715f, 98.73575f);
            path.cubicTo(27.841715f, 98.73575f, 32.66391f, 100.0f, 50.0f, 100.0f);
            path.cubicTo(67.33609f, 100.0f, 72.15829f, 98.73575f, 72.15829f, 98.73575f);
            path.cubicTo(85.3257f, 97.22484f, 97.345856f, 85.33391f, 98.73575f, 72.15829f);
            path.cubicTo(98.73575f, 72.15829f, 100.0f, 67.33609f, 100.0f, 50.0f);
            path.cubicTo(100.0f, 32.66391f, 98.73575f, 27.841715f, 98.73575f, 27.841715f);
            path.cubicTo(97.22484f, 14.674299f, 85.33391f, 2.6541452f, 72.15829f, 1.264252f);
            path.cubicTo(72.15829f, 1.264252f, 67.33609f, 0.0f, 50.0f, 0.0f);
            path.close();
            canvas.drawPath(path, mFillPaint);

            canvas.restore();
            mDrawable = new BitmapDrawable(bitmap);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Non-short-circuit or; any negative size returns before the backdrop or super is touched.
        if (w < 0 | h < 0) {
            return;
        }
        // Rebuilds this view's backdrop only when this size differs from the last built size or
        // none exists yet.
        if (mWidth != w || mHeight != h || mDrawable == null) {
            initialize(w, h);
            mWidth = w;
            mHeight = h;
        }
        // Bounds are reset on every size change, including when an existing backdrop is reused.
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, w, h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setIsShowAdIcon(boolean isShow) {
        mIsShowAdIcon = isShow;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for height too, so the view measures as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * 先把url端图片下载下来，然后setImageBitmap
     */
    public void setImageURL(String url, final int defaultResId) {
        // An empty url returns without touching the current image or mImageUrl.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mImageUrl = url;
        final ImageRequest<Bitmap> req = new ImageRequest<Bitmap>(url);
        ImageLoader.getInstance(getContext()).load(req, new LoadListener<Bitmap>() {
            @Override
            public void onLoadSuccess(final ImageRequest<Bitmap> req) {
                final Bitmap bmp = req.getResult();
                // A null result, or one of at most one byte, counts as a failure and shows the
                // fallback. Both outcomes are posted to the UI thread because view image setters
                // must run there.
                if (bmp == null || bmp.getByteCount() <= 1) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SquareImageView.this.setImageResource(defaultResId);
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SquareImageView.this.setImageBitmap(bmp);
                        }
                    });
                }
            }
            @Override
            public void onLoadFail(ImageRequest<Bitmap> req, Exception e) {
                BrowserLogger.debugFormat(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                        req.getUrl(), e.toString());
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SquareImageView.this.setImageResource(defaultResId);
                    }
                });
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!TextUtils.isEmpty(mImageUrl)) {
            // cancel url load task
            ImageLoader.getInstance(mContext).cancel(mImageUrl);

            // The url is cleared only when the shown drawable is a BitmapDrawable holding no
            // bitmap; otherwise it is kept after detaching.
            if (getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) getDrawable()).getBitmap() == null)
                mImageUrl = "";
        }
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clears the pressed state on ACTION_UP before normal filtering and dispatch.
            setPressed(false);
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    public boolean performLongClick() {
        // Clears the pressed state before long-click handling runs.
        setPressed(false);
        return super.performLongClick();
    }

    public void setMyPressed(boolean pressed){
        if (pressed){
			// MULTIPLY by 153/255 scales each channel to 60%; the filter sits on mFillPaint and is
			// applied to the image drawable.
			mFillPaint.setColorFilter(new PorterDuffColorFilter(Color.rgb(153 , 153 , 153), PorterDuff.Mode.MULTIPLY));
        }else {
			mFillPaint.setColorFilter(null);
        }
		// The same filter, or null, is set on the view's image drawable, so the image dims while
		// the separately drawn backdrop keeps its own SRC_IN filter from onDraw.
		setColorFilter(mFillPaint.getColorFilter());

		// postInvalidate lets this be called from any thread.
		postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dims on down and restores on up or cancel; other actions leave the state as is, and
        // every event still reaches ImageView's handling.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
				setMyPressed(true);
				break;
            case MotionEvent.ACTION_UP:
				setMyPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
				setMyPressed(false);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // super.onDraw is not called, so this is the only drawing: backdrop first, then the image
        // on top.
        if (mDrawable != null) {
            // SRC_IN keeps the path's shape and paints it in mColor, so a later setBackgroundColor
            // recolors the backdrop without rebuilding it.
            mDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
            mDrawable.draw(canvas);
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int w = getWidth();
            int h = getHeight();
            // The image takes four fifths of each side with a w/10 inset; for a 100 px view the
            // bounds are 10,10 to 90,90. The inset uses width for both axes, which fits because
            // onMeasure keeps the view square.
            int new_w = w * 4 / 5;
            int new_h = h * 4 / 5;
            int start = w / 10;
            drawable.setBounds(start, start, new_w + start, new_h + start);
            if (mIsShowAdIcon && mBitmap != null){
                // The label rect is recomputed on each draw from the current size, covering the
                // right third of the top third; a 90 px view gives 60,0 to 90,30.
                mDestRect.set(getWidth() * 2 / 3, 0, getWidth(), getHeight() / 3);
                drawable.draw(canvas);
                canvas.drawBitmap(mBitmap, null, mDestRect, null);
            } else {
                drawable.draw(canvas);
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view background is untouched and only the backdrop color
        // changes. Nothing is invalidated here, so the new color shows on the next draw.
        mColor = color;
    }
}
