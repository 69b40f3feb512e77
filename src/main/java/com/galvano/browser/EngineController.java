/*
 * Keeps one process-wide engine that owns the database, update and home data managers, the web
 * core environment and a main-looper handler, and relays work to whichever MainController is
 * attached. Startup runs initialize, which sets the context and then builds the instance and sets
 * up its database manager, followed by attachApplication, onCreate and finally onPostInit. release
 * tears the instance down, so the next getInstance builds a fresh one. Home data arrives either
 * from the HomeDataManager listener or as engine messages. It is merged into the single held
 * HomeData on the UI thread and pushed to the controller only while one is attached and the data
 * reports itself loaded.
 */
package com.galvano.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvano.browser.core.apis.ICoreEnv;
import com.galvano.browser.core.kandroidwebview.AndroidCoreEnv;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.env.AppChannel;
import com.galvano.browser.home.HomeDataManager;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.http.HttpManager;
import com.galvano.browser.model.impl.UrlSuggestionQuery;
import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.model.impl.manager.UpdateManagerNew;
import com.galvano.browser.patchs.ReflectionHelper;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.LocationUtil;

import java.util.Map;

public class EngineController {
    /**
     * The flag is static, so it outlives destroyInstance; once markReady runs it stays true for
     * the process, since nothing here resets it.
     */
    private static boolean ready = false;
    private static EngineController instance = null;
    private static Context appContext = null;
    /**
     * Guards initialize2 so the database manager is set up once per instance; destroy2 clears it
     * again.
     */
    private boolean initialized = false;
    private StartupManager environment = null;
    private MainController mainController = null;
    private EngineHandler handler = null;
    private HomeData homeData = null;
    private ICoreEnv coreEnv;
    private UpdateManagerNew updateManager = null;
    private DatabaseManager manager = null;


    /**
     * Lazily builds the singleton under the class lock. The constructor passes whatever appContext
     * holds at that moment, null included, to LocationUtil, so setAppContext has to run before the
     * first call.
     */
    public static final synchronized EngineController getInstance() {
        if (instance == null)
            instance = new EngineController();
        return instance;
    }

    // Members under the names KApplication and MainController call.

    /**
     * Process start: the context comes first, since the instance is made with it.
     */
    public static void initialize(Context context) {
        setAppContext(context);
        getInstance().initialize2();
    }

    public static void release() {
        destroyInstance();
    }

    public void attachApplication(Application application) {
        initEnvironment(application);
    }

    public void setController(MainController controller) {
        attachController(controller);
    }

    public void onCreate(Bundle icicle) {
        initAppEnv(icicle);
    }

    public void onDestroy(MainController controller, Activity activity) {
        detachController(controller, activity);
    }

    /**
     * The main screen is up: the late startup work runs now.
     */
    public void onPostInit() {
        scheduleLateTasks();
    }

    public DatabaseManager getDataManager() {
        return getManager();
    }

    public ICoreEnv getWebCore() {
        return getCoreEnv();
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void markReady() {
        ready = true;
    }

    /**
     * Every manager is created here. The handler is bound to the main looper, so handleMessage and
     * the posted load result both change homeData on that one thread.
     */
    private EngineController() {
        initialized = false;
        updateManager = new UpdateManagerNew();
        manager = new DatabaseManager();
        homeData = new HomeData();
        handler = new EngineHandler(Looper.getMainLooper());
        LocationUtil.getInstance().init(appContext);
        initCoreEnv();
    }

    private void initCoreEnv() {
        coreEnv = new AndroidCoreEnv();
    }


    /**
     * The StartupManager is built from the static appContext, not from the argument, so
     * setAppContext must already have run; the argument only reaches ReflectionHelper. A second
     * call replaces the environment and starts the new one.
     */
    public void initEnvironment(Context context) {
        this.environment = new StartupManager(appContext);
        this.environment.start();
        ReflectionHelper.apply(context);
    }

    private class EngineHandler extends Handler {

        public EngineHandler(Looper looper) {
            super(looper);
        }

        // Message codes posted through sendEngineMessage
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must match the case: a String URL for 2309 and 2310, and a HomeData carrier
            // for the rest. A wrong type throws ClassCastException on the main thread. Unknown
            // codes are ignored.
            switch (msg.what) {
                case 2309: {
                    String url = (String) msg.obj;
                    openUrl(url);
                    break;
                }
                case 2310: {
                    String url = (String) msg.obj;
                    openUrlInBackground(url);
                    break;
                }
                // Album updates (2048) change the held data without pushing it; the next message
                // that notifies carries them along. User-history updates (2316) also go to the home
                // page's most visited list at once.
                case 2048: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateRegion(data.getAlbum());
                    break;
                }
                case 2316: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateUserHistory(data.getUserHistory());
                    if (mainController != null) {
                        mainController.onGridItemsChanged(homeData.getUserHistory());
                    }
                    break;
                }
                // 2317, 2318 and 2315 merge their region into homeData and then call
                // notifyHomeData. That call drops the push when no controller is attached or the
                // data is not yet loaded.
                case 2317: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateRegion(data.getBookmarkRegion());
                    notifyHomeData();
                    break;
                }
                case 2318: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateBackground(data.getBackgroundRegion());
                    homeData.updateRegion(data.getBackgroundRegion());
                    notifyHomeData();
                    break;
                }
                case 2315: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateHistory(data.getHistoryRegion());
                    notifyHomeData();
                    break;
                }
                // 2320 and 2321 take the carrier's history region as bookmark state and ask the
                // page to refresh, rather than pushing the data.
                case 2320: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateBookmarkState(data.getHistoryRegion());
                    refreshHome();
                    break;
                }
                case 2321: {
                    HomeData data = (HomeData) msg.obj;
                    homeData.updateBookmarkState(data.getHistoryRegion());
                    refreshHome();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replaces any earlier controller without detaching it; later pushes and URL opens go only to
     * the new one.
     */
    public void attachController(MainController controller) {
        this.mainController = controller;
    }

    /**
     * Ignored unless the caller is the attached controller, so a stale controller detaching late
     * cannot drop a newer one. Pending URL-open messages are discarded because no controller would
     * receive them; home data updates still reach the held data.
     */
    public void detachController(MainController controller, Activity activity) {
        if (controller != this.mainController) {
            return;
        }
        this.handler.removeMessages(2309);
        this.handler.removeMessages(2310);
        this.mainController = null;
    }

    /**
     * Messages are queued rather than handled inline, so callers on any thread hand their work to
     * the main looper.
     */
    public void sendEngineMessage(Message msg) {
        if (this.handler != null) {
            this.handler.sendMessage(msg);
        }
    }

    /**
     * The Bundle is ignored; the channel request uses the application instance, not the engine's
     * stored context.
     */
    public void initAppEnv(Bundle icicle) {
        AppChannel.requestChannelDelayed(KApplication.getInstance());
        return;
    }

    public void notifyHomeData() {
        // A skipped push is not retried; the data stays held until the next update that notifies.
        if (this.mainController != null && this.homeData.isLoaded()) {
            BrowserLogger.info("KBrowserEngine", "KBrowserEngine notifyHomeData");
            pushHomeData();
        }
    }

    /* ---------------- home data pipeline ---------------- */

    /**
     * The home view exists, so data arriving from now on can be shown: the engine is ready.
     */
    public void onHomeViewCreated() {
        markReady();
    }

    /**
     * Loads the home data (cache, bundled asset, then server) and pushes it to the attached
     * controller on the UI thread once it has arrived. The data providers started by DataManager
     * fill in the quick access items and search engines through engine messages.
     */
    public void loadHomeData() {
        // The success callback is not assumed to be on the UI thread, so the merge is posted to
        // the main-looper handler. Only the settings, the groups and their versions are copied;
        // other held regions stay as they are. A null result is dropped, and a failure is only
        // logged, leaving homeData unchanged.
        HomeDataManager.getInstance().load(new ImageRequest<HomeData>(HomeDataManager.HomeDataType.HOME_DATA),
                new LoadListener<HomeData>() {
                    @Override
                    public void onLoadSuccess(final ImageRequest<HomeData> request) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HomeData data = request.getData();
                                if (data == null) {
                                    return;
                                }
                                homeData.setSettings(data.getSettings());
                                homeData.setSettingVersion(data.getSettingVersion());
                                homeData.setGroups(data.getGroups());
                                homeData.setGroupVersion(data.getGroupVersion());
                                notifyHomeData();
                            }
                        });
                    }

                    @Override
                    public void onLoadFail(ImageRequest<HomeData> request, Exception e) {
                        BrowserLogger.info("KBrowserEngine", "home data not loaded: " + e);
                    }
                });
    }

    /**
     * Reads the most visited pages off the UI thread and hands them on as a user-history update
     * (2316).
     */
    public void loadUserHistory() {
        DatabaseManager.DB_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HomeData data = new HomeData();
                // Six most visited entries are read. The new HomeData serves only as a carrier,
                // since case 2316 reads nothing but its user history.
                data.updateUserHistory(UrlSuggestionQuery.getTopVisited(appContext, 6));
                handler.obtainMessage(2316, data).sendToTarget();
            }
        });
    }

    /* ---------------- end of home data pipeline ---------------- */

    private void refreshHome() {
        if (this.mainController != null) {
            this.mainController.refreshHomePage();
        }
    }

    /**
     * Returns false only when homeData is null; otherwise the answer comes from the quick access
     * provider's items, not from the held homeData.
     */
    public boolean isHomeItem(String url) {
        if (this.homeData == null) {
            return false;
        }
        // The grid's items as they stand now: the quick access items it writes through.
        HomeData grid = new HomeData();
        grid.setItems(DataManager.getInstance().getQuickAccessProvider().getItems(false));
        return grid.containsUrl(url);
    }

    /**
     * Zero is also what callers get when no home data is held.
     */
    public int getHomeCount() {
        if (this.homeData != null) {
            return this.homeData.getCount();
        }
        return 0;
    }


    /**
     * Callers must handle null, which is returned when no home data is held.
     */
    public Map<String, GridItem> getHomeItems() {
        if (this.homeData != null) {
            return this.homeData.getItemsByUrl();
        }
        return null;
    }

    public boolean isBookmarked(String url) {
        if (this.homeData == null) {
            return false;
        }
        return this.homeData.isBookmarked(url);
    }

    /**
     * Null or empty URLs, and calls made with no attached controller, are dropped silently. The
     * two open methods differ only in the extra arguments they pass to loadUrl.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && this.mainController != null) {
            this.mainController.loadUrl(new EntityStore(url), 0, 6);
        }
    }

    public void openUrlInBackground(String url) {
        if (!TextUtils.isEmpty(url) && this.mainController != null) {
            this.mainController.loadUrl(new EntityStore(url), Integer.MIN_VALUE, 0);
        }
    }

    /**
     * Callers must check mainController first, as notifyHomeData does.
     */
    private void pushHomeData() {
        this.mainController.onHomeDataLoadFinished(this.homeData);
    }

    /**
     * After teardown, the next getInstance builds a new engine that reuses the static appContext
     * and ready flag, because neither is cleared.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.destroy2();
            instance = null;
        }
    }

    /**
     * Returns the database manager's release result. The update manager, the home data manager,
     * the image cache and the HTTP manager are then reset in that order. HttpManager.getInstance
     * may return null, hence the check.
     */
    public int destroy2() {
        BrowserLogger.debug("KBrowserEngine", "destroy()");
        this.initialized = false;
        int ret = this.manager.release();
        this.updateManager.reset();
        HomeDataManager.getInstance().release();
        ImageLoader.clearCache();
        HttpManager manager = HttpManager.getInstance();
        if (manager != null) {
            manager.shutdown();
        }
        return ret;
    }

    /**
     * Always returns 0, whether it set up the database manager or found it already set up.
     */
    public int initialize2() {
        BrowserLogger.debug("KBrowserEngine", "initialize()");
        if (this.initialized) {
            BrowserLogger.debug("KBrowserEngine", "initialize already!");
            return 0;
        }
        BrowserLogger.debug("KBrowserEngine", "initialize start!");
        this.initialized = true;
        this.manager.initialize();
        return 0;
    }

    public void checkUpdate() {
        if (this.updateManager != null) {
            this.updateManager.start();
        }
    }


    public DatabaseManager getManager() {
        return manager;
    }

    /**
     * environment is set only by initEnvironment, so attachApplication must come before onPostInit
     * or this line throws NullPointerException.
     */
    public void scheduleLateTasks() {
        this.environment.scheduleLateTasks();
    }

    public StartupManager getEnvironment() {
        return environment;
    }

    public ICoreEnv getCoreEnv() {
        return coreEnv;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        EngineController.appContext = appContext;
    }

    public HomeData getHomeData() {
        return homeData;
    }
}
