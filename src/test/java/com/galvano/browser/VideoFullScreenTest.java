/*
 * Loads a page in a new tab and then calls that tab's WebChromeClient.onShowCustomView directly
 * with a plain View as the video. It checks that the view's parent frame sits on the window's
 * decor view, that the window is full-screen and that the requested orientation is sensor
 * landscape. It then drives the controller panel: a vertical drag on its right side must raise the
 * music volume, and the lock button must make back do nothing until it is pressed again. Finally
 * it checks the hide callback, the detach and the orientation reset. The drag and back helpers
 * build the touch and key sequences.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HTML5 video in full screen: a drag on the right changes the volume, and back leaves unless locked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class VideoFullScreenTest {

    @Test
    public void videoFillsTheScreenTakesVolumeDragsAndLeavesOnBackUnlessLocked() {
        MainController controller = Screen.start().getController();
        controller.openInNewTab("http://video.example/", false);
        Screen.idle();
        Activity activity = BrowserActivity.getInstance();
        WebChromeClient chrome = Engine.shadow(controller.getTabController().getCurrentWebView().getWebView()).getWebChromeClient();
        View video = new View(activity);
        // A one-element array lets the anonymous callback set a flag the test can read, since a
        // captured local must be effectively final.
        final boolean[] hidden = {false};
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });

        ViewGroup frame = (ViewGroup) video.getParent();
        assertTrue(frame.getParent() == activity.getWindow().getDecorView());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // The panel is expected to be the frame's second child, after the video.
        VideoControllerPanel panel = (VideoControllerPanel) frame.getChildAt(1);
        // Giving the panel a fixed 900×1000 size makes the drag coordinates meaningful: x = 800
        // lies in its right-hand part.
        panel.layout(0, 0, 900, 1000);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a known level of 2 makes any increase visible; the drag then moves upward
        // 500 px, from y 900 to 400.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        drag(panel, 800, 900, 400);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);

        // The first click locks, so the back press that follows must leave the video showing.
        panel.findViewById(R.id.lock_btn).performClick();
        back(frame);
        assertFalse(hidden[0]);

        // The second click unlocks, so this back press must close the full-screen view.
        panel.findViewById(R.id.lock_btn).performClick();
        back(frame);
        // Lets posted work run before checking that the frame is detached and the orientation is
        // cleared.
        Screen.idle();
        assertTrue(hidden[0]);
        assertNull(frame.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /**
     * Sends one down at fromY, five moves spaced 10 ms apart, each covering a further fifth of the
     * distance, and then an up at toY at 60 ms. For example, 900 to 400 gives moves at 800, 700,
     * 600, 500 and 400.
     */
    private static void drag(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Sends both halves of a back press, so the frame sees a complete press whichever action its
     * handling waits for.
     */
    private static void back(View frame) {
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
