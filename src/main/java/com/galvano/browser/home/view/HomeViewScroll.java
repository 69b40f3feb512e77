package com.galvano.browser.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The home page's scroll view. It reports its touches, flings and scroll changes to the home view;
 * a touch listener that returns true takes the gesture from the scroll view.
 */
public class HomeViewScroll extends ScrollView {

    public interface OnScrollInterceptListener {
        /** dx, dy: the finger's move since the last event (dy > 0 is downward). */
        boolean onTouchMove(float dx, float dy);

        /** The fling's velocities in pixels per second and the scroll position it starts from. */
        boolean onFling(float velocityX, float velocityY, int scrollX, int scrollY);

        boolean onTouchUp(float x, float y);
    }

    public interface OnScrollChangeListenet {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollInterceptListener interceptListener;
    private HomeOverScroller.OnFlyingFinishedListener flyingFinishedListener;
    private OnScrollChangeListenet scrollChangeListener;
    /** Time and action of the last event reported, so each is reported once whichever touch
     * method sees it first. */
    private long lastReportedTime = -1;
    private int lastReportedAction = -1;
    private float lastX;
    private float lastY;
    private int lastFlingScrollY;

    private final Runnable flingWatcher = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastFlingScrollY) {
                lastFlingScrollY = getScrollY();
                postOnAnimation(this);
            } else if (flyingFinishedListener != null) {
                flyingFinishedListener.onFlyingFinished();
            }
        }
    };

    public HomeViewScroll(Context context) {
        super(context);
    }

    public HomeViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeViewScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollInterceptListener(OnScrollInterceptListener listener) {
        interceptListener = listener;
    }

    public void setOnFlyingFinishedListener(HomeOverScroller.OnFlyingFinishedListener listener) {
        flyingFinishedListener = listener;
    }

    public void setOnScrollChangeListenet(OnScrollChangeListenet listener) {
        scrollChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return report(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return report(ev) || super.onTouchEvent(ev);
    }

    private boolean report(MotionEvent ev) {
        if (interceptListener == null
                || (ev.getEventTime() == lastReportedTime && ev.getActionMasked() == lastReportedAction)) {
            return false;
        }
        lastReportedTime = ev.getEventTime();
        lastReportedAction = ev.getActionMasked();
        boolean consumed = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                removeCallbacks(flingWatcher);
                break;
            case MotionEvent.ACTION_MOVE:
                consumed = interceptListener.onTouchMove(ev.getX() - lastX, ev.getY() - lastY);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                consumed = interceptListener.onTouchUp(ev.getX(), ev.getY());
                break;
            default:
                break;
        }
        return consumed;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        if (interceptListener != null) {
            interceptListener.onFling(0, velocityY, getScrollX(), getScrollY());
        }
        // No position yet, so the first check always waits one more frame for the scroller to move.
        lastFlingScrollY = Integer.MIN_VALUE;
        removeCallbacks(flingWatcher);
        postOnAnimation(flingWatcher);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
