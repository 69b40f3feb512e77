/*
 * Tests TaskExecutor's numbered queues under Robolectric. Queue 0 is expected to post onto the
 * main looper and run its tasks by delay, while queues 1 to 3 each use one background thread and
 * keep posting order within the queue. The main looper only runs work when the test idles it, so
 * queue 0 is driven by the clock, and the background queues are waited on through a latch.
 * tearDown calls TaskExecutor.shutdown after every test.
 */
package com.galvano.browser.task;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The numbered queues the browser hands its work to. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @After
    public void tearDown() {
        TaskExecutor.shutdown();
    }

    @Test
    public void queueZeroRunsOnTheMainLooperByDelay() {
        final List<String> order = new ArrayList<>();
        // The 200 ms task is posted first and the undelayed one last, so the order they run in
        // shows delay rather than posting order.
        TaskExecutor.postDelayed(0, () -> order.add("late"), 200);
        TaskExecutor.postDelayed(0, () -> order.add("early"), 100);
        TaskExecutor.post(0, () -> order.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
        // No task runs inside post itself; each waits until the test idles the looper.
        assertTrue(order.isEmpty());

        // Idling 150 ms runs the undelayed task and the 100 ms one. The 200 ms task is still 50 ms
        // off, so the next 100 ms brings it in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(asList("main", "early"), order);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(asList("main", "early", "late"), order);
    }

    @Test
    public void otherQueuesRunInOrderEachOnItsOwnThread() throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
        // Six tasks, three queues times two. The latch lets the test wait up to 5 seconds for the
        // background threads.
        final CountDownLatch done = new CountDownLatch(6);
        for (int q = 1; q <= 3; q++) {
            for (int n = 0; n < 2; n++) {
                final String name = q + ":" + n;
                TaskExecutor.post(q, () -> {
                    order.add(name);
                    threads.add(Thread.currentThread());
                    done.countDown();
                });
            }
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // Six tasks ran on exactly three distinct threads, none of them the main looper's.
        assertEquals(3, threads.size());
        assertFalse(threads.contains(Looper.getMainLooper().getThread()));
        // Only order within one queue is checked: q:0 before q:1. Order across queues is left
        // free.
        for (int q = 1; q <= 3; q++) {
            assertTrue(order.indexOf(q + ":0") < order.indexOf(q + ":1"));
        }
    }
}
