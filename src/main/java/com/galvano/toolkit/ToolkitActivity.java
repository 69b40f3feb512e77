/*
 * Hosts a stack of ToolkitContentView screens inside one content layout and animates moves between
 * them. A launch passes a layout id in the intent, and onCreate inflates it into the content
 * layout. Because the activity listens to that layout's hierarchy, each added child is pushed onto
 * contentViews, gets its transitions recomputed and is asked to set its title, which returns
 * through setTitle into changeTitle. On a back press the top screen may consume it; otherwise it
 * is popped and released, the new top resets the title with direction BACKWARD, and the activity
 * finishes only when one screen is left. Resume, pause and activity results are forwarded to the
 * stacked screens.
 */
package com.galvano.toolkit;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.android.app.CustomActivity;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.view.impl.KTitle;

import java.util.Stack;

/**
 * This activity is a general activity in the app.This activity implements a
 * flipping layout to manage the content views.The content views in the
 * activity are implemented by {@link ToolkitContentView} class. You must
 * extend {@link ToolkitContentView} class to implement the content views.
 */
public class ToolkitActivity extends CustomActivity implements ViewGroup.OnHierarchyChangeListener {
    /**
     * Intent key for the layout resource inflated as the first screen.
     */
    public static String EXTRA_LAYOUT_ID = "LAYOUT_ID";

    private KTitle title;

    /**
     * Second title shown behind the real one while titles slide.
     */
    private KTitle dummyTitle;

    private ViewGroup contentLayout;
    /**
     * Titles are pushed on forward changes and popped on backward ones; after a back slide the
     * title shows the top of this stack.
     */
    private Stack<String> titleStack = new Stack<String>();
    private Stack<ToolkitContentView> contentViews = new Stack<ToolkitContentView>();

    private Animation rightOutAnimation = null;
    /**
     * Set from the layout transition just before a screen is added or removed; changeTitle
     * animates only while it is true and clears it once used.
     */
    private boolean hasAnimator = false;

    private enum NavDirection {
        NONE, FORWARD, BACKWARD
    }

    /**
     * Set by onChildViewAdded and onBackPressed, and reset to NONE by changeTitle after one use.
     */
    private NavDirection direction = NavDirection.NONE;

    /**
     * Launches an activity for the specific layout id.The layout id is
     * implemented by a ToolkitContentView.Using startActivityForResult to
     * launch and the request code should be tracked and managed by the context.
     */
    public static void launchForResult(Activity context, int requestCode, int layoutId) {
        // Routes through launchWithBundle with no extras.
        launchWithBundle(context, layoutId, null, requestCode);
    }

    public static void launch(Context context, int layoutId) {
        Intent intent = new Intent(context, ToolkitActivity.class);
        intent.putExtra(EXTRA_LAYOUT_ID, layoutId);
        try {
            // A missing activity is ignored, so the call then does nothing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void launchWithBundle(Activity context, int layoutId, Bundle bundle,
            int requestCode) {
        Intent intent = new Intent(context, ToolkitActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(EXTRA_LAYOUT_ID, layoutId);

        try {
            // A request code of -1 means no result is wanted, so a plain start is used; any other
            // value starts the activity for a result.
            if (-1 == requestCode) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
        }
        // The slide transition is applied even when the start failed.
        context.overridePendingTransition(R.anim.kui_activity_right_in,
                R.anim.kui_activity_left_out);

    }

    /**
     * @param forward Whether the check is for forward navigation rather than
     *            backward navigation.
     */
    private boolean shouldSlideIn(boolean forward) {
        // Slides apply only when the bottom screen is MainSettingsView. With that bottom screen, a
        // stack of 1 slides only forward, 2 slides both ways, 3 slides only backward, and 4 or
        // more never slides.
        if (contentViews.empty())
            return false;

        ToolkitContentView firstView = contentViews.get(0);
        if (!(firstView instanceof MainSettingsView)) {
            return false;
        }

        // Ensures the maximum number of configuration navigation level to 3.
        int viewCount = contentViews.size();
        if (viewCount > 3) {
            return false;
        }

        /* Special handling for 3-level configuration. */
        if (viewCount == 3 && forward == false) {
            return true;
        }

        if (viewCount == 2)
            return true;

        if (viewCount == 1) {
            if (forward)
                return true;
            else
                return false;
        }

        return false;
    }

    private void updateTransitions() {
        if (contentLayout == null || contentViews.size() < 1)
            return;

        // Expects the content layout to have a LayoutTransition; uses 350 ms with no start delay
        // for both appearing and disappearing.
        LayoutTransition transition = contentLayout.getLayoutTransition();
        transition.setDuration(350);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

        // New screens slide from one screen width on the right to 0; removed screens slide from 0
        // out to the right.
        ObjectAnimator pa1 = ObjectAnimator.ofFloat(null, "translationX", new float[] {
                DensityUtils.getScreenWidth(), 0
        });
        ObjectAnimator pa2 = ObjectAnimator.ofFloat(null, "translationX", new float[] {
                0, DensityUtils.getScreenWidth()
        });

        // A null animator turns that transition off, so outside the slide cases screens appear and
        // disappear at once.
        transition.setAnimator(LayoutTransition.APPEARING,
                shouldSlideIn(true) ? pa1 : null);
        transition.setAnimator(LayoutTransition.DISAPPEARING, shouldSlideIn(false) ? pa2 : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Failures in base setup or the first layout set are logged, and setup continues.
            super.onCreate(savedInstanceState);
            CommonUtils.applyMeizuStatusBarFix(getWindow().getDecorView());
            super.setContentView(R.layout.kui_smart_activity);
        } catch (Exception e) {
            DebugLog.log("ToolkitActivity", e.toString());
        }

        // The same layout is inflated again and set, replacing the first content, so root is held
        // as a ViewGroup that the night mask can be added to.
        ViewGroup root = (ViewGroup) this.getLayoutInflater().inflate(R.layout.kui_smart_activity,
                null);
        super.setContentView(root);

        contentLayout = (ViewGroup) findViewById(R.id.activity_content);
        // Must be registered before setContentView(layoutId) below, because that inflation adds
        // the first screen and this listener is what puts it on the stack.
        contentLayout.setOnHierarchyChangeListener(this);

        title = (KTitle) findViewById(R.id.k_title);
        dummyTitle = (KTitle) findViewById(R.id.k_title_dummy_for_animation);

        /* Night mask. */
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            // Added as root's last child, so it is drawn above the other children.
            View mask = new View(this);
            mask.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
            root.addView(mask, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        int layoutId = getIntent().getIntExtra(EXTRA_LAYOUT_ID, -1);
        // A missing layout id fails fast only with debug logging on; otherwise the failed inflate
        // is logged by setContentView.
        if (-1 == layoutId && DebugLog.debugEnabled) {
            throw new RuntimeException("Don't set up the layoutId");
        }
        setContentView(layoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every stacked screen is resumed or paused, not only the top one.
        for (ToolkitContentView view : contentViews) {
            view.resumeContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (ToolkitContentView view : contentViews) {
            view.pauseContent();
        }
    }

    @Override
    public void setContentView(int layoutId) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to the content layout triggers onChildViewAdded, which pushes the new
            // screen; exceptions raised during that, including the wrong-root error, are logged
            // here.
            inflater.inflate(layoutId, contentLayout, true);
        } catch (Exception e) {
            DebugLog.log("setContentView", e.toString());
        }
    }

    public void setToolbarTitle(String title) {
        // Empty titles are ignored, so the previous title stays.
        if (!TextUtils.isEmpty(title)) {
            this.title.setTitle(title);
        }
    }

    private void changeTitle(String newTitle) {
        if (TextUtils.isEmpty(newTitle)) {
            return;
        }

        /* Progress or title has changed without animator. */
        if (hasAnimator == false) {
            setToolbarTitle(newTitle);
            return;
        }

        hasAnimator = false;

        if (rightOutAnimation == null) {
            rightOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.kui_activity_right_out);
        }

        // On a forward or first change, the title is pushed, the old title is copied onto the
        // dummy, and the new title slides in from the right, except for the very first title.
        if (direction != NavDirection.BACKWARD) {
            titleStack.push("" + newTitle);

            dummyTitle.setTitle(title.getTitle());

            title.setTitle(newTitle);

            if (titleStack.size() > 1) {
                title.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.kui_activity_right_in));
            }
        } else {
            // On a back change, the current title is dropped, the dummy shows the title now on
            // top, and the real title slides out; newTitle is set only when that animation ends,
            // and its offset is then cleared.
            titleStack.pop();

            dummyTitle.setTitle(titleStack.peek());

            rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rightOutAnimation.setAnimationListener(null);

                    ToolkitActivity.this.title.setTitle(newTitle);

                    ToolkitActivity.this.title.clearAnimation();
                    ToolkitActivity.this.title.setTranslationX(0);
                }
            });

            title.startAnimation(rightOutAnimation);
        }
        // Direction applies to one title change only.
        direction = NavDirection.NONE;
    }

    @Override
    public void setTitle(CharSequence title) {
        changeTitle(title.toString());
    }

    @Override
    public void setTitle(int titleId) {
        changeTitle(getString(titleId));
    }

    private void updateAnimatorFlag(boolean isLast) {
        ViewGroup layout = contentLayout;

        // Reads the animator set by the previous updateTransitions call, so it is taken before the
        // stack change recomputes it. For a removal it tells whether a disappearing slide was set;
        // for an addition, whether an appearing one was.
        hasAnimator = (layout.getLayoutTransition().getAnimator(
                isLast ? LayoutTransition.DISAPPEARING : LayoutTransition.APPEARING) != null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go only to the top screen.
        final ToolkitContentView topView = contentViews.peek();

        topView.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            int viewCount = contentViews.size();

            if (viewCount > 1) {
                // With more than one screen, the top may consume the press. Otherwise it is
                // popped, removed and released, transitions are recomputed for the smaller stack,
                // and the new top is told it is on top.
                if (contentViews.peek().consumeBackPress()) {
                    return;
                }
                ToolkitContentView view = contentViews.pop();

                updateAnimatorFlag(true);
                contentLayout.removeView(view);
                view.release();
                updateTransitions();

                contentViews.peek().onBecomeTop();
            }

            // viewCount is the size before any pop, so after popping from 2 screens this test
            // fails and the else branch sets the remaining screen's title.
            if (1 == viewCount) {
                if (contentViews.peek().consumeBackPress()) {
                    return;
                }
                // For the last screen: release it, finish through the base handler and play the
                // reverse slide.
                contentViews.peek().release();
                super.onBackPressed();
                overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            } else {
                // Propagate backward navigation for any concerned views.
                direction = NavDirection.BACKWARD;
                contentViews.peek().setTitle(this);
                contentViews.peek().onBackNavigate();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Every child added to the content layout must be a ToolkitContentView.
        if (!(child instanceof ToolkitContentView)) {
            throw new RuntimeException("Please setup ToolkitContentView the root view!");
        }

        ToolkitContentView view = (ToolkitContentView) child;

        contentViews.push(view);

        updateAnimatorFlag(false);
        updateTransitions();

        // The first screen sets its title with no slide; later screens count as forward.
        if (contentViews.size() == 1) {
            direction = NavDirection.NONE;
        } else {
            direction = NavDirection.FORWARD;
        }

        // The title is set before setUp, so the title change sees the direction chosen above.
        view.setTitle(this);
        view.setUp();
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}
