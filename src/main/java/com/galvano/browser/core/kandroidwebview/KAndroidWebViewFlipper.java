/*
 * Slides between browser views inside a ViewSwitcher, which can hold at most two children. Each
 * request appends the new view and shows it with a direction-specific pair of slide animations. It
 * also marks the outgoing child for removal once the animation ends. A request is queued instead
 * of shown when the view still has a parent, a removal is pending or earlier requests are waiting.
 * A handler on the main looper then drains the queue in order, checking every 100 ms.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;

import java.util.LinkedList;

public class KAndroidWebViewFlipper extends ViewSwitcher {

    /**
     * Next pairs slide_right_in with slide_left_out, and Previous pairs slide_left_in with
     * slide_right_out.
     */
    public enum Direction {
        Next,
        Previous
    }

    private Animation slideRightInAnim;
    private Animation slideRightOutAnim;
    private Animation slideLeftInAnim;
    private Animation slideLeftOutAnim;

    /**
     * The child that slid out on the last switch and is still attached. While it is non-null no
     * new view is added, which keeps the child count at two or fewer.
     */
    private View pendingRemovalView;

    /**
     * Defers the actual removeView to a later main-thread turn instead of running it inside the
     * animation callback.
     */
    private Handler mainHandler;

    /**
     * First-in first-out list of requests that could not be shown at once; messageHandler takes
     * them off one at a time.
     */
    private LinkedList<ViewEntry> pendingViews = new LinkedList<ViewEntry>();

    public KAndroidWebViewFlipper(Context context) {
        super(context, null);
        initAnimations();
    }

    /**
     * Null is never shown, and an ElementWebView is shown only while it is not destroyed. Any
     * other view type is always allowed.
     */
    private boolean canShow(View view) {
        if (view == null) {
            return false;
        }
        if (!(view instanceof ElementWebView)) {
            return true;
        }
        return !((ElementWebView) view).isDestroyed();
    }

    private void initAnimations() {
        this.mainHandler = new Handler(getContext().getMainLooper());
        this.slideRightInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        this.slideRightOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
        this.slideLeftInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
        this.slideLeftOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);

        this.slideRightInAnim.setAnimationListener(animationListener);
        this.slideRightOutAnim.setAnimationListener(animationListener);
        this.slideLeftInAnim.setAnimationListener(animationListener);
        this.slideLeftOutAnim.setAnimationListener(animationListener);
    }

    /**
     * Any direction other than Next, including null, goes the Previous way.
     */
    public synchronized void showView(View view, Direction direction)
    {
        if (direction == Direction.Next) {
            queueNext(view);
        } else {
            queuePrevious(view);
        }
    }

    private void queueNext(View view) {
        // A view with a parent would make addView throw, and a pending removal means two children
        // are still attached. Queuing behind earlier waiters keeps requests in arrival order.
        if (view.getParent() != null || pendingRemovalView != null || pendingViews.size() > 0) {
            pendingViews.add(new ViewEntry(view, Direction.Next));
            // Message 101 drives the drain loop; the handler deletes duplicate copies of it before
            // it acts.
            messageHandler.sendEmptyMessageDelayed(101, 100);
        } else {
            addAndShowNext(view);
        }
    }

    private void addAndShowNext(View view) {
        addView(view);
        showNext();
    }

    private void queuePrevious(View view) {
        if (view.getParent() != null || pendingRemovalView != null || pendingViews.size() > 0) {
            pendingViews.add(new ViewEntry(view, Direction.Previous));
            messageHandler.sendEmptyMessageDelayed(101, 100);
        } else {
            addAndShowPrevious(view);
        }
    }

    /**
     * An addView failure is only logged, and showPrevious still runs over the existing children.
     */
    private void addAndShowPrevious(View view){
        try {
            addView(view);
        } catch (Exception e) {
            DebugLog.log("showPreviousWebViewSync",e.toString());
        }
        showPrevious();
    }

    @Override
    public void showNext() {

        // Example: with A shown, addView(B) makes two children, so A is captured here.
        // super.showNext then displays B, and A is removed after the animation, leaving B alone at
        // index 0. For the very first view there is one child, so nothing is marked.
        View viewToRemove = getChildCount() > 1 ? getCurrentView() : null;

        setInAnimation(slideRightInAnim);
        setOutAnimation(slideLeftOutAnim);

        super.showNext();

        // Set after super.showNext, which starts the animations, so the removal target is in place
        // before either end callback arrives.
        pendingRemovalView = viewToRemove;
    }

    @Override
    public void showPrevious() {

        View viewToRemove = getChildCount() > 1 ? getCurrentView() : null;

        setInAnimation(slideLeftInAnim);
        setOutAnimation(slideRightOutAnim);

        // the new view is always appended last, so it is reached with showNext
        super.showNext();

        pendingRemovalView = viewToRemove;
    }

    /**
     * One listener is shared by all four animations, so it cannot tell which switch or which half
     * of a switch ended.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The in and out animations both end, so two runnables are posted per switch.
                    // The null check turns the second one into a no-op.
                    if (pendingRemovalView != null) {
                        setInAnimation(null);
                        removeView(pendingRemovalView);
                        pendingRemovalView = null;
                    }
                }
            });
        }
    };

    /**
     * Pairs a waiting view with the direction it was requested in.
     */
    private class ViewEntry {

        public View view;
        public Direction direction;

        public ViewEntry(View view, Direction direction) {
            this.view = view;
            this.direction = direction;
        }
    }

    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Clearing other queued copies first keeps at most one 101 message pending, however
            // many requests were queued.
            if (msg.what == 101)
            {
                this.removeMessages(101);

                if (!pendingViews.isEmpty())
                {
                    ViewEntry entry = pendingViews.peek();


                    View view = pendingViews.peek().view;

                    // The head stays first and blocks everything behind it until it is detached
                    // and no removal is pending.
                    if (view.getParent() == null && pendingRemovalView == null)
                    {
                        pendingViews.poll();
                        // A destroyed ElementWebView is dequeued but dropped without being shown.
                        if (canShow(view)) {
                            dispatchView(entry.direction, view);
                        }
                    }

                    // This is re-sent even after the last entry is polled. That final message
                    // finds the list empty and ends the loop.
                    this.sendEmptyMessageDelayed(101, 100);
                }
            }
        }

        // Runs on the main looper, so the add and the switch happen on the UI thread whatever
        // thread queued the request.
        private void dispatchView(Direction direction, View view) {

            if (direction == Direction.Next)
            {
                addAndShowNext(view);
            }
            else
            {
                addAndShowPrevious(view);
            }
        }
    };
}
