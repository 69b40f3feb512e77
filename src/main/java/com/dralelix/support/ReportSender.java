/*
 * Turns a table and its parameters into a URL-encoded form body and posts it over
 * HttpURLConnection. Callers set the table and the parameters, then call send with a
 * RequestConfig, which gives the server address, the debug flag and the timeout. encode, escape
 * and post are static and package-visible, so ReportRequest (for cached records) and
 * ReportUploader (for batches) share the same encoding and posting.
 */
package com.dralelix.support;

import android.content.Context;
import android.util.Log;

import com.dralelix.support.base.RequestConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends one record of a table to the stats server as a form post.
 */
public class ReportSender {

    private String table;

    private HashMap<String, String> params;

    /**
     * The context is not used; send takes all it needs from the config.
     */
    public ReportSender(Context context) {
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * True when the server answers 2xx. Without a server address nothing is sent.
     */
    public boolean send(RequestConfig config) throws IOException {
        if (config.getServerUrl().isEmpty()) {
            return false;
        }
        String body = encode(table, params);
        if (config.isDebug()) {
            Log.d("KSupportClient", "send: " + body);
        }
        return post(config.getServerUrl(), body, config.getTimeout());
    }

    /**
     * A record as form data: the table first, then the parameters by name, e.g.
     * "table=xpbrowser_menu&action=1&page=2". Null values are sent empty.
     */
    static String encode(String table, Map<String, String> params) {
        StringBuilder body = new StringBuilder("table=").append(escape(table));
        if (params != null) {
            // The TreeMap sorts entries by name, so the same parameters always give the same body;
            // for example, page=2 and action=1 become action=1&page=2.
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                body.append('&').append(escape(entry.getKey())).append('=').append(escape(entry.getValue()));
            }
        }
        return body.toString();
    }

    static String escape(String value) {
        try {
            // Java guarantees UTF-8, so the catch does not run in practice.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts a form body; true when the server answers 2xx.
     */
    static boolean post(String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.getBytes("UTF-8");
            // Uses the byte count after UTF-8 encoding, which matches the Content-Length the
            // connection sends.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Reading the status completes the request; the response body is never read.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            // Runs even when writing or reading the status throws, and the IOException still
            // reaches the caller.
            connection.disconnect();
        }
    }
}
