/*
 * ImageView that fetches bitmaps by URL in two ways: through the app's ImageLoader (the
 * setImageURL variants and setImageUrlCallback) and through Glide (glideSetImageUrl with the
 * shared mSimpleTarget). mImageUrl is the state these paths share. Each new request records its
 * URL there, and most loader callbacks compare the delivered URL with it to drop results meant for
 * an earlier request, as happens when a recycled view is rebound. Loader results reach the view
 * through Runnables handed to UIUtil.runOnUiThread. removeImageURLTask and onDetachedFromWindow
 * cancel the current URL's load and clear the queued success Runnables.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.BaseTarget;
import com.galvano.browser.KApplication;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class AsyncImageView extends ImageView {
    private static final String TAG = "AsyncImageView";

    private String mImageUrl;

    /**
     * Last bitmap delivered by Glide. It is cleared when a new URL is requested and reused to redo
     * the relayout when the same URL is requested again.
     */
    private Bitmap mBitmap;

    /**
     * Success Runnables created by setImageURL(String). Each is kept here so removeImageURLTask
     * can pass it to the UI handler's removeCallbacks before it runs; only that overload adds to
     * this list.
     */
    private List<Runnable> mLoadSuccessRunnable = new ArrayList<Runnable>();

    /**
     * Set by glideSetImageUrl and read when the Glide bitmap arrives, to decide whether the view's
     * height is recomputed from the bitmap's aspect ratio.
     */
    private boolean mNeedRelayout;

    private Context mContext;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * Default form: the result must still match the current URL to be shown, and an empty URL
     * leaves the view unchanged.
     */
    public void setImageURL(String url, int resId) {
        setImageURL(url, resId, true, false, false);
    }

    /**
     * Shows resId as a placeholder and loads url through ImageLoader. checkUrl decides whether a
     * late result for an older URL may still be shown, and isRefesh whether an empty URL replaces
     * the content with resId. isBackground sends resId to the background only for an empty URL; a
     * non-empty URL still puts resId in the image and, once the bitmap shows, sets a transparent
     * background.
     */
    public void setImageURL(final String url, final int resId, final boolean checkUrl,
            final boolean isRefesh, final boolean isBackground) {
        // Empty URL without isRefesh changes nothing, not even mImageUrl. With isRefesh, mImageUrl
        // becomes empty, so the next non-empty URL is loaded again even if it equals the previous
        // one.
        if (TextUtils.isEmpty(url)) {
            if (isRefesh) {
                if (isBackground) {
                    setBackgroundResource(resId);
                } else {
                    setImageResource(resId);
                }
                mImageUrl = "";
            }
            return;
        }
        // A call with the current URL returns at once and keeps whatever is shown, so rebinding an
        // unchanged item does not restart its load.
        if(url.equals(mImageUrl)) {
            return;
        }
        setImageResource(resId);
        mImageUrl = url;
            BrowserLogger.debugFormat(TAG, "setImageURL url:%s", url);
            final ImageRequest<Bitmap> request = new ImageRequest<Bitmap>(url);
            ImageLoader.getInstance(getContext()).load(request, new LoadListener<Bitmap>() {
                @Override
                public void onLoadSuccess(ImageRequest<Bitmap> request) {
                    BrowserLogger.debugFormat(TAG,
                            "setImageURL onLoadSuccess, " +
                            "checkUrl : %s , mImageUrl : %s , url : %s",
                            checkUrl,mImageUrl,request.getUrl());
                     final Bitmap bmp = request.getResult();
                    // With checkUrl false, any non-null result is shown even if a newer URL was
                    // set since; a slow load of A can land after a later request for B.
                    if (!checkUrl) {
                        if (bmp != null) {//不检查URL，只要bmp有效就显示
                            UIUtil.runOnUiThread(new Runnable() {

                                @Override
                                public  void run() {
                                    setImageBitmap(bmp);
                                    if(isBackground){
                                        setBackgroundResource(com.extreme.privacy.fast.xpbrowser.R.drawable.transparent_drawable);
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // On the checked path, a result whose URL differs from mImageUrl belongs to an
                    // earlier request and is dropped. mImageUrl is read when the callback runs,
                    // not captured when the load started.
                    if (mImageUrl == null || request.getUrl() == null
                            || !request.getUrl().equals(mImageUrl)) {
                        BrowserLogger.debugFormat(TAG,
                                "setImageURL onLoadSuccess, url not match, checkUrl : %s",checkUrl);
                        return;
                    }

                    if (bmp != null) {
                        UIUtil.runOnUiThread(new Runnable() {
                            @Override
                            public  void run() {
                                setImageBitmap(bmp);
                                if(isBackground) {
                                   setBackgroundResource(com.extreme.privacy.fast.xpbrowser.R.drawable.transparent_drawable);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {
                    BrowserLogger.debugFormat(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                            request.getUrl(), e.toString());
                    e.printStackTrace();
                    // Only a failure of the still-current URL empties mImageUrl. A repeat call
                    // with that URL is then not skipped by the equality check and retries, while
                    // failures of older URLs leave a newer request untouched.
                    if (request.getUrl() != null && request.getUrl().equals(mImageUrl)) {
                        mImageUrl = "";
                    }
                }
            });
    }

    /**
     * 移除已注册的加载任务和待执行的回调
     */
    public void removeImageURLTask() {
        // Cancelling goes by mImageUrl, so only the current request is cancelled, and mImageUrl
        // itself is kept.
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
        }
        if (mLoadSuccessRunnable != null && !mLoadSuccessRunnable.isEmpty()) {
            for (int i = 0; i < mLoadSuccessRunnable.size(); i++) {
                UIUtil.getUiHandler().removeCallbacks(mLoadSuccessRunnable.get(i));
            }
            mLoadSuccessRunnable.clear();
        }
    }

    public interface LoadCallback {
        void loadresult(Bitmap bmp);
    }

    /**
     * Lighter overload with no placeholder and no same-URL skip, so every call starts a load. The
     * success Runnable is stored in mLoadSuccessRunnable before it is handed to runOnUiThread,
     * which lets removeImageURLTask remove it if it has not yet run.
     */
    public void setImageURL(final String url) {
        if (TextUtils.isEmpty(url))
            return;
        mImageUrl = url;
            BrowserLogger.debugFormat(TAG, "setImageURL url:%s", url);
            final ImageRequest<Bitmap> request = new ImageRequest<Bitmap>(url);
            ImageLoader.getInstance(getContext()).load(request, new LoadListener<Bitmap>() {
                @Override
                public void onLoadSuccess(ImageRequest<Bitmap> request) {
                    BrowserLogger.debugFormat(TAG, "setImageURL onLoadSuccess, url:%s",
                            request.getUrl());
                    final Bitmap bmp = request.getResult();
                    // The URL match ignores case here, unlike the five-argument overload. Null
                    // bitmaps and stale URLs are dropped without any callback.
                    if (bmp != null && mLoadSuccessRunnable != null && mImageUrl.equalsIgnoreCase(request.getUrl())) {// call back main thread
                        mLoadSuccessRunnable.add(new Runnable() {

                            @Override
                            public void run() {
                                setImageBitmap(bmp);
                            }
                        });
                        // The Runnable just added is the last element, so get(size - 1) is the one
                        // posted.
                        if (mLoadSuccessRunnable != null && !mLoadSuccessRunnable.isEmpty()){
                            UIUtil.runOnUiThread(mLoadSuccessRunnable.get(mLoadSuccessRunnable.size()-1));
                        }

                    }
                }

                @Override
                public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {
                    BrowserLogger.debugFormat(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                            request.getUrl(), e.toString());
                    e.printStackTrace();
                }
            });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending load is cancelled and mImageUrl is emptied so the same URL is not skipped
        // by the equality check on the next setImageURL.
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
            mImageUrl = "";
            if (getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                if (bitmap == null) {
                    mImageUrl = "";
                }
            }
        }
        // Only the list is cleared here; unlike removeImageURLTask, nothing is removed from the UI
        // handler.
        mLoadSuccessRunnable.clear();
    }

    /**
     * Glide path. If url is the same String object as mImageUrl, loading is skipped and, when
     * asked, the relayout is redone from the cached bitmap. Any other value shows resId, clears
     * mBitmap and starts a new Glide load.
     */
    public void glideSetImageUrl(String url,int resId, boolean needRelayout){
        mNeedRelayout = needRelayout;
        if (mImageUrl == url) {
            if (needRelayout) {
                reLayoutBaseOnBitmap(mBitmap);
            }
            return;
        }
        mBitmap = null;
        mImageUrl = url;
        setImageResource(resId);
        // The view must carry RelativeLayout.LayoutParams or the cast fails. Their width and
        // height become the requested bitmap size, so negative values such as MATCH_PARENT or
        // WRAP_CONTENT make the target's getSize throw.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        mSimpleTarget.setParams(params.width, params.height);
        // Glide.with on the application context binds the request to the app, not to an Activity
        // lifecycle. Because mSimpleTarget is shared, each into() replaces the request Glide holds
        // for that target.
        Glide.with(KApplication.getInstance())
                .load(url)
                .asBitmap()
                .into(mSimpleTarget);
    }

    /**
     * One target per view for glideSetImageUrl. The bitmap is cached in mBitmap first, then the
     * height is recomputed if mNeedRelayout is set, and only after that is the bitmap put on the
     * image.
     */
    ScalableSimpleTarget<Bitmap> mSimpleTarget = new ScalableSimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
            mBitmap = bitmap;
            if (mNeedRelayout) {
                reLayoutBaseOnBitmap(bitmap);
            }
            setImageBitmap(bitmap);
        }
    };

    /**
     * Target whose size comes from setParams instead of measuring the view. getSize reports mWidth
     * and mHeight when Util.isValidDimensions accepts them, otherwise it throws IllegalArgumentException.
     */
    public static abstract class ScalableSimpleTarget<Z> extends BaseTarget<Z> {
        public int mWidth;
        public int mHeight;

        /**
         * Both sizes start at Integer.MIN_VALUE; glideSetImageUrl calls setParams with the layout
         * size before each load into this target.
         */
        public ScalableSimpleTarget() {
            this(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        public ScalableSimpleTarget(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public void setParams(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public final void getSize(SizeReadyCallback cb) {
            if (Util.isValidDimensions(mWidth, mHeight)) {
                cb.onSizeReady(mWidth, mHeight);
            } else {
                throw new IllegalArgumentException("Width and height must both be > 0 or"
                        + " Target#SIZE_ORIGINAL, but given"
                        + " width: " + mWidth + " and height: " + mHeight
                        + ", either provide dimensions in the constructor"
                        + " or call override()");
            }
        }
    }

    /**
     * Keeps the layout width and sets height = width × (bitmap height / bitmap width). For
     * example, a 400×200 bitmap gives scale 0.5, so a width of 600 becomes height 300. Only
     * params.height is written, and a null bitmap leaves the layout as it is.
     */
    private void reLayoutBaseOnBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int imgHeight = bitmap.getHeight();
            int imgWidth = bitmap.getWidth();
            float scale = (float) imgHeight / imgWidth;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
            params.height = (int) (params.width * scale);
        }
    }

    /**
     * Loads url through ImageLoader without changing the displayed image; the caller gets the
     * bitmap on success or null on failure. A success with a null bitmap, or with a URL that no
     * longer matches mImageUrl (ignoring case), calls nothing. It also overwrites mImageUrl, which
     * the setImageURL variants compare against.
     */
    public void setImageUrlCallback(final String url, final LoadCallback callback) {
        if (TextUtils.isEmpty(url))
            return;
        mImageUrl = url;
        final ImageRequest<Bitmap> request = new ImageRequest<Bitmap>(url);
        ImageLoader.getInstance(getContext()).load(request, new LoadListener<Bitmap>() {
            @Override
            public void onLoadSuccess(ImageRequest<Bitmap> request) {
                final Bitmap bmp = request.getResult();
                if (bmp != null &&  mImageUrl.equalsIgnoreCase(request.getUrl()) ) {
                    if (callback != null) {
                        callback.loadresult(bmp);
                    }
                }
            }

            @Override
            public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {
                BrowserLogger.debugFormat(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                        request.getUrl(), e.toString());
                if (callback != null) {
                    callback.loadresult(null);
                }
            }
        });
    }
}
