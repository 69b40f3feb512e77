package com.dralelix.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.StatsTestApp;
import com.galvano.browser.screen.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The support client's rules, with a sampling file of the test's own: a table's probability keeps
 * or drops this device by its bucket; a record not sent is kept, and the batch sends those that
 * must be reported on any network, the others on Wi-Fi only.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportClientRulesTest {
    private final LocalServer server = new LocalServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SupportEngine engine = new SupportEngine();

    @Before
    public void setUp() throws Exception {
        String url = server.start() + "/stats";
        server.handle("/stats", r -> new LocalServer.Response(200, "text/plain", new byte[0]));
        Screen.setMetaData("stats_server_url", url);
        Files.write(new File(context.getFilesDir(), "test_sampling.dat").toPath(), ("t0.probability=0\n"
                + "t50.probability=50\nt60.probability=60\nwifi_only.batch=1\ntopic.1=wifi_batch\n").getBytes());
        // Bucket 8 (the install id's first hex digit); the agent of the application's start may be
        // making its id at the same time.
        synchronized (ChannelUtils.class) {
            context.getSharedPreferences("xpagent", Context.MODE_PRIVATE).edit().putString("pid", "8-test").commit();
        }
        engine.init(new ISupportContext() {
            public String getConfigKey() { return ""; }
            public Context getContext() { return context; }
            public Boolean isDebug() { return false; }
            public KSupportEnv.Environment getEnvironment() { return new TestEnvironment(); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> tables() throws Exception {
        List<String> tables = new ArrayList<String>();
        for (LocalServer.Request request : server.requests()) {
            tables.add(StatsTestApp.fields(request.bodyText()).get("table"));
        }
        return tables;
    }

    @Test
    public void probabilityKeepsOrDropsATableByTheDeviceBucket() throws Exception {
        StatsTestApp.setWifi(context, true);
        new ReportRequest(engine, "t0", false).send();
        new ReportRequest(engine, "t50", false).send();
        new ReportRequest(engine, "t60", false).send();
        new ReportRequest(engine, "t0", true).send();
        Screen.settle();

        // 50 % reaches buckets 0 to 7, 60 % 0 to 9; 0 % none; a record that must be reported skips
        // sampling. What sampling drops is not kept either.
        List<String> expected = new ArrayList<String>();
        expected.add("t60");
        expected.add("t0");
        assertEquals(expected, tables());
        assertEquals(0, ReportFiles.countFiles(context, 1, "test_cache"));
    }

    @Test
    public void keptRecordsThatMustBeReportedGoOnMobileTheWifiOnlyOnesWaitForWifi() throws Exception {
        StatsTestApp.setWifi(context, false);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < 30; i++) {
            new ReportRequest(engine, "wifi_only", false).send();
        }
        new ReportRequest(engine, "must", true).send();
        Screen.settle();
        StatsTestApp.setWifi(context, false);
        new ReportRequest(engine, "wifi_only", false).send();
        StatsTestApp.connectivityChange(context);
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0).query.startsWith("batch="));
        assertEquals("must", StatsTestApp.fields(server.requests().get(0).bodyText()).get("table"));
        assertEquals(0, ReportFiles.countFiles(context, 0, "test_cache"));
        assertEquals(31, ReportFiles.countFiles(context, 1, "test_cache"));

        // 31 kept records start a batch before the interval is up.
        StatsTestApp.setWifi(context, true);
        StatsTestApp.connectivityChange(context);
        assertEquals(0, ReportFiles.countFiles(context, 1, "test_cache"));
        LocalServer.Request batch = server.requests().get(1);
        assertTrue(batch.query.startsWith("batch=wifi_batch&"));
        assertEquals("wifi_only", StatsTestApp.fields(batch.bodyText().split("\n")[0]).get("table"));
    }

    /** The browser's intervals and limits, with the test's sampling file and folders. */
    static class TestEnvironment implements KSupportEnv.Environment {
        public String getDataFile() { return "xpagent_env.dat"; }
        public String getSamplingFile() { return "test_sampling.dat"; }
        public String getPrefsName() { return "test_support"; }
        public long getWifiInterval() { return 30 * 60 * 1000L; }
        public long getMobileInterval() { return 2 * 60 * 60 * 1000L; }
        public String getCacheDirName() { return "test_cache"; }
        public int getMaxFileCount() { return 200; }
        public int getPruneCount() { return 50; }
    }
}
