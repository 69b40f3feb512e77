package com.galvano.browser.http;

/**
 * Plain blocking GET of a text body.
 */
public class HttpClient3 {

    /**
     * Returns the body, or null when the request fails or the status is not 2xx.
     */
    public static String fetchContent(String url) {
        final String[] content = new String[1];
        HttpMsg msg = new HttpMsg(url);
        msg.setListener(new HttpMsg.ResponseListener() {
            @Override
            public void onResponse(int requestId, java.util.HashMap<String, String> headers, int statusCode, String body) {
                content[0] = body;
            }
        });
        try {
            new HttpClient2().send(msg);
        } catch (HttpError e) {
            return null;
        }
        return content[0];
    }
}
