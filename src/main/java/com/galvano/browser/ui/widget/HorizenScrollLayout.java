/*
 * Places the visible children side by side from left to right and pages through them by moving
 * this view's scroll offset. onInterceptTouchEvent classifies each gesture once it passes the
 * touch slop and takes over horizontal ones. onTouchEvent then drags the offset and, on release,
 * picks a page from the fling velocity or from the nearest position. scrollToPage clamps the
 * index, starts a Scroller animation and reports the page. computeScroll steps that animation
 * frame by frame and reports each offset. Page width is the view width minus two paddings read
 * from custom attributes.
 */
package com.galvano.browser.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.app.res.ui.widget.attrs.AttrStyleables;

/**
 * Lays out the visible child views of this {@link ViewGroup} horizontally,
 * one page each, and pages between them by swiping.
 */
public class HorizenScrollLayout extends ViewGroup {
    /**
     * Started in scrollToPage, stepped in computeScroll, and aborted when a new touch goes down
     * during an animation.
     */
    private Scroller scroller;
    /**
     * Obtained lazily on the first touch event, then recycled and nulled on up or cancel, so each
     * gesture measures velocity from scratch.
     */
    private VelocityTracker velocityTracker;
    private OnScrollListener scrollListener;
    private PageListener pageListener;
    /**
     * Consulted before any slop check; if it returns true, the gesture is taken from the children
     * at once.
     */
    private View.OnTouchListener interceptTouchListener;

    private int initialScreen = 0;
    /**
     * Index of the page targeted by the last scrollToPage; fling decisions step from it, and
     * onSizeChanged restores the offset from it.
     */
    private int curScreen;
    private int touchSlop;
    /**
     * Shared by both touch handlers: the intercept path records the down position, and
     * onTouchEvent moves it forward on every move so each scroll step is incremental.
     */
    private float lastTouchX;
    private float lastTouchY;

    /**
     * These come from custom attributes, not the View's own padding; they shrink the page width
     * and shift every child right by paddingLeft.
     */
    private int paddingLeft;
    private int paddingRight;
    /**
     * Set to the same index as curScreen on every scrollToPage call, and it is the value handed to
     * PageListener.
     */
    private int page = 0;

    /**
     * REST waits for the slop to be passed, SCROLLING means this view owns a horizontal drag, and
     * NONE means the gesture was judged vertical and is left to the children until the next down.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int TOUCH_STATE_NONE = 2;

    private int touchState = TOUCH_STATE_REST; // Current state of the touch gesture

    public HorizenScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        scroller = new Scroller(context);
        curScreen = initialScreen;
        // Minimum movement in pixels before onInterceptTouchEvent classifies a gesture.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // The custom paddings are set only here.
        readAttributes(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // requestLayout only schedules a pass, so the snap uses the width in effect now;
        // onSizeChanged realigns to curScreen once the new size lands.
        requestLayout();
        snapToNearestPage();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Advances by each visible child's width plus its horizontal margins; with two 300px
        // children, no margins and paddingLeft 20, the children start at 20 and 320.
        int childLeft = 0;
        final int childCount = getChildCount();
        for (int i=0; i<childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                final MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                child.layout(childLeft + lp.leftMargin + paddingLeft, lp.topMargin,
                        childLeft + childWidth + lp.leftMargin + paddingLeft, lp.topMargin + childHeight);
                childLeft += childWidth + lp.leftMargin + lp.rightMargin;
            } else {
                // Hidden children get an empty rectangle and take no page slot, which matches
                // getVisibleChildCount.
                child.layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // After the base call, the offset is reset to curScreen times the new page width; page 2
        // at width 400 with paddings 20 and 20 gives scrollX 720.
        super.onSizeChanged(w, h, oldw, oldh);

        // Keep the current screen in view after a size change
        scrollTo(curScreen * (w - paddingLeft - paddingRight), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childHeightMax = 0;
        final int childCount = getChildCount();
        for (int i=0; i<childCount; i++) {
            final View child = getChildAt(i);
            final MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
            // The custom paddings are subtracted from widthMeasureSpec before the child spec is
            // built, and the child's margins are passed as space already used.
            child.measure(getChildMeasureSpec(widthMeasureSpec - paddingLeft - paddingRight, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));
            // Tracks the tallest child including its vertical margins.
            childHeightMax = Math.max(childHeightMax, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        // For wrap_content height, the pixel sum of the tallest child plus the view's top and
        // bottom padding replaces heightMeasureSpec; otherwise both specs go to
        // setMeasuredDimension as received.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = childHeightMax + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Scrolls to the page nearest to the current scroll position.
     */
    public void snapToNearestPage() {
        int pageWidth = getWidth() - paddingLeft - paddingRight;
        if (pageWidth == 0) {
            // The pageWidth may be 0 under some scenarios such as being
            // invisible, gone or with 0 width. We just return here to avoid
            // dividing by zero
            return;
        }

        // Adding half a page before integer division rounds to the nearest page: at width 400,
        // scrollX 250 gives (250+200)/400 = 1, and scrollX 150 gives 0.
        int whichScreen = (getScrollX() + (pageWidth/2)) / pageWidth;
        scrollToPage(whichScreen);
    }

    public void scrollToPage(int whichScreen) {
        // Clamps to 0..visibleCount-1; with no visible children, min yields -1 and max lifts it to
        // 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getVisibleChildCount() - 1));
        int pageWidth = getWidth() - paddingLeft - paddingRight;
        // The duration equals the distance in pixels, so a 400px move runs for 400 ms and a zero
        // delta finishes at once.
        final int delta = whichScreen * pageWidth - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        curScreen = whichScreen;
        // Both branches set page and notify, so the listener fires on every call, even when the
        // page is unchanged.
        if (curScreen >= page) {
            page = whichScreen;
            if (pageListener != null) pageListener.onPageChanged(page);
        } else if (curScreen < page) {
            page = whichScreen;
            if (pageListener != null) pageListener.onPageChanged(page);
        }

        // The redraw calls computeScroll, which starts stepping the animation.
        invalidate();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setOnInterceptTouchEvent(View.OnTouchListener l) {
        interceptTouchListener = l;
    }

    public int getCurScreen() {
        return curScreen;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; postInvalidate requests the
        // next frame, so the loop stops when the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            dispatchScroll(getScrollX(), getScrollY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Stops the animation where it is, so a drag continues from the current offset.
            if (!scroller.isFinished()){
                scroller.abortAnimation();
            }
            lastTouchX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // A single child does not move
            final float moveX = getChildCount() > 1 ? x : lastTouchX;
            // A finger moving left gives a positive step: last 300 and x 280 give 20, so scrollX
            // grows by 20 toward the next page.
            final int scrollBy = (int)(lastTouchX - moveX);
            lastTouchX = moveX;
            scrollBy(scrollBy, 0);
            dispatchScroll(getScrollX(), getScrollY());
            break;
        case MotionEvent.ACTION_UP:
            final VelocityTracker currVelocityTracker = velocityTracker;
            // Units of 1000 give pixels per second. Positive X velocity means the finger moved
            // right, so above 1000 px/s it goes back one page, and below -1000 it goes forward one
            // page.
            currVelocityTracker.computeCurrentVelocity(1000);
            final int velocityX = (int)currVelocityTracker.getXVelocity();
            if (velocityX > 1000 && curScreen > 0) {
                scrollToPage(curScreen - 1);
            } else if (velocityX < -1000 && curScreen < getVisibleChildCount() - 1) {
                scrollToPage(curScreen + 1);
            } else {
                snapToNearestPage();
            }

            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            touchState = TOUCH_STATE_REST;
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToNearestPage();
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            touchState = TOUCH_STATE_REST;
            break;
        }
        // Every event is consumed, so the whole gesture stays with this view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouchListener != null && interceptTouchListener.onTouch(this, ev)) {
            return true;
        }

        final int action = ev.getAction();
        // Once a drag is owned, moves are intercepted immediately without repeating the slop
        // check.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState == TOUCH_STATE_SCROLLING)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            final int currentX = (int)Math.abs(lastTouchX - x);
            final int currentY = (int)Math.abs(lastTouchY - y);
            // A gesture is classified only from REST, so its first slop-passing move fixes the
            // decision.
            if (touchState != TOUCH_STATE_NONE && touchState != TOUCH_STATE_SCROLLING) {
                if (currentX > touchSlop || currentY > touchSlop) {
                    // Horizontal wins when dx exceeds 0.8 times dy; dx 16 and dy 19 give 16 >
                    // 15.2, which means scrolling.
                    if (1.0f * currentX > 0.8f * currentY) {
                        touchState = TOUCH_STATE_SCROLLING;
                    } else {
                        // If user moves vertically, we don't want to take
                        // over the touch
                        touchState = TOUCH_STATE_NONE;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_DOWN:
            lastTouchX = x;
            lastTouchY = y;
            // A NONE state from a previous gesture is cleared; otherwise a down during an
            // animation counts as scrolling at once, so the finger catches the moving page.
            if (touchState == TOUCH_STATE_NONE) {
                touchState = TOUCH_STATE_REST;
            } else {
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchState = TOUCH_STATE_REST;
            break;
        }
        // Asks the parents not to intercept while this view owns a horizontal drag, and releases
        // that request otherwise.
        requestDisallowInterceptTouchEvent(touchState == TOUCH_STATE_SCROLLING);
        if (touchState != TOUCH_STATE_SCROLLING) {
            return false;
        }
        return true;
    }

    /**
     * Only VISIBLE children count, so INVISIBLE and GONE are both excluded, as in onLayout and in
     * the clamping in scrollToPage.
     */
    private int getVisibleChildCount() {
        int count = 0;
        for (int i=0; i<getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    private void dispatchScroll(int scrollX, int scrollY) {
        if (scrollListener != null) {
            scrollListener.onScroll(scrollX, scrollY);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices 0 and 1 of the styleable are read as left and right padding, defaulting to 0 and
        // truncated to int.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.HorizenScrollLayout, 0, 0);
        paddingLeft = (int)a.getDimension(0, 0);
        paddingRight = (int)a.getDimension(1, 0);
        a.recycle();
    }

    public interface PageListener {
        void onPageChanged(int page);
    }

    public interface OnScrollListener {
        void onScroll(int scrollX, int scrollY);
    }
}
