/*
 * Keeps browser settings, counters and flags in one private SharedPreferences file and pushes the
 * web-related ones onto engine settings objects. Each typed write goes through a put helper that
 * saves asynchronously and then posts the key and new value on the notification service's tab
 * channel; reads go straight to the preferences. Engine settings objects are held by weak
 * reference after registration, so reapplyWebSettings can push preference changes to every live
 * one. The clear methods call into the engine's cookie, cache and data-clear objects and the
 * history providers, and resetAllSettings rewrites a fixed set of defaults before notifying
 * observers. The model is a process-wide singleton, and getInstance returns null until it has been
 * initialized with a context.
 */
package com.galvano.browser.model.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;

import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.EngineController;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.MainController;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.base.IObserver;
import com.galvano.browser.base.ObserverHub;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewDataClear;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.ISettingsModel;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.BrowserLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kk.cc.antivirus.privatebrowsing.jsengine.JsInterfaceGuard;
import kk.cc.antivirus.process.ProcessChecker;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowserSettingsModel implements ISettingsModel
{

    /**
     * Memory cache in front of the preferences, used only for the two ad-block switches. A value
     * is loaded on its first read and replaced by its setter, so once a key is cached, a change
     * written to the preferences by any other path is not seen by isAdblockOpen or
     * isAdblockWidgetBubble.
     */
    private ConcurrentHashMap<String, Boolean> booleanCache;
    /**
     * Writes the preference, which also posts a notification, and then the cache, so the next
     * isAdblockOpen returns the new value without reading the preferences again.
     */
    public void setAdblockOpen( boolean open ) {
        putBooleanPref(KEY_ADBLOCK_OPEN, open);
        putCachedBoolean(KEY_ADBLOCK_OPEN, open);
    }
    /**
     * Defaults to true when the key has never been stored. The first call fixes the value in the
     * cache for later calls.
     */
    public boolean isAdblockOpen() {
        return getCachedBoolean(KEY_ADBLOCK_OPEN, true);
    }
    /**
     * Same write-through pattern as setAdblockOpen, for the widget bubble switch.
     */
    public void setAdblockWidgetBubble( boolean open ) {
        putBooleanPref(KEY_ADBLOCK_WIDGET_BUBBLE_OPEN, open);
        putCachedBoolean(KEY_ADBLOCK_WIDGET_BUBBLE_OPEN, open);
    }
    public boolean isAdblockWidgetBubble() {
        return getCachedBoolean(KEY_ADBLOCK_WIDGET_BUBBLE_OPEN, true);
    }

    /**
     * On a miss, the stored value is put in the map, or defaultValue if nothing is stored. Later
     * calls ignore defaultValue because the key is then present. Example: a first call with no
     * stored key and default true caches true, and a later call with default false still returns
     * true.
     */
    private boolean getCachedBoolean(String key, boolean defaultValue)
    {
        if (!booleanCache.containsKey(key))
        {
            booleanCache.put(key, getBooleanPref(key, defaultValue));
        }
        return booleanCache.get(key);
    }

    /**
     * Updates only the memory copy. Callers write the preference first so that both copies agree.
     */
    private void putCachedBoolean(String key, boolean value)
    {
        booleanCache.put(key, value);
    }

    public static final String KEY_SHOW_TOAST = "show_toast";
    private final static String KEY_WEBVIEW_REF_CACHE_MAX = "key_webview_ref_cache_max";

    private static final String KEY_SEARCH_ENGINE_NAME = "search_engine_name";
    private static final String KEY_CLEAR_HISTORY_RECORD = "clear_history_record";
    private static final String KEY_CLEAR_PAGE_CACHE = "clear_page_cache";
    private static final String KEY_CLEAR_LOCATION_INFO = "clear_location_info";
    private static final String KEY_CLEAR_COOKIE = "clear_cookie";
    private static final String KEY_CLEAR_PWD = "clear_pwd";

    private static final String KEY_OVERVIEW_MODE = "overview_mode";
    private static final String KEY_WIDE_VIEWPORT = "wide_viewport";
    private static final String KEY_SEARCH_ENGINE = "search_engine";
    private static final String KEY_LOAD_IMAGES = "load_images";
    private static final String KEY_PRELOAD_WEBSITES = "preload_websites";
    private static final String KEY_NOTIFICATION_SEARCH = "notification_search";
    private static final String KEY_HAPTIC_FEEDBACK = "haptic_feedback";
    private static final String KEY_BLOCK_POPUP_WINDOWS = "block_popup_windows";
    private static final String KEY_ENABLE_JAVASCRIPT = "enable_javascript";
    private static final String KEY_ACCEPT_COOKIES = "accept_cookies";

    public static final String KEY_SAVE_HISTORY = "save_history";
    private static final String KEY_FULL_SCREEN = "full_screen";
    private static final String KEY_NIGHT_MODE = "night_mode";

    public static final String KEY_INCOGNITO_MODE = "incognito_mode";

    //setting options
    private static final String KEY_CLEAR_HISTORY_EXIT = "clear_history_exit";

    private static final String KEY_RESTORE_TAB_ON_START = "restore_tab_on_start";
    private static final String KEY_AD_BLOCK = "ad_block";
    private static final String KEY_JOIN_UE = "join_ue";
    private static final String KEY_OPEN_LINK_TYPE = "open_link_type_new";
    public final static String KEY_FRAUD_PREVENTION = "fraud_prevention";
    private static final String KEY_SHOW_HISTORY_SET_DEFAULT = "trips_set_default_open_time";

    private static final String KEY_HOME_DATA_VERSION = "cur_home_data_version";
    private static final String KEY_LONG_PRESS_CLOSE_TAB = "long_press_close_tab_tips";

    //Flash
    private static final String KEY_HTML5_PATCH = "html5_patch";
    private static final String KEY_HTML5_PATCH_VERSION = "html5_patch_version";
    private static final String KEY_FLASHPLAY_SUPPORT = "flashplay_supportenable";
    private static final String KEY_FLASHPLAY_DOWNLOAD = "flashplay_downloadurl";
    private static final String KEY_SETTING_SEARCH_ENGINE_BG = "adv_setting_search_engine_bg";
    private static final String KEY_CURRENT_MCC = "current_mcc";
    private static final String KEY_URL_MODIFY_SEARCH_ENGINE = "is_modify_search_engine";

    private static final String KEY_SEARCH_WORD = "search_word";

    //Do not track
    private static final String KEY_DO_NOT_TRACK = "do_not_track";

    private static final String KEY_ADRESSBAR_NEWFUNC_TIP = "addressbar_newfunc_tip";

    //Fake Id detect
    private static final String KEY_SAFE_FAKE_ID_DETECTOR    = "safe_fake_id_detector";

    private static final String KEY_SWITCH_NIGHT_MODE_FROM_INFOBAR = "switch_night_mode_from_infobar";

    private static final String KEY_INCOGNITO_TIPS_SHOW = "show_incognito_tips";
    private static final String KEY_RECORD_COUNT = "record_count";

    private static final String KEY_VISIT_COUNT = "visit_count";

    private static final String KEY_ADD_SHORTCUT_ENABLE = "add_shortcut_enable";

    private static final String KEY_SAFE_SX_DETECTOR = "safe_sx_detector";

    private static final String KEY_SAFE_GOOGLE_SEARCH_SX_DETECTOR = "safe_google_search_sx_detector";

    private static final String KEY_LAST_REMIND_TIME = "last_remind_time";
    private static final String KEY_REMIND_INTERVAL = "remind_interval";

    private static final String KEY_ADD_SHORTCUT_FLAG = "add_shortcut_flag";
    private static final String KEY_LAST_VISIT_LISTS = "last_visit_lists";
    private static final String KEY_SHOW_HOME_MOST_VISIT = "show_home_most_visit";
    private static final String KEY_SHORTCUT_VERSION = "shortcut_version";
    private static final String KEY_HAS_UPGRADE = "has_upgrade";

    //adblock
    private static final String KEY_ADBLOCK_OPEN            = "is_open_adblock";
    private static final String KEY_ADBLOCK_WIDGET_BUBBLE_OPEN         = "is_open_adblock_widget_bubble";
    private static final String KEY_ADBLOCK_TOTAL           = "adblock_total";
    private static final String KEY_ADBLOCK_SAVE_DATA       = "adblock_saved_data";
    private static final String KEY_ADBLOCK_REDUCED_TIME    = "adblock_reduced_time";
    private static final String KEY_ADBLOCK_FILTERED_PAGES  = "adblock_filtered_pages";

    private static final String KEY_FLARE_SPEEDDIAL_CLOUD_JSON_VER = "speeddial_cloud_json_ver";
    private static final String KEY_FLARE_SPEEDDIAL_CLOUD_JSON_UPDATED_VER = "speeddial_cloud_json_updated_ver";

    private static final String KEY_FLARE_RECOMMEND_CLOUD_JSON_VER = "recommend_cloud_json_ver";
    private static final String KEY_FLARE_RECOMMEND_CLOUD_JSON_UPDATED_VER = "recommend_cloud_json_updated_ver";

    // Time to push "I am alive"
    private static final String KEY_DUETIME_NEXT_ALIVE_REPORT = "due_time_next_alive_report";

    // Time to push "I exist"
    private static final String KEY_DUETIME_NEXT_EXIST_REPORT = "due_time_next_exist_report";

    private static final String KEY_NEED_INIT_HOME_VIEW = "need_init_home_view";

    private static final String KEY_WEBVIEW_MOBILE_UA = "webview_mobile_ua";

    public static final String KEY_GP_RATE_TIPS_SHOW = "gp_rate_tips";

    //HOME
    public static final String KEY_HOME_DATA_CUSTOMIZED = "home_grid_data_customized";

    public final static String KEY_WEBVIEW_URL = "web_view_url";

    private static final String KEY_IS_WEB_VIEW_URL = "is_web_view_url";

    private static final String KEY_DOWNLOAD_LOCATION = "set_download_location_in_settings";

    private static final String KEY_HAS_SHOW_DISTURB_POPUP = "has_show_switch_daytime_mode_popup";

    private static final String KEY_SEARCH_ENGINE_JSON_VERSION = "search_engine_json_version";
    private static final String KEY_CLOUD_SE_JSON_VERSION = "cloud_search_engine_json_version";
    private final static String KEY_PAGE_FONT_SIZE = "page_font_size";
    private final static String KEY_DOWNLOAD_VIDEO_TIP = "download_video_tip";

    private static final String KEY_NEW_USER_AFTER_ADDING_SPLASH = "new_user_after_adding_splash";

    private static final String KEY_FIRST_URL_PENDING = "first_url_pending";
    private static final String KEY_TAB_GUIDE_PENDING = "tab_guide_pending";
    private static final String KEY_DATA_LOADING_SHOWN_COUNT = "data_loading_shown_count";
    private static final String KEY_HOME_PAGE_CREATED = "home_page_created";
    private static final String KEY_NIGHT_BRIGHTNESS = "night_brightness";
    private static final String KEY_NEXT_OPERATE_TIME = "next_operate_time";
    private static final String KEY_AUTO_UPDATE = "auto_update";

    /**
     * Single shared instance. It stays null until initialize or init runs, so any getInstance call
     * before that returns null.
     */
    private static BrowserSettingsModel instance;

    /**
     * Holds the application context taken in the constructor. It is used for getDir, the content
     * resolver, AppPreferences and the search engine repository.
     */
    Context  appContext;
    /**
     * Private preferences file named "setting_pref". It backs every get and put helper below.
     */
    private final SharedPreferences preferences;

    private String appCachePath;
    private String databasesPath;
    private String geolocationPath;

    /**
     * applyDefaultValues passes this to setAdvSearchEngineBg, so a reset stores false for the
     * search-engine background flag.
     */
    private boolean defaultSearchBg = false;

    /**
     * Engine settings added by registerSettings. Access is guarded by synchronizing on this list.
     * The references are weak, so registering does not keep a settings object reachable.
     * unregisterSettings and refreshAllSettings drop cleared references as they iterate.
     */
    private LinkedList<WeakReference<IKWebSettings>> webSettingsRefs
            = new LinkedList<WeakReference<IKWebSettings>>();

    /**
     * A plain flag that only its getter and setter touch. It is not persisted, so it starts as
     * false in each new instance.
     */
    private boolean pendingSync;

    /**
     * Static values pushed to every settings object by applyPreferenceSettings. The minimum and
     * maximum font sizes both hold 8, and no method shown assigns any of these four values.
     */
    private static int minFontSize = 8;
    private static int maxFontSize = 8;
    private static int webViewCacheSize = 16;
    private static int memoryCacheSize = 13;

    /**
     * The current controller, used by clearCache2 and clearWebData to freeze and unfreeze the
     * current WebView. It is null when no controller is set, and those steps are then skipped.
     */
    private MainController mainController;

    /**
     * Creates the instance only on the first call. Later calls keep the first instance, even with
     * a different context. The null check is not synchronized.
     */
    public static void initialize(Context appContext)
    {
        if (instance == null)
        {
            instance = new BrowserSettingsModel(appContext);
        }
    }

    public static BrowserSettingsModel getInstance()
    {
        return instance;
    }

    /**
     * Stores the application context rather than the one passed in, so the long-lived singleton
     * does not hold the caller's context. The preferences file is opened in private mode.
     */
    private BrowserSettingsModel(Context appContext)
    {
        this.booleanCache = new ConcurrentHashMap<String, Boolean>();
        this.appContext = appContext.getApplicationContext();
        this.preferences = this.appContext.getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
    }

    /**
     * Applies first-run or upgrade adjustments and backfills ad-block statistics from the block
     * counter. On upgrade it turns clear-history-on-exit off; otherwise it turns the address-bar
     * tip flag on. Each derived statistic is written only while it is still zero, so calling this
     * again does not add to it twice.
     */
    public void applyDefaultSettings()
    {
        if (TabEnvironment.isUpgrade())
        {
            this.setClearHistoryOnExit(false);
        } else
        {
            setAddressBarNewFuncTip(true);
        }

        // Example with 100 blocked ads: saved data is 100*0.6*21 + 100*0.3*17 + 100*0.1*2 = 1260 +
        // 510 + 20 = 1790, truncated to int. Reduced time is 100, and filtered pages are 100 / 3 =
        // 33 by integer division. With a total of zero nothing is written.
        int totalCount = this.getAdblockTotal();
        if (totalCount != 0)
        {
            if (this.getAdblockSavedData() == 0)
            {
                // estimate the saved data from the number of blocked ads
                double value = totalCount * 0.6 * 21
                        + totalCount * 0.3 * 17
                        + totalCount * 0.1 * 2;
                this.addAdblockSavedData((int)(value));
            }

            if (this.getAdblockReducedTime() == 0)
            {
                this.addAdblockReducedTime(totalCount);
            }

            if (this.getAdblockFilteredPages() == 0)
            {
               int tmp = totalCount / 3;
                this.addAdblockFilteredPages(tmp);
            }
        }
    }

    /**
     * There is one controller slot. Setting a controller replaces any controller already held.
     */
    public void setMainController(MainController mainController)
    {
        this.mainController = mainController;
    }

    /**
     * Clears the slot only when the caller passes the controller currently held, compared by
     * identity. A late release from an older controller therefore does not drop a newer one.
     */
    public void releaseMainController(MainController mainController)
    {
        if (this.mainController == mainController)
        {
            this.mainController = null;
        }
    }

    /**
     * Reads the in-memory flag only. The value is not shared with other instances or processes.
     */
    public boolean isPendingSync() {
        return pendingSync;
    }

    public void setPendingSync(boolean v) {
        pendingSync = v;
    }

    /**
     * Layout algorithm given to every settings object. It stays at narrow columns because no
     * method here assigns it.
     */
    private IKWebSettings.LayoutAlgorithm columnMode = IKWebSettings.LayoutAlgorithm.NARROW_COLUMNS ;
    int[] pendingColumns = null;

    /**
     * Applies the base settings and then the current preferences before adding the weak reference,
     * all under the list lock, so a concurrent refreshAllSettings cannot reach the object half
     * configured. The returned value is the local ob, which is null.
     */
    public IObserver registerSettings( IKWebSettings settings )
    {
        IObserver ob = null;
        synchronized (webSettingsRefs) {
            applyBaseSettings(settings);
            applyPreferenceSettings( settings );
            webSettingsRefs.add(new WeakReference<IKWebSettings>(settings));
        }
        return ob;
    }

    /**
     * Walks the list once, dropping cleared references along the way, and removes the first entry
     * that refers to the same object by identity. Entries after the match are not examined. An
     * unknown settings object only causes pruning.
     */
    public void unregisterSettings( IKWebSettings settings )
    {
        synchronized (webSettingsRefs) {
            Iterator<WeakReference<IKWebSettings>> iter = webSettingsRefs.iterator();
            while (iter.hasNext()) {
                WeakReference<IKWebSettings> wref = iter.next();
                IKWebSettings s = wref.get();
                if (s == null) {
                    iter.remove();
                } else if (s == settings) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Send Message.
     * @param message   The message to send.
     * @param directType the dispatch type
     */
    public void sendMessage( Message message, int directType )
    {
        // Sends the message through the shared observer hub with this model as the source. Here
        // resetAllSettings is the caller, using dispatch type 0.
        ObserverHub.getInstance().notifyObservers( this, message, directType );
    }

    /**
     * Apply the base settings to the WebView Settings
     * @param settings
     */
    private void applyBaseSettings( IKWebSettings settings )
    {
        // Base settings are applied once, at registration: app cache, databases and geolocation
        // are enabled, with directories from the lazy path getters. refreshAllSettings does not
        // repeat these.
        settings.setAppCacheEnabled( true );
        settings.setDatabaseEnabled( true );
        settings.setGeolocationEnabled( true );

        settings.setAppCachePath( this.getAppCachePath() );
        settings.setDatabasePath( this.getDatabasesPath() );
        settings.setGeolocationDatabasePath( this.getGeolocationPath() );

        // On API 16 and later only universal access from file URLs is turned off. Below 16 that
        // setter is not called, and file access as a whole is turned off instead.
        if( Build.VERSION.SDK_INT >= 16 )
        {
            settings.setAllowUniversalAccessFromFileURLs( false );
        }
        else
        {
            settings.setAllowFileAccess(false );
        }
    }

    /**
     * Apply the preference settings to the WebView Settings
     * @param settings
     */
    private void applyPreferenceSettings( IKWebSettings settings )
    {
        // refreshAllSettings runs this again on every live settings object. Each value here must
        // therefore come from the current preferences or from the fields of this class.
        settings.setLayoutAlgorithm(getColumnMode());
        settings.setLoadWithOverviewMode( this.isOverviewMode() );
        settings.setUseWideViewPort( this.isWideViewport() );
        settings.setSupportZoom( true );

        // Open-link type 1 disables multiple windows. Every other stored value, including the
        // default 0, enables them. syncCookieSettings applies the same rule to the core
        // environment.
        if( this.getOpenLinkType() == 1 )
        {
            settings.setSupportMultipleWindows( false );
        }
        else
        {
            settings.setSupportMultipleWindows( true );
        }

        settings.setJavaScriptEnabled( this.isJavascriptEnabled() );

        // The value is inverted: with popup blocking on, which is the default, scripts cannot open
        // windows automatically.
        settings.setJavaScriptCanOpenWindowsAutomatically( !this.isBlockPopupWindows() );
        settings.setMinimumFontSize( getMinFontSize() );
        settings.setMaximumFontSize( getMaxFontSize() );
        settings.setWebViewCacheSize(getWebViewCacheSize());
        settings.setMemoryCacheSize(getMemoryCacheSize());

        settings.setPluginState(   IKWebSettings.PluginState.ON_DEMAND );
        settings.setLoadsImagesAutomatically( this.isLoadImages() );
        settings.setDomStorageEnabled( true );
        // Text zoom is the stored page font size, a percentage that defaults to 100.
        settings.setTextZoom(getPageFontSize());
    }

    /**
     * Pushes only the preference-derived settings to each live settings object and drops cleared
     * references. The preference setters do not call this themselves, so changes reach existing
     * WebViews only through reapplyWebSettings.
     */
    private void refreshAllSettings()
    {
        synchronized (webSettingsRefs)
        {
            Iterator<WeakReference<IKWebSettings>> iter = webSettingsRefs.iterator();
            while (iter.hasNext())
            {
                WeakReference<IKWebSettings> wref = iter.next();
                IKWebSettings s = wref.get();
                if (s == null)
                {
                    iter.remove();
                } else
                {
                    applyPreferenceSettings(s);
                }
            }
        }
    }

    /**
     * Every typed put follows this pattern. apply() updates the in-memory map at once and queues
     * the disk write, so a following get returns the new value. The key and boxed value are then
     * posted on the tab channel of the notification service, even when the value did not change.
     */
    private void putBooleanPref(String key, boolean value)
    {
        preferences.edit().putBoolean( key, value ).apply();
        NotificationService.getInstance().post(NotificationService.CHANNEL_TAB, key, Boolean.valueOf( value ));
    }

    /**
     * Reads post nothing. They return defaultValue when the key is absent.
     */
    private boolean getBooleanPref( String key, boolean defaultValue )
    {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Same write-then-post pattern as the boolean helper, with an Integer payload.
     */
    private void putIntPref(String key, int value)
    {
        preferences.edit().putInt( key, value ).apply();
        NotificationService.getInstance().post(NotificationService.CHANNEL_TAB, key, Integer.valueOf( value ));

    }

    private int getIntPref( String key, int defaultValue )
    {
        return preferences.getInt( key, defaultValue );
    }

    /**
     * Same pattern with a Long payload. The time stamps and counters below are stored through this
     * helper.
     */
    private void putLongPref( String key, long value )
    {
        preferences.edit().putLong( key, value ).apply();
        NotificationService.getInstance().post(NotificationService.CHANNEL_TAB, key, Long.valueOf(value));

    }

    private long getLongPref( String key, long defaultValue )
    {
        return preferences.getLong( key, defaultValue );
    }

    /**
     * Same pattern with the String passed through unchanged as the payload.
     */
    private void putStringPref( String key, String value )
    {
        preferences.edit().putString( key, value ).apply();
        NotificationService.getInstance().post(NotificationService.CHANNEL_TAB, key, value);
    }

    private String getStringPref( String key, String defaultValue )
    {
        return preferences.getString( key, defaultValue );
    }

    /**
     * True for a stored key of any type, regardless of the value it holds.
     */
    private boolean hasPref( String key )
    {
        return preferences.contains( key );
    }

    /**
     * Acts only when the key exists. In the main process the key is removed directly. In any other
     * process nothing is removed here; the key is instead passed to the browser service's
     * startBrowserActivity, and only when that service instance exists. Removal posts no
     * notification, unlike the put helpers.
     */
    public void clearPref(String key)
    {
        if(hasPref(key))
        {
            if(!ProcessChecker.isMainProcess())
            {
                if(KBrowserService.getInstance() != null)
                {
                    KBrowserService.getInstance().startBrowserActivity(key);
                }
            }else
            {
                preferences.edit().remove(key).apply();
            }
        }
    }

    // === Public functions ===
    public void reapplyWebSettings()
    {
        // Call this after changing a preference that applyPreferenceSettings reads, such as the
        // page font size or the open-link type.
        refreshAllSettings();
    }

    /**
     * Copies the accept-cookies, load-images and open-link-type preferences to the engine's core
     * environment. Any throwable is swallowed. A failure partway leaves the earlier steps applied
     * and skips the later ones, and the caller is not told.
     */
    public void syncCookieSettings()
    {
        try
        {
            IKCookieManager cm = EngineController.getInstance().getCoreEnv().getCookieManager();
            if (cm != null)
            {
                cm.setAcceptCookie(this.isAcceptCookies());
            }

            EngineController.getInstance().getCoreEnv().setLoadsImagesAutomatically(this.isLoadImages());

            if( this.getOpenLinkType() == 1 )
            {
                EngineController.getInstance().getCoreEnv().setSupportMultipleWindows(false);
            }
            else
            {
                EngineController.getInstance().getCoreEnv().setSupportMultipleWindows(true);
            }
        }
        catch( Throwable e )
        {
        }
    }

    public boolean clearCache2()
    {
        // Steps run in this order: the engine cache manager is cleared, the data-clear cache is
        // cleared, the current WebView is frozen when a controller is set, and web storage is
        // cleared. clearWebData unfreezes the WebView again, so callers pair the two. The method
        // returns true when it completes, and exceptions from the engine calls propagate.
        EngineController.getInstance().getCoreEnv().getCacheManager().clearCache();

        // TODO need notify current WebView to clear cache
        BrowserLogger.log( "SettingsModel", "not implement: need notify current WebView clearCache()" );

        IKWebViewDataClear dataClear = EngineController.getInstance().getCoreEnv().getDataClear( appContext );
        dataClear.clearCache();
        if (mainController != null)
        {
            mainController.freezeCurrentWebView();
        }
        dataClear.clearWebStorage();

        return true;
    }

    public boolean clearCookies()
    {
        // Returns true even when no cookie manager is available and nothing was removed.
        IKCookieManager cm = EngineController.getInstance().getCoreEnv().getCookieManager();
        if (cm != null)
        {
            cm.removeAllCookies();
        }
        return true;
    }

    public boolean clearWebData()
    {
        // Clears form data, then unfreezes the WebView that clearCache2 froze. Returns true in
        // every case that does not throw.
        EngineController.getInstance().getCoreEnv().getDataClear( appContext ).clearFormData();
        if (mainController != null)
        {
            mainController.unfreezeCurrentWebView();
        }
        return true;
    }

    /**
     * Clears engine history, then the provider's history and searches, then the search-history
     * table. An exception at any step skips the remaining steps and is swallowed, and the result
     * is true either way.
     */
    public boolean clearAllData()
    {
        try
        {
            EngineController.getInstance().getCoreEnv().getDataClear( appContext ).clearHistory();
            final ContentResolver cr = appContext.getContentResolver();
            BrowserProvider2.clearHistory(cr);
            BrowserProvider2.clearSearches(cr);
            SearchHistoryTable.deleteAllHistory();
        } catch (Exception e)
        {
        }

        return true;
    }

    public boolean clearWebViewData()
    {
        // Returns true whether or not a data-clear object was available.
        IKWebViewDataClear dataClear = EngineController.getInstance().getCoreEnv().getDataClear( appContext );
        if( dataClear != null )
        {
            dataClear.clearAll();
        }
        return true;
    }

    public boolean clearPrivateBrowsingData()
    {
        // When the JS interface guard reports secure, the method returns true without clearing
        // anything. Otherwise it clears HTTP auth and saved passwords and returns true, or returns
        // false when no data-clear object exists.
        if (JsInterfaceGuard.isSecure() == true)
        {
            return true;
        }
        IKWebViewDataClear dataClear = EngineController.getInstance().getCoreEnv().getDataClear( appContext );
        if( dataClear != null )
        {
            dataClear.clearHttpAuth();
            dataClear.clearPasswords();
            return true;
        }
        return false;
    }

    public boolean resetAllSettings()
    {
        // Rewrites the defaults first, so observers that handle the message read the new values.
        // The message code is passed unchanged to the observer hub.
        applyDefaultValues();
        Message m = Message.obtain();
        m.what = 1059;
        sendMessage(m, 0);
        return true;
    }

    /**
     * Gets the path used for databases
     * @return the path used for databases.
     */
    public String getDatabasesPath()
    {
        // The path is resolved once and cached. getDir creates the private directory when it is
        // missing. The geolocation and app-cache getters follow the same pattern.
        if( databasesPath == null )
        {
            databasesPath = appContext.getDir( "databases", Context.MODE_PRIVATE ).getPath();
        }
        return databasesPath;
    }

    /**
     * Gets the path used for geolocation
     * @return the path used for geolocation
     */
    public String getGeolocationPath()
    {
        if( geolocationPath == null )
        {
            geolocationPath = appContext.getDir( "geolocation", Context.MODE_PRIVATE ).getPath();
        }
        return geolocationPath;
    }

    /**
     * Gets the path used for caches.
     *
     * @return the path used for caches.
     */
    public String getAppCachePath()
    {
        if( appCachePath == null )
        {
            appCachePath = appContext.getDir( "appcache", Context.MODE_PRIVATE ).getPath();
        }
        return appCachePath;
    }

    /**
     * Returns the static value, which applyPreferenceSettings passes to each settings object
     * together with the WebView cache size.
     */
    public int getMemoryCacheSize()
    {
        return memoryCacheSize;
    }

    public int getWebViewCacheSize() {
        return webViewCacheSize;
    }

    public IKWebSettings.LayoutAlgorithm getColumnMode() {
        return columnMode;
    }

    public int getMinFontSize()
    {
        return minFontSize;
    }

    public int getMaxFontSize()
    {
        return maxFontSize;
    }

    public String getSearchEngineName()
    {
        // Prefers the engine held by the current home data. It falls back to the name stored by
        // setSearchEngineName, and then to the empty string when nothing was stored.
        HomeData hd = EngineController.getInstance().getHomeData();
        SearchEngineInfo info = null;
        if( hd != null )
        {
            info = hd.getSearchEngine();
        }
        return info != null ? info.getName() : this.getStringPref( KEY_SEARCH_ENGINE_NAME, "" );
    }

    public SearchEngineInfo getSearchEngine()
    {
        // When home data or its engine is absent, it falls back to a repository lookup under a
        // fixed engine name and returns whatever that lookup yields.
        HomeData hd = EngineController.getInstance().getHomeData();
        SearchEngineInfo info = null;
        if( hd != null )
        {
            info = hd.getSearchEngine();
        }
        if (info == null)
        {
            info = SearchEngineRepository.getSearchEngine(appContext, "Yahoo");
        }
        return info;
    }

    public void restoreDefaultSearchEngine()
    {
        // Takes the first engine in the repository list and applies it through
        // setSearchEngineName. Does nothing when the list is null or empty. The repository is
        // queried up to three times.
        if (SearchEngineRepository.getSearchEngines( appContext ) != null && SearchEngineRepository.getSearchEngines( appContext ).size() > 0)
        {
            SearchEngineInfo info = (SearchEngineInfo) SearchEngineRepository.getSearchEngines( appContext ).get( 0 );
            this.setSearchEngineName( info.getName() );
        }
    }

    public void setSearchEngineName(String value)
    {
        // Stores the name under the search-engine-name key, which is a different key from the one
        // setSearchEngine writes. It then loads the engine list for that name into home data when
        // home data exists, and finally hands the name to the data manager's search provider.
        this.putStringPref( KEY_SEARCH_ENGINE_NAME, value );
        List<SearchEngineInfo> list = SearchEngineRepository.loadSearchEngines(appContext, value);
        HomeData hd = EngineController.getInstance().getHomeData();
        if (hd != null)
        {
            hd.setSearchEngines(list);
        }

        DataManager.getInstance().getSearchProvider().setSearchEngine(value);
    }

    /**
     * Reads the same key as isHapticFeedback, which defaults to true.
     */
    public boolean isHapticEnabled()
    {
        return this.isHapticFeedback();
    }

    public void setClearHistoryRecord(boolean value)
    {
        this.putBooleanPref( KEY_CLEAR_HISTORY_RECORD, value );
    }

    /**
     * Defaults of the clear-data choices: history and page cache start checked; location info,
     * cookies and password start unchecked.
     */
    public boolean isClearHistoryRecord()
    {
        return this.getBooleanPref( KEY_CLEAR_HISTORY_RECORD, true );
    }

    public void setClearPageCache(boolean value)
    {
        this.putBooleanPref( KEY_CLEAR_PAGE_CACHE, value );
    }

    public boolean isClearPageCache()
    {
        return this.getBooleanPref( KEY_CLEAR_PAGE_CACHE, true );
    }

    public void setClearLocationInfo( boolean value )
    {
        this.putBooleanPref( KEY_CLEAR_LOCATION_INFO, value );
    }

    public boolean isClearLocationInfo()
    {
        return this.getBooleanPref( KEY_CLEAR_LOCATION_INFO, false );
    }

    public boolean isClearPassword()
    {
        return this.getBooleanPref( KEY_CLEAR_PWD, false );
    }

    public void setClearCookie( boolean value )
    {
        this.putBooleanPref( KEY_CLEAR_COOKIE, value );
    }

    public boolean isClearCookie()
    {
        return this.getBooleanPref( KEY_CLEAR_COOKIE, false );
    }

    public boolean isOverviewMode()
    {
        return this.getBooleanPref( KEY_OVERVIEW_MODE, true );
    }


    public boolean isWideViewport()
    {
        return this.getBooleanPref( KEY_WIDE_VIEWPORT, true  );
    }

    public void setSearchEngine(String value)
    {
        // Writes the search-engine key, not the name key that getSearchEngineName reads.
        // setDefaultSearchEngineName writes here as well.
        this.putStringPref( KEY_SEARCH_ENGINE, value );
    }

    public void setLoadImages(boolean value)
    {
        this.putBooleanPref( KEY_LOAD_IMAGES, value );
    }

    public boolean isLoadImages()
    {
        return this.getBooleanPref( KEY_LOAD_IMAGES, true  );
    }

    public void setPreloadWebsites(boolean value)
    {
        this.putBooleanPref( KEY_PRELOAD_WEBSITES, value );
    }

    public boolean isPreloadWebsites()
    {
        return this.getBooleanPref( KEY_PRELOAD_WEBSITES, false  );
    }

    public boolean isNotificationSearch()
    {
        return this.getBooleanPref( KEY_NOTIFICATION_SEARCH, false );
    }

    public boolean isHapticFeedback()
    {
        return this.getBooleanPref( KEY_HAPTIC_FEEDBACK, true );
    }

    public boolean isBlockPopupWindows()
    {
        return this.getBooleanPref( KEY_BLOCK_POPUP_WINDOWS, true );
    }

    public boolean isJavascriptEnabled()
    {
        return this.getBooleanPref( KEY_ENABLE_JAVASCRIPT, true );
    }

    public void setAcceptCookies(boolean value)
    {
        this.putBooleanPref( KEY_ACCEPT_COOKIES, value );
    }

    public boolean isAcceptCookies()
    {
        return this.getBooleanPref( KEY_ACCEPT_COOKIES, true  );
    }

    public void setSaveHistory(boolean value) {
        this.putBooleanPref( KEY_SAVE_HISTORY, value );
    }

    @Override
    public boolean isSaveHistory() {
        return this.getBooleanPref( KEY_SAVE_HISTORY, true );
    }

    public void setClearHistoryOnExit(boolean value)
    {
        // applyDefaultSettings turns this off on upgrade. isClearCookiesOnExit returns this same
        // stored value.
        this.putBooleanPref( KEY_CLEAR_HISTORY_EXIT, value );
    }

    public boolean isClearHistoryOnExit()
    {
        return this.getBooleanPref( KEY_CLEAR_HISTORY_EXIT, false );
    }

    public void setRestoreTabOnStart( boolean value )
    {
        this.putBooleanPref( KEY_RESTORE_TAB_ON_START, value );
    }

    public boolean isRestoreTabOnStart()
    {
        return this.getBooleanPref( KEY_RESTORE_TAB_ON_START , false );
    }

    public void setAdBlock( boolean value )
    {
        this.putBooleanPref( KEY_AD_BLOCK, value );
    }

    public boolean isAdBlock()
    {
        return this.getBooleanPref( KEY_AD_BLOCK, true );
    }

    public void setJoinUe( boolean value )
    {
        this.putBooleanPref( KEY_JOIN_UE, value );
    }

    public boolean isJoinUe()
    {
        return this.getBooleanPref( KEY_JOIN_UE, true );
    }

    public void setOpenLinkType( int value )
    {
        // Value 1 turns multiple-window support off in applyPreferenceSettings and
        // syncCookieSettings. Any other value turns it on. The default is 0.
        this.putIntPref( KEY_OPEN_LINK_TYPE, value );
    }

    public int getOpenLinkType()
    {
        return this.getIntPref( KEY_OPEN_LINK_TYPE, 0 );
    }

    public void clearRestoreTabSetting()
    {
        // Stores false through the shared instance. That is this object once initialize has run.
        BrowserSettingsModel.getInstance().setRestoreTabOnStart( false );
    }

    public void setFraudPrevention( boolean value )
    {
        this.putBooleanPref( KEY_FRAUD_PREVENTION, value );
    }

    public boolean isFraudPrevention()
    {
        return this.getBooleanPref( KEY_FRAUD_PREVENTION, true );
    }

    public void setPrivacyOption(boolean value)
    {
        // Stored in AppPreferences as downloads protection, not in this model's file, so the put
        // helpers post no notification for it.
        AppPreferences.getInstance(appContext).setDownloadsProtection(value);
    }


    public void setDoNotTrack( boolean value )
    {
        this.putBooleanPref( KEY_DO_NOT_TRACK, value );
    }

    public boolean isDoNotTrack()
    {
        return this.getBooleanPref( KEY_DO_NOT_TRACK, false );
    }

    public long getTripsDefaultOpenTime()
    {
        // When nothing has been stored, each call returns the current time, so the value changes
        // from call to call until one is saved.
        return this.getLongPref( KEY_SHOW_HISTORY_SET_DEFAULT, Calendar.getInstance().getTimeInMillis() );
    }

    public void setLongPressCloseTabTips( boolean value )
    {
        this.putBooleanPref( KEY_LONG_PRESS_CLOSE_TAB, value );
    }

    public void setGpRateTips( boolean value )
    {
        this.putBooleanPref( KEY_GP_RATE_TIPS_SHOW, value );
    }

    public boolean isFullScreen()
    {
        return this.getBooleanPref( KEY_FULL_SCREEN, false );
    }

    public void setFullScreen( boolean value )
    {
        this.putBooleanPref( KEY_FULL_SCREEN, value );
    }

    public boolean isNightMode()
    {
        return this.getBooleanPref( KEY_NIGHT_MODE, false );
    }

    public void setNightMode( boolean value )
    {
        this.putBooleanPref( KEY_NIGHT_MODE, value );
    }

    public boolean isIncognitoMode()
    {
        // Defaults to true when never stored.
        return this.getBooleanPref( KEY_INCOGNITO_MODE, true );
    }

    public void setIncognitoMode( boolean value )
    {
        this.putBooleanPref( KEY_INCOGNITO_MODE, value );
    }

    private void applyDefaultValues()
    {
        // This rewrites a fixed list of keys, and each setter posts its own notification.
        // restoreDefaultSearchEngine also updates home data and the search provider,
        // clearRestoreTabSetting turns tab restore off, and setAddShortcutEnabled(true) also
        // stamps the last remind time. setAdBlock writes the ad_block key, not the cached ad-block
        // switch. Keys not listed here, such as night mode, full screen and JavaScript, keep their
        // stored values.
        this.setAcceptCookies( true );
        this.setSaveHistory( true );
        this.setClearHistoryOnExit( false );
        this.setClearHistoryRecord( true );
        this.setClearPageCache( true );
        this.setClearLocationInfo( false );
        this.setClearCookie( false );
        this.setFraudPrevention( true );
        this.setPrivacyOption(true);
        this.setDoNotTrack( false );
        this.setJoinUe( true );
        this.setAdvSearchEngineBg(defaultSearchBg);
        this.restoreDefaultSearchEngine();
        this.setOpenLinkType( 0 );
        this.setLoadImages( true );
        this.setPreloadWebsites( false );
        this.setPageFontSize(100);
        this.clearRestoreTabSetting();
        this.setShowHomeMostVisit(true);
        ChannelUtils.resetDefaults(appContext);
        setAdBlock(true);
        // Writes the copy-to-open flag in AppPreferences only when it is currently off, so it
        // skips a write that would change nothing.
        if (!this.isAndroidFlag())
        {
            this.setAndroidFlag(true);
        }
        this.setAddShortcutEnabled(true);
    }

    public String getPrivacyString()
    {
        // Reads the download file path kept in AppPreferences. The setter below writes that same
        // path.
        return AppPreferences.getInstance(appContext).getDownloadFilePath();
    }

    public void setPrivacyString( String value )
    {
        AppPreferences.getInstance(appContext).setDownloadFilePath(value);
    }

    public void disableIncognitoTips() {
        // Once called, isShowIncognitoTips returns false until the key is written or removed
        // again.
        this.putBooleanPref( KEY_INCOGNITO_TIPS_SHOW, false );
    }

    public boolean isShowIncognitoTips()
    {
        return this.getBooleanPref( KEY_INCOGNITO_TIPS_SHOW, true );
    }

    public void setAddressBarNewFuncTip(boolean value)
    {
        this.putBooleanPref( KEY_ADRESSBAR_NEWFUNC_TIP, value );
    }


    public void setSafeFakeIdDetector(boolean value)
    {
        this.putBooleanPref(KEY_SAFE_FAKE_ID_DETECTOR, value);
    }

    public void setSafeSxDetector(boolean value)
    {
        this.putBooleanPref(KEY_SAFE_SX_DETECTOR, value);
    }

    public void setSafeGoogleSearchSxDetector(boolean value)
    {
        this.putBooleanPref(KEY_SAFE_GOOGLE_SEARCH_SX_DETECTOR, value);
    }

    public int getHomeDataVersion()
    {
        return this.getIntPref( KEY_HOME_DATA_VERSION, 0 );
    }

    public void setHomeDataVersion(int value)
    {
        this.putIntPref(KEY_HOME_DATA_VERSION, value);
    }

    public void setHtml5Patch( String value )
    {
        this.putStringPref( KEY_HTML5_PATCH, value );
    }

    public String getHtml5Patch()
    {
        return this.getStringPref( KEY_HTML5_PATCH, "" );
    }

    public void setHtml5PatchVersion( int value )
    {
        this.putIntPref( KEY_HTML5_PATCH_VERSION, value );
    }

    public int getHtml5PatchVersion()
    {
        return this.getIntPref( KEY_HTML5_PATCH_VERSION, 0 );
    }

    public void setFlashSupportEnabled( boolean value )
    {
        this.putBooleanPref( KEY_FLASHPLAY_SUPPORT, value );
    }

    public boolean isFlashSupportEnabled()
    {
        return this.getBooleanPref( KEY_FLASHPLAY_SUPPORT, true );
    }

    public void setAdvSearchEngineBg(boolean value)
    {
        this.putBooleanPref(KEY_SETTING_SEARCH_ENGINE_BG, value);
    }

    public void setFlashDownloadUrl( String value )
    {
        this.putStringPref( KEY_FLASHPLAY_DOWNLOAD, value );
    }

    public String getFlashDownloadUrl()
    {
        return this.getStringPref( KEY_FLASHPLAY_DOWNLOAD, "" );
    }

    public void setSearchWord(String value)
    {
        this.putStringPref( KEY_SEARCH_WORD, value );
    }

    /**
     * Generic access by a caller-supplied key. Missing strings read as "" and missing ints as 0.
     * Reading a key stored with a different type throws ClassCastException from SharedPreferences.
     */
    public String getPref(String key)
    {
        return this.getStringPref( key, "" );
    }

    public void setPref(String key, String value)
    {
        this.putStringPref( key, value );
    }

    public int getPrefInt(String key)
    {
        return this.getIntPref(key, 0);
    }

    public void setPrefInt(String key, int value)
    {
        this.putIntPref(key, value);
    }

    public void markPref(String key)
    {
        // Stores true under any key through the same notifying helper.
        putBooleanPref(key, true);
    }

    public void setShowToast(boolean value)
    {
        this.putBooleanPref(KEY_SHOW_TOAST, value);
    }

    public boolean isShowToast()
    {
        return this.getBooleanPref( KEY_SHOW_TOAST, false );
    }

    public void setShowHomeMostVisit(boolean value)
    {
        this.putBooleanPref( KEY_SHOW_HOME_MOST_VISIT, value );
    }

    public boolean hasShownDaytimePopup() {
        return this.getBooleanPref( KEY_HAS_SHOW_DISTURB_POPUP, false );
    }

    public void markDaytimePopupShown() {
        this.putBooleanPref( KEY_HAS_SHOW_DISTURB_POPUP, true );
    }

    public boolean isSwitchNightModeFromInfobar()
    {
        return this.getBooleanPref(KEY_SWITCH_NIGHT_MODE_FROM_INFOBAR, false);
    }

    public void setSwitchNightModeFromInfobar(boolean value)
    {
        this.putBooleanPref( KEY_SWITCH_NIGHT_MODE_FROM_INFOBAR, value );
    }

    public void addShortcutUrl( String url)
    {
        if (url.endsWith("/"))
        {
            url = url.substring(0,url.length()-1);
        }
        List<String> list = getShortcutUrls();
        list.add(url);
        JSONArray array = new JSONArray(list);
        putStringPref(KEY_ADD_SHORTCUT_FLAG, array.toString());
    }

    public List<String> getShortcutUrls()
    {
        // Returns a new mutable list each time. An empty stored string yields an empty list. If
        // the text fails to parse, the exception is printed and whatever was collected before it
        // is returned.
        final List<String> list = new ArrayList<String>();
        String urlLists = getStringPref(KEY_ADD_SHORTCUT_FLAG, "");
        try
        {
            if (!urlLists.isEmpty())
            {
                JSONArray jsonArray = new JSONArray(urlLists);
                for (int nCount = 0; nCount < jsonArray.length(); nCount++)
                {
                    list.add(jsonArray.getString(nCount));
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public List<String> getLastVisitList()
    {
        // Parses the same way as getShortcutUrls, but from the last-visit key.
        final List<String> list = new ArrayList<String>();
        String urlLists = getStringPref( KEY_LAST_VISIT_LISTS, "");
        try {
            if (!urlLists.isEmpty())
            {
                JSONArray jsonArray = new JSONArray(urlLists);
                for (int nCount = 0; nCount < jsonArray.length(); nCount++)
                {
                    list.add(jsonArray.getString(nCount));
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public void updateLastRemindTime()
    {
        putLongPref(KEY_LAST_REMIND_TIME, System.currentTimeMillis());
    }

    public long getRecordCount()
    {
        // The record count defaults to 50, and the visit count below defaults to 4.
        return getLongPref(KEY_RECORD_COUNT, 50);
    }

    public void setRecordCount(long value)
    {
        this.putLongPref(KEY_RECORD_COUNT,value);
    }

    public void setRemindInterval(long value)
    {
        this.putLongPref(KEY_REMIND_INTERVAL,value);
    }

    public long getVisitCount()
    {
        return getLongPref(KEY_VISIT_COUNT, 4);
    }

    public void setVisitCount(long value)
    {
        this.putLongPref(KEY_VISIT_COUNT,value);
    }

    public boolean isAndroidFlag()
    {
        return AppPreferences.getInstance(appContext).isCopyToOpen();
    }

    public void setAndroidFlag(boolean value)
    {
        AppPreferences.getInstance(appContext).setCopyToOpen(value);
    }

    public void setAddShortcutEnabled(boolean value)
    {
        // Enabling stamps the last remind time before the flag is stored. Disabling leaves the
        // stamp unchanged.
        if(value)
        {
            updateLastRemindTime();
        }

        putBooleanPref(KEY_ADD_SHORTCUT_ENABLE, value);
    }

    public int getWebViewRefCacheMax()
    {
        // Defaults to 10 when unset.
        return getIntPref(KEY_WEBVIEW_REF_CACHE_MAX, 10);
    }

    public long getNextAliveReportTime()
    {
        // Both report due times default to 0 when they have never been set.
        final long DEFAULT_VALUE = 0;
        return getLongPref(KEY_DUETIME_NEXT_ALIVE_REPORT, DEFAULT_VALUE);
    }

    public void setNextAliveReportTime(long value)
    {
        putLongPref(KEY_DUETIME_NEXT_ALIVE_REPORT, value);
    }

    public long getNextExistReportTime()
    {
        final long DEFAULT_VALUE = 0;
        return getLongPref(KEY_DUETIME_NEXT_EXIST_REPORT, DEFAULT_VALUE);
    }

    public void setNextExistReportTime(long value)
    {
        putLongPref(KEY_DUETIME_NEXT_EXIST_REPORT, value);
    }

    public int getShortcutVersion(int value)
    {
        // The argument is the default, returned when no shortcut version is stored.
        return getIntPref( KEY_SHORTCUT_VERSION, value);
    }

    public boolean hasUpgraded()
    {
        return getBooleanPref( KEY_HAS_UPGRADE, false);
    }

    public void setHasUpgraded( boolean value)
    {
        // Writes only when the value changes, so setting the same value posts no notification.
        if(hasUpgraded() != value)
        {
            putBooleanPref( KEY_HAS_UPGRADE, value);
        }
    }


    public boolean isDownloadLocationInSettings()
    {
        return getBooleanPref(KEY_DOWNLOAD_LOCATION, false);
    }

    public boolean isWebViewUrl()
    {
        return getBooleanPref(KEY_IS_WEB_VIEW_URL, true);
    }

    public void setWebViewUrlEnabled(boolean enabled)
    {
        putBooleanPref(KEY_IS_WEB_VIEW_URL, enabled);
    }

    public String getWebViewUrl()
    {
        return getStringPref(KEY_WEBVIEW_URL, "");
    }

    public void setWebViewUrl(String webViewUrl)
    {
        putStringPref(KEY_WEBVIEW_URL, webViewUrl);
    }

    public boolean isNeedInitHomeView()
    {
        // Defaults to true, as do the web-view-url switch and the mobile user-agent flag.
        return getBooleanPref(KEY_NEED_INIT_HOME_VIEW, true);
    }

    public void setNeedInitHomeView(boolean needInit)
    {
        putBooleanPref(KEY_NEED_INIT_HOME_VIEW, needInit);
    }

    public void setModifySearchEngine(boolean isModifySearchEngine)
    {
        putBooleanPref(KEY_URL_MODIFY_SEARCH_ENGINE, isModifySearchEngine);
    }

    public boolean isModifySearchEngine()
    {
        return getBooleanPref(KEY_URL_MODIFY_SEARCH_ENGINE, false);
    }

    public void setCurrentMcc(String curMcc)
    {
        putStringPref(KEY_CURRENT_MCC, curMcc);
    }

    public String getCurrentMcc()
    {
        return getStringPref(KEY_CURRENT_MCC, "");
    }

    public void setSearchEngineJsonVersion(int version)
    {
        putIntPref(KEY_SEARCH_ENGINE_JSON_VERSION, version);
    }

    public int getSearchEngineJsonVersion()
    {
        // Version defaults: the local search engine JSON starts at -1 and the cloud one at 0. The
        // speed-dial and recommend versions below also start at -1.
        return getIntPref(KEY_SEARCH_ENGINE_JSON_VERSION, -1);
    }

    public void setCloudSearchEngineJsonVersion(int version)
    {
        putIntPref(KEY_CLOUD_SE_JSON_VERSION, version);
    }

    public int getCloudSearchEngineJsonVersion()
    {
        return getIntPref(KEY_CLOUD_SE_JSON_VERSION, 0);
    }

    public void setPageFontSize(int fontSize)
    {
        // Stored as a percentage that applyPreferenceSettings uses as text zoom. Existing settings
        // objects pick it up only after reapplyWebSettings.
        putIntPref(KEY_PAGE_FONT_SIZE, fontSize);
    }

    public int getPageFontSize()
    {
        return getIntPref(KEY_PAGE_FONT_SIZE, 100);
    }

    public boolean isDownloadVideoTip()
    {
        return getBooleanPref(KEY_DOWNLOAD_VIDEO_TIP, true);
    }

    public void setDownloadVideoTip(boolean value)
    {
        putBooleanPref(KEY_DOWNLOAD_VIDEO_TIP, value);
    }

    public boolean isWebViewMobileUa()
    {
        return getBooleanPref(KEY_WEBVIEW_MOBILE_UA, true);
    }

    public void setSpeedDialCloudJsonVer(int version)
    {
        putIntPref(KEY_FLARE_SPEEDDIAL_CLOUD_JSON_VER, version);
    }

    public int getSpeedDialCloudJsonVer()
    {
        return getIntPref(KEY_FLARE_SPEEDDIAL_CLOUD_JSON_VER, -1);
    }

    public void setSpeedDialCloudJsonUpdatedVer(int version)
    {
        putIntPref(KEY_FLARE_SPEEDDIAL_CLOUD_JSON_UPDATED_VER, version);
    }

    public int getSpeedDialCloudJsonUpdatedVer()
    {
        return getIntPref(KEY_FLARE_SPEEDDIAL_CLOUD_JSON_UPDATED_VER, -1);
    }

    public void setRecommendCloudJsonVer(int version)
    {
        putIntPref(KEY_FLARE_RECOMMEND_CLOUD_JSON_VER, version);
    }

    public int getRecommendCloudJsonVer()
    {
        return getIntPref(KEY_FLARE_RECOMMEND_CLOUD_JSON_VER, -1);
    }

    public void setRecommendCloudJsonUpdatedVer(int version)
    {
        putIntPref(KEY_FLARE_RECOMMEND_CLOUD_JSON_UPDATED_VER, version);
    }

    public int getRecommendCloudJsonUpdatedVer()
    {
        return getIntPref(KEY_FLARE_RECOMMEND_CLOUD_JSON_UPDATED_VER, -1);
    }

    public void markHomeGridCustomized() {
        putBooleanPref(KEY_HOME_DATA_CUSTOMIZED, true);
    }

    public boolean isNewUserAfterAddingSplash() {
        return getBooleanPref(KEY_NEW_USER_AFTER_ADDING_SPLASH, false);
    }

    public int getAdblockTotal()
    {
        return getIntPref( KEY_ADBLOCK_TOTAL, 0 );
    }

    public void  addAdblockTotal( int add )
    {
        // Reads the stored total and writes back total + add. The sum wraps on int overflow.
        // Example: a total of 5 with add 3 stores 8. The other three add methods follow the same
        // pattern.
        int total = getAdblockTotal();
        putIntPref( KEY_ADBLOCK_TOTAL, total + add );
    }

    public int getAdblockSavedData()
    {
        return getIntPref( KEY_ADBLOCK_SAVE_DATA, 0 );
    }

    public void  addAdblockSavedData( int add )
    {
        int total = getAdblockSavedData();
        putIntPref( KEY_ADBLOCK_SAVE_DATA, total + add );
    }

    public int getAdblockReducedTime()
    {
        return getIntPref( KEY_ADBLOCK_REDUCED_TIME, 0 );
    }

    public void  addAdblockReducedTime( int add )
    {
        int total = getAdblockReducedTime();
        putIntPref( KEY_ADBLOCK_REDUCED_TIME, total + add );
    }

    public int getAdblockFilteredPages()
    {
        return getIntPref( KEY_ADBLOCK_FILTERED_PAGES, 0 );
    }

    public void  addAdblockFilteredPages( int add )
    {
        int filteredPages = getAdblockFilteredPages();
        putIntPref( KEY_ADBLOCK_FILTERED_PAGES, filteredPages + add );
    }

    /**
     * initialize under the name KApplication uses.
     */
    public static void init(Context appContext)
    {
        initialize(appContext);
    }

    public void addObserver(MainController mainController)
    {
        // Both methods act on the single controller slot. removeObserver clears it only when the
        // same controller is passed.
        setMainController(mainController);
    }

    public void removeObserver(MainController mainController)
    {
        releaseMainController(mainController);
    }

    /**
     * True until the first URL has been reported.
     */
    public boolean isFirstUrlPending()
    {
        return getBooleanPref(KEY_FIRST_URL_PENDING, true);
    }

    public void setFirstUrlPending(boolean value)
    {
        putBooleanPref(KEY_FIRST_URL_PENDING, value);
    }

    /**
     * True until the tab switcher has been opened once.
     */
    public boolean isTabGuidePending()
    {
        return getBooleanPref(KEY_TAB_GUIDE_PENDING, true);
    }

    public void clearTabGuide()
    {
        // Stores false, so isTabGuidePending returns false from then on.
        putBooleanPref(KEY_TAB_GUIDE_PENDING, false);
    }

    public int getDataLoadingShownCount()
    {
        return getIntPref(KEY_DATA_LOADING_SHOWN_COUNT, 0);
    }

    public void setDataLoadingShownCount(int value)
    {
        putIntPref(KEY_DATA_LOADING_SHOWN_COUNT, value);
    }

    public void setHomePageCreated(boolean value)
    {
        putBooleanPref(KEY_HOME_PAGE_CREATED, value);
    }

    public boolean isNightBrightness()
    {
        return getBooleanPref(KEY_NIGHT_BRIGHTNESS, false);
    }

    public void setNightBrightness(boolean value)
    {
        putBooleanPref(KEY_NIGHT_BRIGHTNESS, value);
    }

    /**
     * 0 when never stored.
     */
    public long getNextOperateTime()
    {
        // Stored through the long helper, so a set posts a Long payload.
        return getLongPref(KEY_NEXT_OPERATE_TIME, 0);
    }

    public void setNextOperateTime(long value)
    {
        putLongPref(KEY_NEXT_OPERATE_TIME, value);
    }

    public boolean isAutoUpdateEnabled()
    {
        // Defaults to true when never stored.
        return getBooleanPref(KEY_AUTO_UPDATE, true);
    }

    public boolean isRestoreTabsEnabled()
    {
        // These are thin aliases over the getters above and read the same keys.
        return isRestoreTabOnStart();
    }

    public boolean isFraudPreventionEnabled()
    {
        return isFraudPrevention();
    }

    public void setDefaultSearchEngineName(String value)
    {
        setSearchEngine(value);
    }

    /**
     * The switch of the ad-block screen.
     */
    public boolean isAdBlockOn()
    {
        // Reads the cached ad-block switch, not the ad_block key that setAdBlock writes.
        return isAdblockOpen();
    }

    /**
     * The "clear on exit" switch of the personal settings.
     */
    public boolean isClearCookiesOnExit()
    {
        // Reads the clear-history-on-exit key. No separate cookie key backs this switch.
        return isClearHistoryOnExit();
    }

    // The five kinds of user data: the choices of the clear-data dialog (and the password choice)
    // and the clearing each one takes.
    public boolean shouldClearCookies()
    {
        // Each should method returns the matching clear-dialog choice with that choice's default.
        return isClearCookie();
    }

    public boolean shouldClearHistory()
    {
        return isClearHistoryRecord();
    }

    public boolean shouldClearSiteData()
    {
        return isClearLocationInfo();
    }

    public boolean shouldClearCache()
    {
        return isClearPageCache();
    }

    public boolean shouldClearUrls()
    {
        // Reads the clear-password choice, which defaults to unchecked.
        return isClearPassword();
    }

    public boolean clearHistory()
    {
        // Runs clearAllData, which reports true even when one of its steps failed.
        return clearAllData();
    }

    public boolean clearSiteData()
    {
        // Runs the data-clear object's clearAll and returns true even when no data-clear object
        // was available.
        return clearWebViewData();
    }

    public boolean clearCache()
    {
        // Leaves the current WebView frozen when a controller is set, until clearWebCache runs.
        return clearCache2();
    }

    /**
     * Resumes the WebView that clearCache paused.
     */
    public boolean clearWebCache()
    {
        return clearWebData();
    }

    public boolean clearUrls()
    {
        // Clears HTTP auth and passwords, except when the guard reports secure. In that case it
        // returns true without clearing.
        return clearPrivateBrowsingData();
    }

}
