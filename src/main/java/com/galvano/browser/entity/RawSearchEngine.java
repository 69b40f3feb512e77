package com.galvano.browser.entity;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One search engine as read from the engines JSON (one object of its "engines" array) or from the
 * resources. A resource engine is an entry of the "search_engines" string array naming a string
 * array of its own, which holds, in order: name, domain, favicon URI, search URI, encoding (not
 * read), suggest URI, icon URI, logo URI, "true" when it is the default, serial number. Missing
 * values read as "" (false for the default flag); a resource engine without its array keeps only
 * its name, and its serial number is the name in lower case.
 */
public class RawSearchEngine {

    private String name = "";
    private String domain = "";
    private String faviconUri = "";
    private String searchUri = "";
    private String suggestUri = "";
    private String iconUri = "";
    private String logoUri = "";
    private boolean isDefault;
    private String serialNumber = "";
    private String version = "";
    private boolean forceRecover;

    public RawSearchEngine(Context context, String raw, boolean isJson) {
        if (isJson) {
            readJson(raw);
        } else {
            readResource(context, raw);
        }
    }

    private void readJson(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            name = json.optString("search_engine_name");
            domain = json.optString("domain");
            faviconUri = json.optString("favicon_uri");
            searchUri = json.optString("search_uri");
            suggestUri = json.optString("suggest_uri");
            iconUri = json.optString("search_icon");
            logoUri = json.optString("search_logo");
            isDefault = json.optBoolean("default_search_engine");
            serialNumber = json.optString("serialNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readResource(Context context, String engineName) {
        name = engineName == null ? "" : engineName;
        serialNumber = name.toLowerCase(Locale.ENGLISH);
        if (context == null || name.length() == 0) {
            return;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier(serialNumber, "array", context.getPackageName());
        if (id == 0) {
            return;
        }
        String[] values = res.getStringArray(id);
        name = value(values, 0, name);
        domain = value(values, 1, "");
        faviconUri = value(values, 2, "");
        searchUri = value(values, 3, "");
        suggestUri = value(values, 5, "");
        iconUri = value(values, 6, "");
        logoUri = value(values, 7, "");
        isDefault = Boolean.parseBoolean(value(values, 8, "false"));
        serialNumber = value(values, 9, serialNumber);
    }

    private static String value(String[] values, int index, String fallback) {
        return values != null && index < values.length && values[index] != null ? values[index] : fallback;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getFaviconUri() {
        return faviconUri;
    }

    public String getSearchUri() {
        return searchUri;
    }

    public void setSearchUri(String searchUri) {
        this.searchUri = searchUri;
    }

    public String getSuggestUri() {
        return suggestUri;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isForceRecover() {
        return forceRecover;
    }

    public void setForceRecover(boolean forceRecover) {
        this.forceRecover = forceRecover;
    }
}
