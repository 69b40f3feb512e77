/*
 * Runs the slide transitions for tab and page switches with ObjectAnimator on translationX or
 * translationY, and every slide lasts 300 ms. Most transition methods first paint a snapshot
 * bitmap or the theme background colour onto contentView or overlayView as a cover and reset
 * translations. They then start one or two animators and mark the Delegate as animating; an end
 * listener undoes the setup, for example by hiding the cover and recycling its bitmap, and clears
 * the flag. The Delegate supplies the web view holder, the current view and container visibility.
 * Started animators are kept in fields so that cancelAnimations, which both switch methods call
 * first, can stop them.
 */
package com.galvano.browser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvano.browser.BrowserTab;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.theme.BaseStyle;

import org.chromium.base.ApiCompatibilityUtils;

public class HWSwitchAnimation {
    private View overlayView;
    private View contentView;
    private Delegate delegate;
    private Resources resources;
    /**
     * Each animator field keeps the last animator of one transition so cancelAnimations can stop
     * it; they are replaced on every call, so a listener is only ever added to a freshly built
     * animator and listeners never pile up.
     */
    private Animator slideAnimator;
    private Context context;
    private Animator containerAnimator;
    private Animator contentAnimator;
    private Animator overlayAnimator;
    private Animator viewAnimator;
    private Animator bitmapAnimator;

    /**
     * Caches the context's Resources, which setBitmapBackground needs to wrap snapshots in
     * BitmapDrawables; the two views are the covers painted during transitions, while the delegate
     * owns the real content.
     */
    public HWSwitchAnimation(View overlayView, View contentView, Delegate delegate, Context context) {
        this.overlayView = overlayView;
        this.contentView = contentView;
        this.delegate = delegate;
        this.resources = context.getResources();
        this.context = context;
    }

    /**
     * Covers the screen with a snapshot of the tab's web view, then slides that cover off while
     * the delegate's current view slides in from the opposite side; with forward set the cover
     * leaves to the right and the new view enters from the left, otherwise the reverse.
     */
    public void animateTabSwitch(final BrowserTab tab, boolean forward) {
        // Cancelling first makes Animator.cancel deliver onAnimationEnd to any running transition,
        // so its cleanup (hiding and releasing covers) happens now rather than undoing the cover
        // set up below.
        cancelAnimations();
        // The real web view stays hidden during the slide, and the snapshot on contentView is
        // shown in its place.
        delegate.getWebViewHolder().setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
        // When captureBitmap returns null, the theme background colour fills the cover instead.
        Bitmap bitmap = tab.getCurrentWebView().captureBitmap((Bitmap.Config)null);
        if (bitmap != null) {
            setBitmapBackground(contentView, bitmap);
        } else {
            contentView.setBackgroundColor(resolveBackgroundColor(context));
        }
        // Clears any offset left by an earlier or cancelled slide so the animation starts from the
        // view's home position.
        contentView.setTranslationX(0);
        contentView.setTranslationY(0);
        if(forward){
            contentAnimator = slideOutRight(contentView);
        }else{
            contentAnimator = slideOutLeft(contentView);
        }
        delegate.setContainerVisibility(View.VISIBLE);
        if(forward){
            // overlayAnimator moves the delegate's current view, not overlayView, and only it gets
            // the end listener; the content slide starts at the same moment with the same 300 ms
            // duration.
            overlayAnimator = slideInFromLeft(delegate.getCurrentView());
        }else{
            overlayAnimator = slideInFromRight(delegate.getCurrentView());
        }
        overlayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(View.GONE);
                // releaseBackground recycles the snapshot, so the captured bitmap must not be used
                // after this transition.
                releaseBackground(contentView);
                delegate.setAnimating(false);
            }
        });
        contentAnimator.start();
        overlayAnimator.start();
        delegate.setAnimating(true);
    }

    /**
     * Slides the web view holder in while the delegate's current view slides out the other way:
     * when the tab is not at its last home page the holder enters from the right and the view
     * leaves to the left, otherwise the holder enters from the left and the view leaves to the
     * right.
     */
    public void animatePageSwitch(final BrowserTab tab){
        cancelAnimations();
        delegate.setContainerVisibility(View.VISIBLE);
        if(!tab.isLastHomePage()){
            containerAnimator = slideInFromRight(delegate.getWebViewHolder());
        }else{
            containerAnimator = slideInFromLeft(delegate.getWebViewHolder());
        }
        // Cleared so that a view animator left from an earlier call is not chosen below when there
        // is no current view this time.
        viewAnimator = null;
        View currentView = delegate.getCurrentView();
        if(currentView != null){
            if(!tab.isLastHomePage()){
                viewAnimator = slideOutLeft(currentView);
            }else{
                viewAnimator = slideOutRight(currentView);
            }
        }
        // Both slides take 300 ms, so the end listener goes on whichever animator exists,
        // preferring the view slide and using the container slide when there is no current view.
        Animator endAnimator = viewAnimator != null ? viewAnimator : containerAnimator;
        endAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    // Nudge the scroll position to force the web view to redraw.
                    View contentView = tab.getCurrentWebView().getWebView();
                    int x = contentView.getScrollX();
                    int y = contentView.getScrollY();
                    contentView.scrollTo(x, y + 1);
                    contentView.scrollTo(x, y);
                }
                delegate.setContainerVisibility(View.INVISIBLE);
                delegate.setAnimating(false);
            }
        });
        if(viewAnimator != null){
            viewAnimator.start();
        }
        containerAnimator.start();
        delegate.setAnimating(true);
    }

    /**
     * Shows the given bitmap, or the theme colour, on overlayView while the delegate's current
     * view slides up from one full height below into place; when it lands, the overlay is hidden
     * and its bitmap recycled.
     */
    public void animateOverlayIn(Bitmap bitmap) {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setTranslationX(0);
        overlayView.setTranslationY(0);
        if (bitmap == null) {
            overlayView.setBackgroundColor(resolveBackgroundColor(context));
        } else {
            setBitmapBackground(overlayView, bitmap);
        }
        // Resetting the delegate's offsets first gives a clean start; slideUpIn then drives
        // translationY itself, from the view's height down to 0.
        delegate.setTranslationX(0);
        delegate.setTranslationY2(0);
        // Example: a current view 1920 px tall moves from translationY 1920 to 0 over 300 ms.
        bitmapAnimator = slideUpIn(delegate.getCurrentView());
        bitmapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlayView.setVisibility(View.INVISIBLE);
                releaseBackground(overlayView);
                delegate.setAnimating(false);
            }
        });
        bitmapAnimator.start();
        delegate.setAnimating(true);
    }
    /**
     * Slides contentView, filled with the theme colour, up into place; with isAdd, the given
     * bitmap or the theme colour is first put on overlayView. At the end the overlay is hidden and
     * recycled when isAdd, otherwise the container is hidden; in both cases the cover is removed
     * and the web view holder is shown with its offsets reset.
     */
    public void animateWithBitmap(BrowserTab tab, final Bitmap bitmap, final boolean isAdd) {
        if (isAdd) {
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setTranslationX(0);
            overlayView.setTranslationY(0);
            if (bitmap != null) {
                setBitmapBackground(overlayView, bitmap);
            } else {
                overlayView.setBackgroundColor(resolveBackgroundColor(context));
            }
        }
        contentView.setVisibility(View.VISIBLE);
        contentView.setTranslationX(0);
        contentView.setTranslationY(0);
        // contentView always gets a plain colour here, so releaseBackground at the end only clears
        // it and has no bitmap to recycle.
        contentView.setBackgroundColor(resolveBackgroundColor(context));
        slideAnimator = slideUpIn(contentView);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isAdd) {
                    overlayView.setVisibility(View.INVISIBLE);
                    releaseBackground(overlayView);
                } else {
                    delegate.setContainerVisibility(View.INVISIBLE);
                }
                contentView.setVisibility(View.INVISIBLE);
                releaseBackground(contentView);
                // Resetting the holder's translation keeps an offset left by a cancelled page
                // slide from showing once it becomes visible.
                ViewGroup container = delegate.getWebViewHolder();
                container.setVisibility(View.VISIBLE);
                container.setTranslationX(0);
                container.setTranslationY(0);
                delegate.setAnimating(false);
            }
        });
        slideAnimator.start();
        delegate.setAnimating(true);
    }

    /**
     * Puts the bitmap or the theme colour on contentView at its home position and slides it down
     * by its own height, then hides it and recycles the bitmap.
     */
    public void animateContentIn(Bitmap bitmap) {
        if (bitmap != null) {
            setBitmapBackground(contentView, bitmap);
        } else {
            contentView.setBackgroundColor(resolveBackgroundColor(context));
        }
        contentView.setTranslationX(0);
        contentView.setTranslationY(0);
        contentView.setVisibility(View.VISIBLE);
        contentAnimator = slideDownOut(contentView);
        contentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(View.INVISIBLE);
                releaseBackground(contentView);
                delegate.setAnimating(false);
            }
        });
        contentAnimator.start();
        delegate.setAnimating(true);
    }

    /**
     * Each slide helper builds, but does not start, a 300 ms translation between 0 and one full
     * width or height. Example: a width of 1080 gives 0 to -1080 here. Sizes are read when the
     * animator is built, so a view not yet laid out gives 0 and stays still.
     */
    private Animator slideOutLeft(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationX", 0, -view.getWidth());
        anim.setDuration(300);
        return anim;
    }


    private Animator slideInFromRight(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationX",
                view.getWidth(), 0);
        anim.setDuration(300);
        return anim;
    }

    private Animator slideInFromLeft(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationX",
                -view.getWidth(), 0);
        anim.setDuration(300);
        return anim;
    }



    private Animator slideOutRight(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationX", 0,view.getWidth());
        anim.setDuration(300);
        return anim;
    }

    private Animator slideUpIn(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0);
        anim.setDuration(300);
        return anim;
    }

    private Animator slideDownOut(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight());
        anim.setDuration(300);
        return anim;
    }

    /**
     * Makes the view fill its parent with zero margins so the snapshot covers the whole area, and
     * wraps the bitmap with the cached Resources so it is drawn at the screen density.
     */
    private void setBitmapBackground(View view, Bitmap bitmap) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(layoutParams);
        ApiCompatibilityUtils.setBackgroundForView(view, new BitmapDrawable(resources, bitmap));
    }

    /**
     * The background is detached before the bitmap is recycled so the view never draws a recycled
     * bitmap; backgrounds that are not BitmapDrawables, such as plain colours, are only cleared.
     */
    private void releaseBackground(View view) {
        Drawable background = view.getBackground();
        ApiCompatibilityUtils.setBackgroundForView(view, null);
        if (background instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Asks BaseStyle for the main background colour resource, passing a different theme code when
     * night mode is on, and resolves that resource through the given context.
     */
    private int resolveBackgroundColor(Context context) {
        boolean isNightMode = BrowserSettingsModel.getInstance().isNightMode();
        int theme_function_core = (isNightMode ? 256 : 0);
        int theme_resource_bg_main = BaseStyle.getResource(theme_function_core, 1);
        return context.getResources().getColor(theme_resource_bg_main);
    }

    /**
     * Stops each stored animator that is still running; since cancel also delivers onAnimationEnd,
     * each transition's cleanup listener runs here, and animators that already finished are left
     * alone.
     */
    public void cancelAnimations() {
        if (containerAnimator != null && containerAnimator.isRunning()) {
            containerAnimator.cancel();
        }
        if (contentAnimator != null && contentAnimator.isRunning()) {
            contentAnimator.cancel();
        }
        if (overlayAnimator != null && overlayAnimator.isRunning()) {
            overlayAnimator.cancel();
        }
        if (viewAnimator != null && viewAnimator.isRunning()) {
            viewAnimator.cancel();
        }
        if (bitmapAnimator != null && bitmapAnimator.isRunning()) {
            bitmapAnimator.cancel();
        }
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
    }

    /**
     * Supplied by the owner of the real views: the web view holder and current view that get slid,
     * the container's visibility, the translation resets used by animateOverlayIn, and the
     * animating flag, which is set true at each start and false when each transition ends.
     */
    public interface Delegate {
        void setTranslationX(float tx);

        View getCurrentView();

        void setTranslationY2(float ty);

        void setContainerVisibility(int visibility);

        void setAnimating(boolean animating);

        ViewGroup getWebViewHolder();
    }
}
