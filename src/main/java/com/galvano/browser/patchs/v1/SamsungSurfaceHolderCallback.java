/*
 * Surface callback variant installed for Samsung GT- models on release 4.1.2: it always runs the
 * original surfaceCreated and then installs MediaPreparedListener on the platform's player,
 * ignoring the patch flags; surfaceDestroyed, surfaceChanged and the restore logic come from
 * SurfaceHolderCallback.
 */
package com.galvano.browser.patchs.v1;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.galvano.browser.patchs.ReflectionHelper;
import com.galvano.browser.utils.BrowserLogger;

public class SamsungSurfaceHolderCallback extends SurfaceHolderCallback {

    public SamsungSurfaceHolderCallback(Object vfs, final SurfaceHolder.Callback originallistener, boolean checkPatchFlag) {
        super(vfs, originallistener, checkPatchFlag);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	BrowserLogger.info("patchdebug","[SurfaceHolderCallback::surfaceCreated] threadid="+Thread.currentThread().getId()+" thread name="+Thread.currentThread().getName());
        // Unlike the base class, the original is called unconditionally and with no null check,
        // and its exceptions propagate to the caller.
        originalCallback.surfaceCreated(holder);
        try {
            Class<?> clsVideoView = Class.forName("android.webkit.HTML5VideoView");
            // The player comes from HTML5VideoView's mPlayer field read as a static value; a null
            // player is skipped and reflective errors are ignored.
            MediaPlayer mediaPlayer = (MediaPlayer) ReflectionHelper.getStaticFieldValue(clsVideoView, "mPlayer");

            if (mediaPlayer != null) {            
                mediaPlayer.setOnPreparedListener(new MediaPreparedListener(fullScreenTarget));
            }
        } catch (Exception e) {
        }
    }
        
}
