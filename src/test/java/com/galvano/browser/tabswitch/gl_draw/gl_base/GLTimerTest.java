/*
 * Runs GLTimer by hand: each frame step first moves the main looper's clock on, then calls
 * GLRender.drawFrame, which advances running timers and calls their listeners. The listener writes
 * each callback into calls as a string, so tests can check values and also the number and order of
 * callbacks. Before each test GLRender is attached to nothing, so a surface left by an earlier
 * test cannot add frames of its own.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** GLTimer values as GLRender's frame step advances them with the clock. */
@RunWith(RobolectricTestRunner.class)
public class GLTimerTest {
    /**
     * Floats print through their own toString, e.g. "start 0.0" and "50.0->100.0".
     */
    private final List<String> calls = new ArrayList<String>();

    private GLTimer.OnAnimatListener recorder() {
        return new GLTimer.OnAnimatListener() {
            @Override
            public void onTimerStart(float start) {
                calls.add("start " + start);
            }

            @Override
            public void onTimerUpdate(float from, float to) {
                calls.add(from + "->" + to);
            }

            @Override
            public void onTimerEnd(float end) {
                calls.add("end " + end);
            }
        };
    }

    @Before
    public void noSurfaceFromAnEarlierTest() {
        // A switcher shown by an earlier test in this JVM would keep requesting frames of its own.
        GLRender.attach(null, null);
    }

    /**
     * The clock moves before the frame, so the frame step sees the elapsed time.
     */
    private void frameAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        GLRender.drawFrame(null);
    }

    @Test
    public void valueFollowsElapsedTimeAndEndsExactlyOnTheEndValue() {
        // From 0 to 100 over 300 ms.
        GLTimer timer = GLTimer.create(0.0f, 100.0f, 300L, recorder());
        timer.start();

        frameAfter(150);
        // 150 of 300 ms: the value is halfway, 50, while getTargetValue reads 0.5, that same
        // 150/300.
        assertEquals(50.0f, timer.getCurrentValue(), 0.01f);
        assertEquals(0.5f, timer.getTargetValue(), 0.001f);
        assertTrue(timer.isRunning());

        // 350 ms in total is past 300, so the timer stops and lands on exactly 100, with no
        // tolerance.
        frameAfter(200);
        assertFalse(timer.isRunning());
        assertEquals(100.0f, timer.getCurrentValue(), 0.0f);

        frameAfter(100);
        // A frame after the end adds nothing: start, two updates and the end; calls.get(1), the
        // first update, is not checked.
        assertEquals(4, calls.size());
        assertEquals("start 0.0", calls.get(0));
        assertEquals("50.0->100.0", calls.get(2));
        assertEquals("end 100.0", calls.get(3));
    }

    @Test
    public void cancelStopsUpdatesWithoutAnEnd() {
        // From 1 to 0 over 200 ms; after 50 ms the value is 1 − 50/200 = 0.75.
        GLTimer timer = GLTimer.create(1.0f, 0.0f, 200L, recorder());
        timer.start();
        frameAfter(50);
        timer.cancel();
        frameAfter(300);

        assertFalse(timer.isRunning());
        assertEquals(0.75f, timer.getCurrentValue(), 0.01f);
        // 300 ms more, well past the 200 ms duration, adds neither an update nor an end: only the
        // start and the 50 ms update remain.
        assertEquals(2, calls.size());
    }
}
