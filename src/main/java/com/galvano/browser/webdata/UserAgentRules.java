/*
 * Loads rules that map hosts to user-agent strings and looks up the user agent for a given host.
 * load reads the JSON file "uas" in the app data directory, or the bundled asset uas/uas.json when
 * that file yields nothing. parse expects {"uas":[{"ua":..., "us":[{"u":...}]}]}. Each "ua" string
 * becomes one rule whose keywords are the "u" values. findUserAgent returns the user agent of the
 * first rule with a keyword that occurs in the host.
 */
package com.galvano.browser.webdata;

import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAgentRules {
    private List<UserAgentRule> rules;

    public UserAgentRules() {
        rules = new ArrayList<UserAgentRule>();
    }

    public boolean addRule(UserAgentRule rule) {
        if (rule!=null) {
            rules.add(rule);
            return true;
        }
        return false;
    }

    /**
     * Rules are checked in insertion order and the first substring hit wins. For example, keyword
     * "mail" matches host "mail.host.net". It returns null for an empty host, when no rules exist,
     * or when nothing matches.
     */
    public String findUserAgent(String host) {
        if (TextUtils.isEmpty(host)||rules.size()<=0) {
            return null;
        }
        for(UserAgentRule rule:rules) {
            if (rule!=null) {
                if (rule.keywords.size()>0) {
                    for(String word:rule.keywords) {
                        if (host.contains(word)) {
                            return rule.ua;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static final class UserAgentRule {
        public String ua;
        public List<String> keywords;

        public UserAgentRule() {
            ua = "";
            keywords = new ArrayList<String>();
        }
    }

    /**
     * Returns null when there is no data directory, when neither source gives a JSON object, or
     * when parsing fails.
     */
    public static UserAgentRules load() {
        UserAgentRules rules = null;
        File dir = ClipboardUtils.getDataDir(EngineController.getAppContext());
        if (dir == null) {
            return null;
        }

        JSONObject jsonObject = CommonUtils.readJsonFile(dir.getAbsolutePath() + "/uas");
        if (jsonObject == null) {
            // Fall back on the bundled rules
            InputStream inputStream = null;
            try {
                inputStream = EngineController.getAppContext().getAssets().open("uas/uas.json");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the asset in 5 KiB chunks until read returns -1, then decodes the whole
                // buffer as UTF-8.
                byte[] buf = new byte[5 * 1024];
                int read;
                while ((read = inputStream.read(buf)) != -1) {
                    baos.write(buf, 0, read);
                }
                String json = new String(baos.toByteArray(), "UTF-8");
                if (!TextUtils.isEmpty(json)) {
                    jsonObject = new JSONObject(json);
                }
            } catch (Exception e) {
                BrowserLogger.error("SmartUA", e.getMessage());
                jsonObject = null;
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        if (jsonObject != null) {
            rules = parse(jsonObject);
        }
        return rules;
    }

    /**
     * getString and getJSONArray throw when "ua" or "us" is absent, and one such entry makes the
     * whole parse return null, not a partial rule set.
     */
    private static UserAgentRules parse(JSONObject jsonObject) {
        UserAgentRules rules = new UserAgentRules();
        JSONObject entry = null;
        JSONArray uArray = null;
        JSONArray usArray = null;

        try {
            uArray = jsonObject.getJSONArray("uas");
            for (int i = 0, count = uArray.length(); i < count; i++) {
                entry = uArray.getJSONObject(i);
                if (entry != null) {
                    String ua = entry.getString("ua");
                    if (TextUtils.isEmpty(ua)) {
                        continue;
                    }
                    usArray = entry.getJSONArray("us");

                    List<String> keywords = parseKeywords(usArray);

                    // A user agent without any usable keyword could never match, so it is dropped.
                    if (keywords != null && keywords.size() > 0) {
                        UserAgentRule rule = new UserAgentRule();
                        rule.ua = ua;
                        rule.keywords = keywords;
                        rules.addRule(rule);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return rules;
    }

    /**
     * Unlike parse, errors here skip only the bad element, and keywords that are empty are
     * ignored. The result can therefore be an empty list.
     */
    private static List<String> parseKeywords(JSONArray jsonArray) {
        if (null == jsonArray) {
            return null;
        }
        List<String> keywords = new ArrayList<String>();
        JSONObject obj = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                obj = jsonArray.getJSONObject(i);
                if (obj != null) {
                    String u = obj.getString("u");
                    if (!TextUtils.isEmpty(u)) {
                        keywords.add(u);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return keywords;
    }
}
