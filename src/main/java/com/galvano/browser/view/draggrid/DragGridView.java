/*
 * A GridView whose slots can be long-pressed and dragged to a new place, with a translucent copy
 * of the slot drawn in its own window that follows the finger. dispatchTouchEvent records each
 * press and arms a 300 ms long-press timer. When the timer fires, dragging starts, the slot is
 * hidden through the adapter and its snapshot is shown. onTouchEvent then moves the snapshot, has
 * the adapter move the item whenever the finger crosses another slot, animates the displaced slots
 * and auto-scrolls near the edges; release saves the new order. The adapter must implement
 * DragGridBaseAdapter, and a DragGridChangeListener must be set before any drag starts.
 */
package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.ui.widget.WidgetHelper;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.chromium.base.ApiCompatibilityUtils;

public class DragGridView extends GridView {
    private WindowManager windowManager;
    /**
     * Layout params of the floating snapshot window; created in showDragImage and updated in place
     * on every move.
     */
    private WindowManager.LayoutParams dragParams;
    private Bitmap dragBitmap;
    private int statusBarHeight;
    /**
     * Press point in this grid's coordinates; it is also where the snapshot first appears.
     */
    private int downX;
    private int downY;

    private int lastX;
    private int lastY;
    /**
     * Screen minus view coordinates at the press, added to grid coordinates to place the snapshot
     * window on screen.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    /**
     * Finger offset inside the pressed slot, so the snapshot keeps the same grab point. A slot at
     * left 100 pressed at x 130 gives 30.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    // the distance thresholds to scroll the dragging slot up/down
    private int scrollTopThreshold;
    /**
     * Set on each press to one fifth and four fifths of the grid height; lastY beyond either
     * starts auto-scrolling.
     */
    private int scrollBottomThreshold;

    private boolean dragging;
    /**
     * Adapter position of the dragged item, moved to the target after each swap's pre-draw pass.
     */
    private int dragPosition;
    private View dragSourceView = null;
    private ImageView dragImage;

    // the flag tags whether swapping will cause animation to run
    private boolean canSwap = true;

    private DragGridBaseAdapter gridAdapter;
    private DragGridChangeListener changeListener;
    private int orientation;

    private Handler handler = new Handler();

    /**
     * Fires 300 ms after a press unless it was cancelled by release or by leaving the slot. It
     * does nothing if the listener locks dragging or the slot is empty.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (changeListener != null && changeListener.isDragLocked()) {
                return;
            }
            if (gridAdapter.isEmptySlot(dragPosition)) {
                return;
            }
            WidgetHelper.performLongPressFeedback(dragSourceView);
            dragging = true;

            // changeListener is used without a null check here, so it must have been set.
            changeListener.setDragMode(true);
            changeListener.onItemDragStart(dragPosition);

            // The snapshot is taken on the next global layout pass; the listener removes itself
            // first so it runs only once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ApiCompatibilityUtils.removeOnGlobalLayoutListener(DragGridView.this, this);
                    getDrawingBitmap();
                }
            });
            // keep the parent from intercepting touches while dragging
            requestDisallowInterceptTouchEvent(true);
        }
    };

    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
                // we have reached the top or bottom edge
                handler.removeCallbacks(autoScrollRunnable);
            }
            int scrollUnits;
            // Below the bottom threshold it scrolls 20 px down and reposts every 25 ms; above the
            // top threshold it scrolls 20 px up. In the middle band it stops posting.
            if (lastY > scrollBottomThreshold) {
                scrollUnits = 20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else if (lastY < scrollTopThreshold) {
                scrollUnits = -20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else {
                scrollUnits = 0;
                handler.removeCallbacks(autoScrollRunnable);
            }
            smoothScrollBy(scrollUnits, 10);
        }
    };

    public DragGridView(Context context) {
        super(context);
        initWindowAndOrientation(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindowAndOrientation(context);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWindowAndOrientation(context);
    }

    /**
     * Shared by all three constructors. Orientation is stored so onConfigurationChanged can detect
     * a rotation.
     */
    private void initWindowAndOrientation(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
        orientation = context.getResources().getConfiguration().orientation;
    }

    private void getDrawingBitmap() {
        // Hides the dragged slot in the adapter before the snapshot is shown. If the child is not
        // on screen, no snapshot window is created.
        gridAdapter.setHiddenPosition(dragPosition);
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view == null) {
            return;
        }
        // copy the child's drawing cache into the drag bitmap
        view.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache, so the cache can be destroyed and disabled right
        // after.
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        dragBitmap = bmp;
        showDragImage(dragBitmap, downX, downY);
    }

    public void setOnDragGridChangeListener(DragGridChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type throws IllegalStateException, after super.setAdapter has already
        // run.
        if (adapter instanceof DragGridBaseAdapter) {
            gridAdapter = (DragGridBaseAdapter) adapter;
        } else {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
    }

    /**
     * Unhides the slot, removes the snapshot window and turns the listener's drag mode off.
     */
    public void endDrag() {
        clearDragState();
        changeListener.setDragMode(false);
        gridAdapter.setHiddenPosition(-1);
    }

    public void stopDrag() {
        endDrag();
        // Also makes the adapter leave edit mode.
        gridAdapter.cancelEdit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation ends any drag and edit session; stopDrag is only reached once an adapter is
        // set.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            dragging = false;
            if (gridAdapter != null) {
                // let the parent intercept touches again
                requestDisallowInterceptTouchEvent(false);
                stopDrag();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending long-press and scroll posts and removes the snapshot window when the
        // grid leaves the window.
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(autoScrollRunnable);
        removeDragImage();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the measured height minus list padding and both fading edges as one row's height.
        // The total is padding plus rowHeight times the row count plus spacing between rows. For
        // 10 items in 4 columns, rowCount is (10+3)/4 = 3, giving two spacings.
        int height = getListPaddingTop();
        height += getListPaddingBottom();

        int windowHeight = getMeasuredHeight();
        int rowHeight = windowHeight - (getVerticalFadingEdgeLength() * 2 + height);

        int rowCount = (getCount() + getNumColumns() - 1) / getNumColumns();
        height += rowHeight * rowCount;

        // add the vertical spacing between rows
        height += (int) (getResources().getDimension(
                R.dimen.home_grid_item_vertical_spacing) * (rowCount - 1));
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Handled in dispatchTouchEvent so the press is seen even when a child consumes the event.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragPosition = pointToPosition(downX, downY);
                // A press outside every slot arms no long-press.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }
                handler.postDelayed(longPressRunnable, 300);
                dragSourceView = getChildAt(dragPosition - getFirstVisiblePosition());
                // Both offsets are taken from the pressed child, which must be on screen since
                // pointToPosition found it.
                touchOffsetY = downY - dragSourceView.getTop();
                touchOffsetX = downX - dragSourceView.getLeft();
                rawOffsetY = (int) (ev.getRawY() - downY);
                rawOffsetX = (int) (ev.getRawX() - downX);
                scrollTopThreshold = getHeight() / 5;
                scrollBottomThreshold = getHeight() * 4 / 5;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel stops a pending long-press and auto-scroll; ending an active
                // drag is done in onTouchEvent.
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                break;

            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // should not be dragging if moving over bounds,remove callback
                if (!isPointInView(dragSourceView, x, y)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The bounds are inclusive and use the child's position in its parent, so x and y must be in
     * this grid's coordinates.
     */
    private boolean isPointInView(View v, int x, int y) {
        if (v == null) {
            return false;
        }
        int left = v.getLeft();
        int right = left + v.getWidth();
        int top = v.getTop();
        int bottom = top + v.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a drag is shown, every event is consumed so the grid does not scroll. Release or
        // cancel removes the snapshot and saves the order through the adapter.
        if (dragging && dragImage != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    clearDragState();
                    dragBitmap = null;
                    gridAdapter.saveItems();
                    // turn back on the normal interception of scrolling to
                    // get the scrolling to work again
                    requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                    updateDragPosition(lastX, lastY);
                    break;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void showDragImage(Bitmap bitmap, int x, int y) {
        // Replaces any earlier snapshot window.
        removeDragImage();
        dragParams = new WindowManager.LayoutParams();
        dragParams.format = PixelFormat.TRANSLUCENT;
        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The window position keeps the grab point under the finger. The status-bar height is
        // subtracted unless the browser is full screen.
        dragParams.x = x - touchOffsetX + rawOffsetX;
        int statusBarCalculation = isStatusBarHidden() ? 0 : statusBarHeight;
        dragParams.y = y - touchOffsetY + rawOffsetY - statusBarCalculation;
        dragParams.alpha = 0.55f;
        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is neither focusable nor touchable, so touches keep reaching the grid
        // underneath.
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragImage = new ImageView(getContext());
        dragImage.setImageBitmap(bitmap);
        windowManager.addView(dragImage, dragParams);
    }

    /**
     * Safe to call when no snapshot is shown; dragImage is nulled so a second call does nothing.
     */
    private void removeDragImage() {
        if (dragImage != null && windowManager != null) {
            windowManager.removeView(dragImage);
            dragImage = null;
        }
    }

    private void updateDragPosition(int x, int y) {
        // Uses the same placement formula as showDragImage.
        dragParams.x = x - touchOffsetX + rawOffsetX;
        int statusBarCalculation = isStatusBarHidden() ? 0 : statusBarHeight;
        dragParams.y = y - touchOffsetY + rawOffsetY - statusBarCalculation;
        windowManager.updateViewLayout(dragImage, dragParams);
        // get the view is dragging over
        swapWithTarget(x, y);
        // Cleared before posting, so at most one auto-scroll run is pending per move.
        handler.removeCallbacks(autoScrollRunnable);
        handler.post(autoScrollRunnable);
    }

    private void swapWithTarget(int x, int y) {
        final int target = pointToPosition(x, y);
        // Empty slots never accept the dragged item, and no swap starts while an animation runs.
        if (gridAdapter.isEmptySlot(target)) {
            return;
        }
        if (target != dragPosition && target != AdapterView.INVALID_POSITION && canSwap) {
            // update data
            gridAdapter.moveItem(dragPosition, target);
            gridAdapter.setHiddenPosition(target);
            // apply animation for all affected slots
            final ViewTreeObserver observer = getViewTreeObserver();
            // The animation waits for the pre-draw pass, after the views show the new order.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, target);
                    // update position
                    dragPosition = target;
                    return true;
                }
            });
        }
    }

    private void animateReorder(int oldPosition, int newPosition) {
        // Forward moves animate slots old to new-1, each of which now holds the item from one
        // place to its right. A row-end slot ((pos+1) % numColumns == 0) took its item from the
        // next row's start, so it gets numColumns-1 widths back and one row height. With 4
        // columns, moving 1 to 5 animates 1 to 4, and 3 is the row end.
        boolean isForward = newPosition > oldPosition;
        List<Animator> resultList = new LinkedList<Animator>();
        int numColumns = getNumColumns();
        // Guards the modulo below against zero columns.
        if (numColumns == 0) {
            return;
        }
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                // Slots scrolled off screen have no child view and are skipped.
                if (view != null) {
                    if ((pos + 1) % numColumns == 0) {
                        resultList.add(AnimationHelper.createTranslateAnimator(view, -view.getWidth() * (numColumns - 1),
                                0.0f, view.getHeight(), 0.0f));
                    } else {
                        resultList.add(AnimationHelper.createTranslateAnimator(view, view.getWidth(), 0.0f, 0.0f, 0.0f));
                    }
                }
            }
        } else {
            // Backward moves animate slots old down to new+1. A first-column slot (pos %
            // numColumns == 0) wraps from the previous row's end. With 4 columns, moving 6 to 2
            // animates 6, 5, 4 and 3, and 4 wraps.
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view != null) {
                    if ((pos + numColumns) % numColumns == 0) {
                        resultList.add(AnimationHelper.createTranslateAnimator(view, view.getWidth() * (numColumns - 1),
                                0.0f, -view.getHeight(), 0.0f));
                    } else {
                        resultList.add(AnimationHelper.createTranslateAnimator(view, -view.getWidth(), 0.0f, 0.0f, 0.0f));
                    }
                }
            }
        }
        // All slide animators run together for 300 ms, and canSwap is false until they finish.
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(resultList);
        animSet.setDuration(300);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                canSwap = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                canSwap = true;
            }
        });
        animSet.start();
    }

    private void clearDragState() {
        // Unhides the dragged slot and removes the snapshot window.
        gridAdapter.setHiddenPosition(-1);
        removeDragImage();
    }

    private boolean isStatusBarHidden() {
        // Full screen means no status bar, so no offset is applied to the snapshot.
        return BrowserSettingsModel.getInstance().isFullScreen();
    }

    /**
     * Returns the status bar height, or 0 if it cannot be read.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        int statusBarHeight = 0;
        // Reads the platform's internal status_bar_height resource id by reflection, then converts
        // it to pixels. Any failure is printed and 0 is returned, leaving snapshots unshifted.
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * callback interface for drag change listener
     */
    public interface DragGridChangeListener {
        /**
         * call when a item start dragging
         */
        void onItemDragStart(int startPosition);

        /**
         * set the drag mode
         */
        void setDragMode(boolean isDragMode);

        /**
         * check whether dragging must not start
         * 
         * @return true if dragging must not start else false
         */
        boolean isDragLocked();
    }

}
