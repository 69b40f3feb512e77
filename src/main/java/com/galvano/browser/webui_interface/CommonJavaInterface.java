/*
 * Answers two page requests, network status and a stored URL parameter, by passing the caller's
 * token to the inherited _callback. Requests arrive either through handleJs2Java, which reads the
 * token from a JSON object and routes by interface name, or directly through the
 * @JavascriptInterface methods.
 */
package com.galvano.browser.webui_interface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galvano.browser.core.glue.IKJs2JavaHandler;
import com.galvano.browser.screen.BrowserActivity;
import com.dralelix.support.NetworkUtils;

import org.json.JSONObject;

public class CommonJavaInterface   extends BaseJavaInterface  implements IKJs2JavaHandler {
    /**
     * Stays null until setUrlParm is called, and getUrlParme sends it back unchanged.
     */
    private  String mUrlParme;

    public CommonJavaInterface(WebView view) {
        super(view);
    }

    public void setUrlParm(String str) {
        mUrlParme = str;
    }

    /**
     * Returns null in every branch; an unknown name, a non-JSONObject argument or a missing
     * "token" key ends only in a logged stack trace.
     */
    @Override
    public String handleJs2Java(Object obj, String interfaceName) {
        if (interfaceName.equals("getNetworkStatus")) {
            try {
                JSONObject jSONObject = (JSONObject) obj;
                getNetworkStatus( jSONObject.getString("token"));
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (!interfaceName.equals("getUrlParme")) {
            return null;
        } else {
            try {
                getUrlParme( ((JSONObject) obj).getString("token"));
                return null;
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }

    @JavascriptInterface
    public void  getNetworkStatus(String token){
        // Codes: 2 when no network is reported, 1 when connected but not over Wi-Fi, 0 when
        // connected over Wi-Fi.
        int status =0;
        if (NetworkUtils.isNetworkConnected(BrowserActivity.getInstance())) {
            status =0;
            if (!NetworkUtils.isWifiConnected(BrowserActivity.getInstance())) {
                status =1;
            }
        } else {
            status =2;
        }
        _callback("getNetworkStatus", token, true, "",String.valueOf(status));
    }

    @JavascriptInterface
    public void getUrlParme(String token) {
        _callback("getUrlParme", token, true, "",  mUrlParme);
    }

}
