/*
 * Positions a draggable floating button over the page while the browser is in full-screen mode,
 * and snaps it to the nearest screen edge when released. bindViews must run first to find the
 * button and register the touch and layout listeners; most later methods return early without it.
 * The button's bounds live in the left, top, right and bottom fields, which layoutButton (after
 * rotation), onTouch (drag and snap) and onLayoutChange (re-applying bounds after a layout pass)
 * all read and write. FullScreenStatus tells it when full screen is entered or left, and a tap on
 * the button asks that status object to exit full screen temporarily.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.tabswitch.TabSwitchController;

/**
 * 全屏模式下的悬浮按钮,可拖动并自动贴边;点击时临时退出全屏
 */
public class FullScreenTool implements
        View.OnLayoutChangeListener,
        View.OnTouchListener, KTabController.IKTabStateChangedListener, FullScreenStatus.IFullScreenObserver {

    private ImageButton fullScreenButton;
    private int screenWidth;
    private int screenHeight;
    private Activity activity;
    private FullScreenStatus fullScreenStatus;
    /**
     * Largest movement in pixels, measured by distance(), for which a release still counts as a
     * tap rather than a drag.
     */
    private int tapThreshold = 10; //识别为点击;
    /**
     * Set to true once onEnterFullScreen shows the button, and cleared on exit or on a tap; a
     * release is only treated as a tap while it is true.
     */
    private boolean hidden;
    /**
     * Last computed bounds of the button in pixels; all four being zero means no position has been
     * computed yet, which both layoutButton and onLayoutChange test for.
     */
    private int left, top, right, bottom;
    /**
     * Raw coordinates of the last processed touch; they are updated on every move, so each move
     * applies only the shift since the previous event.
     */
    private int touchDownX, touchDownY;
    /**
     * Button position when the finger went down or after the last snap; it is the reference point
     * for tap detection.
     */
    private int dragStartLeft, dragStartTop;

    private enum ScreenEdge {
        NEAR_LEFT,
        NEAR_TOP,
        NEAR_RIGHT,
        NEAR_BOTTOM
    }
    /**
     * Edge the button last snapped to; it starts at the bottom and decides which axis layoutButton
     * pins after a rotation.
     */
    private ScreenEdge edge;
    private MainController mainController;

    public FullScreenTool(Activity activity, MainController mainController) {
        this.activity = activity;
        // The display size is cached now because layoutButton needs the size from before a
        // rotation to compute its ratios before it refreshes these fields.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.hidden = false;
        this.mainController = mainController;
        this.edge = ScreenEdge.NEAR_BOTTOM;
    }

    public void bindViews() {
        // The button is looked up inside root_view; when the layout lacks it, the field stays null
        // and no listeners are attached.
        fullScreenButton = (ImageButton) activity.findViewById(R.id.root_view)
                .findViewById(R.id.full_screen_button);
        if (fullScreenButton != null) {
            fullScreenButton.setOnTouchListener(this);
            fullScreenButton.addOnLayoutChangeListener(this);
        }
    }

    /**
     * Recomputes the bounds for the current display size and keeps the button on its saved edge,
     * scaling the free coordinate by its ratio to the old size. On a 1080x1920 screen, a left-edge
     * button at top 960 has hRatio 0.5, so after rotating to 1920x1080 its top becomes 540. With
     * no position yet, both ratios are 1, so the default bottom edge gives left equal to the
     * screen width; clampToScreen then pulls it back by the button width, placing the button at
     * the bottom-right.
     */
    public void layoutButton() {
        if (fullScreenButton == null) return;

        //根据旋转后屏幕尺寸重新布局(避免完全在屏外),左上角坐标跟随旋转前上次最后的比率;
        float hRatio = 0f;
        float wRatio = 0f;
        if (right == 0 && bottom == 0 && left == 0 && top == 0) {
            hRatio = 1;
            wRatio = 1;
        } else {
            hRatio = (float) top / (float) screenHeight;
            wRatio = (float) left / (float) screenWidth;
        }
        //如果右贴边(贴右边最大),根据最新屏幕尺寸重新靠右;
        if (left == screenWidth - fullScreenButton.getWidth() && top == 0) {
            wRatio = 1;
        }
        if (right == screenWidth && bottom == screenHeight) {
            wRatio = 1;
        }

        // The screen size is refreshed only after the ratios are taken from the old size;
        // reversing the order would scale against the new size.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        switch (edge) {
            case NEAR_LEFT:
                left = 0;
                right = fullScreenButton.getWidth();
                top = (int) (screenHeight * hRatio);
                bottom = top + fullScreenButton.getHeight();
                break;
            case NEAR_TOP:
                left = (int) (screenWidth * wRatio);
                right = left + fullScreenButton.getWidth();
                top = 0;
                bottom = fullScreenButton.getHeight();
                break;
            case NEAR_RIGHT:
                left = screenWidth - fullScreenButton.getWidth();
                right = screenWidth;
                top = (int) (screenHeight * hRatio);
                bottom = top + fullScreenButton.getHeight();
                break;
            default:
                top = screenHeight - fullScreenButton.getHeight();
                bottom = screenHeight;
                left = (int) (screenWidth * wRatio);
                right = left + fullScreenButton.getWidth();
                break;
        }
        clampToScreen();
        //由于上面left和top允许是负数,故后面调用layout前要获得合法的left和top;
        fullScreenButton.layout(left, top, right, bottom);
    }

    public void updateIcon() {
        if (fullScreenButton == null) return;
        if (TabSwitchController.isIncognito()) {
            fullScreenButton.setImageResource(R.drawable.full_screen_normal);
        } else {
            fullScreenButton.setImageResource(R.drawable.full_screen_normal);
        }
    }

    public void setFullScreenStatus(FullScreenStatus fullScreenStatus) {
        this.fullScreenStatus = fullScreenStatus;
        this.fullScreenStatus.addObserver(this);
    }

    /**
     * Picks the closest edge by comparing the smaller horizontal gap with the smaller vertical
     * gap; a tie goes to the top or bottom. On 1080x1920, bounds 100,800,250,950 give a horizontal
     * gap of 100 (left) and a vertical gap of 800 (top), so the result is NEAR_LEFT.
     */
    private ScreenEdge nearestEdge(final int left, final int top, final int right, final int bottom) {
        int horizontal = left > screenWidth - right ? screenWidth - right : left;
        int vertical = top > screenHeight - bottom ? screenHeight - bottom : top;
        if (horizontal < vertical) {
            return left > screenWidth - right ? ScreenEdge.NEAR_RIGHT : ScreenEdge.NEAR_LEFT;
        } else {
            return top > screenHeight - bottom ? ScreenEdge.NEAR_BOTTOM : ScreenEdge.NEAR_TOP;
        }
    }

    // 做一个移动动画,平滑从手指释放位置移动到目标位置;
    private void animateSnapTo(View view, final int startX, final int startY) {
        // TranslateAnimation only shifts the drawing, so the view stays at its release bounds and
        // is drawn from there to the snapped left and top; the real layout happens when the
        // animation ends.
        TranslateAnimation animation = new TranslateAnimation(
                0, left - startX, 0, top - startY);
        animation.setDuration(150);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing first removes the drawing offset, then layout moves the actual bounds
                // to the snapped position so the button does not jump back.
                view.clearAnimation();
                view.layout(left, top, right, bottom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Pulls the bounds inside the screen while keeping the button's size; the right and bottom
     * checks run last, so a button larger than the screen ends up flush with the right or bottom
     * edge.
     */
    private void clampToScreen() {
        if (left < 0) {
            left = 0;
            right = left + fullScreenButton.getWidth();
        }
        if (top < 0) {
            top = 0;
            bottom = top + fullScreenButton.getHeight();
        }

        if (right > screenWidth) {
            right = screenWidth;
            left = right - fullScreenButton.getWidth();
        }
        if (bottom > screenHeight) {
            bottom = screenHeight;
            top = bottom - fullScreenButton.getHeight();
        }
    }

    private int distance(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        // Euclidean distance truncated to int; a shift of 3 and 4 pixels returns 5, which is below
        // the tap threshold of 10.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void onEnterFullScreen() {
        if (fullScreenButton == null) return;
        // On the home page or while the tab switcher is up, the button is removed instead of
        // shown.
        if (mainController.isHomePage() || mainController.isTabSwitcherShowing()) {
            fullScreenButton.setVisibility(View.GONE);
        } else {
            // The button is shown only if it is not already flagged and visible, so repeated
            // notifications do not repeat updateIcon.
            if (!isHidden() || fullScreenButton.getVisibility() != View.VISIBLE) {
                fullScreenButton.setVisibility(View.VISIBLE);
                updateIcon();
                setHidden(true);
            }
        }
    }

    @Override
    public void onExitFullScreen() {
        if (fullScreenButton == null) return;
        // Clears the flag and removes the button from the layout so it no longer covers the page.
        if (isHidden() || fullScreenButton.getVisibility() == View.VISIBLE) {
            setHidden(false);
            fullScreenButton.setVisibility(View.GONE);
        }
    }

    public void hideTemporarily() {
        if (mainController.isTabSwitcherShowing() || fullScreenButton == null) {
            return;
        }
        // INVISIBLE keeps the button's layout space and bounds, unlike the GONE used elsewhere;
        // nothing is done while the tab switcher is showing.
        fullScreenButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onProgressChanged(int newProgress) {}

    @Override
    public void onUrlChanged(String title, String url) {
        updateIcon();
    }

    @Override
    public void onFaviconChanged(Bitmap icon) {}

    @Override
    public void onStateChanged(int flag) {}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view != fullScreenButton) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates are used because the view moves under the finger, which
                // would make view-relative coordinates drift.
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                dragStartLeft = view.getLeft();
                dragStartTop = view.getTop();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int fingerShiftX = (int) event.getRawX() - touchDownX;
                int fingerShiftY = (int) event.getRawY() - touchDownY;

                // The bounds are offset from the view's current position by the shift since the
                // previous event, then clamped and applied at once so the button follows the
                // finger.
                left = view.getLeft() + fingerShiftX;
                bottom = view.getBottom() + fingerShiftY;
                right = view.getRight() + fingerShiftX;
                top = view.getTop() + fingerShiftY;
                clampToScreen();
                view.layout(left, top, right, bottom);

                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Position the button would have at release: its current left and top plus any
                // shift since the last move.
                int touchUpX = (int) (view.getLeft() + (event.getRawX() - touchDownX));
                int touchUpY = (int) (view.getTop() + (event.getRawY() - touchDownY));

                // 点击识别
                if (distance(dragStartLeft, dragStartTop, touchUpX, touchUpY) < tapThreshold &&
                        hidden) {
                    hidden = false;
                    fullScreenButton.setVisibility(View.GONE);
                    fullScreenStatus.tempExitFullScreen(true, true);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(fullScreenButton.getWindowToken(), 0);
                    }
                    return true;
                }
                // The release position is saved before snapping so the animation starts where the
                // finger let go.
                int oldLeft = left;
                int oldTop = top;
                // snap to nearest edge
                // 松手前最终位置和松手的位置大致是相同位置;
                edge = nearestEdge(left, top, right, bottom);
                // Only the axis of the chosen edge is pinned, and the size is kept; for example,
                // right 250 with left 100 becomes right 150 at left 0.
                switch (edge) {
                    case NEAR_LEFT:
                        right -= left;
                        left = 0;
                        break;
                    case NEAR_TOP:
                        bottom -= top;
                        top = 0;
                        break;
                    case NEAR_RIGHT:
                        left = screenWidth - (right - left);
                        right = screenWidth;
                        break;
                    default:
                        top = screenHeight - (bottom - top);
                        bottom = screenHeight;
                        break;
                }
                clampToScreen(); // again
                // Moves the tap reference to the snapped position for the next gesture.
                dragStartLeft = left;
                dragStartTop = top;
                animateSnapTo(view, oldLeft, oldTop);
                break;
            }
        }

        // Consuming every event keeps the move and up events coming to this listener.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int xLeft, int top, int xRight, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Skips while the cached width equals the current display height, which is the case after
        // a rotation until layoutButton refreshes the cached size.
        if (screenWidth == metrics.heightPixels) return;
        if (left == 0 && this.top == 0 && right == 0 && this.bottom == 0) return;
        // Re-applying the saved bounds keeps a layout pass from moving the button back to the
        // place its layout parameters give.
        clampToScreen();
        //由于上面left和top允许是负数,故后面调用layout前要获得合法的left和top;
        v.layout(left, this.top, right, this.bottom);
    }

    /**
     * Showing is skipped on the home page, in the tab switcher, during a temporary exit, or while
     * the toolbar is shown. bindViews and setFullScreenStatus must have run, since both fields are
     * used here without a null check.
     */
    public void setButtonVisible(boolean visible) {
        if (visible) {
            if (mainController.isHomePage() || mainController.isTabSwitcherShowing() ||
                    fullScreenStatus.isTempExited() || fullScreenStatus.isToolbarShown()) return;
            updateIcon();
            fullScreenButton.setVisibility(View.VISIBLE);
        } else {
            fullScreenButton.setVisibility(View.GONE);
        }
    }
}
