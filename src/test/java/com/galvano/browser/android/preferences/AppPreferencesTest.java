package com.galvano.browser.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvano.browser.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The copy-to-open switch is stored and announced on the tab channel KBrowserService listens on. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void copyToOpenIsStoredAndPostedOnTheTabChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both names keep a singleton over the context of the test that made it first; in one
        // process they share the file, here each test has its own: start both from this test's.
        for (Class<?> name : new Class<?>[] {AppPreferences.class, com.galvano.browser.utils.AppPreferences.class}) {
            java.lang.reflect.Field instance = name.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        final List<Object> seen = new ArrayList<Object>();
        NotificationService.Listener listener = new NotificationService.Listener() {
            @Override
            public void notify(int channel, Object msg, Object content) {
                if (msg == "copy_to_open_status") {
                    seen.add(content);
                }
            }
        };
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_TAB, listener);
        try {
            AppPreferences.getInstance(context).setCopyToOpen(false);
            assertFalse(com.galvano.browser.utils.AppPreferences.get(context).isCopyToOpen());
            AppPreferences.getInstance(context).setCopyToOpen(true);
            assertTrue(AppPreferences.getInstance(context).isCopyToOpen());
            assertEquals(2, seen.size());
            assertEquals(Boolean.FALSE, seen.get(0));
            assertEquals(Boolean.TRUE, seen.get(1));
        } finally {
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_TAB, listener);
        }
    }
}
