/*
 * Builds the browser's speed-dial (home grid) item list from a JSON config and stores it through a
 * QuickAccessProvider. Static parsers read the config from a bundled asset or a downloaded file
 * into RecommandResult pages, dropping reserved URLs and invalid entries. load() seeds an empty
 * provider from the asset config, merged with rows of the quick_access table when any exist, then
 * posts the stored items to the engine. merge(path) folds a downloaded config into the stored
 * items with mergeConfig, rewrites the provider and posts an update message. The image-loader
 * callbacks share pendingLoads, listEmpty and loadFailed with mergeConfig, and retry failed loads
 * with growing delays.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.KApplication;
import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessItem.ItemType;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil.RecommandResult;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.CursorUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.chromium.base.ThreadUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAccessDataManager extends BaseDataManager implements IDataEvent, LoadListener<Bitmap> {

    /**
     * Values of the quick_access table's type column, mapped by toItemType; TYPE_FIXED has no
     * branch there and maps to Default.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_USER = 1;
    public static int TYPE_EMPTY = 2;
    public static int TYPE_HISTORY = 3;
    public static int TYPE_FIXED = 4;

    public static String HOT_APPS_TITLE = "Hot Apps";
    public static String TABLE_NAME = "quick_access";

    public static String ASSET_DIR = "speeddial";
    public static String ASSET_FILE_NAME = "speeddial2.json";

    public static String ADD_URL = "add";
    public static String ADD_TYPE = ADD_URL;
    /**
     * Image loads still outstanding; onLoadSuccess runs the deferred merge only when this reaches
     * 0.
     */
    private int pendingLoads;
    /**
     * Set by reloadItems when the provider held no items; it gates both the write in mergeConfig
     * and the merge in onLoadSuccess.
     */
    private boolean listEmpty;
    private IDataUpdateComplete updateCallback;
    private List<GridItem> defaultItems;
    private RecommandResult cachedConfig;
    private boolean loadFailed;
    private QuickAccessProvider provider;

    public QuickAccessDataManager(QuickAccessProvider provider) {
        this.provider = provider;
    }

    /**
     * Retry delays in minutes for failed image loads, indexed by retryIndex, which stops at the
     * last entry.
     */
    private int[] retryDelays = new int[] { 1, 2, 4, 8, 16, 32, 64 };
    private int retryIndex = 0;
    /**
     * Static, so the budget of 20 retries is shared by every instance for the life of the process.
     */
    private static int remainingRetries = 20;

    /**
     * Malformed JSON returns null instead of throwing; force flags become 1 only for the string
     * "true" in any case, so a missing key gives 0.
     */
    public static RecommandResult parseConfig(String jsonStr) throws JSONException {
        RecommandResult result = new RecommandResult();
        JSONObject rootJson = null;
        try {
            rootJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        result.versionCode = rootJson.optInt("vcode");
        result.forceDelete = rootJson.optString("force_delete").compareToIgnoreCase("true") == 0 ? 1 : 0;
        result.forceInsert = rootJson.optString("force_insert").compareToIgnoreCase("true") == 0 ? 1 : 0;

        parsePages(result, rootJson);

        return result;
    }

    /**
     * Appends each page that is neither in RecommandUtil.RESERVED_URLS nor rejected by
     * isValidItem, keeping the JSON order.
     */
    private static void parsePages(RecommandResult result, JSONObject rootJson) throws JSONException {
        JSONArray items = rootJson.optJSONArray("pages");
        int len = items.length();

        result.pages = new ArrayList();
        for (int i = 0; i < len; i++) {
            JSONObject current = items.getJSONObject(i);
            PageConfig item = new PageConfig();
            parseItem(current, item);
            boolean isReservedItem = RecommandUtil.RESERVED_URLS.contains(item.url);

            if (!isReservedItem && QuickAccessDataManager.isValidItem(item)) {
                result.pages.add(item);
            }
        }
    }

    /**
     * An item titled "add" in any case always passes; any other item needs a URL, a title and a
     * non-zero background color, so an entry with no "bgcolor" key is dropped.
     */
    private static boolean isValidItem(GridItem item) {
        if (item.title.compareToIgnoreCase(ADD_TYPE) == 0) {
            return true;
        }
        return !item.url.isEmpty() && item.bgColor != 0 && !item.title.isEmpty();
    }

    /**
     * A missing or empty key gives 0, which makes isValidItem reject the item; otherwise parsing
     * is left to CommonUtils with opaque black given as the fallback.
     */
    private static int parseColor(JSONObject rootJson, String key) {
        int color = 0;
        String bgColorStr = rootJson.optString(key);
        if (TextUtils.isEmpty(bgColorStr)) {
            return color;
        }

        color = CommonUtils.parseColorOrDefault(bgColorStr, 0xff000000);
        return color;
    }

    /**
     * Removes one trailing slash only, so "a.com//" becomes "a.com/"; null or empty input is
     * returned as is.
     */
    private static String trimTrailingSlash(String url) {
        String result = "";
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if (url.endsWith("/")) {
            result = url.substring(0, url.length() - 1);
        } else {
            result = url;
        }
        return result;
    }

    private static void parseItem(JSONObject rootJson, PageConfig item) {
        int position = rootJson.optInt("position");
        // JSON positions are 1-based, so "position": 3 gives slot 2, and a missing position gives
        // -1, which sortByPosition treats as unpositioned.
        item.position = position - 1;
        item.title = rootJson.optString("title");
        String url = rootJson.optString("url");
        item.url = trimTrailingSlash(url);
        // The literal URL "add" forces the add type, whatever "type" says.
        if (ADD_URL.equals(item.url)) {
            item.type = ADD_TYPE;
        } else {
            item.type = rootJson.optString("type");
        }
        item.bgColor = parseColor(rootJson, "bgcolor");
        item.titleColor = parseColor(rootJson, "rgb");
        item.priority = rootJson.optInt("priority", 100);
        item.iconUrl = rootJson.optString("path");
        String flag = rootJson.optString("deleteable");
        // Only "false" in any case turns these flags off, so a missing key leaves the item
        // deletable and editable.
        item.deletable = flag.compareToIgnoreCase("false") != 0;
        item.editable = rootJson.optString("editable").compareToIgnoreCase("false") != 0;
        item.bitmap = loadAssetBitmap(item.iconUrl);
        item.serialNumber = rootJson.optString("serialNumber");
    }

    /**
     * Sizes the buffer from available() and decodes the bytes with the platform default charset;
     * an I/O or JSON error yields null, and the stream is closed in both cases.
     */
    public static RecommandResult readConfigStream(InputStream in) {
        int len = 0;
        RecommandResult result = null;
        BufferedInputStream bis = new BufferedInputStream(in);
        try {
            len = bis.available();
            byte[] byteBuffer = new byte[len];
            bis.read(byteBuffer);

            String jsonString = new String(byteBuffer);
            result = parseConfig(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bis != null) {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Returns null when there is no app context or when no asset in the speeddial directory
     * matches the file name, compared without case.
     */
    public static RecommandResult readAssetConfig() {
        Context context = EngineController.getAppContext();
        if (context == null) {
            return null;
        }

        RecommandResult result = null;
        AssetManager am = context.getAssets();
        try {
            String[] files = am.list(ASSET_DIR);
            for (String f : files) {
                if (f.equalsIgnoreCase(ASSET_FILE_NAME)) {
                    String path = ASSET_DIR + "/" + f;
                    InputStream in = context.getAssets().open(path);
                    if (in == null) {
                        return null;
                    }

                    result = readConfigStream(in);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing file yields null through the caught FileNotFoundException.
     */
    public static RecommandResult readConfigFile(String path) {
        RecommandResult result = null;
        File file = new File(path);
        if (file == null)
            return null;

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            result = readConfigStream(is);
        } catch (FileNotFoundException e) {

        }
        return result;
    }

    private static Bitmap loadAssetBitmap(String path) {
        InputStream in = null;
        Bitmap bm = null;
        if (path.startsWith("assets://")) {
            path = path.replaceAll("assets://", "");
            try {
                Context ctx = EngineController.getAppContext();
                in = ctx.getAssets().open(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (in != null) {
            try {
                bm = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Copies each parsed page into a GridItem marked isDefault, carrying its already decoded
     * bitmap.
     */
    private List<GridItem> toHomeItems(List<PageConfig> pages) {
        GridItem homeItem;
        List<GridItem> items = new ArrayList<GridItem>();
        for (PageConfig pageItem : pages) {
            homeItem = new GridItem();
            homeItem.bgColor = pageItem.bgColor;
            homeItem.titleColor = pageItem.titleColor;
            homeItem.iconUrl = pageItem.iconUrl;
            homeItem.deletable = pageItem.deletable;
            homeItem.editable = pageItem.editable;
            homeItem.isDefault = true;
            homeItem.priority = pageItem.priority;
            homeItem.style = pageItem.style;
            homeItem.serialNumber = pageItem.serialNumber;

            homeItem.title = pageItem.title;
            homeItem.type = pageItem.type;
            homeItem.url = pageItem.url;
            homeItem.bitmap = pageItem.bitmap;
            items.add(homeItem);
        }
        return items;
    }

    private static ItemType toItemType(int type) {
        if (type == TYPE_DEFAULT) {
            return ItemType.Default;
        } else if (type == TYPE_USER) {
            return ItemType.User;
        } else if (type == TYPE_HISTORY) {
            return ItemType.History;
        } else if (type == TYPE_EMPTY) {
            return ItemType.Empty;
        } else {
            return ItemType.Default;
        }
    }

    /**
     * Reads columns by fixed index, except deleteable, which is looked up by name. Rows are placed
     * into the pre-filled list at their sortOrder, and only sortOrders 0 to 7 are placed at all. A
     * sortOrder at or past the list size makes set throw; queryItems catches that and returns
     * null. Slots with no matching row stay null.
     */
    private static void readRows(Context context, Cursor cursor, ArrayList<QuickAccessItem> items) {
        if (!cursor.moveToFirst())
            return;

        String title, url;
        int style, position, type, status, sortOrder, deleteable, timestamp;
        Bitmap bitmap = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            title = cursor.getString(1);
            url = cursor.getString(2);
            position = cursor.getInt(12);
            type = cursor.getInt(7);
            status = cursor.getInt(14);
            style = cursor.getInt(13);
            sortOrder = cursor.getInt(3);
            deleteable = cursor.getInt(cursor.getColumnIndex("deleteable"));
            timestamp = cursor.getInt(11);
            cursor.getInt(9);

            // A row without a URL is treated as skipped, so no icon is decoded for it and
            // mergeItems ignores it.
            if (TextUtils.isEmpty(url)) {
                status = 1;
            }
            if (status == 0) {
                byte[] image = cursor.getBlob(6);
                if (image != null) {
                    try {
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    } catch (OutOfMemoryError oe) {
                        bitmap = null;
                    }
                } else {
                    bitmap = null;
                }
            } else {
                bitmap = null;
            }
            QuickAccessItem item = new QuickAccessItem(bitmap, url, title, position, status,
                    sortOrder, style, deleteable, timestamp);
            item.itemType = toItemType(type);
            if (sortOrder >= 0 && sortOrder < 8) {
                // Empty-typed, untitled or URL-less items are also marked skipped.
                if (item.itemType == ItemType.Empty || TextUtils.isEmpty(title)
                        || TextUtils.isEmpty(url)) {
                    item.status = 1;
                }
                items.set(sortOrder, item);
            }
            cursor.moveToNext();
        }
    }

    /**
     * Pre-fills the list with one null per row so readRows can set by index. It returns null for
     * an empty table or any exception, and the cursor is closed either way.
     */
    private ArrayList<QuickAccessItem> queryItems() {
        KApplication app = KApplication.getInstance();
        Context context = app;
        Cursor cursor = null;
        ArrayList<QuickAccessItem> list = null;
        try {
            cursor = BrowserProvider.getDatabaseHelper(context).getReadableDatabase().query(TABLE_NAME,
                    ItemTable.COLUMNS, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                list = new ArrayList<QuickAccessItem>(cursor.getCount());
                for (int index = 0; index < cursor.getCount(); index++) {
                    list.add(null);
                }
                readRows(context, cursor, list);
            } else
                list = null;
        } catch (Exception e) {
            list = null;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return list;
    }

    /**
     * Turns the stored quick_access rows into site items, borrowing the serial number of the
     * default item with the same URL and using "" when none matches. Skipped, empty and null slots
     * are dropped. The default Hot Apps item is appended only when no stored row carries that
     * title. The default add item always goes last, and it is null if the defaults had none.
     */
    private List<GridItem> mergeItems(List<GridItem> homeItems, ArrayList<QuickAccessItem> accessItems) {
        GridItem homeHotApps = null;
        GridItem addItem = null;
        HashMap<String, GridItem> homeUrlMap = new HashMap<String, GridItem>();
        for (GridItem item : homeItems) {
            homeUrlMap.put(item.url, item);
            if (item.title.compareToIgnoreCase(HOT_APPS_TITLE) == 0) {
                homeHotApps = item;
            }
            if (item.type.compareToIgnoreCase(ADD_TYPE) == 0) {
                addItem = item;
            }
        }
        List<GridItem> items = new ArrayList<GridItem>();
        GridItem newItem;
        boolean includeHotApps = false;
        for (QuickAccessItem quickItem : accessItems) {
            if (quickItem == null || quickItem.status == 1) {
                continue;
            }
            if (quickItem.itemType == ItemType.Empty) {
                continue;
            }
            if (quickItem.title.compareToIgnoreCase(HOT_APPS_TITLE) == 0) {
                includeHotApps = true;
            }
            newItem = new GridItem();
            newItem.bgColor = quickItem.position;
            newItem.versionControlled = false;
            newItem.bitmap = quickItem.icon;
            newItem.deletable = quickItem.deletable;
            if (homeUrlMap.containsKey(quickItem.url)) {
                newItem.serialNumber = homeUrlMap.get(quickItem.url).serialNumber;
            } else {
                newItem.serialNumber = "";
            }
            newItem.title = quickItem.title;
            newItem.style = quickItem.style;
            newItem.type = "site";
            newItem.url = quickItem.url;
            newItem.timestamp = quickItem.timestamp;
            newItem.isDefault = (quickItem.itemType == ItemType.Default);
            items.add(newItem);
        }

        if (!includeHotApps && homeHotApps != null) {
            items.add(homeHotApps);
        }
        items.add(addItem);
        return items;
    }

    /**
     * Seeding runs only when the provider has no items and the asset config can be read; when it
     * cannot be read the method returns early and no message is sent.
     */
    private void reloadItems() {
        List<GridItem> items = provider.getItems(true);
        listEmpty = (items != null) ? items.isEmpty() : true;
        Context context = KApplication.getInstance();
        ArrayList<QuickAccessItem> accessItems;
        if (items == null || items.isEmpty()) {
            RecommandResult result = readAssetConfig();
            if (result == null) {
                return;
            }

            defaultItems = toHomeItems(result.pages);
            accessItems = null;
            try {
                accessItems = queryItems();
            } catch (Exception e) {
                e.printStackTrace();
                accessItems = null;
            }
            if (accessItems != null && !accessItems.isEmpty()) {
                List<GridItem> mergedItems = mergeItems(defaultItems, accessItems);
                provider.insertItems(mergedItems, null);
            } else {
                provider.insertItems(defaultItems, null);
            }
        }
        items = provider.getItems(false);

        // A promotion item found at index 0 is kept; any valid later index is removed before the
        // items are posted.
        int index = HomeNavAppPromotionUtil.getInstance().getPromotionIndex(items);
        if (-1 != index && index > 0 && index < items.size()) {
            items.remove(index);
        }
        sendItemsMessage(items, false);

        checkItems(items);
        HomeNavAppPromotionUtil.getInstance().refreshPromotion();
    }

    /**
     * Message 2318 carries updated items and 2317 carries a full list; the receiver tells them
     * apart by what.
     */
    private void sendItemsMessage(List<GridItem> items, boolean update) {
        HomeData data = new HomeData();
        Message message = Message.obtain();
        if (update) {
            message.what = 2318;
            data.setUpdateItems(items);
        } else {
            message.what = 2317;
            data.setItems(items);
        }
        message.obj = data;
        EngineController.getInstance().sendEngineMessage(message);
    }

    /**
     * Hot-app pages go into hotApps; other pages are keyed by URL, so a later page with the same
     * URL replaces an earlier one.
     */
    private HashMap<String, PageConfig> splitItems(List<PageConfig> items,
            List<GridItem> hotApps) {
        HashMap<String, PageConfig> pageMap = new HashMap<String, PageConfig>();
        for (PageConfig page : items) {
            if (page.isHotApp()) {
                hotApps.add(page);
            } else {
                pageMap.put(page.url, page);
            }
        }
        return pageMap;
    }

    /**
     * Pages sharing a serial number collapse to the last one.
     */
    private HashMap<String, PageConfig> indexBySerialNumber(List<PageConfig> items) {
        HashMap<String, PageConfig> serialNumberMap = new HashMap<String, PageConfig>();
        for (PageConfig page : items) {
            serialNumberMap.put(page.serialNumber, page);
        }
        return serialNumberMap;
    }

    /**
     * Moves every entry with a position of 0 or more out of urlMap into a position-ordered map, so
     * the caller's urlMap keeps only unpositioned pages. Two pages with the same position keep
     * whichever the HashMap iterates last, and the other is dropped from both maps.
     */
    @SuppressLint("UseSparseArrays")
    private TreeMap<Integer, PageConfig> sortByPosition(HashMap<String, PageConfig> urlMap) {
        TreeMap<Integer, PageConfig> positionMap = new TreeMap<Integer, PageConfig>();
        int position;
        for (Iterator<String> it = urlMap.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            position = urlMap.get(key).position;
            if (position >= 0) {
                positionMap.put(position, urlMap.get(key));
                it.remove();
            }
        }
        return positionMap;
    }

    /**
     * Merges a parsed config into the stored items in several steps. Existing items are sorted
     * into appendedPages (kept in place order) or versionControlledItems (placed after). Config
     * pages they match are removed from urlMap. Remaining config pages then fill slots by
     * position. Hot apps go last. Returns the row count from replaceItems, or 0 when nothing is
     * stored or nothing is written.
     */
    private long mergeConfig(RecommandResult result) {
        final List<PageConfig> configPages = result.pages;

        List<GridItem> existPages;
        List<GridItem> appendedPages = new ArrayList<GridItem>();
        List<GridItem> hotApps = new ArrayList<GridItem>();
        List<GridItem> versionControlledItems = new ArrayList<GridItem>();
        HashMap<String, PageConfig> serialNumberMap = indexBySerialNumber(configPages);
        HashMap<String, PageConfig> urlMap = splitItems(configPages, hotApps);

        existPages = provider.getItems(true);
        if (existPages == null) {
            return 0L;
        }
        PageConfig configParam;
        for (Iterator<GridItem> itemIt = existPages.iterator(); itemIt.hasNext();) {
            GridItem item = itemIt.next();
            if (item.isHotApp()) {
                continue;
            }

            if (!item.url.isEmpty()) {
                item.url = trimTrailingSlash(item.url);
            }
            if (item.versionControlled) {
                // A version-controlled item whose URL left the config keeps its slot. Unless
                // forceInsert is set, it also suppresses the config page that now carries its
                // serial number.
                if (!urlMap.containsKey(item.url)) {
                    // item not in config list
                    if (serialNumberMap.containsKey(item.serialNumber)) {
                        if (result.forceInsert == 0) {
                            // don't force insert
                            urlMap.remove(serialNumberMap.get(item.serialNumber).url);
                            serialNumberMap.remove(item.serialNumber);
                        }
                    }
                    versionControlledItems.add(item);
                } else {
                    // item in config list
                    if (urlMap.containsKey(item.url)) {
                        // A still-default item, when forceInsert is off, takes over its config
                        // page and moves to the tail group. Otherwise it is kept in order while
                        // the config page remains in urlMap.
                        if (item.isDefault && result.forceInsert == 0) {
                            // don't force insert and item is still a default one
                            urlMap.remove(item.url);
                            versionControlledItems.add(item);
                        } else {
                            appendedPages.add(item);
                        }
                    }
                }
            } else {
                if (!urlMap.containsKey(item.url)) {
                    // item not in config
                    boolean needAppended = item.isDefault && ((result.forceDelete == 1) || (item.timestamp == 0));
                    if (needAppended || serialNumberMap.containsKey(item.serialNumber)) {
                        if (serialNumberMap.containsKey(item.serialNumber)) {

                            PageConfig configItem = serialNumberMap.get(item.serialNumber);
                            configItem.isDefault = true;
                            appendedPages.add(configItem);
                            // remove by url to avoid duplicate items
                            urlMap.remove(configItem.url);
                        }
                    } else {
                        appendedPages.add(item);
                    }
                } else {
                    configParam = urlMap.get(item.url);
                    // An unpositioned config page replaces the existing item in place. A
                    // positioned one is left in urlMap, to be placed later by sortByPosition.
                    if (configParam.position < 0) {
                        configParam.isDefault = true;
                        appendedPages.add(configParam);
                        urlMap.remove(item.url);
                    }
                }
            }
        }
        TreeMap<Integer, PageConfig> positionMap = sortByPosition(urlMap);

        List<GridItem> mergedConfig = new ArrayList<GridItem>();
        // Each slot takes, in order, the config page positioned at that slot, the next kept item,
        // any unpositioned config page, or the lowest remaining positioned page. Example: kept [A,
        // B], positions {1: P} and unpositioned {U} give A, P, B, U. Slots for which all four
        // sources are exhausted add nothing.
        int itemCount = appendedPages.size() + configPages.size();
        int appendIndex = 0;
        for (int i = 0; i < itemCount; i++) {
            if (positionMap.containsKey(i)) {
                configParam = positionMap.get(i);
                configParam.isDefault = true;
                positionMap.remove(i);
                mergedConfig.add(configParam);
            } else if (!appendedPages.isEmpty() && appendIndex < appendedPages.size()) {
                mergedConfig.add(appendedPages.get(appendIndex));
                appendIndex++;
            } else if (!urlMap.isEmpty()) {
                Iterator<Map.Entry<String, PageConfig>> it = urlMap.entrySet().iterator();
                Map.Entry<String, PageConfig> entry = it.next();
                configParam = entry.getValue();
                configParam.isDefault = true;
                mergedConfig.add(configParam);
                it.remove();
            } else if (!positionMap.isEmpty()) {
                int position = positionMap.firstKey();
                configParam = positionMap.get(position);
                positionMap.remove(position);
                configParam.isDefault = true;
                mergedConfig.add(configParam);
            }
        }
        mergedConfig.addAll(mergedConfig.size(), versionControlledItems);
        mergedConfig.addAll(mergedConfig.size(), hotApps);
        int promotionIndex = -1, promotionTemp = -1;
        int size = mergedConfig.size();
        for (int i = 0; i < size; i++) {
            if (null != mergedConfig.get(i)
                    && "app_promotion".equals(mergedConfig.get(i).type)) {
                promotionIndex = i;
                break;
            }
        }

        // move the promotion item to the second-to-last slot
        if (promotionIndex != -1) {
            // Example: with 6 items and the promotion at index 1, it is removed and reinserted at
            // index 4, so it sits second-to-last again in the 6-item list.
            GridItem item = mergedConfig.remove(promotionIndex);
            promotionTemp = size - 2;
            mergedConfig.add(promotionTemp, item);
        }

        long row = 0L;
        // This is equivalent to writing unless the engine is ready and the list was empty at load
        // time.
        if ((!EngineController.getInstance().isReady() && listEmpty) || !listEmpty) {
            row = provider.replaceItems(mergedConfig);

            // Icons already held by ImageLoader under an item's iconUrl are attached and also
            // persisted through updateIcon.
            for (GridItem item : mergedConfig) {
                if (item != null && item.iconUrl != null) {
                    Bitmap bitmap = ImageLoader.getInstance(EngineController.getAppContext()).getBitmap(item.iconUrl);
                    if (bitmap != null) {
                        item.bitmap = bitmap;
                        provider.updateIcon(item.url, bitmap, null);
                    }
                }
            }
            if (row > 0L) {
                sendItemsMessage(provider.getItems(false), true);
            }
        }
        return row;
    }

    @Override
    public boolean merge(String updateFilePath) {
        boolean result = false;
        File file = new File(updateFilePath);
        if (!file.exists() || !file.canRead()) {
            return false;
        }

        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
        settings.getSpeedDialCloudJsonUpdatedVer();
        int jsonVer = settings.getSpeedDialCloudJsonVer();

        RecommandResult jsonResult = readConfigFile(updateFilePath);

        if (jsonResult == null)
            return false;

        long row = mergeConfig(jsonResult);
        if (row > 0L) {
            result = true;
        }

        settings.setSpeedDialCloudJsonUpdatedVer(jsonVer);
        return result;
    }

    @Override
    public int getType() {
        // This type id is what dispatchItems reports to the update callback.
        return 2;
    }

    @Override
    public void download(String lang, IDataUpdateComplete callback) {

    }

    @Override
    public void load() {
        reloadItems();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Needs updateCallback to be set unless loadFailed is true; any failed load suppresses the
     * callback from then on.
     */
    private void dispatchItems() {
        if (loadFailed)
            return;
        updateCallback.onDownloaded(getType(), true);
    }

    @Override
    public void onNoUpdate() {
    }

    @Override
    public void onLoadSuccess(ImageRequest<Bitmap> request) {
        // The counter and the deferred merge of cachedConfig run inside the posted runnable, so
        // they happen wherever post delivers it.
        post(new Runnable() {

            @Override
            public void run() {
                pendingLoads--;
                if (pendingLoads == 0 && updateCallback != null && listEmpty) {
                    if (loadFailed)
                        return;
                    long result = mergeConfig(cachedConfig);
                    if (result > 0L) {
                        dispatchItems();
                    }
                }
            }

        });
    }

    @Override
    public void onLoadFail(final ImageRequest<Bitmap> request, Exception e) {
        // Because loadFailed is set first, the dispatchItems call below returns without notifying
        // the callback.
        loadFailed = true;
        pendingLoads--;
        dispatchItems();
        if (request.getUrl() == null || request.getUrl().isEmpty()) {
            return;
        }

        remainingRetries--;
        if (remainingRetries <= 0) {
            return;
        }

        if (retryIndex < 0 || retryIndex >= retryDelays.length) {
            return;
        }

        // The delay grows by retry: the first failure waits 1 minute, the second 2 minutes, and
        // from the seventh on every retry waits 64 minutes, until the shared budget of 20 runs
        // out.
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {

            @Override
            public void run() {
                Context context = KApplication.getInstance();
                ImageLoader.getInstance(context).load(request, QuickAccessDataManager.this);
            }
        }, 60 * 1000 * retryDelays[retryIndex]);

        if (retryDelays.length != retryIndex + 1) {
            retryIndex++;
        }
    }

    private void checkItems(List<GridItem> items) {
        int size = items != null ? items.size() : 0;

        for (GridItem item : items) {
            boolean isDefault = item.isDefault;
        }
    }

    /**
     * Removes at most the first home item whose URL is absent from the engine's home items;
     * nothing is removed when that map is null. The same list is mutated and returned.
     */
    public List<GridItem> removeUnknownItem(List<GridItem> items) {
        Map<String, GridItem> exists = EngineController.getInstance().getHomeItems();
        boolean hasUnknown = false;
        GridItem unknownItem = null;
        for (GridItem item : items) {
            if (item != null && exists != null && item.isHomeItem() && !exists.containsKey(item.url)) {
                hasUnknown = true;
                unknownItem = item;
                break;
            }
        }

        if (hasUnknown) {
            items.remove(unknownItem);
        }

        return items;
    }
}
