package com.galvano.browser.model.impl;

import android.content.Context;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.search_engine.SearchEngineStore;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.network.parser.UrlListParser;
import com.galvano.browser.utils.BrowserLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The search engines as the screens ask for them, read from the search data provider's store, and
 * the suggestions an engine offers for typed text.
 */
public class SearchEngineRepository {

    private static final String TAG = "SearchEngineRepository";

    private static final int TIMEOUT_MS = 5000;

    /**
     * Every stored engine; empty when the store has none or cannot be read.
     */
    public static List<SearchEngineInfo> getSearchEngines(Context context) {
        SearchEngineStore store = (SearchEngineStore) DataManager.getInstance().getSearchProvider()
                .getDbBackend();
        List<SearchEngineInfo> engines = store.getAll();
        return engines != null ? engines : new ArrayList<SearchEngineInfo>();
    }

    /**
     * The engine with that name, or null.
     */
    public static SearchEngineInfo getSearchEngine(Context context, String name) {
        if (name == null) {
            return null;
        }
        for (SearchEngineInfo info : getSearchEngines(context)) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    public static SearchEngineInfo getByName(Context context, String name) {
        return getSearchEngine(context, name);
    }

    public static SearchEngineInfo getEngineInfo(Context context, String name) {
        return getSearchEngine(context, name);
    }

    /**
     * Every stored engine, the named one marked as the default and the others not.
     */
    public static List<SearchEngineInfo> loadSearchEngines(Context context, String selected) {
        List<SearchEngineInfo> engines = getSearchEngines(context);
        for (SearchEngineInfo info : engines) {
            info.setDefault(info.getName() != null && info.getName().equals(selected));
        }
        return engines;
    }

    /**
     * Asks the engine's suggestion URL for text (an OpenSearch answer: [text, [suggestion, ...]]).
     * Runs on the caller's thread; null when the engine has no suggestion URL or the request
     * fails.
     */
    public static Vector<String> getEngineSuggestions(SearchEngineInfo engine, Context context,
                                                      String text) {
        if (engine == null || text == null || text.trim().length() == 0) {
            return null;
        }
        String url = engine.getSuggestionUrl(text);
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String encoding = engine.getEncoding();
            String body = out.toString(encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
            return new Vector<String>(UrlListParser.getInstance().parseUrlList(body));
        } catch (Exception e) {
            BrowserLogger.error(TAG, "suggestions failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
