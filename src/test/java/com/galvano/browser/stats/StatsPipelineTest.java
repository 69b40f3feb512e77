/*
 * Checks that usage events travel XPAgent's pipeline to the local stats server that StatsTestApp
 * runs, and what each request carries. The first test flips the privacy screen's switch and looks
 * for the resulting record among everything the app recorded. The second makes the server fail so
 * a reported record stays in the cache folder, adds 200 old records beside it, then lets the
 * server succeed and checks what one batch upload sends and prunes. Both handlers read the reply
 * status from a shared array, so a test can change the server's answer while it runs.
 */
package com.galvano.browser.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.StatsTestApp;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;
import com.galvano.toolkit.ToolkitActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Usage events go through XPAgent's pipeline to the stats server, at once or in batches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StatsTestApp.class)
public class StatsPipelineTest {
    /**
     * A one-element array, because the handler lambdas can only capture effectively final
     * variables but still need to see later changes; the first test keeps the starting 200.
     */
    private final int[] status = {200};

    @After
    public void tearDown() {
        // The server belongs to StatsTestApp, not to this class, so it is stopped after every test
        // whatever the outcome.
        StatsTestApp.server.stop();
    }

    @Test
    public void privacySwitchReachesTheStatsServerWithItsParameters() throws Exception {
        // Each /stats request gets the status currently in status[0] and an empty body.
        StatsTestApp.server.handle("/stats", r -> new LocalServer.Response(status[0], "text/plain", new byte[0]));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolkitActivity.class)
                .putExtra(ToolkitActivity.EXTRA_LAYOUT_ID, R.layout.setting_privacy_activity);
        ToolkitActivity activity = Robolectric.buildActivity(ToolkitActivity.class, intent).setup().get();
        // A single click turns the switch off; settle then runs the background queues that carry
        // the event to the server.
        activity.findViewById(R.id.using_infor_and_crash_data_switch).performClick();
        Screen.settle();

        assertFalse(BrowserSettingsModel.getInstance().isJoinUe());
        Map<String, String> switched = null;
        // The last record whose categories field is 32 wins; if none matches, switched stays null
        // and the first assertEquals fails with a NullPointerException.
        for (String record : StatsTestApp.records()) {
            Map<String, String> fields = StatsTestApp.fields(record);
            if ("32".equals(fields.get("categories"))) {
                switched = fields;
            }
        }
        assertEquals("xpbrowser_setting_new", switched.get("table"));
        assertEquals("2", switched.get("action"));
        assertEquals("off", switched.get("result"));
        assertEquals("138", switched.get("prodid"));
        assertTrue(Long.parseLong(switched.get("createtime")) > 0);
    }

    @Test
    public void keptRecordsAreUploadedOnceTheServerTakesThemAndTheOldestArePruned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server refuses from the start, so the report's upload fails and the record is kept
        // on disk.
        status[0] = 500;
        StatsTestApp.server.handle("/stats", r -> new LocalServer.Response(status[0], "text/plain", new byte[0]));
        StatsTestApp.setWifi(context, true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "5");
        StatsReporter.report("xpbrowser_menu", params);
        Screen.settle();
        // Kept records are files under files/xpagent_cache/1, one file each.
        File kept = new File(context.getFilesDir(), "xpagent_cache/1");
        assertEquals(1, kept.list().length);

        // A batch while the server fails keeps the record.
        StatsTestApp.connectivityChange(context);
        // Index 1 is the second request the server saw, the first being the report's own failed
        // upload; the batch is named for wifi because setWifi turned it on.
        assertTrue(StatsTestApp.server.requests().get(1).query.startsWith("batch=xpbrowser_batch_wifi&"));
        assertEquals(1, kept.list().length);

        // 200 records kept from a month ago: at 200 the oldest 50 go before the next upload.
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        for (int i = 0; i < 200; i++) {
            // Names start with the timestamp, so name order is age order: record 0 is the oldest,
            // and the folder now holds 201 files.
            Files.write(new File(kept, (monthAgo + i) + "_" + i).toPath(), ("table=old&n=" + i).getBytes());
        }
        status[0] = 200;
        // Requests from here on belong to the successful upload.
        int before = StatsTestApp.server.requests().size();
        StatsTestApp.connectivityChange(context);

        assertEquals(0, kept.list().length);
        List<String> uploaded = new ArrayList<String>();
        for (LocalServer.Request request : StatsTestApp.server.requests().subList(before, StatsTestApp.server.requests().size())) {
            uploaded.addAll(Arrays.asList(request.bodyText().split("\n")));
        }
        // 201 kept minus the 50 oldest pruned leaves 151: old records n=50 to n=199, then the menu
        // record, the newest, at index 150.
        assertEquals(151, uploaded.size());
        assertEquals("table=old&n=50", uploaded.get(0));
        assertEquals("xpbrowser_menu", StatsTestApp.fields(uploaded.get(150)).get("table"));
    }
}
