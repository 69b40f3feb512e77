/*
 * Checks that the shared MemoryCacheManager sizes bitmaps by their bytes. Each 400×400 ARGB_8888
 * bitmap takes 640,000 bytes, about 1.28 MB for the pair, so adding the second evicts the first
 * while the small string entry stays.
 */
package com.galvano.browser.home.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The memory cache holds about 1 MB of pictures, counted by their bytes. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCacheManagerTest {

    @Test
    public void picturesAreCountedByTheirBytes() {
        MemoryCacheManager cache = MemoryCacheManager.getInstance();
        // Empties the singleton first, because entries left by other tests would change what gets
        // evicted.
        cache.clear();
        cache.put("first", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        cache.put("text", "kept");
        cache.put("second", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

        assertNull(cache.get("first"));
        assertNotNull(cache.get("second"));
        assertNotNull(cache.get("text"));
    }
}
