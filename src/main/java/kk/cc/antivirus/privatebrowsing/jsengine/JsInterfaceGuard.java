/*
 * Decides whether JavaScript interfaces count as secure from the API level alone: above 18 is
 * secure. isSecure logs a debug warning otherwise. Instances keep a controller and WebView, but
 * checkSecurity and checkWebView return without further effect.
 */
package kk.cc.antivirus.privatebrowsing.jsengine;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.MainController;

public class JsInterfaceGuard {
	
    private final static boolean sSecureApi;
    public final static boolean isLegacyApi;

    static {
        // The two flags are always complements of each other, fixed once when the class loads.
        sSecureApi = Build.VERSION.SDK_INT > 18;
        isLegacyApi = Build.VERSION.SDK_INT <= 18;
    }
    
    public static boolean isSecure() {
        if (!sSecureApi && DebugLog.debugEnabled) {
            DebugLog.log("JsEngine",
                "JSInterface have security issue if API level < 18. Current API level=" + Build.VERSION.SDK_INT);
        }
        return sSecureApi;
    }
    
    MainController mController;
    WebView mWebView;
    
    public JsInterfaceGuard(MainController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }
    
    public void checkSecurity() {
        if (!isSecure()) return;
    }
    
    public void checkWebView(WebView webView, String url) {
        if (!isSecure()) return;
        
        if (mWebView == webView && !TextUtils.isEmpty(url)) {
            return;
        }
    }
    
}
