package com.galvano.browser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galvano.browser.data_manage.Pipeline;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    private static ImageRequest<Bitmap> load(String url) throws InterruptedException {
        final ImageRequest<Bitmap> request = new ImageRequest<Bitmap>(url);
        final CountDownLatch done = new CountDownLatch(1);
        ImageLoader.getInstance(RuntimeEnvironment.getApplication()).load(request, new LoadListener<Bitmap>() {
            @Override
            public void onLoadSuccess(ImageRequest<Bitmap> r) {
                done.countDown();
            }

            @Override
            public void onLoadFail(ImageRequest<Bitmap> r, Exception e) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return request;
    }

    @Test
    public void downloadsOnceThenServesFromCache() throws Exception {
        Pipeline.settle();
        server.serveFolder(new File("src/main/assets/speeddial"));
        String url = server.start() + "/google.png";

        ImageRequest<Bitmap> first = load(url);
        assertFalse(first.isFromCache());
        assertEquals(64, first.getData().getWidth());

        ImageRequest<Bitmap> second = load(url);
        assertTrue(second.isFromCache());
        assertSame(first.getData(), second.getData());

        ImageLoader.clearCache();
        ImageRequest<Bitmap> third = load(url);
        assertTrue(third.isFromCache());
        assertEquals(64, third.getData().getWidth());

        assertEquals(1, server.requests().size());
    }
}
