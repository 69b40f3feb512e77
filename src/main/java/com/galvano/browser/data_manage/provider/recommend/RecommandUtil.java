package com.galvano.browser.data_manage.provider.recommend;

import com.galvano.browser.data_manage.provider.quick_access.PageConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The recommend list and speed dial config types.
 */
public class RecommandUtil {

    /**
     * Urls kept out of the quick access config and the recommend list. None is reserved.
     */
    public static final Set<String> RESERVED_URLS = Collections.unmodifiableSet(new HashSet<String>());

    /**
     * Urls that belong to the recommend list only and are kept out of the quick access table. None
     * is listed.
     */
    public static final Set<String> recommendUrls = Collections.unmodifiableSet(new HashSet<String>());

    public static class RecommandItem {
        public String title;
        public String url;
        public String favicon;
        public int advertis;
        /** Set by the recommend view when the url is already a quick access item. */
        public boolean isAdded;
    }

    /**
     * A parsed recommend list (items) or speed dial config (pages and its header).
     */
    public static class RecommandResult {
        public List<RecommandItem> items;
        public List<PageConfig> pages;
        public int versionCode;
        public int forceDelete;
        public int forceInsert;

        public static boolean contains(String url) {
            return RESERVED_URLS.contains(url);
        }
    }
}
