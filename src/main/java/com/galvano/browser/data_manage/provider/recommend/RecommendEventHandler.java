/*
 * Loads recommendation items for the home data and merges downloaded recommendation JSON into the
 * database. load asks the provider for stored items. When the provider returns an empty list, it
 * parses a bundled asset file instead, saves those items asynchronously and passes them on. merge
 * parses a local JSON file only when the settings show a cloud version newer than the last one
 * applied, saves the items through the provider and records that version. Both paths share
 * parseStream and parseJson, which turn a stream into items from an "items" array.
 */
package com.galvano.browser.data_manage.provider.recommend;

import android.content.Context;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.BrowserLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendEventHandler implements IDataEvent{

    /**
     * Together with assetFileName this gives the asset path "recommend/recommend.json"; the file
     * name is matched case-insensitively against the directory listing.
     */
    public static String assetDir = "recommend";
    public static String assetFileName = "recommend.json";
    /**
     * Because the field is static, every instance uses the provider passed to the most recent
     * constructor call.
     */
    private static RecommendDataProvider provider;

    public RecommendEventHandler(RecommendDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public void load() {
        // Passes no callback, so the result goes only to the home data.
        loadRecommendations(null);
    }

    @Override
    public void download(String filepath, IDataUpdateComplete callback) {

    }

    @Override
    public boolean merge(String filepath) {
        File file = new File(filepath);

        List<RecommandUtil.RecommandItem> items = null;

        boolean result = false;
        if (file.exists() && file.canRead()) {

            BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
            int updatedVer = settings.getRecommendCloudJsonUpdatedVer();
            int recommendVer = settings.getRecommendCloudJsonVer();

            if (updatedVer < recommendVer) {
                items = readFromFile(filepath);
                if (items != null && !items.isEmpty()) {
                    if (saveToDb(items) > 0) {
                        result = true;
                    }

                    // The version is recorded whenever parsing gave items, even if saveToDb
                    // returned 0 or less, so a failed save is not retried for the same version.
                    settings.setRecommendCloudJsonUpdatedVer(recommendVer);
                }
            }
        }
        return result;
    }

    @Override
    public void onNoUpdate() {

    }

    public void loadRecommendations(final RecommendDataProvider.QueryCallback callback) {
        provider.queryItems(new RecommendDataProvider.QueryCallback() {
            @Override
            public void onQueryResult(List<RecommandUtil.RecommandItem> result) {
                // Only an empty list triggers the asset fallback; a null result is passed
                // unchanged to the home data and the callback.
                if (result != null && result.isEmpty()) {
                    RecommandUtil.RecommandResult defaultResult=  loadDefaultFromAssets();
                    if (defaultResult != null) {
                        // The save runs asynchronously with no callback, so the defaults are
                        // handed on without waiting for it to finish.
                        provider.saveItemsAsync(defaultResult.items, null);
                        result = defaultResult.items;
                    }
                }

                EngineController.getInstance().getHomeData().setRecommendItems(result);

                if (callback != null)
                    callback.onQueryResult(result);
            }
        });
    }

    /**
     * Returns null when there is no app context, no matching asset, or an IOException while
     * listing or opening.
     */
    private RecommandUtil.RecommandResult loadDefaultFromAssets() {
        Context context = EngineController.getAppContext();
        if (context == null)
            return null;

        RecommandUtil.RecommandResult result = null;
        try {
            String fileNames[] = context.getAssets().list(assetDir);
            for (String fileName : fileNames) {
                if (fileName.equalsIgnoreCase(assetFileName)) {
                    result = parseStream(context.getAssets().open(assetDir + "/" + fileName));
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads as many bytes as available() reports in a single read and decodes them with the
     * platform default charset. Returns null on an IO or JSON error. The buffered wrapper is
     * closed afterwards in every case.
     */
    private RecommandUtil.RecommandResult parseStream(InputStream stream) {
        RecommandUtil.RecommandResult result = null;
        BufferedInputStream bufferedStream = new BufferedInputStream(stream);
        try {
            byte[] bytes = new byte[bufferedStream.available()];
            bufferedStream.read(bytes);
            result = parseJson(new String(bytes));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            BrowserLogger.error("RecommendLoader", "Json format error");
        }

        if (bufferedStream != null) {
            try {
                bufferedStream.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * A missing "items" array gives an empty list. Each item must have url, title, favicon and an
     * integer advertis, or a JSONException aborts the whole parse. Any url for which
     * RecommandResult.contains returns true is skipped.
     */
    private RecommandUtil.RecommandResult parseJson(String json) throws JSONException {
        RecommandUtil.RecommandResult result = new RecommandUtil.RecommandResult();

        JSONObject recommend = new JSONObject(json);
        parseHeader(result, recommend);

        JSONArray items = recommend.optJSONArray("items");
        int length = items != null ? items.length() : 0;

        result.items = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject item = items.getJSONObject(i);
            String url = item.getString("url");

            if (RecommandUtil.RecommandResult.contains(url))
                continue;

            RecommandUtil.RecommandItem recommandItem = new RecommandUtil.RecommandItem();
            recommandItem.title = item.getString("title");
            recommandItem.url = url;
            recommandItem.advertis = item.getInt("advertis");

            recommandItem.favicon = item.getString("favicon");

            result.items.add(recommandItem);
        }

        return result;
    }

    private void parseHeader(RecommandUtil.RecommandResult recommandResult, JSONObject recommend) {
    }

    /**
     * Returns null when there is no app context, the file cannot be opened, or parseStream fails.
     * The FileNotFoundException is swallowed.
     */
    private List<RecommandUtil.RecommandItem> readFromFile(String file) {
        Context context = EngineController.getAppContext();
        if (context == null)
            return null;

        File recommend = new File(file);
        RecommandUtil.RecommandResult result = null;

        InputStream stream = null;
        try {
            if (recommend != null)
                stream = new FileInputStream(recommend);

            result = parseStream(stream);

        } catch (FileNotFoundException e) {
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        // parsing fails with a null result
        return result != null ? result.items : null;
    }

    /**
     * Listeners are notified only when saveItems reports a positive result.
     */
    private long saveToDb(List<RecommandUtil.RecommandItem> data) {
        long result = provider.saveItems(data);
        if (result > 0) {
            provider.notifyItemsChanged(data);
        }

        return result;
    }
}
