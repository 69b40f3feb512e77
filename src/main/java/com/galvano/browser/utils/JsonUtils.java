package com.galvano.browser.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Null when the text is null or not a JSON object.
     */
    public static JSONObject toJsonObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
