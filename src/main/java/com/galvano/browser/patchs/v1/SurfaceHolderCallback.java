/*
 * Wraps the platform full-screen video's surface callback, replacing its create and destroy
 * handling with reflective steps and falling back to the original callback. surfaceCreated builds
 * a full-screen media controller, attaches the holder and size listener, and calls
 * prepareDataAndDisplayMode while useSurfaceFix is on; surfaceDestroyed records the playing state,
 * pauses, detaches the display and hides the controller while useMediaPrepFix is on. On failure
 * the matching flag is cleared, the patch state is reset to 0, and once both flags are off the
 * wrapper swaps itself back out for the original. Each surfaceDestroyed also removes the wrapper
 * and re-adds the original.
 */
package com.galvano.browser.patchs.v1;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.patchs.HTML5VideoFullScreenPatch;
import com.galvano.browser.patchs.ReflectionHelper;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SurfaceHolderCallback implements SurfaceHolder.Callback {

    /**
     * Platform object accessed by reflection as both HTML5VideoView and HTML5VideoFullScreen.
     */
    protected Object fullScreenTarget;
    /**
     * May be null; with no original, both create and destroy take the replacement path regardless
     * of the flags.
     */
    protected SurfaceHolder.Callback originalCallback;

    /**
     * When false and an original exists, surfaceCreated and surfaceDestroyed simply delegate to
     * the original.
     */
    protected boolean checkPatchFlag = false;

    public SurfaceHolderCallback(Object vfs, final SurfaceHolder.Callback originallistener, boolean checkPatchFlag) {
        this.fullScreenTarget = vfs;
        this.originalCallback = originallistener;
        this.checkPatchFlag = checkPatchFlag;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	BrowserLogger.info("patchdebug","[SurfaceHolderCallback::surfaceCreated] threadid="+Thread.currentThread().getId()+" thread name="+Thread.currentThread().getName());
        // Delegates and skips the replacement when an original exists and either flag checking is
        // off or the surface flag is off.
        if (originalCallback != null && (!checkPatchFlag || !HTML5VideoFullScreenPatch.getUseSurfaceFix())) {
            try {
                originalCallback.surfaceCreated(holder);
            } catch (Exception e) {
            }
            return;
        }
        // Stays false on every path that does not reach the end of the replacement steps,
        // including the inner catch's return, so the finally block then runs the original
        // surfaceCreated.
        boolean processed = false;
        try {
            MediaPlayer media = null;
            try {

                Class<?> clsApi17ViewProxy = Class.forName("android.webkit.HTML5VideoViewProxy");
                Class<?> clsApi17VideoView = Class.forName("android.webkit.HTML5VideoView");
                Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");

                Class<?> clsMediaController = null;
                try {
                    clsMediaController = Class.forName("android.webkit.HTML5VideoFullScreen$FullScreenMediaController");
                } catch (ClassNotFoundException cfne) {
                    throw cfne;
                }

                // Keeps the last public constructor returned, and getConstructors gives no fixed
                // order; the declared (Context, View) constructor is used only when there are no
                // public ones.
                Constructor[] consts = clsMediaController.getConstructors();
                Constructor MCC = null;
                for (Constructor c : consts) {
                    MCC = c;
                }
                if (MCC == null) {
                    MCC = clsMediaController.getDeclaredConstructor(
                            Context.class, View.class);
                }

                // Only two-parameter or three-parameter constructors are accepted.
                if (MCC.getParameterTypes() != null
                        && MCC.getParameterTypes().length != 2
                        && MCC.getParameterTypes().length != 3) {
                    throw new Exception("not find best constructor funtion");
                }

                media = (MediaPlayer) ReflectionHelper.getStaticFieldValue(clsApi17VideoView, "mPlayer");

                Method meGetContext = ReflectionHelper.getMethod(clsApi17ViewProxy, "getContext", new Class[0]);
                // The target's mProxy value supplies the context for the controller and is passed
                // to prepareDataAndDisplayMode.
                Object filed = ReflectionHelper.getFieldValue(clsApi17VideoView, "mProxy", fullScreenTarget);

                Field filedHolder = ReflectionHelper.getField(clsFullScreen, "mSurfaceHolder");
                filedHolder.set(fullScreenTarget, holder);

                //full screen type
                Field filedMode = ReflectionHelper.getField(clsFullScreen, "mFullScreenMode");
                // Writes 2 into the target's mFullScreenMode field.
                filedMode.set(fullScreenTarget, 2);

                Field fiLayout = ReflectionHelper.getField(clsFullScreen, "mLayout");
                FrameLayout layout = (FrameLayout) fiLayout.get(clsFullScreen);


                Object obj = meGetContext.invoke(filed);
                Object mediaController = null;

                // A three-parameter constructor must take a boolean third argument, which receives
                // false; otherwise the constructor is called with context and layout only.
                if (MCC.getParameterTypes() != null && MCC.getParameterTypes().length == 3) {

                    if (MCC.getParameterTypes()[2].getName().equals("boolean")) {
                        mediaController = MCC.newInstance(obj, layout, false);
                    } else {
                        throw new Exception("not find best constructor funtion");
                    }
                } else {
                    mediaController = MCC.newInstance(obj, layout);
                }
                ((FrameLayout) mediaController).setSystemUiVisibility(layout.getSystemUiVisibility());

                Method method = ReflectionHelper.getMethod(clsFullScreen, "setMediaController", new Class[]{Class.forName("android.widget.MediaController")});
                method.invoke(fullScreenTarget, mediaController);
                media.setScreenOnWhilePlaying(true);
                // The target's own size-change listener is attached to the player.
                Field mSizeChange = clsFullScreen.getDeclaredField("mSizeChangedListener");
                mSizeChange.setAccessible(true);
                media.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener) mSizeChange.get(fullScreenTarget));

                Method mePrepare = ReflectionHelper.getMethod(clsApi17VideoView, "prepareDataAndDisplayMode", new Class[]{clsApi17ViewProxy});
                mePrepare.invoke(fullScreenTarget, filed);
                processed = true;
            } catch (Exception e) {
                // Any failure above turns off the surface flag, and the wrapper removes itself
                // only when the media-prep flag is also off; returning still runs the finally
                // block below.
                HTML5VideoFullScreenPatch.setUseSurfaceFix(false);
                try {
                    ReflectionHelper.setPatchState(0);
                    if (!HTML5VideoFullScreenPatch.getUseMediaPrepFix()
                            && !HTML5VideoFullScreenPatch.getUseSurfaceFix()) {
                        restoreOriginalCallback();
                    }
                } catch (Exception e1) {
                }
                return;
            }
            try {
                // This runs only after a successful setup, so its errors are ignored and do not
                // trigger the original surfaceCreated.
                if ((Build.VERSION.RELEASE != null) && Build.VERSION.RELEASE.equals("4.1.2")
                        && HTML5VideoFullScreenPatch.getUseLayoutFix()) {
                    media.setOnPreparedListener(new MediaPreparedListener(fullScreenTarget));
                }
            } catch (Exception e) {
            }
        } finally {
            if (!processed && originalCallback != null) {
                try {
                    originalCallback.surfaceCreated(holder);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean processed = false;
        // The replacement runs when there is no original, or when flag checking is on and the
        // media-prep flag is set; otherwise the original handles destruction.
        if (originalCallback == null || (checkPatchFlag && HTML5VideoFullScreenPatch.getUseMediaPrepFix())) {
            try {
                Class<?> clsApi17ViewProxy = Class.forName("android.webkit.HTML5VideoViewProxy");
                Class<?> clsApi17VideoView = Class.forName("android.webkit.HTML5VideoView");
                Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");

                MediaPlayer player = (MediaPlayer) ReflectionHelper.getStaticFieldValue(clsApi17VideoView, "mPlayer");
                boolean playWhenDestroyed = false;
                if (player != null) {
                    try {
                        // Playing state is read and stored in mPlayingWhenDestroyed before
                        // pauseAndDispatch runs.
                        playWhenDestroyed = player.isPlaying();
                        ReflectionHelper.getField(clsFullScreen, "mPlayingWhenDestroyed").set(fullScreenTarget, playWhenDestroyed);
                    } catch (Exception e) {
                    }
                }

                Method mePause = ReflectionHelper.getMethod(clsApi17VideoView, "pauseAndDispatch", new Class[]{clsApi17ViewProxy});
                Object filed = ReflectionHelper.getFieldValue(clsApi17VideoView, "mProxy", fullScreenTarget);
                mePause.invoke(fullScreenTarget, filed);
                if (player != null) {
                    player.setDisplay(null);
                }
                ReflectionHelper.getField(clsFullScreen, "mSurfaceHolder").set(fullScreenTarget, null);

                Object mFSMediaController = null;
                mFSMediaController = ReflectionHelper.getFieldValue(clsFullScreen, "mMediaController", fullScreenTarget);
                if (mFSMediaController != null) {
                    ((MediaController) mFSMediaController).hide();
                }
                // Set before the 4.1.1 step so that step's failures don't also trigger the
                // original surfaceDestroyed.
                processed = true;

                if (Build.VERSION.RELEASE.equals("4.1.1")) {
                    try {
                        FrameLayout layout = (FrameLayout) ReflectionHelper.getFieldValue(clsFullScreen, "mLayout", fullScreenTarget);
                        View surfaceLayout = (View) ReflectionHelper.getFieldValue(clsFullScreen, "mVideoSurfaceView", fullScreenTarget);
                        layout.removeView(surfaceLayout);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // A failure turns off the media-prep flag, and the wrapper removes itself only if
                // the surface flag is also off.
                HTML5VideoFullScreenPatch.setUseMediaPrepFix(false);

                try {
                    ReflectionHelper.setPatchState(0);
                    if (!HTML5VideoFullScreenPatch.getUseMediaPrepFix()
                            && !HTML5VideoFullScreenPatch.getUseSurfaceFix()) {
                        restoreOriginalCallback();
                    }
                } catch (Exception e1) {
                }
            } finally {
                if (!processed && originalCallback != null) {
                    originalCallback.surfaceDestroyed(holder);
                }
            }

        } else {
            originalCallback.surfaceDestroyed(holder);
        }

        // The wrapper unregisters itself and restores the original on every destruction, so the
        // next surface creation goes straight to the original unless the wrapper is installed
        // again.
        holder.removeCallback(this);
        if (originalCallback != null) {
            holder.addCallback(originalCallback);
        }
        savePlayingState();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Changes are always passed to the original, and its exceptions are logged rather than
        // thrown.
        if (originalCallback != null) {
            try {
                originalCallback.surfaceChanged(holder, format, width, height);
            } catch (Exception e) {
                DebugLog.log("surfaceChanged", e.toString());
            }
        }
    }

    /**
     * Finds the surface view through the current VideoPlayer's mHTML5VideoView rather than through
     * fullScreenTarget, then swaps this wrapper for the original; errors are ignored.
     */
    public void restoreOriginalCallback() {
        try {
            Class<?> clsVPOuter = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
            Field fiVideoView = ReflectionHelper.getField(clsVPOuter, "mHTML5VideoView");
            Object videoView = (Object) fiVideoView.get(clsVPOuter);

            Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");
            Field fiSurfaceView = ReflectionHelper.getField(clsFullScreen, "mVideoSurfaceView");
            SurfaceView surfaceView = (SurfaceView) fiSurfaceView.get(videoView);
            surfaceView.getHolder().removeCallback(this);
            if (originalCallback != null) {
                surfaceView.getHolder().addCallback(originalCallback);
            }
        } catch (Exception e) {
        }
    }

    public void savePlayingState() {

        // Does nothing at JELLY_BEAN (API 16) or below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        MediaPlayer mMediaPlayer = null;
        try {
            Class<?> clsVideoView = Class.forName("android.webkit.HTML5VideoView");
            Field fiVideoCurrentState = clsVideoView.getDeclaredField("mCurrentState");
            fiVideoCurrentState.setAccessible(true);
            int mCurrentState = fiVideoCurrentState.getInt(clsVideoView);

            // When mCurrentState equals 1 and the player is not playing, mPlayingWhenDestroyed is
            // set true on the target; a null player throws into the catch and is ignored.
            if (mCurrentState == 1) {
                ///--Not playing anymore, so set PlayingWhenDestroyed to true
                Field fiMediaPlayer = clsVideoView.getDeclaredField("mPlayer");
                fiMediaPlayer.setAccessible(true);
                mMediaPlayer = (MediaPlayer) fiMediaPlayer.get(clsVideoView);
                if (!mMediaPlayer.isPlaying()) {
                    Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");
                    Field fiPlayingWhenDestroyed = clsFullScreen.getDeclaredField("mPlayingWhenDestroyed");
                    fiPlayingWhenDestroyed.setAccessible(true);
                    fiPlayingWhenDestroyed.set(fullScreenTarget, true);
                }
            }
        } catch (Exception e) {
        }
    }

}
