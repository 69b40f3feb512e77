/*
 * Feeds hand-built HTTP responses to an UpdateInqure's onSucceeded and checks what its result
 * listener receives. A gzip body is expected to be inflated only when Content-Encoding is exactly
 * "gzip", and a plain body to parse as it is. A mislabelled encoding or a non-200 status is
 * expected to report failure with a null response. inqure() builds a fresh inquiry for every call,
 * but the two fields its listener writes stay between calls, so each group of assertions reads the
 * outcome of the call just before it.
 */
package com.galvano.browser.data_manage.manager.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update service's reply: gzip only for Content-Encoding "gzip", failures as no result. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInqureTest {
    /**
     * The "data" field holds a JSON string escaped twice, once for Java and once inside the JSON,
     * so the parsed data is expected to be the text {"a":1}.
     */
    private static final String REPLY = "{\"status\":1,\"ver\":\"7\",\"flag\":0,\"data\":\"{\\\"a\\\":1}\"}";

    private boolean result;
    private UpdateInqure.UpdateResponse response;

    private UpdateInqure inqure() {
        IUpdateHandler handler = new IUpdateHandler() {
            public void requestUpdate() { }
            public void onVersionReceived(String version) { }
            public void onUpdateData(String version, String data) { }
            public void onUpdateError() { }
            // The type index the handler reports; the first case expects response.handlerType to
            // equal this 6.
            public int getTypeIndex() { return 6; }
        };
        return new UpdateInqure(handler, (ok, r) -> { result = ok; response = r; });
    }

    /**
     * Builds a response with the given status and body. A null encoding leaves the
     * Content-Encoding header out entirely, which is the plain case.
     */
    private static BasicHttpResponse reply(int status, byte[] body, String encoding) {
        BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        r.setEntity(new ByteArrayEntity(body));
        if (encoding != null) {
            r.addHeader("Content-Encoding", encoding);
        }
        return r;
    }

    @Test
    public void gzipAndPlainRepliesParseOtherRepliesFail() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(REPLY.getBytes(StandardCharsets.UTF_8));
        }

        inqure().onSucceeded(6, reply(200, zipped.toByteArray(), "gzip"));
        assertTrue(result);
        assertEquals(1, response.status);
        assertEquals("7", response.version);
        assertEquals("{\"a\":1}", response.data);
        assertEquals(6, response.handlerType);

        inqure().onSucceeded(6, reply(200, REPLY.getBytes(StandardCharsets.UTF_8), null));
        assertTrue(result);
        assertEquals("7", response.version);

        // The same gzip bytes labelled "x-gzip" are expected to fail, since only the exact value
        // "gzip" leads to inflation.
        inqure().onSucceeded(6, reply(200, zipped.toByteArray(), "x-gzip"));
        assertFalse(result);
        assertNull(response);

        // A 500 status fails even though the body itself is valid.
        inqure().onSucceeded(6, reply(500, REPLY.getBytes(StandardCharsets.UTF_8), null));
        assertFalse(result);
        assertNull(response);
    }
}
