/*
 * Replacement OnPreparedListener for the full-screen video player that runs the platform's prepare
 * handling by reflection and then finishes the full-screen setup: touch handling, pause and seek
 * capability fields, autostart, controller display, hiding the progress view, and sizing the
 * surface to the video. SurfaceHolderCallback installs it on release 4.1.2 when the layout flag is
 * set, and SamsungSurfaceHolderCallback installs it each time a surface is created. On any failure
 * it clears the layout flag, resets the patch state, and hands the player back to
 * HTML5VideoFullScreen's own onPrepared, registering that object as the listener again.
 */
package com.galvano.browser.patchs.v1;

import android.media.MediaPlayer;
import android.media.Metadata;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.galvano.browser.patchs.HTML5VideoFullScreenPatch;
import com.galvano.browser.patchs.ReflectionHelper;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MediaPreparedListener implements MediaPlayer.OnPreparedListener {

    /**
     * Platform object used by reflection both as an HTML5VideoView and as an HTML5VideoFullScreen,
     * and cast to OnTouchListener and OnPreparedListener.
     */
    private Object videoFullScreen;

    public MediaPreparedListener(Object fullScreen) {
        videoFullScreen = fullScreen;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Set true only as the last step of the try, so an exception at any point, even after
        // mp.start(), makes the finally block run the fallback.
        boolean prepared = false;
        try {
            Class<?> clsVideoView = Class.forName("android.webkit.HTML5VideoView");
            Class<?> clsFullScreen = Class.forName("android.webkit.HTML5VideoFullScreen");
            // Method.invoke dispatches virtually, so an override of onPrepared on the target's own
            // class is what actually runs.
            Method methodPrepared = ReflectionHelper.getMethod(clsVideoView, "onPrepared", new Class[]{MediaPlayer.class});
            methodPrepared.invoke(videoFullScreen, mp);

            Field fiSurfaceView = ReflectionHelper.getField(clsFullScreen, "mVideoSurfaceView");
            SurfaceView surfaceView = (SurfaceView) fiSurfaceView.get(videoFullScreen);
            View.OnTouchListener listener = (View.OnTouchListener) videoFullScreen;
            surfaceView.setOnTouchListener(listener);

            Metadata data = mp.getMetadata(false, false);
            // Each capability defaults to true and stays true when the metadata is null or lacks
            // the key; it becomes false only when the key is present with a false value.
            boolean mCanPause = true, mCanSeekBack = true, mCanSeekForward = true;
            if (data != null) {
                mCanPause = !data.has(Metadata.PAUSE_AVAILABLE) ||data.getBoolean(Metadata.PAUSE_AVAILABLE);
                mCanSeekBack = !data.has(Metadata.SEEK_BACKWARD_AVAILABLE) ||data.getBoolean(Metadata.SEEK_BACKWARD_AVAILABLE);
                mCanSeekForward = !data.has(Metadata.SEEK_FORWARD_AVAILABLE) ||data.getBoolean(Metadata.SEEK_FORWARD_AVAILABLE);
            }
            ReflectionHelper.getField(clsFullScreen, "mCanPause").set(videoFullScreen, mCanPause);
            ReflectionHelper.getField(clsFullScreen, "mCanSeekBack").set(videoFullScreen, mCanSeekBack);
            ReflectionHelper.getField(clsFullScreen, "mCanSeekForward").set(videoFullScreen, mCanSeekForward);

            Method meStartWhenPrepared = ReflectionHelper.getMethod(clsVideoView, "getStartWhenPrepared", new Class[0]);
            Boolean playWhenPrepared = (Boolean) meStartWhenPrepared.invoke(videoFullScreen);
            // Autostart happens only for Boolean.TRUE; a null result is treated as do not start.
            if ((playWhenPrepared != null) && playWhenPrepared) {
                mp.start();
            }

            View mediaController;
            Field fi = ReflectionHelper.getField(clsFullScreen, "mMediaController");
            mediaController = (View) fi.get(videoFullScreen);
            //show the mediacontroller
            if (mediaController != null) {
                BrowserLogger.info("patchdebug",mediaController.getClass().getName());
                mediaController.setEnabled(true);
                // The controller is recognised by the suffix of its class name and its show method
                // is called reflectively; a public MediaController is shown directly.
                if (mediaController.getClass().getName().endsWith("$FullScreenMediaController")) {
                    Class<?> clsMediaController = Class.forName("android.webkit.HTML5VideoFullScreen$FullScreenMediaController");
                    if (clsMediaController != null) {
                        Method meShow = ReflectionHelper.getMethod(clsMediaController, "show", new Class[0]);
                        meShow.invoke(mediaController);
                    }
                } else if (mediaController instanceof MediaController) {
                    ((MediaController) mediaController).show();
                }
            }
            //hide the progress view
            Field fiProgressView = ReflectionHelper.getField(clsFullScreen, "mProgressView");
            View progressView = (View) fiProgressView.get(videoFullScreen);
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // The video size is stored on the full-screen object and also set as the holder's
            // fixed size so the surface buffer matches the video's pixel dimensions.
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            ReflectionHelper.getField(clsFullScreen, "mVideoWidth").set(videoFullScreen, videoWidth);
            ReflectionHelper.getField(clsFullScreen, "mVideoHeight").set(videoFullScreen, videoHeight);

            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
            BrowserLogger.info("patchdebug","[MediaPreparedListener:onPrepared]threadid="+Thread.currentThread().getId()+" thread name="+Thread.currentThread().getName());
            prepared = true;
        } catch (Exception e) {
            // A failure turns off only the layout flag; errors while resetting the patch state are
            // ignored.
            HTML5VideoFullScreenPatch.setUseLayoutFix(false);
            try {
                ReflectionHelper.setPatchState(0);
            } catch (Exception e2) {
            }
        } finally {
            // on failure, hand the player back to the full-screen view's own handler
            if (!prepared) {
                try {
                    Class<?> cls = Class.forName("android.webkit.HTML5VideoFullScreen");
                    Method onPrepared = cls.getDeclaredMethod("onPrepared", MediaPlayer.class);
                    onPrepared.invoke(videoFullScreen, mp);
                    mp.setOnPreparedListener((MediaPlayer.OnPreparedListener) videoFullScreen);
                } catch (Exception e) {
                }
            }
        }
    }
}
