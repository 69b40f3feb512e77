/*
 * Overlays a video view with a touch panel that turns gestures into playback controls. Vertical
 * drags that start in the left third change the window brightness, and those in the right third
 * change the music-stream volume; taps are replayed onto the video view or toggle the panel. A
 * lock button pins the screen to its current landscape side, blocks drags and the back key, and
 * shows a progress bar refreshed once per playback second from the MediaPlayerControl found in
 * setVideoView. Auto-hide, progress ticks and the guide timer all run through a handler that holds
 * the panel only weakly. setVideoView must precede touches and locking, and release restores
 * brightness and clears pending work.
 */
package com.galvano.browser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.BrightnessUtils;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.view.impl.CircleProgressBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class VideoControllerPanel extends FrameLayout implements
        GestureDetector.OnGestureListener, View.OnClickListener {
    private static final String TAG = "VideoControllerPanel";

    private static final int HIDE_PANEL = 1;
    private static final int UPDATE_PROGRESS = 2;
    /**
     * Milliseconds a shown panel stays before the HIDE_PANEL message hides it.
     */
    private static final int HIDE_TIMEOUT = 3000;
    /**
     * Progress ticks are aligned to whole seconds of playback position; see PanelHandler.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * Milliseconds the first-run guide stays before it hides itself.
     */
    private static final int UNLOCK_TIP_INTERVAL = 10000;

    /**
     * Mirrors the content view's visibility and is written only in setPanelVisible.
     */
    private boolean panelVisible;

    private ImageView lockButton;

    // If hideScheduled is true, it means that panel will be hide after
    // HIDE_TIMEOUT.
    private boolean hideScheduled;

    private Drawable lockIcon;
    private Drawable unlockIcon;

    /**
     * Decides whether taps toggle only the panel, whether drags are ignored and whether the back
     * key is swallowed.
     */
    private boolean locked;
    /**
     * Null when no control was found for the video view; locking then skips the progress bar, and
     * updateProgress returns 0.
     */
    private MediaController.MediaPlayerControl mediaControl;

    /**
     * Given a maximum of 1000 in initViews, so progress is shown in tenths of a percent.
     */
    private ProgressBar lockProgress;

    /**
     * True only while locked with a positive duration; while it is true, showing the panel starts
     * progress ticks and hiding it stops them.
     */
    private boolean progressUpdating;

    private View contentView;

    private Activity activity;
    private View videoView;

    private CircleProgressBar volumeProgress;
    private CircleProgressBar brightnessProgress;

    private GestureDetector gestureDetector;
    /**
     * Copy of the last down event, replayed to videoView on a tap; cleared after the tap and on
     * gesture reset.
     */
    private MotionEvent downEvent;
    /**
     * Once set, the rest of the current touch sequence bypasses the gesture detector until an up
     * or cancel event arrives.
     */
    private boolean gestureConsumed;

    private AudioManager audioManager;
    /**
     * Maximum STREAM_MUSIC index, used to scale a drag fraction into volume steps.
     */
    private float maxVolume;

    private WindowManager windowManager;
    private Window window;

    /**
     * Holds the panel weakly, so queued delayed messages do not keep a detached panel alive.
     */
    private Handler panelHandler = new PanelHandler(
            new WeakReference<VideoControllerPanel>(this));

    /**
     * The mode of a drag is decided from its first scroll callback only.
     */
    private boolean firstScroll = true;

    /**
     * -1 marks that no drag is in progress. Start values are captured on the first adjust call of
     * a drag and set back to -1 by resetGesture.
     */
    private float startVolume = -1;
    private float currentVolume = -1;
    private float startBrightness = -1;
    private float currentBrightness = -1;

    private GestureMode gestureMode = GestureMode.UNDEFINED;
    private View guideView;
    private Runnable hideGuideRunnable;

    private enum GestureMode {
        UNDEFINED, LEFT, RIGHT
    }

    /**
     * Runs the two timed panel messages and does nothing once the panel has been garbage
     * collected.
     */
    private static class PanelHandler extends Handler {
        private final WeakReference<VideoControllerPanel> panelRef;

        public PanelHandler(WeakReference<VideoControllerPanel> panelRef) {
            this.panelRef = panelRef;
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerPanel videoControllerPanel = this.panelRef.get();
            if (videoControllerPanel == null)
                return;

            switch (msg.what) {
            case HIDE_PANEL: {
                videoControllerPanel.hideScheduled = false;
                videoControllerPanel.setPanelVisible(false);
                break;
            }
            case UPDATE_PROGRESS: {
                // Schedules the next tick at the next whole second of playback. At position 4300
                // ms the delay is 1000 - 300 = 700 ms; with no duration, updateProgress returns 0
                // and the delay is a full 1000 ms.
                int delayToNextSeconds = UPDATE_PROGRESS_INTERVAL
                        - videoControllerPanel.updateProgress()
                        % UPDATE_PROGRESS_INTERVAL;
                sendEmptyMessageDelayed(UPDATE_PROGRESS, delayToNextSeconds);
                break;
            }
            }
        }
    }

    public VideoControllerPanel(Context context) {
        this(context, null);
    }

    public VideoControllerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Casting the context to Activity means the panel can be built only from an Activity context;
     * the window and the audio service are captured once here.
     */
    private void init() {
        final Context context = getContext();
        activity = (Activity) context;
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        gestureDetector = new GestureDetector(context, this);
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        window = activity.getWindow();

        initViews();
    }

    private void initViews() {
        final Context context = getContext();
        Resources res = context.getResources();

        // Inflate content view
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.video_controller_panel, this);

        contentView = findViewById(R.id.content);
        // The controls start hidden, and setPanelVisible shows or hides them.
        contentView.setVisibility(View.GONE);

        lockButton = (ImageView) findViewById(R.id.lock_btn);
        lockIcon = res.getDrawable(R.drawable.akbm_mediacontroller_lock);
        unlockIcon = res.getDrawable(R.drawable.akbm_mediacontroller_unlock);
        lockButton.setOnClickListener(this);

        lockProgress = (ProgressBar) findViewById(R.id.locked_progress);
        lockProgress.setMax(1000);

        volumeProgress = (CircleProgressBar) findViewById(R.id.volume_progress);
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The oval is inset by the stroke width so the ring is not clipped; at density 2 the bound
        // runs from 13 px to 150 px.
        float circleRadius = metrics.density * 75;
        float strokeWidth = metrics.density * 6.5f;
        volumeProgress.setOvalBound(new RectF(strokeWidth, strokeWidth,
                circleRadius, circleRadius));
        volumeProgress.setVisibility(View.GONE);

        volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_volumn);

        // Volume and brightness share the same indicator
        brightnessProgress = volumeProgress;
        // The guide appears only once, because the TabEnvironment flag is cleared before it is
        // shown and later panels skip it.
        if (TabEnvironment.isInitialized()) {
            TabEnvironment.setInitialized(false);
            showGuide();
        }
    }

    /**
     * Inflates the guide over the panel and hides the lock button until the guide goes away,
     * either after 10 seconds or when a drag passes 10% of the view height.
     */
    private void showGuide() {
        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.akbm_video_guide_view, this);
        guideView = findViewById(R.id.akbm_guide_video_layout);
        hideGuideRunnable = new Runnable() {
            @Override
            public void run() {
                hideGuide();
            }
        };
        panelHandler.postDelayed(hideGuideRunnable, UNLOCK_TIP_INTERVAL);
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Nulling guideView also stops dismissGuideOnScroll from calling this again.
     */
    private void hideGuide() {
        removeView(guideView);
        guideView = null;
        hideGuideRunnable = null;
        lockButton.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before touch handling or locking, since taps and lock changes dispatch events to
     * videoView.
     */
    public void setVideoView(View videoView) {
        this.videoView = videoView;
        mediaControl = getMediaPlayerControl();

        // Keep the video surface from being placed on top of its window.
        SurfaceView surfaceView = findSurfaceView(videoView);
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(false);
        }
    }

    /**
     * Picks a lookup by API level: below 14 it finds none; from 14 to 18 it reads the field
     * mHTML5VideoView of the WebView's VideoPlayer class by reflection; from 19 on it uses the
     * video view itself if it implements MediaPlayerControl. Any reflection failure is logged and
     * yields null.
     */
    private MediaController.MediaPlayerControl getMediaPlayerControl() {
        // The do/while(false) lets the API check break straight to the null return.
        do {
            if (Build.VERSION.SDK_INT < 14) {
                // API level < 14
                break;
            }

            if (Build.VERSION.SDK_INT < 19) {
                try {
                    Class<?> videoPlayerClass = Class
                            .forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
                    Field field = videoPlayerClass
                            .getDeclaredField("mHTML5VideoView");
                    field.setAccessible(true);
                    Object player = field.get(videoPlayerClass);

                    if (player instanceof MediaController.MediaPlayerControl) {
                        return (MediaController.MediaPlayerControl) player;
                    }
                } catch (ClassNotFoundException e) {
                    BrowserLogger
                            .warn(TAG,
                                    "Can't find class android.webkit.HTML5VideoViewProxy$VideoPlayer");
                } catch (NoSuchFieldException e) {
                    BrowserLogger
                            .warn(TAG,
                                    "Can't find field mHTML5VideoView in android.webkit.HTML5VideoViewProxy$VideoPlayer");
                } catch (IllegalArgumentException e) {
                    BrowserLogger.warn(TAG,
                            "Fail to get value of mHTML5VideoView: "
                                    + e.getMessage());
                } catch (IllegalAccessException e) {
                    BrowserLogger.warn(TAG, "Illegal access to  mHTML5VideoView: "
                            + e.getMessage());
                }
            } else {
                if (videoView instanceof MediaController.MediaPlayerControl) {
                    return (MediaController.MediaPlayerControl) videoView;
                }
            }
        } while (false);

        return null;
    }

    /**
     * Returns the view itself if it is a SurfaceView, otherwise the first SurfaceView found by a
     * depth-first search of its descendants.
     */
    private SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        } else if (view instanceof ViewGroup) {
            return findSurfaceView((ViewGroup) view);
        }

        return null;
    }

    /**
     * Each child is checked and then searched before its next sibling, so a SurfaceView deep
     * inside an earlier child is found before a later direct child.
     */
    private SurfaceView findSurfaceView(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }

            if (child instanceof ViewGroup) {
                SurfaceView surfaceView = findSurfaceView((ViewGroup) child);
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
        }

        return null;
    }

    /**
     * Call this when the panel goes away: it restores the system brightness and drops every queued
     * message and callback.
     */
    public void release() {
        resetBrightness();
    }

    /**
     * Returns true while locked, meaning the back key was consumed.
     */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    public void setPageUrl(String url) {
        prepareMedia(url);
    }

    /**
     * A value of -1 hands brightness back to the system setting, undoing adjustBrightness.
     * Removing all callbacks also cancels auto-hide, progress ticks and the guide timer.
     */
    public void resetBrightness() {
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = -1.0f;
        window.setAttributes(params);

        panelHandler.removeCallbacksAndMessages(null);
    }

    /**
     * When locked, shows the panel again with a fresh auto-hide and tells the user that back is
     * blocked.
     */
    public boolean handleBackPressed() {
        if (locked) {
            showPanel();
            ToastUtils.showLong(getContext(), R.string.akbm_back_key_locked);
        }

        return locked;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a drag is rejected or the panel is locked, the remaining events skip the detector,
        // so no tap or further scroll fires for that touch.
        if (!gestureConsumed) {
            gestureDetector.onTouchEvent(event);
        }

        // Up and cancel end the sequence whether or not the detector saw them.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            resetGesture();
        }

        // Always returns true so that this view keeps receiving the whole touch sequence.
        return true;
    }

    /**
     * Hides the shared indicator and clears all per-touch state. The brightness test uses 0.01
     * because a started brightness drag is clamped to at least 0.01.
     */
    private void resetGesture() {
        if (startVolume >= 0) {
            startVolume = -1;
            currentVolume = -1;
            volumeProgress.setVisibility(View.GONE);
        }

        if (startBrightness >= 0.01f) {
            currentBrightness = -1;
            startBrightness = -1;
            brightnessProgress.setVisibility(View.GONE);
        }

        downEvent = null;
        gestureMode = GestureMode.UNDEFINED;
        firstScroll = true;
        gestureConsumed = false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Copied because the framework reuses MotionEvent objects; the copy is replayed to
        // videoView on a tap.
        downEvent = e.copy();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent
     * )
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent
     * )
     */
    @Override
    public boolean onSingleTapUp(MotionEvent actionUpEvent) {
        // When locked, the tap only toggles the panel and the video never sees it. When unlocked,
        // the stored down and this up are replayed to videoView so its own controls react, with
        // the up sent only if the down was accepted; on API 21 and up the panel also toggles.
        if (locked) {
            if (panelVisible) {
                hidePanel();
            } else {
                showPanel();
            }
        } else {
            try {
                if (videoView.dispatchTouchEvent(downEvent)) {
                    videoView.dispatchTouchEvent(actionUpEvent);
                }
            } catch (Exception e) {
                BrowserLogger.errorFormat(TAG, "Exception", e.getMessage());
            }

            if (Build.VERSION.SDK_INT >= 21) {
                if (!panelVisible) {
                    showPanel();
                } else {
                    hidePanel();
                }
            }
        }
        // Cleared so the copy is not replayed again.
        downEvent = null;
        return true;
    }


    /*
     * (non-Javadoc)
     * @see
     * android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent
     * , android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent currentMotionEvent,
            float distanceX, float distanceY) {
        // While locked, drags are turned off for the rest of the touch.
        if (locked) {
            gestureConsumed = true;
            return false;
        }

        switch (gestureMode) {
        case LEFT:
        case RIGHT:
            // Fraction of the view height dragged upward since the down event. For example, a down
            // at y=800 and a current y of 600 on a 1000 px view give 0.2; positive values raise
            // the level.
            float percentage = (downEvent.getY() - currentMotionEvent.getY())
                    / getHeight();

            if (gestureMode == GestureMode.RIGHT) {
                adjustVolume(percentage);
            } else {
                adjustBrightness(percentage);
            }
            break;
        case UNDEFINED:
            // Only the first scroll decides the mode; a rejected drag sets gestureConsumed, so no
            // further scrolls arrive.
            if (firstScroll) {
                firstScroll = false;

                // Mostly vertical drags that start in the left or right third are accepted;
                // middle-third or mostly horizontal drags consume the rest of the touch. On a 1080
                // px wide view, x below 356.4 is left and x above 723.6 is right.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    float x = downEvent.getX();
                    int width = getWidth();
                    if (x < width * 0.33) {
                        gestureMode = GestureMode.LEFT;
                    } else if (x > width * 0.67) {
                        gestureMode = GestureMode.RIGHT;
                    } else {
                        gestureConsumed = true;
                    }
                } else {
                    gestureConsumed = true;
                }
            }
            break;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent
     * )
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent
     * , android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Flings are not handled and fall through unconsumed.
        return false;
    }

    /**
     * Volume is recomputed from the drag's starting value rather than added per event: a start of
     * 5 with a maximum of 15 and a percentage of 0.2 gives 5 + 3 = 8. The value is clamped to
     * 0..max and truncated to int for AudioManager, and the UI updates only when it changes.
     */
    private void adjustVolume(float percentage) {
        if (startVolume < 0) {
            startVolume = currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeProgress.setVisibility(View.VISIBLE);
            updateVolumeUi(0, startVolume);
        }

        float delta = maxVolume * percentage;
        float volume = startVolume + delta;
        volume = Math.max(volume, 0);
        volume = Math.min(volume, maxVolume);
        if (volume != currentVolume) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
            } catch (Exception x) {
                if (DebugLog.debugEnabled) {
                    DebugLog.log(TAG, "exception " + x.toString());
                }
            }
            updateVolumeUi(currentVolume, volume);
            currentVolume = volume;
        }

        dismissGuideOnScroll(percentage);
    }

    /**
     * Switches to the mute icon at 0 and back to the volume icon when leaving 0; other changes
     * keep the current icon.
     */
    private void updateVolumeUi(float oldVolume, float newVolume) {
        volumeProgress.setProgress(newVolume / maxVolume);

        if (newVolume == 0) {
            volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_mute);
        } else if (oldVolume == 0) {
            volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_volumn);
        }
    }

    /**
     * Only drags of at least 10% of the height dismiss the guide, and the pending timer is removed
     * so hideGuide does not run a second time.
     */
    private void dismissGuideOnScroll(float percentage) {
        if (guideView != null && Math.abs(percentage) >= 0.1f) {
            panelHandler.removeCallbacks(hideGuideRunnable);
            hideGuide();
        }
    }

    /**
     * When the window has no brightness override (a negative value), the start comes from the
     * system setting, scaled from 0–255 to 0–1. The delta is the raw height fraction, and the
     * result stays within 0.01 and 1; for example, a start of 0.5 with a delta of 0.7 gives 1.
     */
    private void adjustBrightness(float delta) {
        if (startBrightness < 0) {
            float wa = window.getAttributes().screenBrightness;
            if (wa < 0) {
                wa = BrightnessUtils.getSystemBrightness(getContext()) / 255.0f;
            }

            startBrightness = currentBrightness = Math.min(Math.max(wa, 0.01f),
                    1);
            brightnessProgress.setVisibility(View.VISIBLE);
            brightnessProgress
                    .setBackground(R.drawable.akbm_mediacontroller_gesture_brightness);
            updateBrightnessUi(startBrightness);
        }

        float b = startBrightness + delta;
        b = Math.max(b, 0.01f);
        b = Math.min(b, 1);

        if (b != currentBrightness) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = b;
            window.setAttributes(params);

            updateBrightnessUi(b);
            currentBrightness = b;
        }

        dismissGuideOnScroll(delta);
    }

    private void updateBrightnessUi(float brightness) {
        brightnessProgress.setProgress(brightness);
    }

    /**
     * Losing window focus shows the panel and regaining it hides it, unless the panel is locked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setPanelVisibleIfUnlocked(!hasWindowFocus);
    }

    private void setPanelVisibleIfUnlocked(boolean visible) {
        if (!locked) {
            setPanelVisible(visible);
        }
    }

    /**
     * Besides the content view, this switches the system UI to low profile when hidden, and starts
     * or stops progress ticks when progress is tracked; the auto-hide timer is left untouched.
     */
    private void setPanelVisible(boolean visible) {
        panelVisible = visible;
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        setSystemUiVisibility(visible ? SYSTEM_UI_FLAG_VISIBLE : SYSTEM_UI_FLAG_LOW_PROFILE);

        if (progressUpdating) {
            if (panelVisible) {
                panelHandler.sendEmptyMessage(UPDATE_PROGRESS);
            } else {
                panelHandler.removeMessages(UPDATE_PROGRESS);
            }
        }
    }

    /**
     * Any earlier timer is cancelled before a new one is scheduled, so the panel hides 3 seconds
     * after the latest show.
     */
    private void showPanel() {
        setPanelVisible(true);
        cancelAutoHide();
        scheduleAutoHide();
    }

    private void hidePanel() {
        cancelAutoHide();
        setPanelVisible(false);
    }

    /**
     * hideScheduled lets cancelAutoHide skip removing messages when none is pending.
     */
    private void scheduleAutoHide() {
        panelHandler.sendEmptyMessageDelayed(HIDE_PANEL, HIDE_TIMEOUT);
        hideScheduled = true;
    }

    private void cancelAutoHide() {
        if (hideScheduled) {
            panelHandler.removeMessages(HIDE_PANEL);
            hideScheduled = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == lockButton) {
            toggleLock();
        }
    }

    private void toggleLock() {
        locked = !locked;

        if (locked) {
            lockScreen();
        } else {
            unlockScreen();
        }
    }

    /**
     * Stops progress tracking, taps the video so it toggles its own controls, returns orientation
     * to sensor landscape and cancels auto-hide, leaving the panel visibility as it is.
     */
    private void unlockScreen() {
        lockButton.setImageDrawable(unlockIcon);

        if (progressUpdating) {
            progressUpdating = false;

            lockProgress.setVisibility(GONE);
            panelHandler.removeMessages(UPDATE_PROGRESS);
        }

        sendTapToToggleControls();
        activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        cancelAutoHide();

        ToastUtils.showLong(getContext(), R.string.akbm_screen_unlocked);
    }

    /**
     * Progress is tracked only when a control exists and reports a positive duration, and the
     * first tick is aligned to the next whole second in the same way as in PanelHandler.
     */
    private void lockScreen() {
        lockButton.setImageDrawable(lockIcon);

        if (mediaControl != null && mediaControl.getDuration() > 0) {
            progressUpdating = true;

            lockProgress.setVisibility(VISIBLE);
            int delayToNextSeconds = UPDATE_PROGRESS_INTERVAL
                    - updateProgress() % UPDATE_PROGRESS_INTERVAL;
            panelHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS,
                    delayToNextSeconds);
        }

        sendTapToToggleControls();
        // Low profile is cleared on the video view and on each of its descendants.
        clearSystemUiFlag(videoView, SYSTEM_UI_FLAG_LOW_PROFILE);

        // Fix the orientation to the current landscape direction.
        if (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        scheduleAutoHide();

        ToastUtils.showLong(getContext(), R.string.akbm_screen_locked);
    }

    /**
     * Returns the playback position in ms for tick alignment, or 0 when there is no control or no
     * duration. A position of 30000 in 120000 gives 250 of 1000, and a buffer of 40% gives a
     * secondary value of 400. The 1000L multiplier keeps 1000 * position in long, since int would
     * overflow for positions past about 2147 seconds.
     */
    private int updateProgress() {
        if (mediaControl == null)
            return 0;

        int duration = mediaControl.getDuration();
        if (duration > 0) {
            int position = mediaControl.getCurrentPosition();

            long latest = 1000L * position / duration;
            lockProgress.setProgress((int) latest);

            int percent = mediaControl.getBufferPercentage();
            lockProgress.setSecondaryProgress(percent * 10);

            return position;
        } else {
            lockProgress.setProgress(0);
            lockProgress.setSecondaryProgress(0);
        }

        return 0;
    }

    public void prepareMedia(String url) {
        if (mediaControl == null) {
            return;
        }

        if (url != null) {
            mediaControl.getDuration();
        }
    }

    /**
     * Builds a down/up pair at the panel's centre and sends it to videoView, with the up sent only
     * if the down was accepted; both events are recycled afterwards.
     */
    private void sendTapToToggleControls() {
        long when = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(when, when,
                MotionEvent.ACTION_DOWN, getWidth() / 2, getHeight() / 2, 0);
        try {
            if (videoView.dispatchTouchEvent(event)) {
                MotionEvent upEvent = MotionEvent.obtain(event);
                upEvent.setAction(MotionEvent.ACTION_UP);
                videoView.dispatchTouchEvent(upEvent);
                upEvent.recycle();
            }
        } catch (Exception e) {
            DebugLog.log("toogleMediaControllerVisibility", e.toString());
        }
        event.recycle();
    }

    /**
     * Clears only the given bits and leaves the others, writes only when any of them were set, and
     * visits children from last to first.
     */
    private void clearSystemUiFlag(View view, int flags) {
        int vis = view.getSystemUiVisibility();
        if ((vis & flags) != 0) {
            view.setSystemUiVisibility(vis & ~flags);
        }

        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            final int count = viewGroup.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                View child = viewGroup.getChildAt(i);
                clearSystemUiFlag(child, flags);
            }
        }
    }
}
