/*
 * Sends requests through the shared HttpManager queue to a local server and records the listener
 * callbacks. A 200 reply is expected in onResponse with its UTF-8 text intact, and a 404 as an
 * HttpError whose message contains the status.
 */
package com.galvano.browser.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests queued on HttpManager reach the server and come back through the listener. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private final LocalServer server = new LocalServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records one request's outcome. The latch opens on an error, or on finish once a body has
     * arrived, so a finish with no body keeps the test waiting for onError or the timeout.
     */
    private static class Recorder extends HttpMsg.ResponseListener {
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        HttpError error;

        @Override
        public void onResponse(int requestId, HashMap<String, String> headers, int statusCode, String text) {
            body = text;
        }

        @Override
        public void onError(HttpError e) {
            error = e;
            done.countDown();
        }

        @Override
        public void onFinish() {
            // Counts down only when a body came, leaving the failure case to be settled by
            // onError.
            if (body != null) {
                done.countDown();
            }
        }
    }

    @Test
    public void textReplyReachesTheListenerAndAFailedStatusIsAnError() throws Exception {
        String base = server.start();
        // The body contains a non-ASCII character and the content type names utf-8, so the
        // equality check below also tests that decoding honours the charset.
        server.put("/suggest", "application/json; charset=utf-8", "[\"a\",[\"ä one\"]]".getBytes(StandardCharsets.UTF_8));

        Recorder ok = new Recorder();
        HttpMsg msg = new HttpMsg(base + "/suggest");
        msg.setListener(ok);
        HttpManager.getInstance().enqueue(msg);
        assertTrue(ok.done.await(10, TimeUnit.SECONDS));
        assertEquals("[\"a\",[\"ä one\"]]", ok.body);
        assertNull(ok.error);

        Recorder missing = new Recorder();
        // No content or handler is registered for this path, and the assertion below expects the
        // failure message to contain 404.
        HttpMsg msg2 = new HttpMsg(base + "/nothing");
        msg2.setListener(missing);
        HttpManager.getInstance().enqueue(msg2);
        assertTrue(missing.done.await(10, TimeUnit.SECONDS));
        assertNull(missing.body);
        assertTrue(missing.error.getMessage().contains("404"));
    }
}
