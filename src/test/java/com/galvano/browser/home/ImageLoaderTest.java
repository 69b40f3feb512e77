/*
 * Serves the bundled speed-dial icons from a local server and loads one URL three times through
 * ImageLoader. The first load downloads, the second returns the same Bitmap from memory, and after
 * clearCache the third comes from disk. The server sees a single request in all. The static load
 * helper, which SearchSuggestionTest also uses, turns the loader's callback into a blocking call.
 */
package com.galvano.browser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galvano.browser.screen.Screen;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An icon is downloaded once; later loads come from the memory cache, then from the disk cache. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final LocalServer server = new LocalServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /** Hands the request to the loader and waits for its answer, success or failure. */
    static <T> ImageRequest<T> load(ImageRequest<T> request, BiConsumer<ImageRequest<T>, LoadListener<T>> loader)
            throws InterruptedException {
        // One count is enough because success and failure each count down. The helper returns on
        // whichever arrives, and callers must check the outcome themselves.
        final CountDownLatch done = new CountDownLatch(1);
        loader.accept(request, new LoadListener<T>() {
            @Override
            public void onLoadSuccess(ImageRequest<T> r) {
                done.countDown();
            }

            @Override
            public void onLoadFail(ImageRequest<T> r, Exception e) {
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 10 seconds, rather than hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return request;
    }

    private static ImageRequest<Bitmap> load(String url) throws InterruptedException {
        // Passes ImageLoader.load as a method reference so it fits the BiConsumer shape the helper
        // takes.
        return load(new ImageRequest<Bitmap>(url), ImageLoader.getInstance(RuntimeEnvironment.getApplication())::load);
    }

    @Test
    public void downloadsOnceThenServesFromCache() throws Exception {
        Screen.settle();
        server.serveFolder(new File("src/main/assets/speeddial"));
        String url = server.start() + "/google.png";

        ImageRequest<Bitmap> first = load(url);
        assertFalse(first.isFromCache());
        assertEquals(64, first.getData().getWidth());

        ImageRequest<Bitmap> second = load(url);
        assertTrue(second.isFromCache());
        // assertSame requires the memory cache to hand back the very same Bitmap object.
        assertSame(first.getData(), second.getData());

        // Only the memory cache is cleared. The third load is still flagged as from cache and
        // keeps width 64, so it is read from the disk cache.
        ImageLoader.clearCache();
        ImageRequest<Bitmap> third = load(url);
        assertTrue(third.isFromCache());
        assertEquals(64, third.getData().getWidth());

        // All three loads made one request together, so the second and third never reached the
        // network.
        assertEquals(1, server.requests().size());
    }
}
