/*
 * Starts KBrowserService with an action intent through Robolectric's service controller and checks
 * each action's effect. SET_CHANNEL changes the install channel and schedules a repeating daily
 * wake-up alarm whose intent comes back to the service with the copy-to-open action.
 * UPLOAD_APP_EXIST runs with the browser listed as a running process and copy-to-open off; it
 * posts an active record to the stats server, and then the service stops itself. The stats server
 * belongs to StatsTestApp, and teardown stops it and turns copy-to-open back on.
 */
package com.galvano.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.env.AppChannel;
import com.galvano.browser.screen.Screen;

import java.util.Collections;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The actions KBrowserService handles, and the daily alarm each of them arms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StatsTestApp.class)
public class KBrowserServiceTest {
    /**
     * Test application, the context for preferences, the channel and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StatsTestApp.server.stop();
        AppPreferences.getInstance(app).setCopyToOpen(true);
    }

    private KBrowserService start(Intent intent) {
        // Creates the service and delivers one start command with start ID 1, as the system would.
        return Robolectric.buildService(KBrowserService.class, intent.setClass(app, KBrowserService.class))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void setChannelSetsTheInstallChannelAndArmsTheDailyAlarm() {
        String before = AppChannel.getChannel(app);
        KBrowserService service = start(new Intent("SET_CHANNEL").putExtra("UTM_SOURCE", "google-play"));
        assertEquals("2000000", AppChannel.getChannel(app));
        // Puts back the channel read before, so later tests see the original value.
        start(new Intent("SET_CHANNEL").putExtra("UTM_SOURCE", before));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval is exactly one day, 86400000 ms.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        long day = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The first trigger falls between 23 and 24 hours from now, leaving room for time spent in
        // the test.
        assertTrue(day > 23 * 60 * 60 * 1000L && day <= 24 * 60 * 60 * 1000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.galvano.intent.action.copy_to_open", fired.getAction());
        assertEquals(KBrowserService.class.getName(), fired.getComponent().getClassName());
        // The alarm fires a service intent, so the service handles the action itself.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
    }

    @Test
    public void uploadAppExistReportsThatTheBrowserRunsAndStopsWithoutCopyToOpen() throws Exception {
        // Answers every stats upload with an empty 200 so the upload succeeds.
        StatsTestApp.server.handle("/stats", r -> new LocalServer.Response(200, "text/plain", new byte[0]));
        AppPreferences.getInstance(app).setCopyToOpen(false);
        // A running process named after the app's own package is what lets the report say the
        // browser runs.
        ActivityManager.RunningAppProcessInfo browser = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 4242, new String[] {app.getPackageName()});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(browser));

        KBrowserService service = start(new Intent("UPLOAD_APP_EXIST"));
        // Lets the upload finish before the records are read.
        Screen.settle();

        Map<String, String> active = null;
        // If several active-table records were sent, the last one is checked.
        for (String record : StatsTestApp.records()) {
            if (record.startsWith("table=xpbrowser_active&")) {
                active = StatsTestApp.fields(record);
            }
        }
        assertEquals("3", active.get("action"));
        assertEquals("211", active.get("browsing_time"));
        // With copy-to-open off the service stops itself after reporting.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
