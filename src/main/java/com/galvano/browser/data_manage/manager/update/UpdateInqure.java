/*
 * Carries one update query for a single handler through an HTTP exchange and turns the reply into
 * an UpdateResponse for the observer. It runs as a task that asks the handler to start its
 * request, and the HTTP callbacks then arrive here. A 200 reply is read, gunzipped when marked
 * gzip, parsed as a JSON object and tagged with the handler's type index. Every other outcome
 * reports failure with a null response.
 */
package com.galvano.browser.data_manage.manager.update;

import com.galvano.browser.http.ClientMultipartFormPost;
import com.galvano.browser.utils.BrowserLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateInqure implements ClientMultipartFormPost.IObserver, Runnable {

    /**
     * Parsed server reply. Fields absent from the JSON keep Java defaults, so status 0 reads as
     * STATUS_ERROR and protocol 0 reads as PROTOCOL_SIMPLE.
     */
    public static class UpdateResponse {
        // update status
        public static int STATUS_OK = 1;
        public static int STATUS_ERROR = 0;

        // update data protocol
        public static int PROTOCOL_SIMPLE = 0;
        public static int PROTOCOL_DATA = 1;
        public static int PROTOCOL_REDIRECT = 2;

        int status;
        String version;
        int protocol;
        /**
         * Copied from the handler's getTypeIndex so the observer can route the reply back to that
         * handler.
         */
        int handlerType;
        String data;
    }

    public static int requestCount = 0;

    public interface IObserver {
        public void onUpdateResult(boolean result, UpdateResponse response);
    }

    private IObserver observer;
    private IUpdateHandler handler;
    private long lastResponseTime;

    public UpdateInqure(IUpdateHandler handler, IObserver observer) {
        this.observer = observer;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Only starts the handler's own request; replies come back through the HTTP callbacks
        // below.
        handler.requestUpdate();
    }

    private void parseResponse(String result) {
        boolean success = false;
        UpdateResponse response = null;
        try {
            Object jsonValue = new JSONTokener(result).nextValue();
            // The top-level value must be a JSON object; an array or a bare value fails the cast,
            // lands in the catch and is reported as a failure.
            JSONObject json = (JSONObject)jsonValue;
            if (json != null) {
                success = true;
                response = new UpdateResponse();

                // Example: {"ver":"3","data":"x"} has no status field, so status stays 0, which
                // the manager treats as STATUS_ERROR.
                if (!json.isNull("status")) {
                    response.status = json.getInt("status");
                }
                if (!json.isNull("ver")) {
                    response.version = json.getString("ver");
                }
                if (!json.isNull("flag")) {
                    response.protocol = json.getInt("flag");
                }
                if (!json.isNull("data")) {
                    String decodedData = json.getString("data");
                    response.data = decodeData(decodedData);
                }
                response.handlerType = handler.getTypeIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserLogger.error("UpdateInqure", e.toString());
            success = false;
        }
        // Reached after both the normal and the exception path, so the observer gets one call per
        // parse. After an exception the flag is false and the response may be null or partly
        // filled.
        observer.onUpdateResult(success, response);
    }

    private String decodeData(String data) {
        return data;
    }

    private void parseGzipEntity(HttpEntity entity) {
        InputStream raw = null;
        try {
            raw = entity.getContent();
            // readStream closes this wrapper, and closing a GZIPInputStream also closes raw, so
            // raw is closed here only on the error path.
            InputStream in = new GZIPInputStream(raw);
            String str = readStream(in, "UTF-8");
            parseResponse(str);
        } catch (Exception e) {
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ioe) {
                    BrowserLogger.error("UpdateInqure", ioe.toString());
                }
            }
            observer.onUpdateResult(false, null);
            e.printStackTrace();
            BrowserLogger.error("UpdateInqure", e.toString());
        }
    }

    private void parseEntity(HttpEntity entity) {
        try {
            InputStream in = entity.getContent();

            String str = readStream(in, "UTF-8");
            parseResponse(str);
        } catch (Exception e) {
            observer.onUpdateResult(false, null);
            e.printStackTrace();
            BrowserLogger.error("UpdateInqure", e.toString());
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the given
     * charset. It closes the stream in every case and returns null after a read error.
     */
    private String readStream(InputStream in, String encoding) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] rBuffer = new byte[1024];
        int nReadBytes = 0;
        try {
            while ((nReadBytes = in.read(rBuffer, 0, 1024)) != -1) {
                buffer.write(rBuffer, 0, nReadBytes);
            }
            return new String(buffer.toByteArray(), encoding);
        } catch (IOException e) {
            e.printStackTrace();
            BrowserLogger.error("UpdateInqure", e.toString());
        } finally {
            try {
                in.close();
                buffer.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                BrowserLogger.error("UpdateInqure", ioe.toString());
            }
        }
        return null;
    }

    @Override
    public void onStarted(Object key) {
        // Stamps the time the request started.
        lastResponseTime = System.currentTimeMillis();
    }

    @Override
    public void onSucceeded(Object key, HttpResponse response) {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            Header encoding = response.getFirstHeader("Content-Encoding");
            // The gzip check is an exact, case-sensitive match on the first Content-Encoding
            // header; any other value is read as plain text.
            if (encoding != null && encoding.getValue().equals("gzip")) {
                parseGzipEntity(entity);
            } else {
                parseEntity(entity);
            }
        } else {
            // Any status other than 200, including other 2xx codes, counts as a failure with no
            // response.
            BrowserLogger.errorFormat("UpdateInqure", "status=%d", status);
            observer.onUpdateResult(false, null);
        }
    }

    @Override
    public void onFailed(Object key, Exception e) {
        BrowserLogger.error("UpdateInqure", e.toString());
        observer.onUpdateResult(false, null);
    }
}
