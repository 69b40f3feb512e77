package com.galvano.browser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.screen.BrowserActivity;

import com.galvano.browser.task.TaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the main screen as the system does and plays the web engine's part: under Robolectric a
 * WebView loads nothing and calls no client, so a test calls the clients the program set.
 */
final class Engine {
    private Engine() {
    }

    /** The screen the last start made, to take it through its lifecycle. */
    static ActivityController<BrowserActivity> screen;

    static MainController start() {
        screen = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = screen.get();
        // The screen finishes its start from its first frames, which Robolectric does not draw.
        View screen = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++) {
            screen.draw(frame);
            idle();
        }
        return activity.getController();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EngineWebViewShadow shadow(WebView view) {
        return Shadow.extract(view);
    }

    /** The engine's callbacks for one page load, in the order a WebView makes them. */
    static void page(WebView view, String url, String title) {
        EngineWebViewShadow engine = shadow(view);
        engine.getWebViewClient().onPageStarted(view, url, null);
        engine.getWebChromeClient().onProgressChanged(view, 60);
        engine.getWebViewClient().doUpdateVisitedHistory(view, url, false);
        engine.titles.put(url, title);
        engine.getWebChromeClient().onReceivedTitle(view, title);
        engine.getWebChromeClient().onProgressChanged(view, 100);
        engine.getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Waits for the database work queued so far, then for what it posted back. */
    static void waitForDatabase() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        DatabaseManager.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        idle();
    }

    /** Waits for the work queued so far on the TaskExecutor's background queue, then for what it posted back. */
    static void waitForBackground() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        idle();
    }
}
