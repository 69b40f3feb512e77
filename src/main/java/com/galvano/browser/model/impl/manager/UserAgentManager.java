/*
 * Chooses a per-site user agent for a KWebView. Host rules are loaded lazily from UserAgentRules,
 * and lookupRule maps a URL's host to a rule's user agent. applyUserAgent appends " ABROWSERI/"
 * and the app version to the chosen string, and sets it only when it differs from the current one.
 * When a rule-based agent was in place and the new URL matches no rule, it restores either a
 * desktop Safari string or the default agent, depending on the mobile-UA setting.
 */
package com.galvano.browser.model.impl.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.HttpManager;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.webdata.UserAgentRules;

import java.net.MalformedURLException;
import java.net.URL;

public class UserAgentManager {

    private static UserAgentManager instance;
    private UserAgentRules hostRules = null;

    private UserAgentManager() {

    }

    public static UserAgentManager getInstance() {
        if (instance == null) {
            // The singleton's check-and-create step is guarded by the HttpManager.class lock.
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new UserAgentManager();
                }
            }
        }

        return instance;
    }

    public void setRules(UserAgentRules rules) {
        this.hostRules = rules;
    }

    /**
     * 查看主机名匹配的规则
     * 
     * @param url
     *            目标url
     * @return 匹配到目标主机名的UA, null (没有匹配到相应规则)
     */
    public String lookupRule(String url) {
        // Rules are loaded on the first lookup. If loading gives null, the next call tries again.
        if (hostRules == null) {
            setRules(UserAgentRules.load());
            if (hostRules == null) {
                return null;
            }
        }

        String hostname = null;

        try {
            URL URL = new URL(url);
            hostname = URL.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            hostname = extractHostFallback(url);
        }

        return hostRules.findUserAgent(hostname);
    }

    /**
     * Parses the host of the url; always returns null.
     */
    public String parseHostSafely(String url, String defaultValue) {
        try {
            URL URL = new URL(url);
            URL.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            extractHostFallback(url);
        }

        return null;
    }

    /**
     * 将规则分配给浏览器核心 如果文本放回true 表示成功 其他 false 表示失败 (没有取得/没有匹配到自定义规则)
     */
    public boolean applyUserAgent(KWebView glue, String url) {
    	// A missing or unready view, an empty URL or a javascript: URL leaves the agent unchanged
    	// and returns false.
    	if (glue == null ||
                !glue.isReady() || TextUtils.isEmpty(url) || url.startsWith("javascript:")) {
            return false;
        }

    	String oldUa = glue.getSettings().getUserAgentString();	
        String target = UserAgentManager.getInstance().lookupRule(url);
        if (!TextUtils.isEmpty(target)) {
            // The stored agent carries the suffix, so the comparison adds it too. A match means
            // the rule is already applied and nothing is changed.
            if ((target + " ABROWSERI/" + AppEnvUtils.getVersionName()).equals(oldUa)) {
                return false;
            }

            // Marks that a rule-based agent is in place, so a later page with no rule knows to
            // restore the previous one.
            glue.setSmartChanged(true);
        } else if (glue.getSmartChaged()) {
            glue.setSmartChanged(false);
            if (!BrowserSettingsModel.getInstance().isWebViewMobileUa()) {
                // A desktop Safari string is used when the mobile-UA setting is off.
                target = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
            } else {
                target = glue.getSettings().getDefaultUserAgent((Context) null);
            }
        }

        if (!TextUtils.isEmpty(target)) {
            glue.getSettings()
                    .setUserAgentString(target + " ABROWSERI/" + AppEnvUtils.getVersionName());
            return true;
        } else {
            if (Build.VERSION.SDK_INT == 19) {
                String began = UserAgentManager.getInstance().parseHostSafely(url,
                        oldUa);
                if (!TextUtils.isEmpty(began)) {
                    if (began.equals(oldUa))
                        return false;

                    glue.getSettings().setUserAgentString(began);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * 重新装载规则
     */
    public boolean reloadHostRules() {
        // Replaces the rules whatever load returns and always reports true. A null result makes
        // the next lookupRule try loading again.
        setRules(UserAgentRules.load());
        return true;
    }

    private String extractHostFallback(String url) {
        if (url == null) {
            return null;
        }

        int chi = url.indexOf("://");
        if (chi < 0) {
            return null;
        }

        String chunk = url.substring(chi + "://".length());
        if (!TextUtils.isEmpty(chunk)) {
            chi = chunk.indexOf('/');
            if (chi > 0) {
                return chunk.substring(0, chi);
            }

            return chunk.substring(0);
        }

        return null;
    }
}
