package com.galvano.browser.utils;

import org.json.JSONObject;

/**
 * One answer of a quick-access fetch. For a JSON reply (errKey and dataKey given) it succeeds when
 * the reply's errKey is 0, and its data is the text under dataKey. For raw data (no keys) it
 * succeeds when there is data, which is the data itself. url is what the fetch asked for.
 */
public class GridEntry {
    private final boolean success;
    private final Object data;
    private final String url;

    private GridEntry(boolean success, Object data, String url) {
        this.success = success;
        this.data = data;
        this.url = url;
    }

    public static GridEntry create(Object data, String errKey, String dataKey, String url) {
        if (errKey == null || dataKey == null) {
            return new GridEntry(data != null, data, url);
        }
        try {
            JSONObject reply = new JSONObject((String) data);
            return new GridEntry(reply.optInt(errKey, -1) == 0, reply.optString(dataKey), url);
        } catch (Exception e) {
            return new GridEntry(false, null, url);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }
}
