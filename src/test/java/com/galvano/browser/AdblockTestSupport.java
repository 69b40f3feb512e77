package com.galvano.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.galvano.browser.screen.BrowserActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import antivirus.privatebrowsing.adblock.WhiteListDb;
import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;
import kk.cc.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;

/** Starts the main screen and waits until the ad-block rules it loads are in place. */
final class AdblockTestSupport {

    private AdblockTestSupport() {
    }

    /**
     * Robolectric draws no frames: each draw of the decor view stands for one, which runs the
     * start's first-draw steps (the controller's lazy init makes the blocker and loads the rules).
     */
    static BrowserActivity startBrowser() throws InterruptedException {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        for (int i = 0; i < 3 && activity.getController().getCurrentTab() == null; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loader hands the bundled file to the downloader, which copies it and queues a reload.
        await(LoadAdFilterTask.getInstance().handler);
        await(AdblockFileDownloader.getInstance().handler);
        await(LoadAdFilterTask.getInstance().handler);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The blocker reads the whitelist when it is made, so the screen is started again after. */
    static BrowserActivity startBrowserWithWhitelisted(String host) throws InterruptedException {
        startBrowser();
        ContentValues values = new ContentValues();
        values.put("host", host);
        WhiteListDb.getInstance().getWritableDatabase().insert("whitelist", null, values);
        return startBrowser();
    }

    private static void await(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
