/*
 * Tracks the tab switcher's state and the kind of animation in progress, and drives one GLTimer at
 * a time, passing its start, frame and end callbacks on to registered animation listeners.
 * setState and setAction ignore repeats and notify state listeners before storing the new value.
 * startAnimation picks an interpolator from the current action and state, so callers set the
 * action first. When an animation ends, listeners are told and each queued pending task runs once.
 * startAnimation, setInterpolator and the start and frame handlers check that they run on the GL
 * thread.
 */
package com.galvano.browser.tabswitch;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.galvano.browser.KApplication;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLAlphaManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLTimer;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.BrowserLogger;

import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.base.ThreadUtils;

public class MultiWindowStateManager implements GLTimer.OnAnimatListener {
    /**
     * Both callbacks receive the old value, then the new one. They are invoked before the field
     * changes, so the getters still return the old value inside a callback.
     */
    public interface OnStateChangeListener {
        void onActionChanged(AnimationAction from, AnimationAction to);

        void onStateChanged(ManagerState from, ManagerState to);
    }

    /**
     * onAnimationUpdate receives the value delivered on the previous frame and the value for this
     * frame, which lets listeners apply deltas.
     */
    public interface OnAnimatListener {
        void onAnimationStart(float start);

        void onAnimationUpdate(float start, float end);

        void onAnimationEnd(float end);
    }

    public enum ManagerState {
        Init, // 初始状态
        Normal, // 普通状态
        Folded, // 折叠状态
        Sliding, // 滑动状态
        Createing, // 新建状态
        IncognitoModeSwitch
    }

    /** \class AnimationAction
     * \brief 将动画进行分类 */
    public enum AnimationAction {
        None, Entering, Exiting, Rotating, FlingX, FlingY, ClickDeleting,
        // fling后的移动中央
        ShiftAfterFlingY, ScrollingX, ScrollingY,
        // 滑动后移动中央
        ShiftingToCenterY, Folding, Unfolding,
        // 切换窗口
        SwitchingOut, SwitchingIn,
        // 切换模式
        SwitchModeIn, ModeSwitching, SwitchModeOut
    }

    /** -----------------------------------------------------------------
     *  Members
     *  ----------------------------------------------------------------*/
    private ManagerState state = ManagerState.Init;
    /**
     * Besides being reported to listeners, the action chooses the interpolator in startAnimation.
     */
    private AnimationAction action = AnimationAction.None;
    private GLTimer animator = null;
    /**
     * The last value passed to listeners; it becomes the first argument of the next
     * onAnimationUpdate.
     */
    private float currentValue = 0;

    /**
     * startTime, frameCount and the start and end values exist only for the statistics logged in
     * handleAnimationEnd.
     */
    private long startTime = 0;
    private int frameCount = 0;
    private float startValue = 0;
    private float endValue = 0;

    /**
     * Has an effect only while GLAlphaManager debugging is enabled.
     */
    private boolean showDebugToast = true;

    /**
     * Set true by startAnimation, cleared by cancelAnimation only when a timer was actually
     * running, and recomputed in onTimerEnd.
     */
    private boolean animating = false;

    /**
     * Copy-on-write lists let a callback add or remove listeners while notification is in
     * progress; the loop in progress keeps iterating the older snapshot.
     */
    private CopyOnWriteArrayList<OnStateChangeListener> stateListeners =
            new CopyOnWriteArrayList<OnStateChangeListener>();
    private CopyOnWriteArrayList<OnAnimatListener> animatListeners =
            new CopyOnWriteArrayList<OnAnimatListener>();

    /**
     * Tasks wait for the next animation end, not for an idle moment, so they stay queued until
     * some animation finishes.
     */
    private CopyOnWriteArrayList<Runnable> pendingTasks = new CopyOnWriteArrayList<Runnable>();

    //========================================================================================
    //   getter and setter methods
    //========================================================================================
    public ManagerState getState() {
        return state;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Unlike listeners, duplicates are not filtered: a task added twice runs twice.
     */
    public void addPendingTask(Runnable task) {
        if (task == null) return;
        pendingTasks.add(task);
    }

    public void setState(ManagerState newState) {
        if (newState == state) {
            return;
        }
        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateChanged(state, newState);
        }
        this.state = newState;
    }

    public AnimationAction getAction() {
        return action;
    }

    public void setAction(AnimationAction newAction) {
        if (newAction == this.action) {
            return;
        }
        for (OnStateChangeListener listener : stateListeners) {
            listener.onActionChanged(action, newAction);
        }
        this.action = newAction;
    }

    //========================================================================================
    //   listener methods
    //========================================================================================

    public void addStateChangeListener(OnStateChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The contains check means registering the same listener twice still notifies it only once
        // per event.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void addAnimatListener(OnAnimatListener listener) {
        if (listener == null) {
            return;
        }
        if (!animatListeners.contains(listener)) {
            animatListeners.add(listener);
        }
    }

    public void removeAnimatListener(OnAnimatListener listener) {
        if (listener == null) {
            return;
        }
        animatListeners.remove(listener);
    }

    //========================================================================================
    //   model methods
    //========================================================================================

    /** \fn public void startAnimation(float start, float end, long duration, long delay)
     * \brief 启动动画，
     * 1，取消当前的动画并创建新的动画
     * 2，根据不同的动作和状态，采用不同的差值器
     * \param start 动画开始位置
     * \param end 动画结束位置
     * \param duration 动画持续时间
     * \param delay 未使用 */
    public void startAnimation(float start, float end, long duration, long delay) {
        // Cancelling first ensures a single timer drives currentValue. The old animator reference
        // is then replaced.
        GLRender.checkGLThread();
        // cancel
        cancelAnimation();
        // set value
        startValue = start;
        endValue = end;
        // create
        animator = GLTimer.create(start, end, duration, this);

        // set interpolator
        switch (action) {
            case Entering:
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            case Exiting:
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case Folding:
            case Unfolding:
                animator.setInterpolator(new OvershootInterpolator(0.8f));
                break;
            case ModeSwitching:
                break;
            default:
                if (state == ManagerState.Sliding)
                    break;
                animator.setInterpolator(new DecelerateInterpolator());
                break;
        }
        // Resetting to start makes the first frame report (start, firstValue) rather than a
        // leftover value from the previous animation.
        currentValue = start;
        animating = true;
        animator.start();
    }

    public void startAnimation(float start, float end, long duration) {
        startAnimation(start, end, duration, 0);
    }

    /** \fn public void setInterpolator(TimeInterpolator interpolator)
      * \brief 为当前的animation设置一个自定义的interpolator
      * \param interpolator 自定义的差值器 */
    public void setInterpolator(TimeInterpolator interpolator) {
        GLRender.checkGLThread();
        // Does nothing before the first startAnimation. Called after it, the custom interpolator
        // replaces the one chosen from the action, on a timer that has already started.
        if (animator == null || interpolator == null) {
            return;
        }
        animator.setInterpolator(interpolator);
    }

    /** \fn public float getCurrentValue()
      * \brief 获取当前的动画数值 */
    public float getCurrentValue() {
        // Returns 0 only before any animation. After an animation ends the animator is kept, so
        // its last value is still returned.
        if (animator == null) {
            return 0.0f;
        }
        return animator.getCurrentValue();
    }

    /** \fn public float getTargetValue()
      * \brief获取目标的动画值 */
    public float getTargetValue() {
        if (animator == null) {
            return 0.0f;
        }
        return animator.getTargetValue();
    }

    /** \fn public void cancelAnimation()
      * \brief 取消当前正在进行的动画 */
    public void cancelAnimation() {
        // A timer that has already finished is left alone, and the flag is not touched.
        if (animator != null) {
            // cancel
            if (animator.isRunning()) {
                animator.cancel();
                animating = false;
            }
        }
    }

    //========================================================================================
    //   handle methods
    //========================================================================================

    /** \fn public void handleAnimationStart(float value)
      * \brief 处理动画开始
      * \param value 动画刚开始时候的数值 */
    public void handleAnimationStart(float value) {
        GLRender.checkGLThread();
        // Resets the counters that handleAnimationEnd turns into a frame count, a duration and an
        // FPS figure.
        frameCount = 0;
        startTime = System.currentTimeMillis();
        for (OnAnimatListener listener : animatListeners) {
            listener.onAnimationStart(value);
        }
    }

    /** \fn public void handleAnimationFrame(float value)
      * \brief 处理每一帧的变动数值
      * 1，增加frameCount的记录
      * 2，回调listeners数组的监听
      * \param value 当前动画的数值 */
    public void handleAnimationFrame(float value) {
        GLRender.checkGLThread();
        // Listeners get the previous and new values before currentValue advances, so each update
        // covers exactly one frame step.
        ++frameCount;
        for (OnAnimatListener listener : animatListeners) {
            // 回调相应frame的更新
            listener.onAnimationUpdate(currentValue, value);
        }
        currentValue = value;
    }

    /** \fn public void handleAnimationEnd(float value)
      * \brief 处理动画的结束
      * 1，调试开启时输出动画的统计信息
      * 2，回调listeners数组的监听并执行等待中的任务
      * \param value 动画结束的时候的数值 */
    public void handleAnimationEnd(float value) {
        if (GLAlphaManager.getInstance().isDebugEnabled()) {
            // The FPS figure is frames * 1000 / (1 + elapsed ms). For example, 30 frames in 499 ms
            // gives 30000 / 500 = 60. The added 1 prevents division by zero when start and end
            // fall in the same millisecond.
            final String info = String.format(
                    "Animation:[%f, %f]; State = %s; Action = %s; frames = %d; "
                            + "time = %d(ms); FPS = %d",
                    startValue, endValue, state.toString(), action.toString(),
                    frameCount, System.currentTimeMillis() - startTime,
                    frameCount * 1000 / (1 + System.currentTimeMillis() - startTime));
            BrowserLogger.debug("TabGallery", info);
            // 显示动画状态提示
            if (showDebugToast) {
                // The toast is posted to the UI thread instead of being shown from the thread that
                // ends the animation. The message is captured as a final local.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(KApplication.getInstance(), info);
                    }
                });
            }
        }
        for (OnAnimatListener listener : animatListeners) {
            listener.onAnimationEnd(value);
        }

        // The loop iterates a snapshot. Each task is removed before it runs, so a task added by
        // another task during this loop stays queued for the next animation end.
        for (Runnable runnable : pendingTasks) {
            pendingTasks.remove(runnable);
            runnable.run();
        }
    }

    //========================================================================================
    //   animator listener
    //========================================================================================

    @Override
    public void onTimerStart(float start) {
        handleAnimationStart(start);
    }

    @Override
    public void onTimerUpdate(float from_value, float to_value) {
        // The timer's from and to arguments are ignored; the frame value is read back from the
        // animator itself.
        handleAnimationFrame(getCurrentValue());
    }

    @Override
    public void onTimerEnd(float end) {
        handleAnimationEnd(end);
        // The flag is cleared only after all end handling, including pending tasks, has finished,
        // and stays set when that handling started a new animation.
        animating = animator.isRunning();
    }
}
