package com.galvano.browser.home.data;

import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * What the home page shows: the home data settings and groups (from the home data asset, cache or
 * server), the quick access items, the search engines, the recommended sites and the most visited
 * history. The data providers send partial HomeData objects to EngineController, which copies
 * their part into its own.
 *
 * EngineController reads the parts by region names: the bookmark region and album are the quick
 * access items, the background region the items of a cloud merge, the history region the search
 * engines, the user history the most visited list.
 */
public class HomeData implements Serializable {
    private List<HomeSetting> settings;
    private int settingVersion;
    private List<HomeGroup> groups;
    private int groupVersion;
    private List<GridItem> items;
    private List<GridItem> updateItems;
    private Vector<com.galvano.browser.model.impl.GridItem> userHistory;
    private List<SearchEngineInfo> searchEngines;
    private transient List<RecommandUtil.RecommandItem> recommendItems;

    public List<HomeSetting> getSettings() {
        return settings;
    }

    public void setSettings(List<HomeSetting> settings) {
        this.settings = settings;
    }

    public int getSettingVersion() {
        return settingVersion;
    }

    public void setSettingVersion(int settingVersion) {
        this.settingVersion = settingVersion;
    }

    public List<HomeGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<HomeGroup> groups) {
        this.groups = groups;
    }

    public int getGroupVersion() {
        return groupVersion;
    }

    public void setGroupVersion(int groupVersion) {
        this.groupVersion = groupVersion;
    }

    /**
     * True once the home data settings have arrived.
     */
    public boolean isLoaded() {
        return settings != null;
    }

    public List<GridItem> getItems() {
        return items;
    }

    public void setItems(List<GridItem> items) {
        this.items = items;
    }

    /**
     * The quick access items by url, in grid order; null before the items arrive.
     */
    public Map<String, GridItem> getItemsByUrl() {
        if (items == null) {
            return null;
        }
        Map<String, GridItem> map = new LinkedHashMap<String, GridItem>();
        for (GridItem item : items) {
            if (item != null) {
                map.put(item.url, item);
            }
        }
        return map;
    }

    public void setUpdateItems(List<GridItem> updateItems) {
        this.updateItems = updateItems;
    }

    public boolean containsUrl(String url) {
        if (items == null || url == null) {
            return false;
        }
        for (GridItem item : items) {
            if (item != null && url.equals(item.url)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBookmarked(String url) {
        return containsUrl(url);
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Vector<com.galvano.browser.model.impl.GridItem> getGridItems() {
        return userHistory;
    }

    public void setSearchEngines(List<SearchEngineInfo> searchEngines) {
        this.searchEngines = searchEngines;
    }

    /**
     * The engine marked default, or null when none is.
     */
    public SearchEngineInfo getSearchEngine() {
        if (searchEngines != null) {
            for (SearchEngineInfo engine : searchEngines) {
                if (engine != null && engine.isDefault()) {
                    return engine;
                }
            }
        }
        return null;
    }

    public List<RecommandUtil.RecommandItem> getRecommendItems() {
        return recommendItems;
    }

    public void setRecommendItems(List<RecommandUtil.RecommandItem> recommendItems) {
        this.recommendItems = recommendItems;
    }

    public List<GridItem> getBookmarkRegion() {
        return items;
    }

    public List<GridItem> getAlbum() {
        return items;
    }

    public void updateRegion(List<GridItem> items) {
        this.items = items;
    }

    public List<GridItem> getBackgroundRegion() {
        return updateItems;
    }

    public void updateBackground(List<GridItem> updateItems) {
        this.updateItems = updateItems;
    }

    public List<SearchEngineInfo> getHistoryRegion() {
        return searchEngines;
    }

    public void updateHistory(List<SearchEngineInfo> searchEngines) {
        this.searchEngines = searchEngines;
    }

    public void updateBookmarkState(List<SearchEngineInfo> searchEngines) {
        this.searchEngines = searchEngines;
    }

    public Vector<com.galvano.browser.model.impl.GridItem> getUserHistory() {
        return userHistory;
    }

    public void updateUserHistory(Vector<com.galvano.browser.model.impl.GridItem> userHistory) {
        this.userHistory = userHistory;
    }
}
