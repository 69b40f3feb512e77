/*
 * Slides the address bar in and out in response to vertical swipes and scrolls on the current web
 * view, and moves the web view holder's margins and scroll position to match. onTouchEvent records
 * the gesture start on ACTION_DOWN and onScrollChanged sums scroll movement. On ACTION_UP,
 * detectSwipe picks a direction, which animateTo turns into a 300 ms slide or an immediate jump.
 * The bar moves from Visible or Invisible through ToInvisible or ToVisible, and onAnimationEnd
 * settles the final state. The controller and bar height are static, so every instance shares
 * them, and release clears the controller for all of them.
 */
package com.galvano.browser;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.view.impl.AddressBar;

public class ScrollBarAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, IKOnScrollChangedListener, ElementWebView.IKOnTouchEventListener {
    private static MainController mainController;
    /**
     * Bar height in pixels from resources, or 55 when the dimension is missing; every offset and
     * margin here is measured against it.
     */
    private static float addressBarHeight = 0.0f;
    private ValueAnimator animator;
    private ElementWebView webView;
    private BarState state = BarState.Visible;
    /**
     * startY and targetY are the bar's bottom edge at the start and end of a slide: 0 when hidden,
     * addressBarHeight when fully shown.
     */
    private float startY;
    private float targetY;
    /**
     * Set through setVisibleRequested; while it is true, applyTopMargin leaves the holder's bottom
     * margin alone.
     */
    private boolean visibleRequested = false;
    private float currentOffset;
    private float bottomOffset;
    private float downX;
    private float downY;
    /**
     * Scroll movement summed since the last ACTION_DOWN, filled by onScrollChanged.
     */
    private int scrollDeltaY;
    private int scrollDeltaX;
    private boolean animating = false;
    private boolean suppressed = false;
    /**
     * Scale at ACTION_DOWN; a different scale at ACTION_UP marks a pinch, and that gesture is
     * ignored.
     */
    private float startScale;
    private float bottomMargin;
    private int fullScreenOffset;
    private FullScreenStatus fullScreenStatus;

    public enum BarState {
        Visible,
        ToInvisible,
        Invisible,
        ToVisible
    }

    private enum SwipeDirection {
        None,
        Visible,
        Invisible
    }

    /**
     * The getContext2 call fails for a null controller; the exception is printed and the static
     * height keeps its old value.
     */
    public ScrollBarAnimator(MainController controller) {
        try {
            mainController = controller;
            mainController.getContext2();
            this.bottomMargin = 0.0f;
            initAddressHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ScrollBarAnimator(MainController controller, FullScreenStatus fullScreenStatus) {
        this(controller);
        this.fullScreenStatus = fullScreenStatus;
    }

    public static void initAddressHeight() {

        Context context = mainController.getContext2();
        try {
            addressBarHeight = (float) context.getResources().getDimension(R.dimen.address_height);
        } catch (Resources.NotFoundException e) {
            addressBarHeight = 55.0f;
        }
    }

    public void setWebView(View view) {
        if (this.webView != null) {
            this.webView.setOnTouchEventListener(null);
            this.webView.setOnScrollChangedListener(null);
        }
        if (view != null) {
            ElementWebView elementWebView = (ElementWebView) view;
            elementWebView.setOnScrollChangedListener(this);
            elementWebView.setOnTouchEventListener(this);
            this.webView = elementWebView;
        }
    }

    public final boolean isAnimating() {
        return this.animating;
    }

    /**
     * Ending the animator runs onAnimationEnd and settles the state before cancelAnimation
     * detaches it. The bottom margin is then cleared when visibility is requested in full screen
     * with the bar Visible or ToVisible, or set to bottomMargin when the request is withdrawn with
     * the bar Visible or ToInvisible.
     */
    public void setVisibleRequested(boolean visible) {
        if (visible != this.visibleRequested) {
            this.visibleRequested = visible;
            if (this.animator != null) {
                this.animator.end();
                cancelAnimation();
            }
            if (this.visibleRequested) {
                if ((this.state == BarState.Visible || this.state == BarState.ToVisible) && this.fullScreenStatus != null && this.fullScreenStatus.isFullScreen()) {
                    clearBottomMargin();
                }
            } else if (this.state == BarState.Visible || this.state == BarState.ToInvisible) {
                applyBottomMargin();
            }
        }
    }

    public void release() {
        if (this.webView != null) {
            this.webView.setOnTouchEventListener(null);
            this.webView = null;
        }
        // Clearing the static controller stops the guarded methods of every instance, not just
        // this one.
        mainController = null;
    }

    public final BarState getState() {
        return this.state;
    }

    public final boolean isVisible() {
        return this.state == BarState.Visible || this.state == BarState.ToVisible;
    }

    /**
     * Only Visible and Invisible may be requested. Nothing happens while animating, without a
     * controller, when already in that state, or when already heading there.
     */
    public final void animateTo(BarState desired, boolean animated) {
        if (!isAnimating() && mainController != null) {
            assert desired != BarState.ToVisible && desired != BarState.ToInvisible;
            if (this.state != desired && ((desired != BarState.Visible || this.state != BarState.ToVisible) && (desired != BarState.Invisible || this.state != BarState.ToInvisible))) {
                cancelAnimation();
                AddressBar addressBar = mainController.getAddressBar();
                // With no bar on screen the slide starts from 0; otherwise it starts from the
                // bar's bottom edge.
                if (addressBar == null || addressBar.getVisibility() != View.VISIBLE) {
                    this.startY = 0;
                } else {
                    this.startY = addressBar.getY() + addressBarHeight;
                }
                this.bottomOffset = 0.0f;
                // A missing bar is treated as a hide request. Hiding always ends at 0 and first
                // gives the holder back its space, unless suppressed is set.
                if (addressBar == null || desired != BarState.Visible) {
                    this.state = BarState.ToInvisible;
                    this.targetY = 0;
                    this.currentOffset = 0.0f;
                    if (!this.suppressed)
                        restoreBottomMargin();
                    if (mainController != null && mainController.getAddressBar() != null)
                        mainController.getAddressBar().hideDownloadTips();
                } else {
                    this.state = BarState.ToVisible;
                    this.targetY = addressBarHeight;
                    this.currentOffset = this.bottomMargin;
                    if (mainController != null)
                        mainController.setAddressBarVisible(mainController.isWebPage());
                    // Before showing, the bar is placed so its bottom edge sits at startY, which
                    // keeps the first frame where the bar already was.
                    addressBar.setY(this.startY - addressBarHeight);
                    addressBar.setVisibility(View.VISIBLE);
                }
                // Example: with a bar height of 150 and the bar at y 0, hiding gives startY 150
                // and targetY 0. At animated value 0.5 the edge is at 75 and the bar at 75 - 150 =
                // -75, half off screen.
                if (animated) {
                    this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    this.animator.addListener(this);
                    this.animator.addUpdateListener(this);
                    this.animator.setDuration(300);
                    if (desired == BarState.Visible) {
                        this.animator.setInterpolator(new DecelerateInterpolator());
                    } else {
                        this.animator.setInterpolator(new AccelerateInterpolator());
                    }
                    this.animator.start();
                    return;
                }
                // Without animation the bar jumps to its end position and onAnimationEnd runs at
                // once with a null animator.
                applyAnimatedY(1.0f);
                onAnimationEnd(null);
            }
        }
    }

    /**
     * Listeners are removed before cancel, so cancelling does not reach this object's callbacks.
     */
    private void cancelAnimation() {
        if (this.animator != null) {
            this.animator.removeListener(this);
            this.animator.removeUpdateListener(this);
            this.animator.cancel();
            this.animator = null;
        }
    }

    /**
     * Clamps offset to between 0 and the scaled content height minus webViewHeight. Example:
     * content of 1000 at scale 2 is 2000; with a view of 800, an offset of 1500 becomes 1200 and
     * -30 becomes 0. Content shorter than the view always yields 0.
     */
    private void clampScroll(int webViewHeight, int offset) {
        if (this.webView == null) {
            return;
        }
        int originalHeight = (int) (((float) this.webView.getContentHeight()) * this.webView.getScale());
        this.webView.setScrollY(Math.max(0, Math.min(originalHeight - webViewHeight, offset)));
    }

    /**
     * Runs only when a margin is set. Clearing the top margin moves the page up by the bar height,
     * so the scroll is reduced by the same amount to keep content in place; with the full screen
     * setting on, fullScreenOffset is subtracted as well.
     */
    private void restoreBottomMargin() {
        ViewGroup groupParent = mainController.getWebViewHolder();
        if (groupParent == null) {
            return;
        }
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) groupParent.getLayoutParams();
        if (layout.topMargin != 0 || layout.bottomMargin != 0) {
            int i = 0;
            layout.topMargin = 0;
            if (this.fullScreenStatus != null && this.fullScreenStatus.isFullScreen()) {
                layout.bottomMargin = 0;
            } else {
                layout.bottomMargin = (int) this.bottomMargin;
            }
            groupParent.setLayoutParams(layout);
            if (this.webView != null) {
                int offset = this.webView.getScrollY() - ((int) addressBarHeight);
                if (BrowserSettingsModel.getInstance().isFullScreen()) {
                    i = this.fullScreenOffset;
                }
                clampScroll(groupParent.getHeight(), offset - i);
            }
        }
    }

    /**
     * Re-clamps the current scroll, plus fullScreenOffset when the full screen setting is on,
     * against the holder height. It is called as a show animation starts, after the controller
     * check.
     */
    private void syncScrollPosition() {
        if (this.webView != null) {
            ViewGroup groupParent = mainController.getWebViewHolder();
            int height = groupParent.getHeight();
            int offset = this.webView.getScrollY();
            if (BrowserSettingsModel.getInstance().isFullScreen()) {
                offset += this.fullScreenOffset;
            }
            clampScroll(height, offset);
        }
    }

    /**
     * Mirror of restoreBottomMargin: the holder gets a top margin of the bar height and its scroll
     * grows by the same amount. The clamp height leaves out both margins, and nothing changes when
     * the margins already match.
     */
    private void applyTopMargin() {
        if (this.webView == null) {
            return;
        }
        if (mainController == null) {
            return;
        }
        ViewGroup groupParent = mainController.getWebViewHolder();
        if (groupParent == null) {
            return;
        }
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) groupParent.getLayoutParams();
        if (layout.topMargin != ((int) addressBarHeight) || layout.bottomMargin != ((int) this.bottomMargin)) {
            layout.topMargin = (int) addressBarHeight;
            if (!this.visibleRequested) {
                layout.bottomMargin = (int) this.bottomMargin;
            }
            groupParent.setLayoutParams(layout);
            clampScroll(groupParent.getHeight() - (layout.topMargin + layout.bottomMargin), this.webView.getScrollY() + ((int) addressBarHeight));
        }
    }

    /**
     * Also zeroes bottomOffset and currentOffset, so later slides start from no offset.
     */
    private void clearBottomMargin() {
        if (mainController == null || mainController.getWebViewHolder() == null) {
            return;
        }
        ViewGroup groupParent = mainController.getWebViewHolder();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) groupParent.getLayoutParams();
        layout.bottomMargin = 0;
        this.bottomOffset = 0.0f;
        this.currentOffset = 0.0f;
        groupParent.setLayoutParams(layout);
    }

    private void applyBottomMargin() {
        if (mainController == null || mainController.getWebViewHolder() == null) {
            return;
        }
        ViewGroup groupParent = mainController.getWebViewHolder();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) groupParent.getLayoutParams();
        layout.bottomMargin = (int) this.bottomMargin;
        groupParent.setLayoutParams(layout);
    }

    public void onAnimationStart(Animator animation) {
        if (mainController == null) {
            return;
        }
        if (this.state == BarState.ToVisible) {
            syncScrollPosition();
        }
    }

    /**
     * Settles the transitional state. ToVisible becomes Visible and the holder gets its top
     * margin; any other state becomes Invisible and the bar is removed from layout. Clearing
     * animator lets a new slide begin.
     */
    public void onAnimationEnd(Animator animation) {
        if (mainController == null) {
            return;
        }
        if (mainController.getAddressBar() == null) {
            return;
        }
        if (this.state == BarState.ToVisible) {
            this.state = BarState.Visible;
            applyTopMargin();
        } else {
            this.state = BarState.Invisible;
            mainController.getAddressBar().setVisibility(View.GONE);
        }
        this.animator = null;
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        applyAnimatedY(((Float) animation.getAnimatedValue()).floatValue());
    }

    /**
     * Blends linearly between startY and targetY by the animated value; the bar's top is set one
     * bar height above that edge.
     */
    private void applyAnimatedY(float alpha) {
        if (mainController == null || mainController.getAddressBar() == null) {
            return;
        }
        int y = (int) (this.startY + ((this.targetY - this.startY) * alpha));
        mainController.getAddressBar().setY(((float) y) - addressBarHeight);
    }

    @Override
    public void onScrollChanged(ElementWebView webView, int newX, int newY, int oldX, int oldY) {
        this.scrollDeltaX += newX - oldX;
        this.scrollDeltaY += newY - oldY;
    }

    public boolean onTouchEvent(ElementWebView webView, MotionEvent motionEvent) {
        if (webView == this.webView) {
            int originalHeight;
            switch (motionEvent.getAction()) {
                // Action 0 is ACTION_DOWN: the scroll sums are reset and the touch point and scale
                // are recorded.
                case 0:
                    this.scrollDeltaX = 0;
                    this.scrollDeltaY = 0;
                    this.downX = motionEvent.getX();
                    this.downY = motionEvent.getY();
                    this.startScale = webView.getScale();
                    break;
                // Action 1 is ACTION_UP; the gesture is judged here.
                case 1:
                    if (this.startScale != webView.getScale()) {
                        return false;
                    }
                    SwipeDirection direction;
                    // Without scrolling, the finger's travel decides, and moving up gives a
                    // positive dy and a hide request. Example: down at y 900 and up at y 860 gives
                    // dy 40, which is at least 20 and more than dx, so the result is Invisible.
                    if (this.scrollDeltaY == 0) {
                        direction = detectSwipe(this.downX - motionEvent.getX(), this.downY - motionEvent.getY());
                        if (direction != SwipeDirection.None) {
                            originalHeight = (int) (((float) webView.getContentHeight()) * webView.getScale());
                            if (originalHeight != webView.getHeight()) {
                                if (direction == SwipeDirection.Invisible) {
                                    if (canHide()) {
                                        animateTo(BarState.Invisible, true);
                                    }
                                    break;
                                }
                                animateTo(BarState.Visible, true);
                                break;
                            } else if (direction == SwipeDirection.Invisible) {
                                if (canHide()) {
                                    animateTo(BarState.Invisible, true);
                                }
                                break;
                            }
                            animateTo(BarState.Visible, true);
                            break;
                        }
                    } else if (this.scrollDeltaY != 0) {
                        direction = detectSwipe((float) this.scrollDeltaX, (float) this.scrollDeltaY);
                        if (direction != SwipeDirection.None) {
                            if (direction == SwipeDirection.Invisible) {
                                if (canHide()) {
                                    animateTo(BarState.Invisible, true);
                                }
                            } else {
                                animateTo(BarState.Visible, true);
                            }
                        }
                    }
                default:
                    break;
            }
        }
        // Always false, so the web view still handles every touch itself.
        return false;
    }

    /**
     * Allows hiding only when more than three bar heights of scaled content remain below the
     * viewport. Example: content 3000, scroll 2000 and view 800 leave 200; with a bar of 150 that
     * is below 450, so the bar stays.
     */
    private final boolean canHide() {
        if (this.webView == null) {
            return false;
        }
        int offset = this.webView.getScrollY();
        int remY = (int) (((float) this.webView.getContentHeight()) * this.webView.getScale()) - offset;
        if (((float) (remY - this.webView.getHeight())) > addressBarHeight * 3.0f) {
            return true;
        }
        return false;
    }

    /**
     * A swipe counts only when vertical movement is at least 20 and not smaller than the
     * horizontal movement; a positive dy means Invisible.
     */
    private final SwipeDirection detectSwipe(float dx, float dy) {
        float absDy = Math.abs(dy);
        if (Math.abs(dx) <= absDy && absDy >= 20.0f) {
            return dy > 0.0f ? SwipeDirection.Invisible : SwipeDirection.Visible;
        } else {
            return SwipeDirection.None;
        }
    }
}
