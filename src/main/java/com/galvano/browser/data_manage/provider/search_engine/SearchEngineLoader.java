/*
 * Loads the browser's list of search engines and decides which one is the default. On load the
 * provider is queried. The stored list is rebuilt from the embedded JSON when it is empty or its
 * stored data version is below DATA_VERSION, a country default may then be picked from the device
 * MCC, and the list is broadcast. Next, when the version from RemoteConfigHelper.getDefaultZero is
 * higher than the stored cloud version, the list at the getDefaultTextG URL is downloaded, merged
 * with the current default, saved, and the full stored list is broadcast again. Parsing yields
 * RawSearchEngine objects, which toSearchEngine turns into SearchEngineInfo with icons from assets
 * or ImageLoader, while BrowserSettingsModel holds the state shared across calls.
 */
package com.galvano.browser.data_manage.provider.search_engine;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.KApplication;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.entity.RawSearchEngine;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.LogGate;
import com.galvano.browser.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as an IDataEvent source of type 1 that works only locally, since isRemote and merge both
 * return false. It is also the LoadListener handed to ImageLoader when an icon is not cached.
 */
public class SearchEngineLoader implements IDataEvent, LoadListener<Bitmap> {
    final static private String SEARCH_DIR_NAME = "search";
    final static private String ENGINES_FILE_NAME = "searchengines.json";

    /**
     * Top-level keys read by parseEnginesJson; version and force_recover are copied onto every
     * engine parsed from the same document.
     */
    final static private String JSON_KEY_ENGINES = "engines";
    final static private String JSON_KEY_VERSION = "version";
    final static private String JSON_KEY_FORCE_RECOVER = "force_recover";

    /**
     * Compared with the stored search-engine JSON version in handleQueriedEngines; while the
     * stored value is lower the list is rebuilt from getDefaultEnginesJson, and because the new
     * value is stored at once, raising this constant causes exactly one rebuild on the next load.
     */
    final static private int DATA_VERSION = 1;

    /**
     * MCC codes where the yahoo entry is moved to the top of parsed lists; every code here has its
     * own branch in setYahooUrlForRegion, so a code added here without a branch would reorder the
     * entry but keep its JSON search URI.
     */
    final static private String[] YAHOO_MCC_CODES = new String[]{
            "310", "311", "312", "313", "314", "315", "316", "234", "235", "302",
            "232", "238", "208", "262", "242", "240", "228", "454", "466", "722",
            "730", "732", "214", "244", "510", "222", "502", "204", "716", "515",
            "525", "520", "734", "452", "334", "724", "404", "405", "406"
    };

    /**
     * Store through which every query, load, save and broadcast of the engine list goes.
     */
    private SearchDataProvider provider;

    public SearchEngineLoader(SearchDataProvider provider) {
        this.provider = provider;
    }

    /**
     * Pulls a newer engine list from the remote URL and saves it, but only when the remote version
     * is greater than the stored cloud version and the URL is non-empty.
     */
    private void updateEnginesFromServer() {
        String updateUrl = RemoteConfigHelper.getInstance().getDefaultTextG();
        int updateVersion = RemoteConfigHelper.getInstance().getDefaultZero();
        int localVersion = BrowserSettingsModel.getInstance().getCloudSearchEngineJsonVersion();
        // Example: stored 3 and remote 4 continues; stored 4 and remote 4 returns without any
        // request.
        if (localVersion >= updateVersion) {
            return;
        }

        if (updateUrl == null || updateUrl.length() == 0) {
            return;
        }

        // The new version is stored before the download, so if the request or parsing then yields
        // nothing, later calls with the same remote version stop at the version check and do not
        // try again.
        BrowserSettingsModel.getInstance().setCloudSearchEngineJsonVersion(updateVersion);

        // A null body from a failed request reaches parseEnginesJson, which returns an empty list,
        // so buildEngineList gives an empty list and the method returns below.
        String content = downloadContent(updateUrl);
        List<RawSearchEngine> rawEngines = parseEnginesJson(EngineController.getAppContext(), content);
        // No name map is needed here, so null is passed and buildEngineList skips filling one.
        List<SearchEngineInfo> newEngines = buildEngineList(rawEngines, null);
        if (newEngines == null || newEngines.isEmpty()) {
            return;
        }

        // The list is non-empty at this point, which filterEngines relies on when it reads the
        // first item.
        saveEnginesToProvider(newEngines);
    }

    /**
     * Performs a blocking HTTP GET and returns the body as a string for status 200, or null for
     * any other status or an IOException.
     */
    private String downloadContent(String url) {
        String content = null;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                content = EntityUtils.toString(entity);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the client's connections are released on success, on a non-200
            // status and on an exception alike.
            httpClient.getConnectionManager().shutdown();
        }

        return content;
    }

    @Override
    public void load() {
        queryEngines();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean merge(String clientId) {
        return false;
    }

    @Override
    public void onNoUpdate() {

    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void download(String clientId, IDataUpdateComplete complete) {

    }

    /**
     * Applies the default-engine rules to the downloaded list, saves it, and broadcasts it with
     * code 2315 only when saveItems reports a positive result.
     */
    private long saveEnginesToProvider(List<SearchEngineInfo> newEngines) {
        List<SearchEngineInfo> filteredEngines = filterEngines(newEngines);
        long result = provider.saveItems(filteredEngines);
        if (result > 0) {
            provider.sendItems(filteredEngines, 2315);
        }
        return result;
    }

    /**
     * Chooses whether the downloaded list's own default flag wins or the current local default is
     * carried over. Requires a non-empty list because the first item is read without a check.
     */
    private List<SearchEngineInfo> filterEngines(List<SearchEngineInfo> newEngines) {
        List<SearchEngineInfo> result = new ArrayList<SearchEngineInfo>();
        String searchEngine = BrowserSettingsModel.getInstance().getSearchEngineName();
        boolean cloudSet = false;
        // parseEnginesJson copies force_recover onto every engine of one document, so the first
        // item's flag stands for the whole list.
        SearchEngineInfo firstItem = newEngines.get(0);
        for (SearchEngineInfo si : newEngines) {
            if (si.isDefault()) {
                cloudSet = true;
                break;
            }
        }
        // The cloud default wins when the document forces recovery or the user has no saved engine
        // name. Example: one engine flagged default, force_recover false and a saved name go to
        // markDefaultEngine; the same list with force_recover true is kept as downloaded.
        if (cloudSet) {
            if (!firstItem.isForceRecover() && searchEngine != null && searchEngine.length() != 0) {
                result.addAll(markDefaultEngine(newEngines));
            } else {
                result.addAll(newEngines);
            }
        } else {
            result.addAll(markDefaultEngine(newEngines));
        }
        return result;
    }

    /**
     * Rewrites the default flags of the new engines in place and returns them in a new list.
     */
    private List<SearchEngineInfo> markDefaultEngine(List<SearchEngineInfo> newEngines) {
        List<SearchEngineInfo> result = new ArrayList<SearchEngineInfo>();
        List<SearchEngineInfo> localEngines = provider.loadItems();
        // With nothing stored, only the first engine already flagged default keeps the flag and
        // later flagged ones are cleared; if none is flagged, none becomes default.
        if (localEngines == null || localEngines.size() == 0) {
            boolean cloudSet = false;
            for (SearchEngineInfo si : newEngines) {
                if (si.isDefault() && !cloudSet) {
                    si.setDefault(true);
                    cloudSet = true;
                } else {
                    si.setDefault(false);
                }
                result.add(si);
            }
        } else {
            // The first stored item is taken as the current default and matched by domain,
            // ignoring case, against every new engine; each match is flagged, so repeated domains
            // would all be flagged.
            SearchEngineInfo defaultEngine = localEngines.get(0);
            String engineName = defaultEngine.getDomain();
            boolean changed = false;
            for (SearchEngineInfo si : newEngines) {
                if (engineName.equalsIgnoreCase(si.getDomain())) {
                    si.setDefault(true);
                    changed = true;
                } else {
                    si.setDefault(false);
                }
                result.add(si);
            }
            // When no new engine shares that domain, the stored engine itself is put at the front.
            // Example: stored first domain bing.com and new list google.com, yahoo.com give the
            // stored bing entry followed by both new ones, all new ones unflagged.
            if (!changed) {
                result.add(0, defaultEngine);
            }
        }
        return result;
    }

    /**
     * Does nothing without an application context; otherwise the callback runs three steps in a
     * fixed order: settle the local list, try the remote update, then broadcast everything stored.
     */
    private void queryEngines() {
        if (EngineController.getAppContext() == null) return;
        provider.queryItems(new SearchDataProvider.QueryCallback() {
            @Override
            public void onResult(List<SearchEngineInfo> engineList) {
                handleQueriedEngines(engineList);
                // Runs after handleQueriedEngines so that markDefaultEngine, through loadItems,
                // sees any list that step rebuilt and saved.
                updateEnginesFromServer();
                // Broadcast last so the 2320 message reflects whatever the remote update saved.
                notifyEnginesUpdated();
            }
        });
    }

    /**
     * Repairs the queried list when needed, applies the country default on first setup or after an
     * MCC change, and broadcasts the result with code 2315.
     */
    private void handleQueriedEngines(List<SearchEngineInfo> engineList) {
        String searchEngine = BrowserSettingsModel.getInstance().getSearchEngineName();
        // A stored data version below DATA_VERSION, a null list or an empty list each trigger a
        // rebuild from the embedded JSON.
        if (BrowserSettingsModel.getInstance().getSearchEngineJsonVersion() < DATA_VERSION
                || engineList == null || engineList.isEmpty()) {
            // Stored before the rebuild, so the rebuild happens once per DATA_VERSION value even
            // if it produces nothing.
            BrowserSettingsModel.getInstance().setSearchEngineJsonVersion(DATA_VERSION);
            List<SearchEngineInfo> siList = new ArrayList<SearchEngineInfo>();
            // Filled by buildEngineList with name-to-engine entries and used below to see whether
            // the saved engine name exists in the embedded list.
            Map<String, SearchEngineInfo> siMap = new HashMap<String, SearchEngineInfo>();

            String engineContent = getDefaultEnginesJson();
            List<RawSearchEngine> rawEngines = parseEnginesJson(EngineController.getAppContext(), engineContent);
            List<SearchEngineInfo> newEngines = buildEngineList(rawEngines, siMap);
            if (newEngines != null && newEngines.size() > 0) {
                for (SearchEngineInfo si : newEngines) {
                    // The saved engine name is matched ignoring case, and every entry with that
                    // name is flagged, since the embedded entries all start unflagged.
                    if (searchEngine != null && searchEngine.length() != 0 && si.getName().equalsIgnoreCase(searchEngine)) {
                        si.setDefault(true);
                    }
                    siList.add(si);
                }
            }

            // The map lookup is case-sensitive; a saved name not found in it is looked up among
            // the engines built from the search_engines string array resource.
            if (searchEngine == null || searchEngine.length() == 0 || siMap.containsKey(searchEngine)) {
                //do nothing
            } else {
                Map<String, SearchEngineInfo> builtinSiMap = new HashMap<String, SearchEngineInfo>();
                List<RawSearchEngine> builtinEngines = loadBuiltinEngines();
                buildEngineList(builtinEngines, builtinSiMap);
                SearchEngineInfo defaultEngine = builtinSiMap.get(searchEngine);
                if (defaultEngine != null) {
                    defaultEngine.setDefault(true);
                    // The engine found there is flagged and placed first, ahead of the embedded
                    // engines.
                    siList.add(0, defaultEngine);
                }
            }
            // Saved here so later steps and updateEnginesFromServer see the rebuilt list.
            provider.saveItems(siList);
            engineList = siList;
        }

        // Entered when the modify flag is unset or the stored MCC differs from the current one;
        // the inner check then limits the change to users with no saved engine name.
        if (!BrowserSettingsModel.getInstance().isModifySearchEngine() ||
                !BrowserSettingsModel.getInstance().getCurrentMcc().equals(AppEnvUtils.getMccCode())) {
            if (searchEngine == null || searchEngine.length() == 0) {
                BrowserSettingsModel.getInstance().setCurrentMcc(AppEnvUtils.getMccCode());
                BrowserSettingsModel.getInstance().setModifySearchEngine(true);
                // Recording the MCC and the flag first means a later load with the same MCC skips
                // this block. engineList is non-null here because a null list was replaced by the
                // rebuilt one.
                setDefaultEngineByCountry(engineList);
            }
        }

        provider.sendItems(engineList, 2315);

        // Reported only after broadcasting, with file details from SearchEngineStore to help trace
        // why nothing loaded.
        if (engineList == null || engineList.size() == 0) {
            LogGate.report((byte) 30, "load data empty " + SearchEngineStore.getFilesInfo());
        }
    }

    /**
     * Picks an engine name from the device MCC, using Yahoo for any MCC not listed, flags the
     * first engine whose name matches, and passes the name to provider.insertItemAsync. Example:
     * MCC 250 picks Yandex, which the embedded JSON lacks, so nothing in a rebuilt list gets
     * flagged.
     */
    private void setDefaultEngineByCountry(List<SearchEngineInfo> engineList) {
        String mcc = AppEnvUtils.getMccCode();
        String engineName = null;
        if ("460".equals(mcc)) {
            engineName = "Baidu";
        } else if ("450".equals(mcc)) {
            engineName = "Naver";
        } else if ("250".equals(mcc)) {
            engineName = "Yandex";
        } else {
            engineName = "Yahoo";
        }
        // The name comparison here is case-sensitive, unlike the matching in handleQueriedEngines.
        for (SearchEngineInfo si : engineList) {
            if (engineName.equals(si.getName())) {
                si.setDefault(true);
                break;
            }
        }
        // Called whether or not an engine in the list was flagged above.
        provider.insertItemAsync(engineName, null);
    }

    /**
     * Reads every stored item with loadAllItems and broadcasts them with code 2320, after any
     * remote update has been saved.
     */
    private void notifyEnginesUpdated() {
        List<SearchEngineInfo> newEngines = provider.loadAllItems();
        provider.sendItems(newEngines, 2320);
    }

    /**
     * Builds raw engines from the search_engines string array resource, found by name at run time
     * in the app package, passing false where parseEnginesJson passes true; returns null without a
     * context.
     */
    private List<RawSearchEngine> loadBuiltinEngines() {
        Context ctx = EngineController.getAppContext();
        if (ctx == null) return null;

        Resources resources = ctx.getResources();
        String[] searchEngineList = resources.getStringArray(resources.getIdentifier(
                "search_engines", "array", ctx.getPackageName()));
        if (searchEngineList != null) {
            List<RawSearchEngine> rawEngines = new ArrayList<RawSearchEngine>();
            for (String engineRawstring : searchEngineList) {
                RawSearchEngine rsi = new RawSearchEngine(ctx, engineRawstring, false);
                rawEngines.add(rsi);
            }
            return rawEngines;
        }
        return null;
    }

    /**
     * Never returns null: null or empty content, text JsonUtils cannot turn into an object, or a
     * missing engines array each give an empty list.
     */
    private List<RawSearchEngine> parseEnginesJson(Context context, String content) {
        List<RawSearchEngine> engineList = new ArrayList<RawSearchEngine>();
        if (content == null || content.length() == 0) {
            return engineList;
        }
        JSONObject jsonObject = JsonUtils.toJsonObject(content);
        if (jsonObject == null) {
            return engineList;
        }
        // optBoolean also accepts the strings true and false, so the embedded document's quoted
        // false reads as false, and a missing key also gives false.
        boolean forceRecover = jsonObject.optBoolean(JSON_KEY_FORCE_RECOVER);
        String version = jsonObject.optString(JSON_KEY_VERSION);
        JSONArray engines = jsonObject.optJSONArray(JSON_KEY_ENGINES);
        if (engines == null) {
            return engineList;
        }
        // Elements that are not JSON objects are skipped, so positions in the result can differ
        // from positions in the array.
        for (int j = 0; j < engines.length(); ++j) {
            JSONObject jsonEngine = engines.optJSONObject(j);
            if (jsonEngine == null) {
                continue;
            }
            // Each engine object is written back to text and parsed again by RawSearchEngine.
            RawSearchEngine rse = new RawSearchEngine(context, jsonEngine.toString(), true);
            rse.setVersion(version);
            rse.setForceRecover(forceRecover);
            // The serial number comparison ignores case. Example: with the embedded document and a
            // listed MCC, the yahoo entry, second in the array, becomes first and the google entry
            // moves to second.
            if (rse.getSerialNumber().equalsIgnoreCase("yahoo") && isYahooMccRegion()) {
                // Set yahoo as the first search engine in yahoo specified regions
                setYahooUrlForRegion(rse);
                engineList.add(0, rse);
            } else {
                engineList.add(rse);
            }
        }
        return engineList;
    }

    /**
     * Converts raw engines in order, giving each its list position as index; when a map is passed,
     * each engine is recorded by name, so a later duplicate name replaces the earlier entry.
     * Returns an empty list when there is no context or no raw engines.
     */
    private List<SearchEngineInfo> buildEngineList(List<RawSearchEngine> rawEngines,
                                                   Map<String, SearchEngineInfo> siMap) {
        List<SearchEngineInfo> engineList = new ArrayList<SearchEngineInfo>();
        Context context = EngineController.getAppContext();
        if (context == null || rawEngines.isEmpty()) return engineList;

        for (int i = 0; i < rawEngines.size(); i++) {
            SearchEngineInfo info = toSearchEngine(context, rawEngines.get(i), i);
            if (siMap != null) {
                siMap.put(info.getName(), info);
            }
            engineList.add(info);
        }
        return engineList;
    }

    /**
     * Copies the raw fields across and loads the icon and logo bitmaps at once, so building a list
     * reads assets or queries ImageLoader twice per engine.
     */
    private SearchEngineInfo toSearchEngine(Context context, RawSearchEngine rawSearchEngine, int index) {
        SearchEngineInfo engineInfo = new SearchEngineInfo();

        engineInfo.setIndex(index);
        engineInfo.setDomain(rawSearchEngine.getDomain());

        engineInfo.setFaviconUri(rawSearchEngine.getFaviconUri());
        engineInfo.setName(rawSearchEngine.getName());
        engineInfo.setSuggestUri(rawSearchEngine.getSuggestUri());
        engineInfo.setIconUri(rawSearchEngine.getIconUri());
        engineInfo.setLogoUri(rawSearchEngine.getLogoUri());
        engineInfo.setSearchUri(rawSearchEngine.getSearchUri());
        engineInfo.setDefault(rawSearchEngine.isDefault());
        engineInfo.setForceRecover(rawSearchEngine.isForceRecover());

        engineInfo.setIcon(loadIcon(rawSearchEngine.getIconUri()));
        engineInfo.setLogo(loadIcon(rawSearchEngine.getLogoUri()));

        engineInfo.setSerialNumber(rawSearchEngine.getSerialNumber());
        engineInfo.setDefault(rawSearchEngine.isDefault());

        return engineInfo;
    }

    private Bitmap loadIcon(String iconUri) {
        Bitmap bitmap = null;
        InputStream is = null;
        if (iconUri.startsWith("assets://")) {
            String assetPath = iconUri.replaceAll("assets://", "");
            try {
                is = EngineController.getAppContext().getAssets().open(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance(EngineController.getAppContext());
            bitmap = imageLoader.getBitmap(iconUri);
            if (bitmap == null) {
                // The request reports back to this loader through onLoadSuccess or onLoadFail.
                requestIcon(iconUri);
            }
        }

        // Reached only for asset URIs whose open succeeded; a failed open leaves both the stream
        // and the bitmap null.
        if (is != null) {
            try {
                bitmap = BitmapFactory.decodeStream(is);
                // The stream is closed after decoding, and again in the catch so that a failure
                // also leaves it closed.
                is.close();
            } catch (IOException e) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Queues a bitmap request with the ImageLoader for the application instance, with this loader
     * as listener.
     */
    private void requestIcon(String iconUrl) {
        ImageRequest<Bitmap> request = new ImageRequest<Bitmap>(iconUrl);
        ImageLoader imageLoader = ImageLoader.getInstance(KApplication.getInstance());
        imageLoader.load(request, this);
    }

    @Override
    public void onLoadSuccess(ImageRequest<Bitmap> request) {

    }

    @Override
    public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {

    }

    /**
     * Exact match of the current MCC against YAHOO_MCC_CODES; a null or empty MCC returns false.
     */
    private boolean isYahooMccRegion() {
        String mcc = AppEnvUtils.getMccCode();
        if (TextUtils.isEmpty(mcc)) {
            return false;
        }

        // check mcc
        for (String region : YAHOO_MCC_CODES) {
            if (region.equals(mcc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the yahoo entry's search URI with the one for the current MCC, each keeping the
     * {searchTerms} placeholder. For MCC 302 and 228 the choice also depends on the locale tag,
     * and a tag with no branch leaves the JSON URI as it was.
     */
    private void setYahooUrlForRegion(RawSearchEngine engine) {
        final String mcc = AppEnvUtils.getMccCode();
        if (TextUtils.isEmpty(mcc)) {
            return;
        }

        // Seven MCC codes share this first URI, and codes 234 and 235 share the next one.
        if (mcc.equalsIgnoreCase("310") || mcc.equalsIgnoreCase("311") || mcc.equalsIgnoreCase("312")
                || mcc.equalsIgnoreCase("313") || mcc.equalsIgnoreCase("314") || mcc.equalsIgnoreCase("315")
                || mcc.equalsIgnoreCase("316")) {
            engine.setSearchUri("https://search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("234") || mcc.equalsIgnoreCase("235")) {
            engine.setSearchUri("https://uk.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("302")) {
            // Example: language fr with country CA gives fr-CA, which matches fr-ca ignoring case;
            // a locale without a country gives just fr and changes nothing.
            final String localeTag = currentLocaleTag();
            if (TextUtils.isEmpty(localeTag)) {
                return;
            }
            if ("en-ca".equalsIgnoreCase(localeTag)) {
                engine.setSearchUri("https://ca.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
            } else if ("fr-ca".equalsIgnoreCase(localeTag)) {
                engine.setSearchUri("https://qc.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
            }
        } else if (mcc.equalsIgnoreCase("232")) {
            engine.setSearchUri("https://at.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("238")) {
            engine.setSearchUri("https://dk.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("208")) {
            engine.setSearchUri("https://fr.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("262")) {
            engine.setSearchUri("https://de.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("242")) {
            engine.setSearchUri("https://no.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("240")) {
            engine.setSearchUri("https://se.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("228")) {
            final String localeTag = currentLocaleTag();
            if (TextUtils.isEmpty(localeTag)) {
                return;
            }
            if ("de-ch".equalsIgnoreCase(localeTag)) {
                engine.setSearchUri("https://ch.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
            } else if ("fr-ch".equalsIgnoreCase(localeTag)) {
                engine.setSearchUri("https://chfr.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
            } else if ("it-ch".equalsIgnoreCase(localeTag)) {
                engine.setSearchUri("https://chit.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
            }
        } else if (mcc.equalsIgnoreCase("454")) {
            engine.setSearchUri("https://hk.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("466")) {
            engine.setSearchUri("https://tw.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("722")) {
            engine.setSearchUri("https://ar.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("730")) {
            engine.setSearchUri("https://cl.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("732")) {
            engine.setSearchUri("https://co.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("214")) {
            engine.setSearchUri("https://es.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("244")) {
            engine.setSearchUri("https://fi.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("510")) {
            engine.setSearchUri("https://id.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("222")) {
            engine.setSearchUri("https://it.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("502")) {
            engine.setSearchUri("https://malaysia.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("204")) {
            engine.setSearchUri("https://nl.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("716")) {
            engine.setSearchUri("https://pe.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("515")) {
            engine.setSearchUri("https://ph.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("525")) {
            engine.setSearchUri("https://sg.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("520")) {
            engine.setSearchUri("https://th.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("734")) {
            engine.setSearchUri("https://ve.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("452")) {
            engine.setSearchUri("https://vn.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhs-xp_001&p={searchTerms}");
        } else if (mcc.equalsIgnoreCase("334")) {
            engine.setSearchUri("https://mx.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("724")) {
            engine.setSearchUri("https://br.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        } else if (mcc.equalsIgnoreCase("404") | mcc.equalsIgnoreCase("405") | mcc.equalsIgnoreCase("406")) {
            engine.setSearchUri("https://in.search.yahoo.com/yhs/mobile/search?hspart=xp&hsimp=yhsm-xp_057&p={searchTerms}&type=xpyoutube");
        }


    }

    /**
     * Returns the language alone, or language and country joined by a hyphen, from the locale of
     * the application's current configuration.
     */
    private String currentLocaleTag() {
        Configuration conf = KApplication.getInstance().getResources().getConfiguration();
        Locale locale = conf.locale;
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            sb.append('-');
            sb.append(locale.getCountry());
        }
        return sb.toString();
    }

    private static String getDefaultEnginesJson() {
        String searchRuleJson = "{\n" +
                "    \"version\": 1,\n" +
                "    \"force_recover\":\"false\",\n" +
                "    \"engines\": [\n" +
                "        {\n" +
                "            \"search_engine_name\": \"Google\",\n" +
                "            \"domain\": \"google.com\",\n" +
                "            \"favicon_uri\": \"http://www.google.com/favicon.ico\",\n" +
                "            \"search_uri\": \"https://www.google.com/search?ie={inputEncoding}&source=android-browser&q={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/Google.png\",\n" +
                "            \"search_logo\":\"assets://search/Google_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"google\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"Yahoo\",\n" +
                "            \"domain\": \"yahoo.com\",\n" +
                "            \"favicon_uri\": \"http://www.yahoo.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://search.yahoo.com/search?v=web&p={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/Yahoo.png\",\n" +
                "            \"search_logo\":\"assets://search/Yahoo_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"yahoo\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"Bing\",\n" +
                "            \"domain\": \"bing.com\",\n" +
                "            \"favicon_uri\": \"http://www.bing.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://www.bing.com/search?q={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/Bing.png\",\n" +
                "            \"search_logo\":\"assets://search/Bing_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"bing\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"YouTube\",\n" +
                "            \"domain\": \"youtube.com\",\n" +
                "            \"favicon_uri\": \"http://www.youtube.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://www.youtube.com/results?search_query={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/YouTube.png\",\n" +
                "            \"search_logo\":\"assets://search/YouTube_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"youtube\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"Amazon\",\n" +
                "            \"domain\": \"amazon.com\",\n" +
                "            \"favicon_uri\": \"http://www.amazon.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://www.amazon.com/s/field-keywords={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/Amazon.png\",\n" +
                "            \"search_logo\":\"assets://search/Amazon_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"amazon\"\n" +
                "        \n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"Baidu\",\n" +
                "            \"domain\": \"baidu.com\",\n" +
                "            \"favicon_uri\": \"http://www.baidu.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://www.baidu.com/s?from=1001874a&word={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/Baidu.png\",\n" +
                "            \"search_logo\":\"assets://search/Baidu_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"baidu\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"search_engine_name\": \"DuckDuckGo\",\n" +
                "            \"domain\": \"duckduckgo.com\",\n" +
                "            \"favicon_uri\": \"http://www.duckduckgo.com/favicon.ico\",\n" +
                "            \"search_uri\": \"http://www.duckduckgo.com/?q={searchTerms}\",\n" +
                "            \"encoding\": \"UTF-8\",\n" +
                "            \"suggest_uri\": \"http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}\",\n" +
                "            \"search_icon\":\"assets://search/DuckDuckGo.png\",\n" +
                "            \"search_logo\":\"assets://search/DuckDuckGo_logo.png\",\n" +
                "            \"default_search_engine\":\"false\",\n" +
                "            \"serialNumber\": \"duckduckgo\"\n" +
                "        }\n" +
                "    ]\n" +
                "}\n";
        return searchRuleJson;
    }
}
