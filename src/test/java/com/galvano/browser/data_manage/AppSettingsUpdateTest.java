/*
 * Starts a LocalServer that answers /data/update and points the app's data_update_url meta-data at
 * it. It then runs the update check on task thread 2 and, after settling, checks three things: one
 * multipart request was sent, the adblock setting was flipped to the downloaded value, and the
 * version stored for night_mode moved up by one. The server is stopped after each test.
 */
package com.galvano.browser.data_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.data_manage.manager.update.UpdateManager;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.task.TaskExecutor;

import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update service's app settings (type 6) are downloaded, applied to the settings and versioned. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsUpdateTest {
    private final LocalServer server = new LocalServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void remotePhaseAppliesDownloadedSettings() throws Exception {
        Screen.settle();
        String local = DataManager.getInstance().getVerManager().getVersion("night_mode");
        // The expected version is the local one plus one, or 1 when none is recorded; for example,
        // "4" becomes "5".
        final String newVersion = String.valueOf(local == null ? 1 : Integer.parseInt(local) + 1);
        // The opposite of the current value, so that applying the download makes a visible change.
        final boolean adblock = !BrowserSettingsModel.getInstance().isAdBlock();
        // The service answers for the type and version the client sends.
        server.handle("/data/update", request -> {
            String body = request.bodyText();
            // Replies status 0 (no update) unless the request body contains both the key and the
            // current version, with "0" used when none is recorded.
            if (!body.contains("night_mode") || !body.contains(local == null ? "0" : local)) {
                return new LocalServer.Response(200, "application/json", "{\"status\":0}".getBytes());
            }
            // The quotes are escaped because these settings travel as a JSON string inside the
            // reply's data field.
            String settings = "{\\\"SafeSetting\\\":{\\\"adblock_enable\\\":" + adblock + "}}";
            String reply = "{\"status\":1,\"ver\":\"" + newVersion + "\",\"flag\":0,\"data\":\"" + settings + "\"}";
            return new LocalServer.Response(200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        });
        // server.start() returns the base address that the endpoint path is appended to.
        Screen.setMetaData("data_update_url", server.start() + "/data/update");

        // The remote phase's update check, as DataManager runs it on the data thread.
        TaskExecutor.post(2, () -> {
            UpdateManager.getInstance().notifyLocalVersions();
            UpdateManager.getInstance().requestAllUpdates();
        });
        Screen.settle();

        // The whole check must go out as a single request.
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0).header("Content-Type").startsWith("multipart/form-data"));
        assertEquals(adblock, BrowserSettingsModel.getInstance().isAdBlock());
        assertEquals(newVersion, DataManager.getInstance().getVerManager().getVersion("night_mode"));
    }
}
