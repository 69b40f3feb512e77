package com.galvano.browser.webui_interface;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A script interface that answers asynchronously: the answer goes back to the page by calling
 * its function "&lt;name&gt;_callback" with {token, success, error, data}.
 */
public class BaseJavaInterface {
    protected final WebView webView;

    public BaseJavaInterface(WebView view) {
        webView = view;
    }

    protected void _callback(String name, String token, boolean success, String error, String data) {
        final JSONObject result = new JSONObject();
        try {
            result.put("token", token);
            result.put("success", success);
            result.put("error", error);
            result.put("data", data);
        } catch (JSONException e) {
            return;
        }
        final String script = "if(typeof " + name + "_callback==='function'){" + name + "_callback("
                + result + ");}";
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
