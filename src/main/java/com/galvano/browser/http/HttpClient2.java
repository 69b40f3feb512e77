/*
 * Sends a GET or POST with 15-second timeouts and gzip accepted, and rejects any status outside
 * 200 to 299. It keeps the first value of each header, reads the whole body into memory and hands
 * it to the listener as bytes or decoded text, depending on the response type. The connection is
 * disconnected on every path.
 */
package com.galvano.browser.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Runs one {@link HttpMsg} over HttpURLConnection and hands the body to its listener. It keeps no
 * state between requests, so the HttpManager workers share one instance.
 */
public class HttpClient2 {
    /**
     * Milliseconds, set once for connecting and once for each read.
     */
    private static final int TIMEOUT = 15000;

    public void execute(HttpMsg msg) throws HttpError {
        send(msg);
    }

    /**
     * A status outside 2xx, a bad URL or an I/O error throws HttpError and calls no listener. A
     * message canceled meanwhile gets no response callback.
     */
    public void send(HttpMsg msg) throws HttpError {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and becomes HttpError
            // below.
            conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any method other than POST goes out as GET.
            conn.setRequestMethod(msg.getMethod() == HttpMsg.RequestMethod.POST ? "POST" : "GET");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // The request is made here, so a connection or send failure surfaces from this call.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpError("HTTP " + status + " " + msg.getUrl());
            }
            HashMap<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped, and a header with several
                // values keeps only its first.
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            InputStream in = conn.getInputStream();
            // The body is unzipped only when the reply's Content-Encoding is gzip, in any letter
            // case.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            HttpMsg.HttpMsgListener listener = msg.getListener();
            // The body is read in full before the cancel check, so a canceled message still
            // downloads it.
            if (listener == null || msg.isCanceled()) {
                return;
            }
            if (msg.getResponseType() == HttpMsg.ResponseType.BINARY) {
                listener.onBinaryResponse(msg.getId(), headers, status, body);
            } else {
                // An unknown charset name makes new String throw UnsupportedEncodingException, an
                // IOException, which turns into HttpError.
                listener.onTextResponse(msg.getId(), headers, status, new String(body, charsetOf(conn.getContentType())));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new HttpError(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // substring(8) drops the 8 letters of "charset=", e.g. "text/html;
                    // charset=\"gbk\"" gives gbk.
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        // UTF-8 is used when there is no Content-Type or it has no charset part.
        return "UTF-8";
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read reports the end of the stream with -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
