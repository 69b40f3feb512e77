package com.galvano.browser.http;

import java.io.InputStream;
import java.util.HashMap;

/**
 * One HTTP request for {@link HttpManager} or {@link HttpClient2}: URL, method, how the body is
 * handed back and the listener that hears about it.
 */
public class HttpMsg {

    public enum RequestMethod {
        GET,
        POST
    }

    public enum ResponseType {
        TEXT,
        BINARY
    }

    /**
     * The callbacks of one request. The client calls onStart, then onTextResponse or
     * onBinaryResponse (by the response type) or onError, then onFinish; HttpManager calls onFinish
     * before onError. The other names are the same callbacks: onStringResponse is reached through
     * onTextResponse, onBytesResponse through onBinaryResponse, onHttpError through onError.
     */
    public interface HttpMsgListener {
        default void onStart() {
        }

        default void onFinish() {
        }

        default void onError(HttpError error) {
            onHttpError(error);
        }

        default void onTextResponse(int requestId, HashMap<String, String> headers, int statusCode, String body) {
            onStringResponse(requestId, headers, statusCode, body);
        }

        default void onBinaryResponse(int requestId, HashMap<String, String> headers, int statusCode, byte[] body) {
            onBytesResponse(requestId, headers, statusCode, body);
        }

        default void onStringResponse(int requestId, HashMap<String, String> headers, int statusCode, String body) {
        }

        default void onBytesResponse(int requestId, HashMap<String, String> headers, int statusCode, byte[] body) {
        }

        default void onStreamResponse(int requestId, HashMap<String, String> headers, int statusCode, InputStream body) {
        }

        default void onHttpError(HttpError error) {
        }
    }

    /**
     * A listener to extend: a text body is handed to onResponse.
     */
    public static class ResponseListener implements HttpMsgListener {
        @Override
        public void onTextResponse(int requestId, HashMap<String, String> headers, int statusCode, String body) {
            onResponse(requestId, headers, statusCode, body);
        }

        public void onResponse(int requestId, HashMap<String, String> headers, int statusCode, String body) {
        }
    }

    private String url;
    private int id;
    private int priority = 0;
    private int retryCount = 0;
    private volatile boolean canceled = false;
    private RequestMethod method = RequestMethod.GET;
    private ResponseType responseType = ResponseType.TEXT;
    private HttpMsgListener listener;

    public HttpMsg(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMsgListener getListener() {
        return listener;
    }

    public void setListener(HttpMsgListener listener) {
        this.listener = listener;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public int getPriority() {
        return priority;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
