/*
 * Shows the search notification and reads it back by id 1001 from the shadowed
 * NotificationManager. It checks that the notification's channel exists in the manager, and it
 * checks the notification's custom layout and ongoing flag. It also checks that the tap
 * PendingIntent starts BrowserActivity with the notification-bar search action.
 */
package com.galvano.browser.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ongoing search notification and the search it opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class SearchNotificationTest {

    @Test
    public void shownOnItsChannelAndItsTapOpensTheBrowserForASearch() {
        Application app = RuntimeEnvironment.getApplication();
        SearchNotification.show();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals("search", notification.getChannelId());
        // Reading the channel back from the manager shows that "search" was actually created, not
        // only named on the notification; getNotificationChannel returns null for an unknown id.
        assertEquals(manager.getNotificationChannel("search").getId(), notification.getChannelId());
        assertEquals(R.layout.notification_search_view_black, notification.contentView.getLayoutId());
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Robolectric's PendingIntent shadow keeps the wrapped Intent, so its action and target
        // class can be checked.
        Intent search = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR", search.getAction());
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
    }
}
