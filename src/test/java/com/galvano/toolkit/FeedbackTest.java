/*
 * Sends feedback end to end against a LocalServer. The feedback URL meta-data points at the
 * server, and the settings screen is opened over the main screen. The form is then filled and
 * submitted, and the recorded request is parsed. The body is read as ISO-8859-1 so each byte maps
 * to one char and the zipped log part turns back into the same bytes. The server is stopped in
 * finally so a failed assertion does not leave it running.
 */
package com.galvano.toolkit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

/** Feedback, opened from the settings screen, posted to the feedback server with the logs. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void sendingPostsTheFormWithZippedLogsAndCloses() throws Exception {
        LocalServer server = new LocalServer();
        String base = server.start();
        try {
            // The server answers /feedback with a plain ok body.
            server.put("/feedback", "text/plain", "ok".getBytes(ISO_8859_1));
            Screen.setMetaData("feedback_upload_url", base + "/feedback");
            // A fixed device id, expected back as the uuid form part.
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            Activity main = Screen.start();
            Activity a = Toolkit.start(main, 3, R.layout.setting_activity).get();
            a.findViewById(R.id.setting_feedback).performClick();

            ((EditText) a.findViewById(R.id.feedback_email)).setText("me@mail.test");
            ((EditText) a.findViewById(R.id.feedback_content)).setText("Pages load slowly");
            a.findViewById(R.id.feedback_submit).performClick();
            // The submit button can no longer be found, which shows the feedback page closed on
            // the tap, before the upload is seen.
            assertNull(a.findViewById(R.id.feedback_submit));

            LocalServer.Request request = first(server);
            assertEquals("POST", request.method);
            String body = new String(request.body, ISO_8859_1);
            assertEquals("Pages load slowly", part(body, "content"));
            assertEquals("me@mail.test", part(body, "contact"));
            assertEquals("a1b2c3", part(body, "uuid"));
            assertEquals("yes", part(body, "havelog"));
            List<String> names = new ArrayList<String>();
            // The log part is a zip. Its entry names are collected, and dinfo.log must be one of
            // them.
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part(body, "log").getBytes(ISO_8859_1)));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
            assertTrue(names.toString(), names.contains("dinfo.log"));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls every 20 ms, up to 1000 times (about 20 seconds), because the upload does not arrive
     * within the click. get(0) fails if nothing arrived.
     */
    private static LocalServer.Request first(LocalServer server) throws InterruptedException {
        for (int i = 0; i < 1000 && server.requests().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return server.requests().get(0);
    }

    /** The value of the named part of a multipart body. */
    private static String part(String body, String name) {
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }
}
