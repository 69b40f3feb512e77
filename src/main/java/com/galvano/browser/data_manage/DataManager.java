/*
 * Holds one shared instance that wires the search, recommend, quick-access, keyword, web-app-icon
 * and file-data providers into the database registry, the file manager, the event dispatcher and
 * the update manager, then drives their loading. init posts one runnable that runs initData, then
 * loadLocal, mergeLocal and loadData in that order; loadData does the remote load and merge,
 * checkUpdate and requestAllUpdates either at once or in a second runnable posted with the
 * argument 5000L. Update callbacks from the registered UpdateNotifier are posted back through post
 * and forwarded to EventManager, while version changes reported by DataVerManager go straight to
 * UpdateManager.
 */
package com.galvano.browser.data_manage;

import android.content.Context;

import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.EventManager;
import com.galvano.browser.data_manage.manager.IDataVerChange;
import com.galvano.browser.data_manage.manager.db_manager.DbManager;
import com.galvano.browser.data_manage.manager.db_manager.DbProviderRegistry;
import com.galvano.browser.data_manage.manager.file_manager.FileManager;
import com.galvano.browser.data_manage.manager.update.INotifyUpdate;
import com.galvano.browser.data_manage.manager.update.UpdateManager;
import com.galvano.browser.data_manage.manager.update.UpdateNotifier;
import com.galvano.browser.data_manage.manager.ver_manager.DataVerManager;
import com.galvano.browser.data_manage.provider.app_settings.AppSettingsEvent;
import com.galvano.browser.data_manage.provider.file_data.FileDataProvider;
import com.galvano.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.galvano.browser.data_manage.provider.search_engine.SearchDataProvider;
import com.galvano.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.utils.BrowserLogger;

/**
 * 数据管理，管理各类数据（搜索引擎、推荐、快捷访问、网页应用图标等）。
 */
public class DataManager extends BaseDataManager implements IDataVerChange,
        INotifyUpdate {
    private static DataManager m_instance = null;

    public static synchronized DataManager getInstance() {
        if (m_instance == null) {
            m_instance = new DataManager();
        }
        return m_instance;
    }

    private DataManager() {
    }

    /**
     * Both stay null until initData runs inside the runnable posted by init, so the public load
     * and merge methods and the update callbacks need init's runnable to have run first.
     */
    private EventManager eventManager;
    private UpdateManager updateManager;
    /**
     * Built with this manager as its IDataVerChange target, so version changes come back through
     * onVersionChanged.
     */
    private DataVerManager verManager = new DataVerManager(this);

    public void init(Context context) {
        initAsync(context);
    }

    private SearchDataProvider searchProvider = new SearchDataProvider();

    private RecommendDataProvider recommendProvider = new RecommendDataProvider();

    private QuickAccessProvider quickAccessProvider = new QuickAccessProvider();

    /**
     * Has no getter; it is only used here to register its database backend.
     */
    private KeywordSensitiveProvider keywordProvider = new KeywordSensitiveProvider();

    private WebAppIconProvider webAppIconProvider = new WebAppIconProvider();

    /**
     * Contributes a file backend only; it is not registered with the database or the event
     * manager.
     */
    private FileDataProvider fileDataProvider = new FileDataProvider();

    public DataVerManager getVerManager() {
        return verManager;
    }

    public SearchDataProvider getSearchProvider() {
        return searchProvider;
    }

    public RecommendDataProvider getRecommendProvider() {
        return recommendProvider;
    }

    public QuickAccessProvider getQuickAccessProvider() {
        return quickAccessProvider;
    }

    public WebAppIconProvider getWebAppIconProvider() {
        return webAppIconProvider;
    }

    public FileDataProvider getFileDataProvider() {
        return fileDataProvider;
    }

    private void initAsync(final Context context) {
        // All initialization work runs inside post, not on the thread that called init.
        post(new Runnable() {

            @Override
            public void run() {
                // initData must come first: it assigns eventManager and updateManager and
                // registers the event handlers that loadLocal and mergeLocal dispatch to.
                initData(context);
                loadLocal();
                // Load runs before merge, so each local handler has loaded before its stored
                // package is validated and merged.
                mergeLocal();
                loadData();
            }
        });
    }

    private void setupEventManager() {
        // Registration order is dispatch order; only these four handlers receive load, merge and
        // update calls, so the keyword, web-app-icon and file-data providers get none from here.
        eventManager = EventManager.getInstance();
        eventManager.addEvent(new AppSettingsEvent());
        eventManager.addEvent(searchProvider.getEventHandler());
        eventManager.addEvent(recommendProvider.getEventHandler());
        eventManager.addEvent(quickAccessProvider.getEventHandler());
    }

    private void setupUpdateManager() {
        updateManager = UpdateManager.getInstance();
        // The notifier is given this manager, so onUpdateNotify and onNoUpdateNotify are the entry
        // points for update results.
        updateManager.registerHandler(new UpdateNotifier(6, this));
    }

    private void setupDatabase(Context context) {
        DbProviderRegistry registry = DbProviderRegistry.getInstance();
        // Every backend is registered before open, so the database is opened with all six backends
        // known to the registry.
        registry.register(verManager.getDbBackend());
        registry.register(searchProvider.getDbBackend());
        registry.register(recommendProvider.getDbBackend());
        registry.register(quickAccessProvider.getDbBackend());
        registry.register(keywordProvider.getDbBackend());
        registry.register(webAppIconProvider.getDbBackend());
        DbManager
                .getInstance(context)
                .open("data.db",
                        registry, 6);
    }

    private void setupFileManager() {
        // The static file manager registry receives only these two file backends.
        FileManager.register(webAppIconProvider.getFileBackend());
        FileManager.register(fileDataProvider.getFileBackend());
    }

    private void checkUpdate() {
        updateManager.notifyLocalVersions();
    }

    private void initData(Context context) {
        setupDatabase(context);
        setupFileManager();
        setupEventManager();
        setupUpdateManager();
    }

    private void loadData() {
        // When the tab environment is not ready yet, the same remote steps are handed to post with
        // the argument 5000L instead of running now.
        if (TabEnvironment.isReady()) {
            loadRemote();
            mergeRemote();
            // checkUpdate runs before requestAllUpdates in both branches.
            checkUpdate();
            updateManager.requestAllUpdates();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadRemote();
                    mergeRemote();
                    checkUpdate();
                    updateManager.requestAllUpdates();
                }
            }, 5000L);
        }
    }

    public void mergeLocal() {
        BrowserLogger.info("DataManager", "onMergre");
        eventManager.dispatchMerge();
    }

    public void loadLocal() {
        BrowserLogger.info("DataManager", "onLoad");
        eventManager.dispatchLoad();
    }

    /**
     * Delegates to EventManager, which validates and merges the stored package for handlers whose
     * isRemote is true.
     */
    public void mergeRemote() {
        BrowserLogger.info("DataManager", "onMergre");
        eventManager.dispatchMergeRemote();
    }

    public void loadRemote() {
        BrowserLogger.info("DataManager", "onLoad");
        eventManager.dispatchLoadRemote();
    }

    /****************************************** update behaviours **********************************************************************************************/
    @Override
    public void onNoUpdateNotify(final int type) {
        BrowserLogger.info("DataManager", "onNoUpdateNotify");
        // Posted so the handler with the matching getType runs from post rather than on the
        // notifier's calling thread.
        post(new Runnable() {

            @Override
            public void run() {
                eventManager.notifyNoUpdate(type);
            }
        });
    }

    @Override
    public void onUpdateNotify(final int type) {
        BrowserLogger.info("DataManager", "onUpdateNotify");
        // Same as the no-update path, but the matching handler is asked to download into the path
        // that UpdateStore holds for that type.
        post(new Runnable() {

            @Override
            public void run() {
                eventManager.notifyUpdate(type);
            }
        });
    }

    @Override
    public void onVersionChanged(int type, String oldVersion, String newVersion) {
        // The old version is not used; only the new one is forwarded.
        updateManager.dispatchVersion(type, newVersion);
    }
}
