/*
 * Runs the browser's main screen: it builds the window content, drives the staged start-up, and
 * turns activity callbacks, keys, menus and intents into tab and view changes. Start-up runs from
 * the constructor (initContentView) through onCreate and initUI to finishInitUI, which inflates
 * the main layout and starts tab restore, and then postInit, which sets uiReady and replays held
 * intents; until then intents wait in pendingIntent and touches are swallowed. User actions go
 * through sendCommand, where registered Command.Filter objects may consume a command before its
 * handler runs, and every page open ends in handleOpenTab choosing openHomePage or openWebPage.
 * Tabs live in KTabController, while their web views are attached to and detached from the shared
 * webViewContainer, which is held in a static field together with the activity and rootView.
 */
package com.galvano.browser;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.active.ActiveTracker;
import com.galvano.browser.android.provider.BrowserProvider;
import com.galvano.browser.clear.ClearDataDialog;
import com.galvano.browser.content.widget.infobar.InfoBarController;
import com.galvano.browser.content.widget.infobar.InfoBars;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.glue.TabRestorer;
import com.galvano.browser.core.glue.TabStateSaver;
import com.galvano.browser.core.glue.WebCoreWarmer;
import com.galvano.browser.core.kandroidwebview.PrivateModeSupport;
import com.galvano.browser.data_manage.provider.quick_access.HomeNavAppPromotionUtil;
import com.galvano.browser.entity.UrlPatterns;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.env.BrowserEnv;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.env.NetworkEnv;
import com.galvano.browser.event.ExitEvent;
import com.galvano.browser.event.InitEvent;
import com.galvano.browser.event.PauseEvent;
import com.galvano.browser.event.ResumeEvent;
import com.galvano.browser.home.HomeScreenShotLoadManager;
import com.galvano.browser.home.cache.DiskCacheManager;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.view.HomeView;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.http.NetworkStateObserver;
import com.galvano.browser.launch.LaunchManager;
import com.galvano.browser.launch.LaunchTracker;
import com.galvano.browser.local.LocaleChangedReceiver;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.notification.SearchNotification;
import com.galvano.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.Favorites;
import com.galvano.browser.screen.FavoritesProvider;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.screen.KeyboardScrollHelper;
import com.galvano.browser.screen.controller.IActivityController;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.setup.FirstRunSetup;
import com.galvano.browser.stats.ActionReporter;
import com.galvano.browser.stats.DownloadTracker;
import com.galvano.browser.stats.HomepageStats;
import com.galvano.browser.stats.OldUserGuideStats;
import com.galvano.browser.stats.SearchStats;
import com.galvano.browser.stats.SplashStats;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.tabswitch.TabThumbnailCache;
import com.galvano.browser.theme.ThemeColors;
import com.galvano.browser.ui.BrowserMainView;
import com.galvano.browser.ui.BrowserRootView;
import com.galvano.browser.ui.KAndroidWebViewHolder;
import com.galvano.browser.ui.animation.HWSwitchAnimation;
import com.galvano.browser.ui.animation.OpenInBackgroundView;
import com.galvano.browser.ui.smart.widget.OpenDownloaderDialog;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.AppPreferences;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.utils.BackgroundExecutor;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.utils.ShortcutUtils;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.utils.UrlDisplayUtils;
import com.galvano.browser.utils.UrlPolicy;
import com.galvano.browser.utils.UrlUtils2;
import com.galvano.browser.view.home.HomePresenter;
import com.galvano.browser.view.impl.AddressBar;
import com.galvano.browser.view.impl.FullScreenTool;
import com.galvano.browser.view.impl.ShareHelper;
import com.galvano.browser.view.impl.ShareResultListener;
import com.galvano.browser.view.impl.SmartAddressBarPopup;
import com.galvano.browser.view.impl.SmartInputPage;
import com.galvano.browser.webdata.TabsData;
import com.galvano.browser.widget.VoiceSearch;
import com.galvano.download_refactor.handler.DownloadHandler;
import com.galvano.share.session.ShareSession;
import com.galvano.toolkit.ToolkitActivity;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import antivirus.privatebrowsing.adblock.PBAdBlocker;
import kk.cc.antivirus.privatebrowsing.matcher.PrivateBrowsingStats;

import org.chromium.base.ThreadUtils;

/**
 * Implements several callback interfaces itself, so the tab controller, full-screen status, switch
 * animation and activity all call back into this one object; it is also the last Command.Filter in
 * its own filter list.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate {
    /**
     * Package of the separate downloader app. openInDownloader starts it through an explicit
     * component built with browserActivityClass, and the overflow menu offers a store link for it
     * only while the package has no launch intent.
     */
    public static String downloaderPackage = "com.extreme.privacy.fast.xpdownloader";
    public static String browserActivityClass = "com.galvano.browser.screen.BrowserActivity";
    /**
     * Milliseconds. When a paneled video closes within this time of being shown,
     * checkVideoPlayTime passes the page URL to the panel. Example: shown at 5,000 ms and closed
     * at 5,800 ms gives 800, which is within 1,000.
     */
    private static int videoPlayTimeLimit = 1000;
    /**
     * Static copy of the fraud-prevention setting. postInit seeds it from settings, and
     * notificationListener overwrites it when the settings channel posts that key; the posted
     * value must be a Boolean for the cast to succeed.
     */
    private static boolean fraudPreventionEnabled;
    /**
     * The activity, its root view and the web view holder are static, so anonymous listeners and
     * the static CustomViewFrame reach them without an instance; constructing another controller
     * replaces them for every reader.
     */
    private static Activity activity;
    private static BrowserRootView rootView;
    private static ViewGroup webViewContainer;
    /**
     * MATCH_PARENT in both directions; this one instance sizes the input popup, the video frame,
     * and the video view and panel inside it.
     */
    private static final FrameLayout.LayoutParams fullMatchParams = new FrameLayout.LayoutParams(-1, -1);
    /**
     * Non-null while the smart input popup is attached to rootView. onPageClosed clears it, so the
     * next showSmartInputPage inflates a fresh popup instead of updating this one.
     */
    private SmartInputPage inputPage;
    private OpenInBackgroundView openInBackgroundAnimation;
    /**
     * Created in inflateMainContent, so code that may run earlier checks it for null.
     */
    private HWSwitchAnimation switchAnimation;
    /**
     * Cached answer of the last bookmark lookup. Only setBookmarked writes it, and
     * checkBookmarkState returns whatever it holds when queryBookmark returns.
     */
    private boolean bookmarked;
    /**
     * Home grid items from the last home-data load or grid change; switchToHomePage hands them to
     * the presenter again each time the home page is shown.
     */
    private Vector<GridItem> homeItems;
    /**
     * Created lazily by createHomePage, reached through ensureHomePage, and destroyed and cleared
     * in onDestroy; most callers therefore test it for null.
     */
    private HomePresenter homePageView;
    private TabSwitchController tabSwitcher;
    /**
     * videoFrame, customView and customViewCallback are set together by showCustomView and cleared
     * together in hideCustomView's finally block. A non-null customView means page video is shown
     * full screen, which changes how back and menu keys are handled.
     */
    private CustomViewFrame videoFrame;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation the activity requested before the video took over; hideCustomView requests it
     * again.
     */
    private int savedOrientation;
    private View videoLoadingView;
    /**
     * Highest tab count seen after any open; handleOpenTab only ever raises it.
     */
    private int maxTabCount;
    /**
     * Set after sendToDesktop creates a shortcut; the next configuration change dismisses the
     * shortcut dialog once and clears the flag.
     */
    private boolean shareSnapshotPending;
    /**
     * Wall-clock time of the last successful showCustomView, read by checkVideoPlayTime.
     */
    private long customViewShownTime;
    private InputMethodManager inputMethodManager;
    /**
     * Back-to-quit state. With the quit preference on, the first back-triggered quit only sets
     * this and shows a toast, and the next one quits. Any touch that dispatchTouchEvent lets
     * through clears it, and so does onPause, so the two presses must come without a touch between
     * them.
     */
    private boolean quitPromptShown;
    /**
     * Set by exit() after finish(); onDestroy then closes the provider databases and ends the
     * process.
     */
    private boolean exitRequested;
    private TabStateSaver tabStateSaver;
    private boolean pageLoadFailed;
    /**
     * Runnable that pauses the current tab 300 ms after the tab switcher opens. If a tab is
     * switched or the switcher closes first, runPendingPause removes it from the handler and runs
     * it at once.
     */
    private Runnable pendingPauseTask;
    private BrowserMainView browserMainView;
    private ClipboardManager clipboardManager;
    private HomeViewBase homeView;
    private View exitAnimationContainer;
    private LottieAnimationView exitAnimationView;
    private View actionBarBackground;
    private PBAdBlocker adBlocker;
    private PrivateBrowsingStats privateBrowsingStats;
    /**
     * Decided in initContentView. When true, with no saved state and no loading view, initUI lets
     * LaunchManager drive finishInitUI and postInit.
     */
    private boolean showScreenshot;
    private ChangePageFontSizeCallBack fontSizeCallback;
    private View systemDialogView;
    private View addressBarMask;
    // While set, touch and key events are swallowed; cleared again by hideLoadingTask.
    private boolean dataLoading;
    /**
     * Starts false and changes only through onNetworkToggle, so onPageStarted marks new pages
     * offline until the network listener has reported an available connection.
     */
    private boolean networkAvailable;
    /**
     * One-time guard, so initIconDatabase opens the icon database on the first web page only.
     */
    private boolean iconsDirSet;
    private AddressBar addressBar;
    private final int initialDelayMs;
    FullScreenStatus fullScreenStatus;
    /**
     * Command filters in registration order. The constructor adds fullScreenStatus before this
     * controller, so full-screen handling sees each command first.
     */
    private ArrayList<Command.Filter> filters;
    private String defaultEngineId;
    /**
     * Set by postInit once start-up is done and cleared in onDestroy. Until it is set, touches are
     * swallowed, intents are held in pendingIntent, submits from the input popup are ignored and
     * onResume stops early.
     */
    private boolean uiReady;
    /**
     * True when the activity was recreated with a saved bundle. It turns off the one-time loading
     * view, the LaunchManager start path and the posted start in postInit, and it is passed to
     * TabRestorer.canRestore.
     */
    private boolean hasSavedState;
    /**
     * Created on the first restore and kept so onDestroy can cancel a restore that is still
     * running.
     */
    private TabRestorer tabRestorer;
    /**
     * Becomes true once restore has settled, whether tabs came back or not;
     * handleViewIntentDeferred holds view intents in pendingIntent until then.
     */
    private boolean tabsRestored;
    /**
     * Starts true and is cleared by handlePendingIntent; onPause sets it again. As a result, each
     * resume after start-up replays held intents once, and the second half of onPause runs once
     * per such resume. isPaused reports it.
     */
    private boolean initialIntentPending;
    /**
     * An intent waiting for the UI or for tab restore; handleStartIntent and handlePendingIntent
     * consume it and clear the field.
     */
    private Intent pendingIntent;
    /**
     * True while the one-time home-data loading layout is inflated in rootView;
     * removeDataLoadingView clears it and unblocks input.
     */
    private boolean dataLoadingVisible;
    private FrequentlyVisitRemind frequentlyVisitRemind;
    /**
     * Read from BrowserEnv at construction. On a first run, finishInitUI skips creating the home
     * page, and onDestroy records that the first run is done.
     */
    public boolean firstRun;
    /**
     * Set once a notification-bar search intent has opened the address bar menu; after that,
     * onResume no longer relaunches the activity for that action.
     */
    private boolean fromNotificationSearch;
    private float scrollPixels;
    /**
     * Start of the current browsing stretch, set on resume and whenever the home page is shown.
     * loadUrl and onTabsCommand report the whole seconds elapsed since then; example: 45,600 ms
     * reports 45.
     */
    private long lastActiveTime;
    public byte lifecycleState;
    /**
     * Zero-length array used only as the monitor that dismissGuideView locks.
     */
    private byte[] viewLock;
    private boolean customViewActive;
    /**
     * Guards the one-time part of lazyInit; the InitEvent at its end is posted on every call.
     */
    private boolean adBlockerInitialized;
    /**
     * Registered for the settings channel in onCreate and removed in onDestroy.
     */
    NotificationService.Listener notificationListener;
    /**
     * Main-looper handler. Message 101 loads one test URL scheduled by loadTestingWebs, and
     * message 102 applies a context-menu choice to a URL.
     */
    private Handler mainHandler;
    private String pendingUrl;
    private String pendingTitle;
    public int lastTabIndex;
    /**
     * The delayed replay of a held intent, posted on the decor view. handlePendingIntent replaces
     * it, and handleStartIntent and onDestroy remove it, so a stale intent is not replayed.
     */
    private PendingIntentTask pendingIntentTask;
    /**
     * Added in onResume and removed in onPause, so network changes arrive only between the two.
     */
    private NetworkStateObserver.NetworkStateListener networkListener;
    Runnable hideLoadingTask;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    /**
     * Switch set from remote config in lazyInit; isAdBlockEnabled also requires the user's
     * ad-block setting.
     */
    private boolean adBlockEnabled;
    /**
     * Milliseconds between test URLs in loadTestingWebs; a debug system property can replace it.
     */
    private int testWebDelayMs;
    /**
     * Keeps dismissGuideView from unregistering homeKeyReceiver more than once.
     */
    private boolean receiverUnregistered;
    /**
     * Reports a guide statistic when the system closes dialogs because of the home key while the
     * guide view is on screen.
     */
    private final BroadcastReceiver homeKeyReceiver;
    /**
     * Registered on the application context by registerForKeyConfigChange and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver localeReceiver;
    /**
     * Removes the guide view, first reporting a statistic if it was still showing.
     */
    private Runnable dismissDialogTask;
    private BrowserSettingsModel appSettings;
    private IHistory historyStore;
    private ContextMenuHelper menuHandler;
    private DownloadHandler downloadHandler;
    private KTabController tabController;
    /**
     * Pixel height of the theme's action bar; it sizes the action bar background and shifts the
     * input popup during action mode.
     */
    private int actionBarHeight;
    FullScreenTool fullScreenTool;
    /**
     * Whether the current intent came from another app. It chooses source "2" over "3" in the
     * activity statistics and, at start-up, decides whether finishInitUI builds the home page.
     */
    private boolean fromExternalLaunch;
    private InfoBarController infoBarController;
    /**
     * Set in onPause when a current tab existed. It is cleared in onResume after resuming that
     * tab, or by handleOpenTab, which resumes the newly opened tab instead.
     */
    private boolean needsTabRefresh;
    private EventBus eventBus;
    private boolean homeGridLocked;

    /**
     * Must run before onCreate, because it sets the content view and decides the start-up path.
     * firstRun and fromExternalLaunch are read before initContentView, since the loading-view and
     * screenshot choices depend on them. tabController is created before the thumbnail cache,
     * favorites provider and info bar controller that receive it.
     */
    public MainController(Activity hostActivity, Bundle savedInstanceState) {
        this.initialDelayMs = 1000;
        this.fullScreenStatus = null;
        this.filters = new ArrayList<>();
        this.defaultEngineId = "0";
        this.uiReady = false;
        this.hasSavedState = false;
        this.tabRestorer = null;
        this.tabsRestored = false;
        this.initialIntentPending = true;
        this.pendingIntent = null;
        this.dataLoadingVisible = false;
        this.frequentlyVisitRemind = new FrequentlyVisitRemind();
        this.firstRun = true;
        this.fromNotificationSearch = false;
        this.scrollPixels = 0.0F;
        this.lastActiveTime = 0L;
        this.lifecycleState = 4;
        this.viewLock = new byte[0];
        this.customViewActive = false;
        this.adBlockerInitialized = false;
        this.notificationListener = new NotificationService.Listener() {
            @Override
            public void notify(int channel, Object key, Object value) {
                // String.valueOf turns a null key into "null", so a null key never matches.
                if (channel == NotificationService.CHANNEL_SETTINGS && "fraud_prevention".equals(String.valueOf(key))) {
                    MainController.fraudPreventionEnabled = (Boolean) value;
                }
            }
        };
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 101:
                        DebugLog.debug("TEST_WEB", "load test web url:" + msg.obj);
                        MainController.this.loadUrl(new WebAddress((String) msg.obj), 4, 1);
                        break;
                    case 102:
                        // Message 102 carries the URL in its data bundle; a missing or empty URL
                        // is ignored.
                        String url = msg.getData().getString("url");
                        if (url != null && url.length() != 0) {
                            // The sender puts the web view in a HashMap under "_web_view_". If
                            // another tab has become current since, the choice is dropped.
                            KWebView webView = (KWebView) ((HashMap) msg.obj).get("_web_view_");
                            if (MainController.this.getCurrentWebView() != webView) {
                                break;
                            }

                            // arg1 holds the string resource id of the chosen context-menu entry;
                            // ids that are not listed do nothing.
                            switch (msg.arg1) {
                                case R.string.contextmenu_copypiclink:
                                    ClipboardUtils.copyToClipboard(MainController.activity, url);
                                    break;
                                case R.string.contextmenu_open_in_incognito_tab:
                                case R.string.contextmenu_openpiclink_incognito_newtab:
                                    MainController.this.openInIncognitoTab(url);
                                    break;
                                case R.string.contextmenu_openpic_back:
                                case R.string.contextmenu_openpiclink_incognito_back:
                                    MainController.this.openInBackground(url);
                                    break;
                                case R.string.contextmenu_openpiclink_newtab:
                                    MainController.this.openInNewTab(url, false);
                                    break;
                                case R.string.contextmenu_share:
                                    if (MainController.activity != null) {
                                        ShareHelper.share(MainController.activity, url, null, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        this.pendingUrl = "";
        this.pendingTitle = "";
        this.lastTabIndex = -1;
        this.pendingIntentTask = null;
        this.networkListener = new NetworkStateObserver.NetworkStateListener() {
            @Override
            public void onNetworkChanged(NetworkInfo info) {
                // A null NetworkInfo is ignored rather than being treated as offline.
                if (info != null) {
                    boolean isConnected = info.isAvailable();
                    MainController.this.onNetworkToggle(isConnected);
                    BrowserLogger.debug("MainController", "onNetworkToggle:" + isConnected);
                }
            }
        };
        this.hideLoadingTask = new Runnable() {
            @Override
            public void run() {
                MainController.this.setAnimating(false);
            }
        };
        this.clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                // While registered between onResume and onPause, each primary clip change passes
                // the activity and a custom MIME label to ClipboardUtils.
                ClipboardUtils.checkClip(MainController.this.getContext2(), null, "text/xp.copy");
            }
        };
        this.adBlockEnabled = false;
        this.testWebDelayMs = 8000;
        this.receiverUnregistered = false;
        this.homeKeyReceiver = new BroadcastReceiver() {
            final String reasonKey;
            final String homeKeyReason;

            {
                reasonKey = "reason";
                homeKeyReason = "homekey";
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    String reason = intent.getStringExtra("reason");
                    // Only closes whose reason is the home key count, and only while the guide
                    // view is shown.
                    if (reason != null && reason.equals("homekey") && MainController.this.systemDialogView != null && MainController.this.systemDialogView.isShown()) {
                        OldUserGuideStats.reportOldUserGuide(5);
                    }
                }
            }
        };
        this.dismissDialogTask = new Runnable() {
            @Override
            public void run() {
                if (MainController.this.systemDialogView != null && MainController.this.systemDialogView.isShown()) {
                    OldUserGuideStats.reportOldUserGuide(6);
                }

                MainController.this.dismissGuideView();
            }
        };
        // Stored before anything else runs, because getContext2 and most helpers read it.
        MainController.activity = hostActivity;
        if (savedInstanceState != null) {
            this.hasSavedState = true;
        }

        // Input is blocked from the start; the delayed hideLoadingTask lifts the block about a
        // second later unless something blocks it again.
        this.setAnimating(true);
        this.appSettings = BrowserSettingsModel.getInstance();
        this.historyStore = EngineController.getInstance().getDataManager().getHistory();
        // Removed again in onDestroy.
        BrowserSettingsModel.getInstance().addObserver(this);
        this.menuHandler = new ContextMenuHelper(this);
        this.downloadHandler = new DownloadHandler(this);
        this.tabController = new KTabController(this);
        this.tabController.setDelegate(this);
        this.tabController.setTabActionListener(this);
        TabThumbnailCache.getInstance().init(this.tabController, hostActivity);
        FavoritesProvider.get(this.getContext2()).setTabController(this.tabController);
        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size, which complexToDimensionPixelSize converts to
        // pixels; for example, 56dp at density 3.0 gives 168 px.
        hostActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        this.actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, hostActivity.getResources().getDisplayMetrics());
        this.fullScreenTool = new FullScreenTool(activity, this);
        // fullScreenStatus is both an observed object and a command filter, and it is added as a
        // filter ahead of this controller.
        this.fullScreenStatus = new FullScreenStatus(this);
        this.fullScreenStatus.addObserver(this);
        this.fullScreenTool.setFullScreenStatus(this.fullScreenStatus);
        this.addFilter(this.fullScreenStatus);
        this.addFilter(this);
        this.firstRun = BrowserEnv.isFirstRun();
        this.fromExternalLaunch = this.isLaunchedExternally();
        this.initContentView();
        NetworkStateObserver.register(activity.getApplicationContext());
        this.infoBarController = new InfoBarController(this, this.tabController);
        this.needsTabRefresh = false;
        // FirstRunSetup runs while the first URL is still pending.
        if (this.appSettings.isFirstUrlPending()) {
            FirstRunSetup.run();
        }

        // A private EventBus rather than the default one. KeyboardScrollHelper receives it, and
        // this class posts its init, pause, resume and exit events on it.
        this.eventBus = new EventBus();
        new KeyboardScrollHelper(activity, this.eventBus);
        // The new-user report is made once: the search statistic is sent only while the first URL
        // is still pending, and the reported flag is set either way.
        if (BrowserEnv.needReportNewUser()) {
            if (BrowserSettingsModel.getInstance().isFirstUrlPending()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "1");
                map.put("engine", "0");
                StatsReporter.report("xpbrowser_browsing_search", map, true);
            }

            BrowserEnv.markNewUserReported();
        }
    }

    /**
     * Hands a download to the separate downloader app through an explicit component. When the
     * package is missing, OpenDownloaderDialog is shown instead and nothing is started. The title
     * argument travels as the "type" extra.
     */
    public void openInDownloader(String title, String cookies, String url, String userAgent, String mimetype, String disposition, long contentLength, String requestReferer) {
        if (!ClipboardUtils.isPackageInstalled(activity.getApplicationContext(), downloaderPackage)) {
            (new OpenDownloaderDialog(activity.getApplicationContext())).show();
            return;
        }

        ComponentName comp = new ComponentName(downloaderPackage, browserActivityClass);
        Intent intent = new Intent();
        intent.setComponent(comp);
        intent.putExtra("url", url);
        intent.putExtra("cookies", cookies);
        intent.putExtra("type", title);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("mime", mimetype);
        intent.putExtra("disposition", disposition);
        intent.putExtra("size", contentLength);
        intent.putExtra("referer", requestReferer);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(268435456);

        try {
            // A failure to start, for example when the component cannot be found, is printed and
            // swallowed.
            this.getContext2().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when there is no current tab, as well as on the home page.
     */
    public boolean isWebPage() {
        return this.getCurrentTab() != null && !this.getCurrentTab().isHomePage();
    }

    public BrowserTab getCurrentTab() {
        return this.tabController != null ? this.tabController.getCurrentTab() : null;
    }

    /**
     * Rebuilds the home view from scratch: margins are reset, old children removed, the previous
     * HomeView destroyed and a new one inflated. homePageView must already exist; createHomePage
     * makes sure of that before calling.
     */
    public void initHomeView() {
        if (rootView == null) {
            return;
        }

        // The address bar is shown only when the current tab holds a web page.
        this.setAddressBarVisible(isWebPage());
        RelativeLayout homeContainer = (RelativeLayout) rootView.findViewById(R.id.home);
        if (homeContainer != null) {
            FrameLayout.LayoutParams homeLayoutParams = (FrameLayout.LayoutParams) homeContainer.getLayoutParams();
            homeLayoutParams.setMargins(0, 0, 0, 0);
            homeContainer.setLayoutParams(homeLayoutParams);
            if (homeContainer.getChildCount() > 0) {
                homeContainer.removeAllViews();
            }

            if (this.homeView != null) {
                this.homeView.onDestroy();
            }

            try {
                this.homeView = (HomeView) this.getActivity().getLayoutInflater().inflate(R.layout.home_view, null);
            } catch (Exception e) {
                DebugLog.error("MainController", "inflate exception and kill self :" + e.toString());
                // A failed inflate ends the process rather than continuing without a home view.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Index 0 keeps the home view below any later children of the container.
            homeContainer.addView(this.homeView.getRootView(), 0);
        }

        this.homePageView.setHomeView(this.homeView);
        // The engine is told the view exists before home data is requested; the data comes back
        // through onHomeDataLoadFinished.
        EngineController.getInstance().onHomeViewCreated();
        EngineController.getInstance().loadHomeData();
    }

    public final Handler getHandler() {
        return this.mainHandler;
    }

    /**
     * Handles taps from the overflow menu and toolbar, which arrive through command 21 carrying
     * the tapped item's drawable or string resource id. Paired labels, such as entering and
     * leaving full screen, share one case, because getMenuItems shows whichever label fits the
     * current state.
     */
    private void onMenuItemClick(int id) {
        HashMap<String, String> map = new HashMap<>();
        switch (id) {
            case R.drawable.kui_toolbar_forward:
                if (this.getCurrentTab() != null) {
                    this.getCurrentTab().goForward();
                }
                break;
            case R.drawable.kui_toolbar_home:
            case R.drawable.kui_toolbar_home_disabled:
                // Goes through sendCommand, so filters can intercept the home action.
                this.sendCommand(5);
                break;
            case R.drawable.main_page_setting_icon:
                // Request codes 3 and 8 come back through onActivityResult, where code 8 carries a
                // chosen bookmark URL to open.
                ToolkitActivity.launchForResult(activity, 3, R.layout.setting_activity);
                break;
            case R.drawable.menu_icon_addbookmark:
            case R.drawable.menu_icon_addbookmark_on:
                FavoritesProvider.get(this.getContext2()).toggleBookmark();
                break;
            case R.string.exit_full_screen:
            case R.string.full_screen:
                this.toggleFullScreen();
                break;
            case R.string.exit_night_mode:
            case R.string.night_mode:
                this.toggleNightMode();
                // Read after the toggle, so result "1" reports night mode turned on and "2" turned
                // off.
                boolean nightMode = BrowserSettingsModel.getInstance().isNightMode();
                map.put("action1", "19");
                map.put("action2", "0");
                map.put("action3", "0");
                map.put("result", nightMode ? "1" : "2");
                StatsReporter.report("xpbrowser_setting", map);
                break;
            case R.string.menu_clear_usr_data:
                ClearDataDialog.showClearDataDialog(this.getContext2(), true);
                break;
            case R.string.menu_view_quit:
                this.quit(true);
                break;
            case R.string.s_label_bookmark:
                ToolkitActivity.launchForResult(activity, 8, R.layout.bookmark_view);
                break;
            case R.string.send_to_desk:
                this.sendToDesktop();
                break;
            case R.string.setting_about_our_facebook:
                this.openInNewTab("https://www.facebook.com/groups/000000000000000/", false);
                map.put("action1", "20");
                map.put("action2", "0");
                map.put("action3", "0");
                map.put("result", "0");
                StatsReporter.report("xpbrowser_setting", map);
                break;
            case R.string.setting_adblock_title:
                Intent intent = new Intent(activity, ADBlockActivity.class);
                intent.putExtra(ADBlockActivity.SOURCE_EXTRA, 2);
                activity.startActivity(intent);
                break;
            case R.string.share:
                this.shareCurrentPage();
                break;
            case R.string.switch_desktop_site:
            case R.string.switch_mobile_site:
                this.toggleDesktopSite();
                break;
            case R.string.xp_downloader:
                AppUtils.openInStore(activity, downloaderPackage, false);
                break;
            default:
                break;
        }
    }

    /**
     * True only when the package has no launch intent, the Play store is available and remote
     * config enables app recommendations.
     */
    private boolean shouldShowDownloaderItem(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) == null && AppUtils.isGooglePlayAvailable(context) && RemoteConfigHelper.getInstance().isMenuAppRecommendEnabled();
    }

    /**
     * Flips the night-mode setting and applies it to the download button and the address bar mask;
     * leaving night mode also turns off night brightness. enabled carries the new state to
     * listeners on the night-mode channel.
     */
    public void toggleNightMode() {
        boolean nightMode = BrowserSettingsModel.getInstance().isNightMode();
        boolean enabled = true;
        if (nightMode) {
            BrowserSettingsModel.getInstance().setNightMode(false);
            this.applyNightMode(false);
            if (BrowserSettingsModel.getInstance().isNightBrightness()) {
                BrowserSettingsModel.getInstance().setNightBrightness(false);
            }

            enabled = false;
        } else {
            BrowserSettingsModel.getInstance().setNightMode(true);
            this.applyNightMode(true);
        }

        if (this.infoBarController != null) {
            this.infoBarController.updateTheme();
        }

        NotificationService.getInstance().post(NotificationService.CHANNEL_NIGHT_MODE, Boolean.valueOf(enabled), null);
    }

    /**
     * Hides the full-screen button while the switcher covers the page, and clears a pending tab
     * guide before opening.
     */
    public void openTabSwitcher() {
        if (this.fullScreenStatus.isFullScreen()) {
            this.fullScreenTool.setButtonVisible(false);
        }

        if (BrowserSettingsModel.getInstance().isTabGuidePending()) {
            BrowserSettingsModel.getInstance().clearTabGuide();
        }

        this.openMultiTabView();
    }

    /**
     * The current tab switches using the address bar's URL and the other tabs use their own. An
     * exception is logged and ends the loop, leaving later tabs unchanged.
     */
    public void toggleDesktopSite() {
        if (this.tabController != null && this.tabController.getCurrentTab() != null) {
            try {
                this.tabController.getCurrentTab().toggleUserAgent(this.addressBar.getUrl());

                for (int i = 0; i < this.tabController.getTabCount(); ++i) {
                    if (i != this.tabController.getCurrentIndex()) {
                        this.tabController.getTab(i).toggleUserAgent(this.tabController.getTab(i).getUrl());
                    }
                }
            } catch (Exception e) {
                DebugLog.error("MainController", e.toString());
            }
        }
    }

    private void shareCurrentPage() {
        this.sharePage();
        HashMap<String, String> map = new HashMap<>();
        map.put("action1", "12");
        map.put("action2", "0");
        map.put("action3", "0");
        map.put("result", "0");
        StatsReporter.report("xpbrowser_setting", map);
    }

    /**
     * Creates a home-screen shortcut for the current page. A page still showing the loading
     * placeholder, or the localized loading text, has no real title yet, so the URL becomes the
     * label.
     */
    private void sendToDesktop() {
        String loadingTitle = this.getActivity().getResources().getText(R.string.title_bar_loading).toString();
        KWebView webview = this.getCurrentWebView();
        if (webview != null) {
            String title = webview.getTitle();
            String url = webview.getUrl();
            String webTitle;
            if (TextUtils.isEmpty(title) || title.equals("__title_bar_loading__") || title.equals(loadingTitle)) {
                webTitle = url;
            } else {
                webTitle = title;
            }

            ShortcutUtils.createShortcut(webview, this.getActivity(), webTitle, url);
            this.shareSnapshotPending = true;
            HashMap<String, String> map = new HashMap<>();
            map.put("action1", "13");
            map.put("action2", "0");
            map.put("action3", "0");
            map.put("result", "0");
            StatsReporter.report("xpbrowser_setting", map);
        }
    }

    private void toggleFullScreen() {
        this.fullScreenStatus.toggleFullScreen();
    }

    /**
     * Shows the loading view at most once: only on a normal start that is neither the first run
     * nor a recreation, and only while the stored count is below 1. Example: a count of 0 is set
     * to 1 and true is returned; every later start sees 1 and gets false.
     */
    private boolean shouldShowDataLoading() {
        boolean firstRun = this.firstRun;
        boolean show = false;
        if (!firstRun && !this.hasSavedState) {
            if (1 > BrowserSettingsModel.getInstance().getDataLoadingShownCount()) {
                BrowserSettingsModel.getInstance().setDataLoadingShownCount(1);
                show = true;
            }
            return show;
        }
        return false;
    }

    /**
     * Runs from the constructor. The full-screen flag is set before setContentView so the first
     * layout already has it, then the splash background is applied, then either the loading layout
     * or a saved home screenshot becomes the visible start-up content.
     */
    private void initContentView() {
        if (BrowserSettingsModel.getInstance().isFullScreen()) {
            this.setFullScreen(true);
        }

        try {
            activity.setContentView(R.layout.browser_mainview);
        } catch (Exception e) {
            DebugLog.error("MainController", "inflate browser_mainview exception and kill app " + e.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        rootView = (BrowserRootView) activity.findViewById(R.id.root_view);
        activity.getWindow().setBackgroundDrawableResource(R.drawable.splash_bg);
        HomeScreenShotLoadManager homeScreenShotLoadManager = HomeScreenShotLoadManager.getInstance();
        this.showScreenshot = homeScreenShotLoadManager.canShowScreenshot(activity, this.hasSavedState, this.fromExternalLaunch);
        // Launches from the search widget or the assist action never show the screenshot.
        if (this.isIntentAction("com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK", activity.getIntent()) || this.isIntentAction("android.intent.action.ASSIST", activity.getIntent())) {
            this.showScreenshot = false;
        }

        if (this.shouldShowDataLoading()) {
            BrowserLogger.info("MainController", "ShowDataLoadingView");
            this.dataLoadingVisible = true;
            activity.getLayoutInflater().inflate(R.layout.home_data_loading_layout, rootView);
            // Input stays blocked while the loading layout shows; removeDataLoadingView lifts the
            // block.
            this.setAnimating(true);
        } else if (this.showScreenshot) {
            homeScreenShotLoadManager.applyScreenshotBackground(activity, rootView);
        }
    }

    /**
     * Inflates the main content into rootView and wires its views: address bar, web view holder,
     * switch animation views and tab switcher. The web view holder and the first animation view
     * are pushed below the address bar by its height, except the holder in full screen.
     */
    private void inflateMainContent() {
        DebugLog.debug("initlog", "inflate browser_mainview_content start");

        try {
            activity.getLayoutInflater().inflate(R.layout.browser_mainview_content, rootView, true);
        } catch (Exception e) {
            DebugLog.error("MainController", "inflate browser_mainview_content exception and kill app " + e.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        DebugLog.debug("initlog", "inflate browser_mainview_content end");
        this.browserMainView = (BrowserMainView) rootView.findViewById(R.id.browser_main_view);
        this.addressBar = (AddressBar) rootView.findViewById(R.id.address_bar);
        // The address bar starts in home-page form; switchToWebPage and switchToHomePage change it
        // later.
        this.addressBar.switchPageType(PageType.HomePage, false);
        this.addressBar.setTabControl(this.tabController);
        this.addressBar.setMainController(this);
        this.addressBarMask = rootView.findViewById(R.id.address_bar_animation_mask);
        this.fullScreenTool.bindViews();
        webViewContainer = (KAndroidWebViewHolder) rootView.findViewById(R.id.webviewholder);
        if (!BrowserSettingsModel.getInstance().isFullScreen()) {
            FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) webViewContainer.getLayoutParams();
            webViewParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.address_height), 0, 0);
            webViewContainer.setLayoutParams(webViewParams);
        }

        FrameLayout.LayoutParams animationViewParams = (FrameLayout.LayoutParams) rootView.findViewById(R.id.animaiton_view1).getLayoutParams();
        animationViewParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.address_height), 0, 0);
        rootView.findViewById(R.id.animaiton_view1).setLayoutParams(animationViewParams);
        this.switchAnimation = new HWSwitchAnimation(rootView.findViewById(R.id.animaiton_view1), rootView.findViewById(R.id.animaiton_view2), this, activity);
        this.tabController.setFullScreenTool(this.fullScreenTool);
        this.inputMethodManager = (InputMethodManager) this.getActivity().getSystemService("input_method");
        int theme = BrowserSettingsModel.getInstance().isNightMode() ? 256 : 0;
        ViewStub tabsStub = (ViewStub) rootView.findViewById(R.id.multi_tabs);
        tabsStub.inflate();
        // setVisibility on an inflated ViewStub is forwarded to the inflated layout, so the tab
        // switcher starts INVISIBLE.
        tabsStub.setVisibility(4);
        this.tabSwitcher = new TabSwitchController();
        this.tabSwitcher.initialize(this, rootView, this.browserMainView);
        this.actionBarBackground = this.browserMainView.findViewById(R.id.action_bar_background);
        this.actionBarBackground.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.getScreenWidth(), this.actionBarHeight));
        this.addressBarMask.setBackgroundColor(activity.getResources().getColor(ThemeColors.getColor(theme, 4)));
        if (KApplication.firstLaunch) {
            KApplication.firstLaunch = false;
        }

        // Clears the splash drawable set in initContentView now that real content covers the
        // window.
        activity.getWindow().setBackgroundDrawable(null);
        SplashStats.reportSplash(7, false);
    }

    /**
     * Marks the home page as created even when rootView is missing, then builds the presenter once
     * and the home view.
     */
    private void createHomePage() {
        BrowserSettingsModel.getInstance().setHomePageCreated(true);
        if (rootView == null) {
            return;
        }

        if (this.homePageView == null) {
            this.homePageView = new HomePresenter(this);
        }

        SearchStats.reportSearch((byte) 7, (byte) 2);
        this.initHomeView();
    }

    /**
     * Opens the icon database in the app-private "icons" directory (mode 0 is MODE_PRIVATE), once
     * per controller.
     */
    private void initIconDatabase() {
        if (!this.iconsDirSet) {
            this.iconsDirSet = true;
            EngineController.getInstance().getWebCore().getIconDatabase().open(activity.getDir("icons", 0).getPath());
        }
    }

    public final AddressBar getAddressBar() {
        return this.addressBar;
    }

    public KTabController getTabController() {
        return this.tabController;
    }

    @Override
    public ViewGroup getWebViewHolder() {
        return webViewContainer;
    }

    /**
     * Shows the address-bar input popup over the whole root view, or refreshes the one already
     * shown; nothing happens while the tab switcher is busy. The popup's listener hides and
     * restores the home view as the popup appears and disappears, and loads submitted text as a
     * URL or a search.
     */
    @SuppressLint("InflateParams")
    public void showSmartInputPage(Bundle state) {
        if (this.isTabSwitcherShowing()) {
            return;
        }

        if (this.inputPage != null) {
            if (this.inputPage instanceof SmartAddressBarPopup) {
                ((SmartAddressBarPopup) this.inputPage).update(state);
            }
            return;
        }

        final SmartAddressBarPopup popup = (SmartAddressBarPopup) LayoutInflater.from(this.getContext2()).inflate(R.layout.address_bar_layout_popup, null);
        this.inputPage = popup;
        popup.setActivity(activity);
        popup.setOnPageStateChangedListener(new SmartInputPage.OnPageStateChangedListener() {
            @Override
            public void onSubmit(String content, boolean newWindow) {
                // Submits that arrive before start-up completes are ignored.
                if (!MainController.this.uiReady) {
                    return;
                }

                MainController.this.hideSoftInput();
                MainController.this.setDisplayUrl(content);
                // Records that the user typed. loadUrl reads this preference to report action "5"
                // instead of "6", and nothing here sets it back. Mode 4 is MODE_MULTI_PROCESS, and
                // commit writes synchronously.
                MainController.this.getContext2().getSharedPreferences("is_user_type_to_search", 4).edit().putBoolean("isUser", true).commit();
                MainController.this.loadUrl(new WebAddress(content), newWindow ? 131076 : 4, 1);
            }

            @Override
            public void onPageShown() {
                if (MainController.this.homePageView != null) {
                    // 4 is View.INVISIBLE, so the home view keeps its layout while hidden behind
                    // the popup.
                    MainController.this.homePageView.setHomeViewVisibility(4);
                }
            }

            @Override
            public void onPageHidden() {
                if (MainController.this.isHomePage() && MainController.this.homePageView != null) {
                    MainController.this.homePageView.setHomeViewVisibility(0);
                }

                if (popup != null) {
                    popup.reset();
                }

                if (MainController.this.homePageView != null) {
                    MainController.this.homePageView.refreshHomePage();
                }
            }

            @Override
            public void onPageClosed() {
                // Removes the popup only if it is still attached, then clears inputPage so a later
                // call creates a new popup.
                if (MainController.rootView.indexOfChild(popup) != -1) {
                    MainController.rootView.removeView(popup);
                }

                MainController.this.inputPage = null;
            }
        });
        rootView.addView(popup, fullMatchParams);
        popup.init(state);
    }

    /**
     * Request code 18 returns through onActivityResult, which loads the recognized text.
     */
    public void startVoiceInput() {
        VoiceSearch.start(activity, 18);
    }

    /**
     * Reads state through the activity's controller rather than this instance. Returns four icons
     * in a fixed order: forward, home, bookmark, settings; getToolbarMenuEnabled returns flags in
     * the same positions. On the home page the home and bookmark icons use their disabled or dark
     * variants.
     */
    public int[] getToolbarMenuIcons() {
        boolean canGoForward = BrowserActivity.getInstance().getController().getCurrentTab() != null ? BrowserActivity.getInstance().getController().getCurrentTab().canGoForward() : false;
        boolean homePage = BrowserActivity.getInstance().getController().isHomePage();
        boolean bookmarked = BrowserActivity.getInstance().getController().isBookmarked();
        return new int[]{canGoForward ? R.drawable.kui_toolbar_forward : R.drawable.kui_toolbar_forward_disabled, homePage ? R.drawable.kui_toolbar_home_disabled : R.drawable.kui_toolbar_home, homePage ? R.drawable.menu_icon_add_bookmark_dark : (bookmarked ? R.drawable.menu_icon_addbookmark_on : R.drawable.menu_icon_addbookmark), R.drawable.main_page_setting_icon};
    }

    public boolean[] getToolbarMenuEnabled() {
        boolean canGoForward = BrowserActivity.getInstance().getController().getCurrentTab() != null ? BrowserActivity.getInstance().getController().getCurrentTab().canGoForward() : false;
        boolean homePage = BrowserActivity.getInstance().getController().isHomePage();
        return new boolean[]{canGoForward, !homePage, !homePage, true};
    }

    /**
     * Builds six or seven resource ids; the downloader entry appears only when
     * shouldShowDownloaderItem allows it. The full-screen and night-mode entries carry the label
     * for the opposite of the current state, which is why onMenuItemClick treats both labels
     * alike.
     */
    public int[] getMenuItems() {
        boolean full_screen = BrowserSettingsModel.getInstance().isFullScreen();
        boolean night_mode = BrowserSettingsModel.getInstance().isNightMode();
        List<Integer> ids = new ArrayList<>();
        ids.add(R.string.s_label_bookmark);
        ids.add(full_screen ? R.string.exit_full_screen : R.string.full_screen);
        ids.add(R.string.menu_clear_usr_data);
        ids.add(night_mode ? R.string.exit_night_mode : R.string.night_mode);
        ids.add(R.string.setting_adblock_title);
        if (this.shouldShowDownloaderItem(activity, downloaderPackage)) {
            ids.add(R.string.xp_downloader);
        }

        ids.add(R.string.menu_view_quit);
        int[] idArray = new int[ids.size()];
        int i = 0;

        int resId;
        for (Iterator<Integer> iterator = ids.iterator(); iterator.hasNext(); idArray[i++] = resId) {
            resId = iterator.next();
        }

        return idArray;
    }

    public boolean[] getMenuItemsEnabled() {
        // One for each of getMenuItems' rows, seven at most.
        return new boolean[]{true, true, true, true, true, true, true};
    }

    public boolean isHomePage() {
        if (this.tabController == null) {
            return false;
        } else {
            BrowserTab t = this.tabController.getCurrentTab();
            return this.isHomeTab(t);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * tabController is set in the constructor and never cleared here, so this delegates without a
     * null check.
     */
    public KWebView getCurrentWebView() {
        KTabController controller = this.getTabController();
        return controller.getCurrentWebView();
    }

    /**
     * Inflates the stub on first use and reuses the same view afterwards.
     */
    public void showOpenInBackgroundAnimation(String text) {
        if (this.openInBackgroundAnimation == null) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.open_inbackground_stub);
            View v = stub.inflate();
            this.openInBackgroundAnimation = new OpenInBackgroundView(v);
        }

        this.openInBackgroundAnimation.show(null, text);
    }

    /**
     * Back (4) and menu (82) key-downs start tracking, so onKeyUp acts only on a press that
     * completed without being cancelled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        switch (keyCode) {
            case 4:
                UrlPolicy.check((Context) null, "", "");
                evt.startTracking();
                return true;
            case 82:
                evt.startTracking();
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts on back and menu only when the matching key-down was tracked and not cancelled; other
     * keys return false so the activity handles them.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent evt) {
        switch (keyCode) {
            case 4:
                if (evt.isTracking() && !evt.isCanceled()) {
                    this.onBackKeyUp();
                    return true;
                }
                break;
            case 82:
                if (evt.isTracking() && !evt.isCanceled()) {
                    this.onMenuKeyUp();
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * The URL opens through loadUrl with its own flag set, then the open-in-background animation
     * plays without a title.
     */
    public void openInBackground(String url) {
        this.loadUrl(new WebAddress(url), -1610547200, 0);
        this.showOpenInBackgroundAnimation((String) null);
    }

    /**
     * Only the active web view is updated here; while the flag is false, onPageStarted marks later
     * page loads offline.
     */
    public void setNetworkAvailable(boolean available) {
        KWebView webView = this.tabController.getActiveWebView();
        if (webView != null) {
            webView.setNetworkAvailable(available);
        }
    }

    public void showCurrentWebPage() {
        this.switchToWebPage(false, false, null);
    }

    @SuppressLint("InflateParams")
    public void showPageInfo(BrowserTab t, boolean isNewTab) {
        View page = LayoutInflater.from(this.getContext2()).inflate(R.layout.page_info, null);
        KWebView view = t.getWebView();
        String url;
        String title;
        if (view == null) {
            url = t.getUrl();
            title = t.getTitle();
        } else {
            url = view.getUrl();
            title = view.getTitle();
        }

        if (url == null) {
            url = "";
        }

        if (title == null) {
            title = "";
        }

        ((TextView) page.findViewById(R.id.address)).setText(url);
        ((TextView) page.findViewById(android.support.v4.R.id.title)).setText(title);
        SmartDialog dialog = new SmartDialog(activity);
        // 3 is Gravity.LEFT.
        dialog.setGravity(3);
        dialog.showByType(0, title + "\n" + url, null, new String[]{this.getContext2().getString(R.string.close)});
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int button, boolean[] checked) {
            }
        });
        dialog.show();
    }

    public void updateCurrentTab() {
        if (this.tabController.getCurrentTab() != null) {
            this.tabController.getCurrentTab().updateState();
        }
    }

    /**
     * Stores the title against the normalized URL, and refreshes the switcher cards when the tab
     * switcher is showing.
     */
    public void updateTitle(String url, String title) {
        BrowserLogger.debugFormat("MainController", "updateTitle url : %s title : %s", url, title);
        String normalizedUrl = WebAddress.normalize(url);
        this.historyStore.loadTitle(title, normalizedUrl, null, null);
        if (this.isTabSwitcherShowing()) {
            this.tabSwitcher.requestRefresh();
        }
    }

    /**
     * A null icon is not stored.
     */
    public void updateFavicon(String url, Bitmap icon) {
        if (icon != null) {
            this.historyStore.loadIcon(null, url, icon, null, null);
        }
    }

    /**
     * Returns null instead of failing when the capture runs out of memory or no web view exists.
     */
    public Bitmap getCurrentWebPageVisibleBitmap() {
        try {
            return this.tabController.getCurrentWebView().captureVisibleBitmap((Bitmap.Config) null);
        } catch (OutOfMemoryError e) {
            DebugLog.error("MainController", "getCurrentWebPageVisibleBitmap OutOfMemoryError");
        } catch (NullPointerException e) {
            DebugLog.error("MainController", "getCurrentWebPageVisibleBitmap NullPointerException");
        }

        return null;
    }

    /**
     * Second start-up step after the constructor. The engine receives this controller before its
     * own onCreate, initUI then begins inflating and initializing, and finally the remote
     * crash-protection values are copied into preferences.
     */
    @Override
    public void onCreate(Bundle state) {
        DebugLog.debug("initlog", "MC create start");
        this.tabsRestored = false;
        EngineController.getInstance().setController(this);
        EngineController.getInstance().onCreate(state);
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_SETTINGS, this.notificationListener);
        this.initUI();
        this.lifecycleState = 1;
        new IntentFilter().addAction("com.extreme.privacy.fast.xpbrowser.action_broadcast");
        DebugLog.debug("initlog", "MC create end");
        this.applyCrashConfig();
    }

    /**
     * Tears down in a fixed order: listeners and receivers first, then the current tab, any
     * running restore, the held intent replay, the home presenter and the tab controller. When
     * exit() requested this destroy, the provider databases are closed and the process ends;
     * otherwise the engine is told only if start-up had completed.
     */
    @Override
    public void onDestroy() {
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_SETTINGS, this.notificationListener);
        KBrowserService.setForeground(KApplication.getInstance(), false);
        if (this.homeView != null) {
            this.homeView.onDestroy();
        }

        ShareSession.release();
        ShareSession.clear();
        ThreadUtils.removeCallbacksAndMessages();
        this.resetInfoBarTip();
        NetworkStateObserver.unregister(activity.getApplicationContext());
        if (this.localeReceiver != null) {
            // Unregistered on the same application context it was registered on.
            KApplication.getInstance().getApplicationContext().unregisterReceiver(this.localeReceiver);
            this.localeReceiver = null;
        }

        BrowserTab tab = this.tabController.getCurrentTab();
        if (tab != null) {
            tab.release(false, 100);
        }

        if (this.tabRestorer != null) {
            this.tabRestorer.cancel();
        }

        this.addressBar = null;
        this.pendingIntent = null;
        if (this.pendingIntentTask != null) {
            if (activity != null) {
                activity.getWindow().getDecorView().removeCallbacks(this.pendingIntentTask);
            }

            this.pendingIntentTask = null;
        }

        if (this.homePageView != null) {
            this.homePageView.destroy();
            this.homePageView = null;
        }

        this.tabController.destroy();
        BrowserSettingsModel.getInstance().removeObserver(this);
        EngineController.getInstance().getWebCore().getIconDatabase().close();
        this.getFullScreenStatus().destroy();
        this.removeFilter(this);
        if (this.firstRun) {
            BrowserEnv.setFirstRunDone(true);
        }

        // exit() sets this just after finish(), so only a user quit reaches the process kill; an
        // ordinary destroy, such as a recreation, skips it.
        if (this.exitRequested) {
            this.exitRequested = false;
            NetworkStateObserver.clearListeners();

            try {
                BrowserProvider.getDatabaseHelper(activity).getReadableDatabase().close();
                BrowserProvider.getDatabaseHelper(activity).getWritableDatabase().close();
            } catch (Exception e) {
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            activity.getParent().finish();
        }

        // A controller that never finished start-up has nothing registered with the engine.
        if (!this.uiReady) {
            return;
        }

        this.uiReady = false;
        EngineController.getInstance().onDestroy(this, activity);
    }

    /**
     * Tells the tab saver that the app left the foreground; onResume sets it back.
     */
    @Override
    public void onStop() {
        this.updateForegroundState(false);
    }

    /**
     * Saves tab state through the shared TabStateSaver with event 2 and background false, while
     * exit() uses event 3 with background true.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.saveTabs(2, false);
    }

    /**
     * Pauses the visible tab, hides full-screen video, saves the home screenshot and leaves
     * private mode. The part after the initialIntentPending check runs only after a resume that
     * replayed held intents, because that replay clears the flag and this code sets it again.
     */
    @Override
    public void onPause() {
        this.quitPromptShown = false;
        this.closeHomePopup();
        if (this.homePageView != null) {
            this.homePageView.setHomePageEntered(false);
        }

        if (this.inputPage != null) {
            this.inputPage.hideInputKeyboard();
        }

        // On API 19 the video view is hidden after the tab pauses; on every other level it is
        // hidden before.
        boolean kitkat = Build.VERSION.SDK_INT == 19;
        if (this.customView != null && !kitkat) {
            this.hideCustomView();
        }

        BrowserTab current = this.tabController.getCurrentTab();
        if (current != null) {
            current.onPause();
            if (this.customView != null && kitkat) {
                this.hideCustomView();
            }

            this.pauseTab(current);
            this.needsTabRefresh = true;
        } else {
            // With no current tab, the first tab's web view is paused instead, if there is one.
            BrowserTab first = this.tabController.getTab(0);
            if (first != null) {
                this.pauseTab(first);
            }
        }

        this.saveHomeScreenshot();
        // Private mode is switched off whenever the app leaves the foreground in incognito.
        if (TabSwitchController.isIncognito()) {
            this.applyPrivateMode(false);
        }

        if (this.tabSwitcher != null) {
            if (this.getAndroidWebView() != null) {
                this.getAndroidWebView().onPause();
            }

            this.tabSwitcher.pauseRender();
        }

        if (this.initialIntentPending) {
            return;
        }

        this.initialIntentPending = true;
        AppStateTracker.getInstance().onPause();
        NetworkStateObserver.removeListener(this.networkListener);
        if (this.clipboardManager != null) {
            this.clipboardManager.removePrimaryClipChangedListener(this.clipChangeListener);
        }

        if (this.eventBus != null) {
            this.eventBus.post(new PauseEvent());
        }
    }

    /**
     * Resumes the current tab and rendering, re-registers the network and clipboard listeners, and
     * reacts to notification-bar actions in the launch intent. Everything after the uiReady check
     * needs completed start-up: replaying a held intent, the foreground flag, info bars and the
     * resume event.
     */
    @Override
    public void onResume() {
        HomepageStats.reportHomepage(HomepageStats.PAGE_HOME, HomepageStats.ACTION_RESUME);
        NetworkStateObserver.addListener(this.networkListener);
        BrowserTab current = this.tabController.getCurrentTab();
        if (current != null) {
            current.onResume();
            this.resumeTab(current);
            this.needsTabRefresh = false;
        }

        if (this.homePageView != null) {
            this.homePageView.refreshHomePage();
        }

        if (this.tabSwitcher != null) {
            this.tabSwitcher.resumeRender();
        }

        this.hideSoftInput();
        this.fullScreenStatus.onResume();

        try {
            this.clipboardManager = (ClipboardManager) this.getContext2().getSystemService("clipboard");
            this.clipboardManager.addPrimaryClipChangedListener(this.clipChangeListener);
        } catch (Exception e) {
            DebugLog.error("MainController", e.toString());
        }

        Intent intent = activity.getIntent();
        String action = intent.getAction();
        // A notification-bar search relaunches the activity with the same action, unless such a
        // search has already opened the address bar menu.
        if ("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action) && !this.fromNotificationSearch) {
            Intent searchIntent = new Intent(activity, BrowserActivity.class);
            searchIntent.setAction("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR");
            if (!(activity instanceof Activity)) {
                searchIntent.addFlags(268435456);
            }

            try {
                activity.startActivity(searchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR".equals(action)) {
            this.openSettingsFromNotification(intent);
        }

        // Reported once lastActiveTime has been set by an earlier resume or home switch, always
        // with zero browsing time.
        if (this.lastActiveTime > 0L) {
            HashMap<String, String> map = new HashMap<>();
            map.put("action", "2");
            map.put("source", this.fromExternalLaunch ? "2" : "3");
            map.put("browsing_time", "0");
            map.put("others_site", "0");
            map.put("scrollpixel", "0");
            map.put("scrollpercentage", "0");
            StatsReporter.report("xpbrowser_active", map);
        }

        this.lastActiveTime = System.currentTimeMillis();
        // Broadcast on every resume, before the uiReady check.
        activity.sendBroadcast(new Intent("com.extreme.privacy.fast.xpbrowser.action.ENTER_APP_EVENT"));
        if (!this.uiReady) {
            return;
        }

        this.handlePendingIntent();
        this.updateForegroundState(true);
        // Widget and assist launches skip the default-browser info bar.
        boolean fromWidget = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) || "android.intent.action.ASSIST".equals(action);
        if (this.tabController != null && this.tabController.getCurrentTab() != null && !fromWidget) {
            this.tabController.getCurrentTab().showInfoBar(InfoBars.createDefaultBrowserBar(activity));
        }

        if (this.uiReady && !this.firstRun && BrowserEnv.infoBarShown) {
            this.showInfoBar();
        }

        // Posted to the UI thread, so the service call runs after the rest of onResume.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                KBrowserService.setForeground(MainController.this.getContext2(), true);
            }
        });
        if (this.eventBus != null) {
            this.eventBus.post(new ResumeEvent());
        }

        ActiveTracker.getInstance().onResume();
        if (this.isHomePage()) {
            if (this.homeView != null && this.homeView instanceof HomeView) {
                HomeView view = (HomeView) this.homeView;
                view.initElementShowStatus();
                view.updateElementShowStatus(false);
            }

            ActionReporter.report((byte) 1, (byte) 4);
            HomeNavAppPromotionUtil.getInstance().setPromotionFlag((byte) 1);
        }

        if (!this.uiReady) {
            DebugLog.debug("initlog", "onResume()");
            this.lifecycleState = 4;
        }
    }

    /**
     * A result can arrive before start-up has finished; in that case the web core is initialized
     * and postInit runs, which returns at once when uiReady is already set. Every result ends with
     * a bookmark-state refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.uiReady) {
            EngineController.getInstance().getWebCore().init(activity, false);
        }

        this.postInit();
        switch (requestCode) {
            case 7:
            case 8:
                // -1 is RESULT_OK. The URL travels as the intent's action and the extras choose
                // how it opens; a result without extras opens nothing.
                if (resultCode == -1 && data != null) {
                    String url = data.getAction();
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        if (extras.getBoolean("_click_", false)) {
                            // onPageStarted makes the root view visible again once the page starts
                            // loading.
                            rootView.setVisibility(4);
                            this.loadUrl(new WebAddress(url), -2147483584, 0);
                            break;
                        }
                        if (extras.getBoolean("_incognito_", false)) {
                            this.openInIncognitoTab(url);
                            break;
                        }
                        if (extras.getBoolean("_new_window_", false)) {
                            this.loadUrl(new WebAddress(url), -2147483616, 0);
                            break;
                        }
                        // openWebPage turns the switch animation off when hasFlag(32) holds.
                        this.loadUrl(new WebAddress(url), 32, 0);
                    }
                }
                break;
            case 12:
                ShareResultListener shareResultListener = ShareSession.getResultListener();
                if (shareResultListener != null) {
                    shareResultListener.onActivityResult(requestCode, resultCode, data);
                    ShareSession.clear();
                }
                break;
            case 13:
                // homePageView must exist here. The layout refresh happens for any result, the
                // quick site only for RESULT_OK.
                this.homePageView.refreshLayout();
                if (resultCode == -1) {
                    this.handleHomeResult(data);
                }
                break;
            case 14:
                if (resultCode == -1) {
                    String url = data.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                        this.setDisplayUrl(url);
                        this.loadUrl(new WebAddress(url), 4, 0);
                    }
                }
                break;
            case 17:
                // Result code 3 from request 17 ends the process.
                if (resultCode == 3) {
                    System.exit(0);
                }
                break;
            case 18:
                String result = VoiceSearch.getResult(data);
                if (result != null) {
                    this.setDisplayUrl(result);
                    // Recognized speech is loaded like typed input, and the input popup closes.
                    this.loadUrl(new WebAddress(result), 2048, 0);
                    if (this.inputPage != null) {
                        this.inputPage.onBackToPage();
                    }
                }
                break;
            case 21:
                ActionReporter.flush();
                break;
            default:
                break;
        }

        this.updateBookmarkState();
    }

    /**
     * Before start-up completes, the intent is only stored, and postInit replays it later.
     * Afterwards the source is re-evaluated, and while initialIntentPending is set, a helper
     * intent for the URL already in the current tab just reloads that tab. The action decides the
     * rest: widget, assist and notification actions open the address bar menu or settings, while
     * view, shortcut and search actions go to handleSearchIntent and, if it does not consume them,
     * to handleViewIntentDeferred.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (!this.uiReady) {
            this.pendingIntent = intent;
            return;
        }

        this.fromExternalLaunch = IntentHelper.isFromExternal(activity, intent);
        if (this.initialIntentPending && IntentHelper.isUrlVisitHelper(intent)) {
            BrowserTab current = this.tabController == null ? null : this.tabController.getCurrentTab();
            if (IntentHelper.isSameUrl(intent, current)) {
                this.closeInputPage();
                if (this.isTabSwitcherShowing()) {
                    this.hideTabSwitcher();
                }

                current.getWebView().loadUrl(current.getLoadUrl());
                return;
            }
        }

        String action = intent.getAction();
        if (!"android.intent.action.VIEW".equals(action) && !ShortcutUtils.ACTION_SHORTCUT.equals(action) && !"android.intent.action.SEARCH".equals(action) && !"android.intent.action.MEDIA_SEARCH".equals(action) && !"android.intent.action.WEB_SEARCH".equals(action)) {
            if ("com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) && this.addressBar != null) {
                this.openNewTab(true);
                // Clearing the action keeps onResume and handleWidgetIntent from acting on the
                // same intent again.
                intent.setAction("");
                this.addressBar.showContextMenu(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
            } else if ("android.intent.action.ASSIST".equals(action) && this.addressBar != null) {
                this.openNewTab(true);
                intent.setAction("");
                this.addressBar.showContextMenu(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
            } else if ("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action) && this.addressBar != null) {
                intent.setAction("");
                this.addressBar.showContextMenu(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
                this.fromNotificationSearch = true;
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "2");
                map.put("engine", "0");
                StatsReporter.report("xpbrowser_browsing_search", map);
            } else if ("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR".equals(action)) {
                this.openSettingsFromNotification(intent);
            }
        } else {
            this.closeHomePopup();
            if (this.handleSearchIntent(intent)) {
                return;
            }
            this.handleViewIntentDeferred(intent);
        }
    }

    /**
     * Opens the settings screen with request code 20 and clears the action, so the next onResume
     * does not open it again.
     */
    private void openSettingsFromNotification(Intent intent) {
        ToolkitActivity.launchForResult(activity, 20, R.layout.setting_pro_activity);
        intent.setAction("");
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "7");
        map.put("engine", "0");
        StatsReporter.report("xpbrowser_browsing_search", map);
    }

    /**
     * Turns a view or search intent into a query and lets handleSearchQuery decide whether it is a
     * search. Returns false before uiReady, for a view intent without data, and when reading the
     * "app_data" extra throws, which can happen while extras are unparcelled.
     */
    private boolean handleSearchIntent(Intent intent) {
        if (intent != null && this.uiReady) {
            String query = null;
            String action = intent.getAction();
            if ("android.intent.action.VIEW".equals(action)) {
                Uri data = intent.getData();
                if (data == null) {
                    return false;
                }
                query = data.toString();
            } else if ("android.intent.action.SEARCH".equals(action) || "android.intent.action.MEDIA_SEARCH".equals(action) || "android.intent.action.WEB_SEARCH".equals(action)) {
                query = intent.getStringExtra("query");
            }

            Bundle appData;
            try {
                appData = intent.getBundleExtra("app_data");
            } catch (RuntimeException e) {
                return false;
            } catch (OutOfMemoryError e) {
                return false;
            }

            return this.handleSearchQuery(query, appData, intent.getStringExtra("intent_extra_data_key"));
        }
        return false;
    }

    /**
     * Returns true only when the query was taken as a search. Example: if fixUrl returns "weather
     * tomorrow" as is, the space fails the web URL pattern and the scheme check, so it loads as a
     * search; "example.org" matches the pattern and returns false, leaving it to handleViewIntent.
     * With no engine set, the query still counts as handled.
     */
    private boolean handleSearchQuery(String query, Bundle appData, String extraData) {
        if (query == null) {
            return false;
        }

        String url = UrlUtils2.fixUrl(query).trim();
        boolean matches;
        try {
            matches = Patterns.WEB_URL.matcher(url).matches();
        } catch (RuntimeException e) {
            return false;
        }

        // Plain text that is not a URL is sent to the current search engine.
        if (!matches && !UrlPatterns.ACCEPTED_URI_SCHEMA.matcher(url).matches() && UrlUtils2.getUrlType(url) == 0) {
            SearchEngineInfo searchEngine = this.appSettings.getSearchEngine();
            if (searchEngine != null) {
                String searchUrl = searchEngine.getSearchUrl(query);
                this.loadUrl(new WebAddress(searchUrl), -2147483136, 0);
            }

            return true;
        }
        return false;
    }

    /**
     * 2 is InputMethodManager.HIDE_NOT_ALWAYS; nothing happens without a focused view.
     */
    public void hideSoftInput() {
        if (this.getActivity().getCurrentFocus() != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * Pauses the engine's shared web view lifecycle before the tab's own web view; for a tab
     * without a web view, only the shared part is paused.
     */
    private void pauseTab(BrowserTab t) {
        EngineController.getInstance().getWebCore().getWebViewLifecycle().pause();
        if (t.getWebView() != null) {
            t.getWebView().onPause();
        }
    }

    /**
     * The tab must have a web view; unlike pauseTab, this has no null check.
     */
    public void resumeTab(BrowserTab t) {
        EngineController.getInstance().getWebCore().getWebViewLifecycle().resume();
        t.getWebView().onResume();
    }

    /**
     * A configuration change dismisses a pending shortcut dialog, hides download tips and lays out
     * the full-screen button again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (this.shareSnapshotPending) {
            ShortcutUtils.dismissDialog();
            this.shareSnapshotPending = false;
        }

        if (this.addressBar != null) {
            this.addressBar.hideDownloadTips();
        }

        CommonUtils.applyMeizuStatusBarFix(activity.getWindow().getDecorView());
        this.fullScreenTool.layoutButton();
    }

    @Override
    public void onLowMemory() {
        this.tabController.freeMemory();
    }

    public boolean isHomeTab(BrowserTab t) {
        return t != null ? t.isHomePage() : false;
    }

    /**
     * Acts only for a tab with a web view: a new home tab opens, the source tab is notified and
     * the UI is refreshed.
     */
    public void openNewWindowFrom(BrowserTab t) {
        if (t != null && t.getWebView() != null) {
            this.openNewTab(false);
            t.onNewWindowOpened();
            this.updateUi();
        }
    }

    /**
     * The loading view is removed first, so input is unblocked even when no presenter exists. A
     * null result keeps the previous grid items but is still passed to the presenter, whose answer
     * is returned.
     */
    public boolean onHomeDataLoadFinished(HomeData dataObject) {
        DebugLog.debug("initlog", "onHomeDataLoadFinished");
        this.removeDataLoadingView();
        if (dataObject != null) {
            this.homeItems = dataObject.getGridItems();
        }

        if (this.homePageView != null) {
            return this.homePageView.setHomeData(dataObject);
        }
        return false;
    }

    private void removeDataLoadingView() {
        if (this.dataLoadingVisible) {
            BrowserLogger.info("MainController", "removeView DataLoadingView");
            rootView.removeView(rootView.findViewById(R.id.homeDataLoad));
            this.dataLoadingVisible = false;
            this.setAnimating(false);
        }
    }

    public boolean onGridItemsChanged(Vector<GridItem> data) {
        this.homeItems = data;
        if (this.homePageView != null) {
            this.homePageView.onHistoryUpdated(data);
        }

        return true;
    }

    public void refreshHomePage() {
        if (this.homePageView != null) {
            this.homePageView.refreshHomePage();
        }
    }

    /**
     * With newWindow true the url is not used: a new home tab opens instead.
     */
    public void openInNewTab(String url, boolean newWindow) {
        if (newWindow) {
            this.openNewTab(false);
        } else {
            this.loadUrl(new WebAddress(url), Integer.MIN_VALUE, 0);
        }
    }

    /**
     * The global incognito switch is set before loadUrl, because openWebPage reads it when
     * creating the tab; the address bar and web view then switch to private mode.
     */
    public void openInIncognitoTab(String url) {
        TabSwitchController.setIncognito(true);
        this.loadUrl(new WebAddress(url), -1073709056, 0);
        this.setPrivateBrowsing(true);
        this.applyPrivateMode(true);
    }

    /**
     * Re-attaches the current tab's web view; on the home page with the full-screen tool hidden,
     * the bars are shown again.
     */
    public void restoreCurrentTab() {
        this.showTab(this.tabController.getCurrentTab());
        BrowserTab t = this.tabController.getCurrentTab();
        if (t != null && t.isHomePage() && this.fullScreenTool.isHidden()) {
            this.fullScreenStatus.show(true, true);
        }
    }

    /**
     * Pairs with showTab. Only a tab marked attached and holding a web view is detached, so a
     * second call does nothing.
     */
    public void detachTabWebView(BrowserTab t) {
        if (t == null) {
            return;
        }

        KWebView wv = t.getWebView();
        if (wv != null && t.isAttached()) {
            t.setAttached(false);
            if (webViewContainer != null) {
                webViewContainer.removeView(wv);
            }
        }
    }

    public void freezeCurrentWebView() {
        if (this.tabController != null) {
            KWebView wv = this.tabController.getActiveWebView();
            if (wv != null) {
                wv.freeze(true);
            }
        }
    }

    public void unfreezeCurrentWebView() {
        if (this.tabController != null) {
            KWebView wv = this.tabController.getActiveWebView();
            if (wv != null) {
                wv.unfreeze();
            }
        }
    }

    /**
     * Does nothing before the address bar exists or after onDestroy clears it; otherwise the
     * favorites provider gets the address bar's URL and title together with the new flag.
     */
    public void setBookmarked(boolean flag) {
        if (this.addressBar == null) {
            return;
        }

        this.bookmarked = flag;
        Favorites favorites = FavoritesProvider.get(this.getContext2());
        favorites.setPage(this.addressBar.getUrl(), this.addressBar.getTitle());
        favorites.setBookmarked(this.bookmarked);
    }

    public void updateBookmarkState() {
        if (this.addressBar != null) {
            this.checkBookmarkState(this.addressBar.getUrl());
        }
    }

    /**
     * Looks up the current page's bookmark state. An empty url falls back to the web view's URL
     * and then to the tab's original URL. The home page, or a missing web view, gives false
     * without any lookup.
     */
    public boolean checkBookmarkState(String url) {
        if (this.isHomePage()) {
            return false;
        }

        KWebView wv = this.getCurrentWebView();
        if (wv == null) {
            return false;
        }

        if (url == null || url.length() == 0) {
            url = wv.getUrl();
            if (url == null) {
                url = this.tabController.getCurrentTab().getOriginalUrl();
            }
        }

        this.queryBookmark(WebAddress.normalize(url), this.getCurrentTitle());
        return this.bookmarked;
    }

    /**
     * A null URL means not bookmarked. Otherwise a listener is added that, on the first callback
     * whose entry URL equals url, removes itself and stores the answer; then a node carrying the
     * title, or the URL when there is no title, is handed to addNode.
     */
    private void queryBookmark(final String url, String title) {
        if (url == null) {
            this.setBookmarked(false);
            return;
        }

        String entryTitle = title == null ? url : title;
        final IBookmark bookmarks = EngineController.getInstance().getDataManager().getBookmarks();
        bookmarks.addListener(new IBookmark.BookmarkListenerAdapter() {
            @Override
            public void onNodeSelected(IBookmark.BookmarkNode entry, boolean isBookmark) {
                if (url.equals(entry.url)) {
                    bookmarks.removeListener(this);
                    MainController.this.setBookmarked(isBookmark);
                }
            }
        });
        IBookmark.BookmarkNode entry = new IBookmark.BookmarkNode(false);
        entry.title = entryTitle;
        entry.url = UrlUtils2.fixUrl(url);
        bookmarks.addNode(entry);
    }

    public boolean isBookmarked() {
        return FavoritesProvider.get(this.getContext2()).isBookmarked();
    }

    public void setDisplayUrl(String url) {
        if (this.addressBar != null && !TextUtils.isEmpty(url)) {
            this.addressBar.setDisplayUrl(url);
        }
    }

    /**
     * The home page reports the localized new-window string instead of the address bar's title.
     */
    public String getCurrentTitle() {
        if (this.isHomePage()) {
            return this.getContext2().getString(R.string.new_window);
        }
        return this.getAddressBar() == null ? "" : this.getAddressBar().getTitle();
    }

    public String getCurrentUrl() {
        return UrlDisplayUtils.format(this.getAddressBar() == null ? "" : this.getAddressBar().getUrl());
    }

    /**
     * Ignored while the home grid is being edited or a video is full screen. Otherwise command 6
     * is sent; its handler here is empty, so only filters act on it.
     */
    private void onMenuKeyUp() {
        if (this.homePageView != null && this.homePageView.isGridEditStatus()) {
            return;
        }

        if (this.customView != null) {
            return;
        }

        this.sendCommand(6);
    }

    /**
     * The current tab always gets onBackKey first. Then exactly one action is taken, in this
     * order: close the guide view, leave grid editing, let the video panel handle back or close
     * the video, leave the input popup, close the tab switcher if it is in its normal state, or
     * send command 3, which runs onBackCommand.
     */
    private void onBackKeyUp() {
        if (this.isHomePage()) {
            HomepageStats.reportHomepage(HomepageStats.PAGE_BACK, HomepageStats.ACTION_BACK_KEY);
        }

        if (this.getTabController() != null && this.getTabController().getCurrentTab() != null) {
            this.getTabController().getCurrentTab().onBackKey();
        }

        if (this.systemDialogView != null) {
            this.dismissGuideView();
            OldUserGuideStats.reportOldUserGuide(4);
            return;
        }

        if (this.homePageView != null && this.homePageView.isGridEditStatus()) {
            this.homePageView.resetGridEditStatus();
        } else if (this.customView != null) {
            if (!this.videoFrame.handleBack()) {
                this.hideCustomView();
            }
        } else if (this.inputPage != null) {
            this.inputPage.onBackToPage();
        } else if (this.tabSwitcher != null && this.isTabSwitcherShowing()) {
            if (this.tabSwitcher.isInNormalState()) {
                this.tabSwitcher.exitGalleryIfShown();
                this.hideTabSwitcher();
                this.updateUi();
            }
        } else {
            this.sendCommand(3);
        }
    }

    /**
     * Touches are swallowed while input is blocked or before start-up completes. A touch that
     * passes clears quitPromptShown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.dataLoading) {
            return true;
        }

        if (!this.uiReady) {
            return true;
        }

        this.quitPromptShown = false;
        return false;
    }

    /**
     * Key, shortcut, trackball and generic motion events are swallowed only while dataLoading is
     * set.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.dataLoading;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.dataLoading;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return this.dataLoading;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.dataLoading;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return this.menuHandler.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return this.menuHandler.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.menuHandler.onOptionsItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        this.menuHandler.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        BrowserLogger.debug("MainController", "onOptionsMenuClosed");
    }

    public void setChangePageFontSizeCallBack(ChangePageFontSizeCallBack callBack) {
        this.fontSizeCallback = callBack;
    }

    private void quit(boolean fromMenu) {
        this.quitInternal(fromMenu);
    }

    private void quitInternal(boolean fromMenu) {
        this.confirmQuit(this.appSettings.isClearCookiesOnExit(), fromMenu);
    }

    /**
     * showDialog is the isQuitDialogEnabled preference, and in this code a true value means
     * quitting without the dialog. Quitting from back with it true: the first attempt only shows
     * the toast and the next one quits directly. With it false, back or menu shows the quit dialog
     * and falls back to a direct quit when the dialog cannot be shown. Quitting from the menu
     * skips the toast step.
     */
    private void confirmQuit(boolean clearCookies, boolean fromMenu) {
        boolean showDialog = AppPreferences.get(this.getContext2()).isQuitDialogEnabled();
        if (!this.quitPromptShown && !fromMenu && showDialog) {
            this.quitPromptShown = true;
            Toast.makeText(activity, R.string.quit_press_back_again, 1).show();
        } else {
            this.quitPromptShown = true;
            if (clearCookies) {
                // Cookies are cleared before either quit path when the clear-on-exit setting is
                // on.
                BrowserSettingsModel.getInstance().clearCookies();
            }

            if (!showDialog) {
                if (!this.showQuitDialog()) {
                    this.quitDirectly();
                }
            } else {
                this.quitDirectly();
            }
        }
    }

    /**
     * ExitEvent is posted before exit() finishes the activity; the clean-quit statistic then
     * records a quit without the dialog.
     */
    private void quitDirectly() {
        this.eventBus.post(new ExitEvent());
        this.exit();
        HashMap<String, String> map = new HashMap<>();
        map.put("cleanwindow_pop", "2");
        map.put("donotask", "0");
        map.put("cleanquit", "0");
        map.put("cancelit", "0");
        StatsReporter.report("xpbrowser_cleanquit", map);
    }

    /**
     * Shows the exit animation container and plays the animation. When it ends, the callback runs
     * and the container is hidden (8 is View.GONE) a second later. The animation views exist only
     * after lazyInit has run.
     */
    public void playExitAnimation(final Runnable clearDataAnimCallback) {
        this.exitAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                clearDataAnimCallback.run();
                MainController.this.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainController.this.exitAnimationContainer.setVisibility(8);
                    }
                }, 1000L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        this.exitAnimationContainer.setVisibility(0);
        this.exitAnimationView.playAnimation();
    }

    /**
     * Returns false when the activity is finishing or the dialog cannot be shown, and the caller
     * then quits directly. The right button plays the exit animation and force-clears all user
     * data before exiting; the left button exits without clearing. The check box toggles
     * isQuitDialogEnabled, which decides whether later quits show this dialog.
     */
    private boolean showQuitDialog() {
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();

            try {
                dialog.show();
            } catch (Exception e) {
                DebugLog.error("MainController", e.toString());
                return false;
            }

            Window window = dialog.getWindow();
            window.setContentView(R.layout.common_dialog);
            // A one-element array, so the anonymous listeners can write to it. The buttons call
            // cancel(), which also fires onCancel, and this flag keeps those clicks from being
            // reported as a plain cancel.
            final boolean[] clicked = new boolean[]{false};
            View askAgainButton = window.findViewById(R.id.common_dialog_ask_again);
            final ImageView checkBox = (ImageView) window.findViewById(R.id.dialog_ask_again_check_box);
            askAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppPreferences.get(MainController.activity).isQuitDialogEnabled()) {
                        checkBox.setImageResource(R.drawable.dialog_checkbox_hit);
                        AppPreferences.get(MainController.activity).setQuitDialogEnabled(true);
                    } else {
                        checkBox.setImageResource(R.drawable.dialog_checkbox);
                        AppPreferences.get(MainController.activity).setQuitDialogEnabled(false);
                    }
                }
            });
            ((TextView) window.findViewById(R.id.common_dialog_right_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked[0] = true;
                    dialog.cancel();
                    MainController.this.exitAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            MainController.this.clearUserData(true);
                            MainController.this.exit();
                            BrowserEnv.setExitState(0);
                            // donotask is 1 while the preference is true and 2 while it is false;
                            // the cancel listener uses the same mapping.
                            byte state = (byte) (!AppPreferences.get(MainController.activity).isQuitDialogEnabled() ? 2 : 1);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("cleanwindow_pop", "1");
                            map.put("donotask", "" + (int) state);
                            map.put("cleanquit", "1");
                            map.put("cancelit", "2");
                            StatsReporter.report("xpbrowser_cleanquit", map);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    MainController.this.exitAnimationContainer.setVisibility(0);
                    MainController.this.exitAnimationView.playAnimation();
                }
            });
            ((TextView) window.findViewById(R.id.common_dialog_left_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked[0] = true;
                    dialog.cancel();
                    MainController.this.exit();
                    byte state = (byte) (!AppPreferences.get(MainController.activity).isQuitDialogEnabled() ? 2 : 1);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cleanwindow_pop", "1");
                    map.put("donotask", "" + (int) state);
                    map.put("cleanquit", "2");
                    map.put("cancelit", "2");
                    StatsReporter.report("xpbrowser_cleanquit", map);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!clicked[0]) {
                        byte state = (byte) (AppPreferences.get(MainController.activity).isQuitDialogEnabled() ? 1 : 2);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("cleanwindow_pop", "1");
                        map.put("donotask", "" + (int) state);
                        map.put("cleanquit", "0");
                        map.put("cancelit", "1");
                        StatsReporter.report("xpbrowser_cleanquit", map);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Optionally clears all data, then either records a clean exit state or saves tabs in the
     * background for restore. finish() only schedules destruction, so setting exitRequested
     * afterwards still reaches onDestroy, which ends the process.
     */
    public void exit() {
        WebAddress.reset();
        if (this.appSettings.isClearHistoryOnExit()) {
            this.appSettings.clearAllData();
        }
        if (!BrowserSettingsModel.getInstance().isRestoreTabsEnabled()) {
            BrowserEnv.setExitState(0);
        } else {
            this.saveTabs(3, true);
        }

        activity.finish();
        this.exitRequested = true;
    }

    /**
     * The saver is created lazily and shared with updateForegroundState.
     */
    private void saveTabs(int event, boolean background) {
        if (this.tabStateSaver == null) {
            this.tabStateSaver = new TabStateSaver(this.tabController);
        }

        this.tabStateSaver.save(event, background);
    }

    public void handleHomeResult(Intent intent) {
        if (this.homePageView != null) {
            this.homePageView.addQuickSite(intent);
        }
    }

    /**
     * Refreshes the bookmark state for the new URL, marks the page offline while the network is
     * known to be down, and makes rootView visible again after onActivityResult hid it.
     */
    public void onPageStarted(BrowserTab tab, String url, Bitmap favicon) {
        this.getFullScreenStatus().onPageStarted(tab, url, favicon);
        this.checkBookmarkState(url);
        if (!this.networkAvailable) {
            tab.getWebView().setNetworkAvailable(false);
        }

        rootView.setVisibility(0);
    }

    public void onPageFinished(BrowserTab tab) {
        if (tab == null) {
            return;
        }

        this.pageLoadFailed = false;
    }

    public void onPageError(String data) {
        this.pageLoadFailed = true;
    }

    /**
     * Shows a page's full-screen video view in a black frame added to the decor view, above all
     * app content. Only one can be shown, and only while the window is active; otherwise the
     * callback is told at once that the view is hidden. The previous orientation is saved, the
     * full-screen window flag set, the switcher and web view container hidden, and the page's
     * requested orientation applied.
     */
    public void showCustomView(View view, boolean showPanel, int orientation, WebChromeClient.CustomViewCallback callback) {
        if (this.customView == null && activity.getWindow().isActive()) {
            this.customViewActive = true;
            this.savedOrientation = activity.getRequestedOrientation();
            if (activity.getWindow() != null && !activity.isFinishing()) {
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                this.videoFrame = new CustomViewFrame(activity, this, showPanel);
                this.videoFrame.addVideoView(view);
                decor.addView(this.videoFrame, fullMatchParams);
                this.videoFrame.setKeepScreenOn(true);
            }

            this.customView = view;
            this.setFullScreen(true);
            this.customViewCallback = callback;
            if (this.tabSwitcher != null) {
                this.tabSwitcher.setVisible(false);
            }

            // 8 is View.GONE, so the hidden web view takes no space under the video frame.
            this.tabController.getActiveWebView().getWebViewContainer().setVisibility(8);

            try {
                // Any exception from the orientation request is logged, and the video stays shown.
                activity.setRequestedOrientation(orientation);
            } catch (Exception e) {
                DebugLog.error("MainController", e.toString());
            }

            this.customViewShownTime = System.currentTimeMillis();
            return;
        }

        callback.onCustomViewHidden();
    }

    /**
     * Undoes showCustomView. A video shown with a panel first goes through checkVideoPlayTime. If
     * the user's own full-screen mode is on, it is restored through fullScreenStatus; otherwise
     * the full-screen flag is cleared. The frame and callback fields are cleared in finally even
     * when the page's callback throws, and then the saved orientation is requested again.
     */
    public void hideCustomView() {
        if (this.customView == null) {
            return;
        }

        this.customViewActive = false;
        this.tabController.getActiveWebView().getWebViewContainer().setVisibility(0);
        this.tabSwitcher.setVisible(true);
        if (this.videoFrame != null) {
            if (this.videoFrame.hasPanel()) {
                this.checkVideoPlayTime();
            }

            this.videoFrame.release();
        }

        if (this.fullScreenStatus.isFullScreen()) {
            this.fullScreenStatus.restore();
        } else {
            this.setFullScreen(false);
        }

        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

        try {
            decor.removeView(this.videoFrame);
            this.customViewCallback.onCustomViewHidden();
        } catch (Exception e) {
            DebugLog.error("MainController", "hideCustomView onCustomViewHidden exception");
        } finally {
            this.customViewCallback = null;
            this.videoFrame = null;
            this.customView = null;
        }

        activity.setRequestedOrientation(this.savedOrientation);
    }

    /**
     * Passes the page URL to the video panel only when the video closed within videoPlayTimeLimit
     * of opening; a start time of zero is excluded.
     */
    private void checkVideoPlayTime() {
        long now = System.currentTimeMillis();
        BrowserLogger.info("MainController", "checkVideoPlayTime:" + (now - this.customViewShownTime));
        if (this.customViewShownTime != 0L && now - this.customViewShownTime <= videoPlayTimeLimit && this.getTabController() != null) {
            BrowserTab tab = this.getTabController().getCurrentTab();
            if (tab != null) {
                this.videoFrame.setPageUrl(tab.getUrl());
            }
        }
    }

    /**
     * 0x400 is WindowManager.LayoutParams.FLAG_FULLSCREEN. Example: flags 0x100 become 0x500 when
     * entering full screen, and 0x500 becomes 0x100 when leaving. Leaving also resets the system
     * UI visibility of the video view, or of rootView when no video is shown.
     */
    public void setFullScreen(boolean fullScreen) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (fullScreen) {
            winParams.flags |= 0x400;
        } else {
            winParams.flags &= ~0x400;
            if (this.customView != null) {
                this.customView.setSystemUiVisibility(0);
            } else if (rootView != null) {
                try {
                    rootView.setSystemUiVisibility(0);
                } catch (Exception e) {
                    DebugLog.error("MainController", "Exception " + e.toString());
                }
            }
        }

        win.setAttributes(winParams);
    }

    /**
     * Inflated on the first request and reused for every later video.
     */
    @SuppressLint("InflateParams")
    public View getVideoLoadingProgressView() {
        if (this.videoLoadingView == null) {
            this.videoLoadingView = LayoutInflater.from(this.getContext2()).inflate(R.layout.video_loading_progress, null);
        }

        return this.videoLoadingView;
    }

    /**
     * Any delayed pause from opening the switcher runs first. A different index becomes current,
     * while the same index is resumed. The home or web page is then shown for that tab, the tab's
     * saved home state is restored once and cleared, and the default-browser info bar is offered
     * unless the launch came from the widget or the assist action.
     */
    public void switchTab(int tabIndex) {
        this.runPendingPause();
        int last = this.tabController.getCurrentIndex();
        BrowserTab tab = this.tabController.getCurrentTab();
        if (tabIndex != last) {
            tab = this.tabController.getTab(tabIndex);
            if (tab != null) {
                this.tabController.setCurrentTab(tab);
            }
        } else if (tab != null) {
            tab.onResume();
        }

        if (tab != null && tab.isHomePage()) {
            DebugLog.debug("initlog", "switchTab");
            this.lifecycleState = 4;
            this.switchToHomePage(false, true);
        } else {
            this.switchToWebPage(false, false, null);
        }

        BrowserTab current = this.tabController.getCurrentTab();
        if (this.homePageView != null && current != null) {
            this.homePageView.restoreHomeState(current.getHomeState());
            current.setHomeState((Object) null);
            if (this.tabController != null) {
                String action = activity.getIntent().getAction();
                boolean fromWidget = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) || "android.intent.action.ASSIST".equals(action);
                if (!fromWidget) {
                    this.tabController.getCurrentTab().showInfoBar(InfoBars.createDefaultBrowserBar(activity));
                }
            }
        }
    }

    /**
     * With animation and no switcher showing, both views become visible and the switch animation
     * runs, using the bitmap when rightIn is set. Without animation, the web view holder is shown
     * at its resting position and the home view is made INVISIBLE.
     */
    private void showWebPage(boolean animate, boolean rightIn, Bitmap homePageBitmap) {
        if (animate && !this.isTabSwitcherShowing()) {
            BrowserTab tab = this.tabController.getCurrentTab();
            this.setPageVisibility(true, false);
            if (this.switchAnimation != null) {
                if (rightIn) {
                    this.switchAnimation.animateWithBitmap(tab, homePageBitmap, !tab.isHomePage());
                } else {
                    this.switchAnimation.animatePageSwitch(tab);
                }
            }
        } else {
            if (webViewContainer != null) {
                webViewContainer.setVisibility(View.VISIBLE);
                webViewContainer.setTranslationX(0.0F);
            }

            if (this.homePageView != null) {
                this.homePageView.setHomeViewVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the current tab's web page and puts the address bar in web mode, then refreshes tab
     * state, bookmark state and UI, releases any orientation lock and marks the home page as left.
     */
    private void switchToWebPage(boolean animate, boolean rightIn, Bitmap homePageBitmap) {
        this.showWebPage(animate, rightIn, homePageBitmap);
        if (this.addressBar != null) {
            this.addressBar.switchPageType(PageType.WebPage, true);
        }

        BrowserTab tab = this.tabController.getCurrentTab();
        if (tab != null) {
            this.tabController.showWebPage(tab);
            tab.updateState();
        }

        this.updateBookmarkState();
        this.updateUi();
        this.resetOrientation();
        if (this.homePageView != null) {
            this.homePageView.setHomePageEntered(false);
        }
    }

    /**
     * 4 is View.INVISIBLE, so hidden views keep their layout and can be animated back in.
     */
    private void setPageVisibility(boolean webpage, boolean homepage) {
        int webViewVisibility = webpage ? 0 : 4;
        int homePageVisibility = homepage ? 0 : 4;
        if (this.homePageView != null) {
            this.homePageView.setHomeViewVisibility(homePageVisibility);
        }

        if (webViewContainer != null) {
            webViewContainer.setVisibility(webViewVisibility);
        }
    }

    /**
     * Recomputes which home elements to show; only a HomeView does this and reports it.
     */
    private void updateHomeElements() {
        if (this.homeView != null) {
            if (this.homeView instanceof HomeView) {
                HomeView view = (HomeView) this.homeView;
                view.initElementShowStatus();
                view.updateElementShowStatus(false);
                ActionReporter.report((byte) 1, (byte) 3);
            }

            HomeNavAppPromotionUtil.getInstance().setPromotionFlag((byte) 1);
        }
    }

    /**
     * Any running switch animation is cancelled before visibility is set. The home page is created
     * if needed, grid items and history are refreshed, the address bar and full-screen state
     * switch to home mode, and the current tab's saved home state is restored after a reset to
     * none.
     */
    private void switchToHomePage(boolean animation, boolean rightIn) {
        DebugLog.debug("MainController", "switchToHomePage animation = " + animation + " leftIn = " + rightIn);
        this.lastActiveTime = System.currentTimeMillis();
        if (this.switchAnimation != null) {
            this.switchAnimation.cancelAnimations();
        }

        this.ensureHomePage();
        if (animation && !this.isTabSwitcherShowing()) {
            this.switchAnimation.animateTabSwitch(this.tabController.getCurrentTab(), rightIn);
        } else {
            this.setPageVisibility(false, true);
            this.homePageView.setHomeTranslationX(0.0F);
            this.homePageView.setHomeTranslationY(0.0F);
        }

        this.homePageView.onHistoryUpdated(this.homeItems);
        EngineController.getInstance().loadUserHistory();
        this.homePageView.refreshLayout();
        this.homePageView.restoreHomeState(null);
        if (this.addressBar != null) {
            this.addressBar.switchPageType(PageType.HomePage, true);
        }

        this.fullScreenStatus.onHomePage();
        this.fullScreenTool.setButtonVisible(false);
        this.updateBookmarkState();
        this.updateUi();
        BrowserTab tab = this.tabController.getCurrentTab();
        if (tab != null) {
            this.homePageView.restoreHomeState(tab.getHomeState());
            tab.onShowHomePage();
            String action = activity.getIntent().getAction();
            boolean fromWidget = "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) || "android.intent.action.ASSIST".equals(action);
            if (!fromWidget) {
                tab.showInfoBar(InfoBars.createDefaultBrowserBar(activity));
            }
        }

        if (this.homePageView != null) {
            this.homePageView.setHomePageEntered(true);
        }

        this.updateHomeElements();
    }

    public void closeInputPage() {
        if (this.inputPage != null) {
            this.inputPage.onBackToPage();
        }
    }

    /**
     * Opens a view intent's URL. An external view of the URL already in the current tab just
     * reloads it. Otherwise a tab opens with default flags, with a different set when the extras
     * mark a request from the URL visit helper, and with one more bit for external intents; helper
     * tabs are marked. A busy tab switcher first leaves its gallery.
     */
    public void handleViewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        WebAddress address = UrlUtils2.getUrlFromIntent(activity.getContentResolver(), intent);
        boolean externalView = this.isExternalViewIntent(intent);
        BrowserTab tab;
        if (externalView && this.reloadIfSameUrl(address)) {
            tab = this.tabController.getCurrentTab();
        } else {
            boolean isHelperUrl = IntentHelper.isUrlVisitHelper(intent);
            if (extras != null) {
                this.closeInputPage();
            }

            int tabFlags = -2147483632;
            if (extras != null) {
                try {
                    // Reading extras can throw while they are unparcelled; either failure is
                    // logged, and the default flags stay.
                    if (extras.containsKey("_load_url_from_kbrowser_") && extras.get("_load_url_from_kbrowser_").equals("_load_url_from_kbrowser_url_visit_helper_")) {
                        tabFlags = -2147482624;
                    }
                } catch (BadParcelableException e) {
                    BrowserLogger.error("MainController", "extra data error! " + e.toString());
                } catch (Exception e) {
                    BrowserLogger.error("MainController", "extra data error! " + e.toString());
                }
            }

            if (this.tabSwitcher != null && this.tabSwitcher.isBusy()) {
                this.tabSwitcher.exitGalleryIfShown();
            }

            KTabController.OpenParams builder = new KTabController.OpenParams();
            int flags = externalView ? tabFlags | 0x10000000 : tabFlags;
            tab = this.openTab(builder.setUrl(address).setFlags(flags));
            if (isHelperUrl && tab != null) {
                tab.markFromHelper();
            }
        }

        if (tab != null) {
            KWebView wv = tab.getWebView();
            if (wv != null) {
                BrowserLogger.debug("MainController", "default text encoding:" + wv.getSettings().getDefaultTextEncoding());
            }

            if (this.addressBar != null) {
                this.addressBar.ensureTabSettings(tab);
            }
        }
    }

    /**
     * With a null address, handleOpenTab takes the home-page branch unless its flag test for 8
     * succeeds.
     */
    public void openNewTab(boolean fromMenu) {
        this.loadUrl(null, fromMenu ? Integer.MIN_VALUE : 0, 0);
    }

    /**
     * newWindow picks the base flag set that is combined with flags; the URL report uses source 3.
     */
    public BrowserTab openUrl(String url, int browserType, int extra, int flags, boolean newWindow) {
        return this.loadUrl(new WebAddress(url), (newWindow ? -1073741824 : Integer.MIN_VALUE) | flags, 3);
    }

    /**
     * Reopens the current page in the other mode. The URL comes from the tab, or from the address
     * bar when the tab has none, and is empty on the home page. The new tab opens first and the
     * old one is closed, then the newest tab in the target mode is shown. Entering incognito adds
     * the URL to history as a visit.
     */
    public void switchPrivateMode(boolean incognito) {
        BrowserTab tab = this.tabController.getCurrentTab();
        String url = tab.getUrl();
        if (!tab.isHomePage() && TextUtils.isEmpty(url)) {
            url = this.addressBar.getUrl();
        } else if (tab.isHomePage()) {
            url = "";
        }

        this.loadUrl(new WebAddress(url), incognito ? -2147467264 : -1073725440, 0);
        this.closeTab(tab);
        this.showTab(this.tabController.getNewestTab(true));
        this.applyPrivateMode(incognito);
        if (incognito && !TextUtils.isEmpty(url)) {
            this.historyStore.addVisit(url, null, 0L, "", null, null);
        }
    }

    /**
     * Handles a tab whose back navigation is used up. A tab opened inside the app with a live
     * parent is closed and the parent shown, with the closing page's snapshot passed to
     * animateContentIn. An external tab sends the task to the back; if that fails, or for other
     * tabs, the home page is shown, or the quit flow starts when already on the home page.
     */
    @Override
    public void onBackExhausted(BrowserTab t) {
        if (t == null) {
            return;
        }

        if (!t.isOpenedByExternalApp() && t.hasParentTab() && !t.isClosing()) {
            BrowserTab parent = t.getParentTab();
            if (parent != null) {
                Bitmap bitmap = this.getCurrentWebPageVisibleBitmap();
                this.detachTabWebView(t);
                this.tabController.removeTab(t);
                this.tabController.setCurrentTab(parent);
                this.showTab(parent);
                if (parent.isHomePage()) {
                    this.switchToHomePage(false, true);
                } else {
                    this.switchToWebPage(false, false, null);
                }

                this.switchAnimation.animateContentIn(bitmap);
                return;
            }
        }

        // For an external tab the block runs only when moveToBackAndCloseTab returns false; for
        // other tabs it always runs.
        if (t.isOpenedByExternalApp() ? !this.moveToBackAndCloseTab(t) : true) {
            if (t != null && t.isHomePage()) {
                this.quit(false);
            } else {
                this.lifecycleState = 3;
                this.switchToHomePage(true, true);
            }
        }

        this.resetOrientation();
    }

    /**
     * Leaves the home page with an animated switch when the tab asks for its web page.
     */
    @Override
    public void onWebPageRequested(BrowserTab t) {
        if (t == null) {
            return;
        }

        if (t.isHomePage()) {
            this.switchToWebPage(true, false, null);
        }

        this.resetOrientation();
    }

    /**
     * t must not be null.
     */
    @Override
    public void onLastHomeRequested(BrowserTab t) {
        if (!t.isHomePage()) {
            this.lifecycleState = 3;
            this.switchToHomePage(true, false);
            this.updateUi();
        }
    }

    /**
     * Sends the task to the back, closes the external tab and shows a neighbour. With one normal
     * tab, a new home tab replaces it; with more, the tab to its left takes over, or the new first
     * tab when the first is closed. Example: with tabs A, B, C, closing C at index 2 shows index
     * 1, which is B, and closing A at index 0 shows index 0, which is B after the removal. Returns
     * whether the task moved.
     */
    private boolean moveToBackAndCloseTab(BrowserTab t) {
        if (t != null && activity != null && this.tabController != null) {
            boolean moveTaskResult;
            try {
                moveTaskResult = activity.moveTaskToBack(true);
            } catch (Exception e) {
                DebugLog.error("MainController", "moveTaskToBack " + e.toString());
                return false;
            }

            if (!t.isPinned() && !t.isClosing()) {
                this.clearExternalFlags();
                int count = this.tabController.getNormalTabCount();
                int index = -1;
                if (count > 1) {
                    int tabIndex = this.tabController.indexOf(t);
                    if (tabIndex == 0) {
                        index = 0;
                    } else {
                        index = tabIndex - 1;
                    }
                }

                this.removeTab(t, index, count != 1);
                if (count == 1) {
                    this.openUrl("", 0, -1, 0, false);
                } else {
                    this.switchTab(index);
                }
            } else {
                this.clearExternalFlags();
            }

            return moveTaskResult;
        }
        return false;
    }

    public void createNewTab(boolean openForeground) {
        this.openNewTab(openForeground);
    }

    /**
     * -1 is SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses the orientation again.
     */
    private void resetOrientation() {
        activity.setRequestedOrientation(-1);
    }

    /**
     * True for a view intent with data that is not from the URL visit helper and not addressed to
     * this app's own package; an implicit intent, which has no package, counts as external.
     */
    private boolean isExternalViewIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        boolean urlFromOutside = "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null;
        boolean isHelperUrl = IntentHelper.isUrlVisitHelper(intent);
        if (urlFromOutside && !isHelperUrl) {
            String myPackageName = KApplication.getInstance().getPackageName();
            boolean fromSelf = myPackageName != null && myPackageName.equals(intent.getPackage());
            if (!fromSelf) {
                return true;
            }
        }
        return false;
    }

    private boolean isLaunchedExternally() {
        return activity == null ? false : IntentHelper.isFromExternal(activity, activity.getIntent());
    }

    private boolean reloadIfSameUrl(WebAddress address) {
        if (address != null && !TextUtils.isEmpty(address.getUrl())) {
            String newUrl = address.getUrl();
            BrowserTab current = this.tabController.getCurrentTab();
            if (current != null && !current.isHomePage()) {
                String currentUrl = current.getOriginalUrl();
                if (newUrl != null && newUrl.endsWith("/")) {
                    newUrl = newUrl.substring(0, newUrl.length() - 1);
                }

                String trimmedCurrentUrl = currentUrl != null && currentUrl.endsWith("/") ? currentUrl.substring(0, currentUrl.length() - 1) : currentUrl;
                if (newUrl != null && !newUrl.equals(trimmedCurrentUrl)) {
                    return false;
                }

                this.closeInputPage();
                current.getWebView().loadUrl(current.getLoadUrl());
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Clears the opened-by-external flag on every tab, so later back presses no longer send the
     * task to the back.
     */
    private void clearExternalFlags() {
        if (this.tabController == null) {
            return;
        }

        int count = this.tabController.getTabCount();
        for (int i = 0; i < count; ++i) {
            BrowserTab t = this.tabController.getTab(i);
            if (t != null) {
                t.setOpenedByExternalApp(false);
            }
        }
    }

    private void saveToFavorites(String title, String url) {
        FavoritesProvider.get(this.getContext2()).addFavorite(title, url);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return this.menuHandler.onMenuItemClick(item);
    }

    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        return activity.startActivityIfNeeded(intent, requestCode);
    }

    public void openHomeTab(boolean openForeground) {
        this.lifecycleState = 4;
        this.openUrl("", 0, -1, -2147479552, openForeground);
    }

    public void closeTab(BrowserTab t) {
        this.closeTabSelecting(t, -1);
    }

    /**
     * newIndex -1 lets removeTab choose the tab that takes over.
     */
    public void closeTabSelecting(BrowserTab t, int newIndex) {
        this.removeTab(t, newIndex, false);
    }

    /**
     * Removes a tab and keeps the current index pointing at the same tab or at a chosen one.
     * Closing a tab to the left of the current one shifts the current index down. Example: with
     * current index 3, removing index 1 makes it 2, while removing index 5 leaves it at 3. When
     * the current tab is closed and its replacement is a home tab, another home tab opens unless
     * keepWebPage is set or the switcher is showing.
     */
    public void removeTab(BrowserTab t, int newIndex, boolean keepWebPage) {
        if (t == null) {
            return;
        }

        int tabIndex = this.tabController.indexOf(t);
        int lastIndex = this.tabController.getCurrentIndex();
        if (tabIndex == lastIndex) {
            // With newIndex -1, the first tab left takes over (the next one when the first is
            // closed).
            int updateIndex = newIndex == -1 ? 0 : newIndex;
            this.tabController.removeTab(t);
            BrowserTab next = this.tabController.getTab(updateIndex);
            if (next == null) {
                this.tabController.setCurrentTab(null);
            } else {
                this.tabController.setCurrentTab(next);
                this.showTab(next);
                if (this.isHomeTab(next) && !keepWebPage && !this.isTabSwitcherShowing()) {
                    this.createNewTab(false);
                }
            }
        } else {
            this.tabController.removeTab(t);
            if (tabIndex < lastIndex) {
                int updateIndex = newIndex == -1 ? lastIndex - 1 : newIndex;
                this.tabController.setCurrentIndex(updateIndex);
            }
        }
    }

    /**
     * A repeated report of the same state is ignored; only a change reaches the web view.
     */
    public void onNetworkToggle(boolean available) {
        if (available == this.networkAvailable) {
            return;
        }

        this.networkAvailable = available;
        this.setNetworkAvailable(available);
    }

    /**
     * A switcher that was never created counts as not showing.
     */
    public boolean isTabSwitcherShowing() {
        if (this.tabSwitcher != null) {
            return this.tabSwitcher.isBusy();
        }
        return false;
    }

    /**
     * Makes both views visible and cancels the gallery, then hides the web view holder again
     * unless the current tab shows a web page.
     */
    public void hideTabSwitcher() {
        this.setPageVisibility(true, true);
        if (this.tabSwitcher != null) {
            this.tabSwitcher.cancelGallery();
        }

        BrowserTab current = this.tabController.getCurrentTab();
        boolean webPage = current != null && !current.isHomePage();
        if (webViewContainer != null) {
            webViewContainer.setVisibility(webPage ? 0 : 4);
        }
    }

    /**
     * Requests the current orientation, so rotation cannot change it while the tab switcher is
     * open. Rotations 0 and 90 map portrait to 1 and landscape to 0. Rotations 180 and 270 map to
     * reverse portrait 9 and reverse landscape 8, which become 1 and 0 on API 8 and below.
     * Example: landscape at 270 degrees requests 8.
     */
    public void lockOrientation() {
        int orientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int land = 8;
        int reversePortrait;
        if (Build.VERSION.SDK_INT <= 8) {
            reversePortrait = 1;
            land = 0;
        } else {
            reversePortrait = 9;
        }

        if (rotation != 0 && rotation != 1) {
            if (rotation == 2 || rotation == 3) {
                if (orientation == 1) {
                    activity.setRequestedOrientation(reversePortrait);
                } else if (orientation == 2) {
                    activity.setRequestedOrientation(land);
                }
            }
        } else if (orientation == 1) {
            activity.setRequestedOrientation(1);
        } else if (orientation == 2) {
            activity.setRequestedOrientation(0);
        }
    }

    public void unlockOrientation() {
        activity.setRequestedOrientation(-1);
    }

    /**
     * Opens the tab switcher from the tabs command: home state is saved, the orientation locked
     * and the gallery shown, with the tab's pause delayed.
     */
    private void showTabSwitcherFromPage() {
        if (this.tabSwitcher.isBusy()) {
            return;
        }

        final BrowserTab t = this.tabController.getCurrentTab();
        if (t != null && t.getWebView() != null) {
            if (t.isHomePage()) {
                this.saveHomeState(t);
            }

            if (this.homePageView != null) {
                this.homePageView.setHomePageEntered(false);
            }

            // The tab is paused only after the switcher animation has had time to start.
            this.pendingPauseTask = new Runnable() {
                @Override
                public void run() {
                    t.onPause();
                    MainController.this.pendingPauseTask = null;
                }
            };
            this.mainHandler.postDelayed(this.pendingPauseTask, 300L);
            this.lockOrientation();
            this.tabSwitcher.showGallery();
        }
    }

    /**
     * Works like showTabSwitcherFromPage except that the tab is not paused, the info bar tip
     * resets outside incognito, and the statistic result is "2" in incognito and "1" otherwise.
     */
    private void openMultiTabView() {
        if (this.tabSwitcher.isBusy()) {
            return;
        }

        BrowserTab t = this.tabController.getCurrentTab();
        if (t != null && t.getWebView() != null) {
            boolean isHomePage = t.isHomePage();
            if (isHomePage) {
                this.saveHomeState(t);
            }

            if (this.homePageView != null) {
                this.homePageView.setHomePageEntered(false);
            }

            this.lockOrientation();
            this.tabSwitcher.showGallery();
            if (!TabSwitchController.isIncognito()) {
                this.resetInfoBarTip();
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("action1", "17");
            map.put("action2", "0");
            map.put("action3", "0");
            map.put("result", TabSwitchController.isIncognito() ? "2" : "1");
            StatsReporter.report("xpbrowser_setting", map);
        }
    }

    /**
     * Reverses what opening the switcher did: the home page is re-entered, the delayed pause runs,
     * the orientation is unlocked and the full-screen button is shown again.
     */
    public void onTabSwitcherClosed() {
        if (this.homePageView != null) {
            this.homePageView.enterHomePage();
        }

        this.runPendingPause();
        this.updateUi();
        this.unlockOrientation();
        if (this.fullScreenStatus.isFullScreen()) {
            this.fullScreenTool.setButtonVisible(true);
        }
    }

    /**
     * The delayed runnable is removed before it runs, so the tab is paused exactly once; the
     * runnable clears the field itself.
     */
    private void runPendingPause() {
        if (this.pendingPauseTask != null) {
            this.mainHandler.removeCallbacks(this.pendingPauseTask);
            this.pendingPauseTask.run();
        }
    }

    /**
     * Fills values with the whole root view's bounds; values must not be null.
     */
    public void getContentRect(Rect values) {
        assert values != null;
        values.set(0, 0, rootView.getWidth(), rootView.getHeight());
    }

    /**
     * Every page open passes through here. Before the tab opens it reports three things. First,
     * browsing time since lastActiveTime, for non-file URLs when at least a whole second passed;
     * 12,900 ms gives 12. Second, the search action, "5" after the user typed in the popup and "6"
     * otherwise, with the engine code. Third, when remote config allows, the URL with its source,
     * which also clears the first-URL flag. Returns the tab that handleOpenTab stored in the
     * builder.
     */
    public BrowserTab loadUrl(WebAddress address, int flags, int source) {
        boolean isUserType = this.getContext2().getSharedPreferences("is_user_type_to_search", 4).getBoolean("isUser", false);
        SearchEngineInfo currentEngine = this.appSettings.getSearchEngine();
        byte searchEngineType = currentEngine != null ? getSearchEngineType(currentEngine.getName()) : 0;
        if (address != null && address.rawUrl != null && !address.rawUrl.startsWith("file://")) {
            long time = (System.currentTimeMillis() - this.lastActiveTime) / 1000L;
            if (time > 0L) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "2");
                map.put("source", this.fromExternalLaunch ? "2" : "3");
                map.put("browsing_time", "" + time);
                map.put("others_site", "1");
                // setScale(0, 4) rounds half up to a whole number; 4 is ROUND_HALF_UP.
                map.put("scrollpixel", "" + new BigDecimal(this.scrollPixels).setScale(0, 4));
                map.put("scrollpercentage", "" + new BigDecimal(0.0).setScale(0, 4));
                StatsReporter.report("xpbrowser_active", map);
            }
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("action", isUserType ? "5" : "6");
        map.put("engine", "" + (int) searchEngineType);
        StatsReporter.report("xpbrowser_browsing_search", map);
        if (RemoteConfigHelper.isUrlReportEnabled() && address != null && address.getUrl() != null) {
            BrowserSettingsModel.getInstance().setFirstUrlPending(false);
            HashMap<String, String> urlMap = new HashMap<>();
            urlMap.put("action", "" + source);
            urlMap.put("url", address.getUrl());
            StatsReporter.report("xpbrowser_url", urlMap);
        }

        return this.openTab(new KTabController.OpenParams().setUrl(address).setFlags(flags));
    }

    /**
     * Opens through command 8 so filters see it; the second argument tells them whether the open
     * is in the foreground. handleOpenTab stores the tab in the builder, and it is read back here;
     * a filter that consumes the command leaves it unset.
     */
    private BrowserTab openTab(KTabController.OpenParams builder) {
        this.sendCommand(8, builder, Boolean.valueOf(!builder.isBackground()));
        return builder.getResult();
    }

    /**
     * Chooses the home or web branch: a URL, or a successful flag test for 8, means web.
     * Afterwards the UI refreshes, the tab high-water mark rises, the result is stored, and a tab
     * opened while the app was paused is resumed.
     */
    private void handleOpenTab(KTabController.OpenParams builder) {
        this.hideAddressBarPopups();
        boolean webPage = builder.hasUrl() || builder.hasFlag(8);
        BrowserTab t = null;
        if (!webPage) {
            t = this.openHomePage(builder);
        } else if (webPage) {
            t = this.openWebPage(builder);
        }

        this.updateUi();
        if (this.maxTabCount < this.tabController.getTabCount()) {
            this.maxTabCount = this.tabController.getTabCount();
        }

        if (builder != null) {
            builder.setResult(t);
        }

        if (this.needsTabRefresh && t != null) {
            this.resumeTab(t);
            this.needsTabRefresh = false;
        }
    }

    /**
     * Shows the home page in the current tab without creating one. t and lastTab are the same tab,
     * so a home tab saves its state before that state is reset to none.
     */
    public BrowserTab showHomeInCurrentTab() {
        this.ensureHomePage();
        TabSwitchController.isIncognito();
        BrowserTab t = this.tabController.getCurrentTab();
        if (t == null) {
            return null;
        }

        BrowserTab lastTab = this.tabController.getCurrentTab();
        this.tabController.markRecent(t);
        if (lastTab != null ? lastTab.isHomePage() : false) {
            this.saveHomeState(lastTab);
        }

        this.tabController.setCurrentTab(t);
        this.showTab(t);
        this.homePageView.restoreHomeState((Object) null);
        this.switchToHomePage(false, true);
        return t;
    }

    /**
     * Creates a home tab. In the background it is only marked recent. In the foreground the
     * previous home state is saved and the new tab becomes current. A snapshot is passed to
     * animateOverlayIn only when animation is requested, more than one tab exists, flag 256 is
     * absent and the switcher is hidden; it is the previous page's web capture, or the home
     * capture when the previous tab was a home tab or absent.
     */
    private BrowserTab openHomePage(KTabController.OpenParams builder) {
        DebugLog.debug("initlog", "openHomePage");
        this.ensureHomePage();
        boolean background = builder.isBackground();
        boolean useAnimation = builder.isAnimated();
        boolean privateMode = TabSwitchController.isIncognito();
        BrowserTab t = this.tabController.createHomeTab(false, builder.getUrlString(), null, privateMode);
        if (t == null) {
            return null;
        }

        if (this.addressBar != null) {
            this.addressBar.ensureTabSettings(t);
        }

        BrowserTab lastTab = this.tabController.getCurrentTab();
        this.tabController.markRecent(t);
        if (!background) {
            boolean lastIsHome = lastTab != null ? lastTab.isHomePage() : false;
            if (lastIsHome) {
                this.saveHomeState(lastTab);
            }

            this.tabController.setCurrentTab(t);
            boolean animate = useAnimation && this.tabController.getTabCount() != 1 && !builder.hasFlag(256) && !this.isTabSwitcherShowing();
            Bitmap snapshot = animate ? (!lastIsHome && lastTab != null ? lastTab.getWebView().captureVisibleBitmap((Bitmap.Config) null) : this.homePageView.captureHomeBitmap()) : null;
            this.showTab(t);
            this.homePageView.restoreHomeState((Object) null);
            this.switchToHomePage(false, true);
            if (animate) {
                this.switchAnimation.animateOverlayIn(snapshot);
            }
        }

        return t;
    }

    /**
     * True when url starts with the internal prefix; openWebPage never reuses the current tab for
     * such URLs.
     */
    private boolean isFromKBrowser(String url) {
        return url != null ? url.startsWith("_load_url_from_kbrowser_") : false;
    }

    /**
     * Loads a URL into a tab. Without animation the current tab is reused; otherwise createWebTab
     * receives the current tab unless the open is external, uses the internal prefix or carries
     * the incognito-switch flag set. Foreground opens become current and switch the view, while
     * background opens are only handed to the tab controller.
     */
    private BrowserTab openWebPage(KTabController.OpenParams builder) {
        BrowserTab currentTab = this.tabController.getCurrentTab();
        WebAddress address = builder.getUrlEntity();
        String url = builder.getUrlString();
        boolean setPrivate = builder.hasFlag(64);
        boolean fromReferenceLink = builder.hasFlag(-2147482624);
        boolean useAnimation = builder.isAnimated();
        boolean background = builder.isBackground();
        boolean fromExternalApp = builder.isFromExternalApp();
        // A private open from a fresh home tab with nothing ahead of it loads in place without
        // animation.
        if (setPrivate && currentTab != null && currentTab.isHomePage() && !currentTab.canGoForward() && !currentTab.isClosing()) {
            useAnimation = false;
        }

        // A reference-link open from the home page also loads in place.
        if (fromReferenceLink && currentTab != null && currentTab.isHomePage()) {
            useAnimation = false;
        }

        boolean privateMode = TabSwitchController.isIncognito();
        String entityUrl = address != null ? address.getUrl() : "";
        this.initIconDatabase();
        BrowserTab t;
        if (!useAnimation && currentTab != null) {
            if (builder.hasFlag(4)) {
                // The flag test for 4 marks the reused tab to keep its history.
                currentTab.setKeepHistory(true);
            }

            if (currentTab.isHomePage() && currentTab.canGoForward()) {
                // A reused home tab that has forward entries is marked to clear them.
                currentTab.setNeedClearForward(true);
            }

            currentTab.setSilent(false);
            t = currentTab;
        } else {
            BrowserTab reuseTab = !fromExternalApp && !this.isFromKBrowser(url) && !builder.hasFlag(-2147467264) ? currentTab : null;
            t = this.tabController.createWebTab(reuseTab, false, url, entityUrl, privateMode);
            if (this.addressBar != null) {
                this.addressBar.ensureTabSettings(t);
            }
        }

        boolean switched;
        if (t != null) {
            boolean isHome = t.isHomePage();
            this.tabController.prepareTab(t);
            t.setOpenedByExternalApp(fromExternalApp);
            // The parent link lets back from the new tab return to the current one (see
            // onBackExhausted); external, incognito and the two private-switch flag sets do not
            // link.
            if (currentTab != null && t != currentTab && !fromExternalApp && !t.isIncognito() && !builder.hasFlag(-2147467264) && !builder.hasFlag(-1073709056)) {
                currentTab.addChildTab(t);
            }

            if (background) {
                this.tabController.showTab(t, false, false);
                switched = false;
            } else {
                this.tabController.showTab(t, true, false);
                this.tabController.setCurrentTab(t);
                // Flags 4 and 32, and the set switchPrivateMode passes when entering incognito,
                // turn the switch animation off; external opens never animate.
                boolean animate = !builder.hasFlag(4) && !builder.hasFlag(32) && !builder.hasFlag(-2147467264);
                this.switchToWebPage(!fromExternalApp ? animate : false, useAnimation, null);
                switched = true;
            }

            if (builder.hasFlag(-2147467264) && currentTab != null) {
                // For that incognito-switch open, the new tab loads with the previous tab's
                // navigation state.
                t.load(address, isHome, privateMode, currentTab.getNavigationState(), builder.hasFlag(8), setPrivate);
            } else {
                t.load(address, isHome, privateMode, builder.hasFlag(8), setPrivate);
            }
        } else {
            switched = false;
        }

        if (switched && t != null) {
            this.showTab(t);
        }

        if (builder.hasFlag(131076)) {
            t.setFromInput(true);
        }

        return t;
    }

    /**
     * On the home page an empty URL and title are shared.
     */
    private void sharePage() {
        ShareHelper.setSource(1);
        if (this.isHomePage()) {
            ShareHelper.share(activity, "", "", false);
        } else if (this.getCurrentWebView() != null) {
            ShareHelper.share(activity, this.getCurrentWebView().getUrl(), this.getCurrentTitle(), false);
        }
    }

    @Override
    public Context getContext2() {
        return activity;
    }

    /**
     * Captures the home view only; returns null before the presenter exists.
     */
    @Override
    public Bitmap getScreenshot() {
        this.tabController.getCurrentTab();
        return this.homePageView != null ? this.homePageView.captureHomeBitmap() : null;
    }

    /**
     * Marks the tab attached and adds its web view to the holder. ViewGroup.addView throws for a
     * view that still has a parent, so a web view held elsewhere must be removed first, as
     * detachTabWebView does.
     */
    @Override
    public void showTab(BrowserTab tab) {
        if (tab == null) {
            return;
        }

        KWebView webView = tab.getWebView();
        tab.setAttached(true);
        if (webView != null && webViewContainer != null) {
            webViewContainer.addView(webView);
        }

        if (this.tabController.getCurrentTab() != null) {
            this.tabController.getCurrentTab().updateState();
        }

        this.updateUi();
    }

    @Override
    public void showWebView(KWebView webView) {
        if (webViewContainer != null) {
            webViewContainer.addView(webView);
        }
    }

    /**
     * Despite its name, forwards the tab count to the home presenter and the address bar.
     */
    @Override
    public void setCurrentTab(int count) {
        if (this.homePageView != null) {
            this.homePageView.setTabCount(count);
        }

        if (this.addressBar != null) {
            this.addressBar.setTabCount(count);
        }
    }

    public void setPrivateBrowsing(boolean isPrivate) {
        if (this.addressBar != null) {
            this.addressBar.setIsPrivateBrowsing(isPrivate);
        }
    }

    /**
     * In full screen the button is shown. Where private mode is supported, the shared web view
     * lifecycle state is cleared before the mode changes.
     */
    public void applyPrivateMode(boolean isEnable) {
        if (this.fullScreenStatus.isFullScreen()) {
            this.fullScreenTool.setButtonVisible(true);
        }

        if (PrivateModeSupport.isSupported()) {
            EngineController.getInstance().getWebCore().getWebViewLifecycle().clearState();
            PrivateModeSupport.get(this.getContext2()).setPrivate(isEnable);
        }
    }

    /**
     * Requires a non-null tab; without a presenter nothing is saved.
     */
    private void saveHomeState(BrowserTab t) {
        if (this.homePageView == null) {
            return;
        }

        t.setHomeState(this.homePageView.saveHomeState());
    }

    /**
     * Before API 23 the action mode bar sits at the top of the window. The input popup therefore
     * moves down by the action bar height and the action bar background is brought to the front;
     * onActionModeFinished reverses both.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT < 23 && this.inputPage != null && this.inputPage instanceof View) {
            ((View) this.inputPage).setTranslationY(this.actionBarHeight);
            if (this.actionBarBackground != null) {
                this.actionBarBackground.bringToFront();
                this.actionBarBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT < 23 && this.inputPage != null && this.inputPage instanceof View) {
            ((View) this.inputPage).setTranslationY(0.0F);
            if (this.actionBarBackground != null) {
                this.actionBarBackground.setVisibility(View.GONE);
            }
        }
    }

    public final void addFilter(Command.Filter f) {
        this.filters.add(f);
    }

    public final void removeFilter(Command.Filter f) {
        this.filters.remove(f);
    }

    // Filters may consume a command before it is handled here; all are told after it ran.
    public final void sendCommand(int command, Object... args) {
        // Filters are asked in registration order. The first that returns true stops the command,
        // and then no filter's afterCommand runs either.
        for (Command.Filter f : this.filters) {
            if (f.beforeCommand(command, args)) {
                return;
            }
        }

        // Each handler casts args by position, so callers must pass the expected type: OpenParams
        // for 8; a String for 9, 13, 14, 18, 22 and 23; a Message for 10 to 12 and 20; an Integer
        // for 21.
        switch (command) {
            case 1:
                this.stopCurrentPage();
                break;
            case 2:
                this.reloadCurrentPage();
                break;
            case 3:
                this.onBackCommand();
                break;
            case 4:
                this.onForwardCommand();
                break;
            case 5:
                this.onHomeCommand();
                break;
            case 6:
                this.onMenuCommand();
                break;
            case 7:
                // Command 7 is ignored while input is blocked.
                if (!this.dataLoading) {
                    this.onTabsCommand();
                }
                break;
            case 8:
                this.handleOpenTab((KTabController.OpenParams) args[0]);
                break;
            case 9:
                this.openUrlInNewTab((String) args[0]);
                break;
            case 10:
            case 11:
            case 12:
            case 20:
                this.sendMessageToWebView((Message) args[0]);
                break;
            case 13:
                this.openUrlInForeground((String) args[0]);
                break;
            case 14:
                this.downloadImage((String) args[0]);
                break;
            case 15:
                this.showCurrentPageInfo();
                break;
            case 16:
                this.addBookmark();
                break;
            case 17:
                this.addCurrentToFavorites();
                break;
            case 18:
                this.shareImage((String) args[0]);
                break;
            case 19:
                this.shareCurrentUrl();
                break;
            case 21:
                this.onMenuItemClick(((Integer) args[0]).intValue());
                break;
            case 22:
                this.openImageInIncognito((String) args[0]);
                break;
            case 23:
                this.shareImageAsFile((String) args[0]);
                break;
            default:
                break;
        }

        // afterCommand runs for every filter even when no case matched.
        for (Command.Filter f : this.filters) {
            f.afterCommand(command, args);
        }
    }

    /**
     * Closing either download popup is reported, once for each popup that was showing.
     */
    private void hideAddressBarPopups() {
        if (this.addressBar != null) {
            if (this.addressBar.isDownloadTipsShowing()) {
                this.addressBar.hideDownloadTips();
                DownloadTracker.report(DownloadTracker.CLOSE_POPUP);
            }

            if (this.addressBar.isDownloadLayoutVisible()) {
                this.addressBar.setAddressBarDownloadLayoutVisibility(8);
                DownloadTracker.report(DownloadTracker.HIDE_DOWNLOAD_LAYOUT);
            }
        }
    }

    /**
     * The download button follows night mode only while its layout is visible; the mask colour
     * always follows it.
     */
    private void applyNightMode(boolean nightMode) {
        if (this.addressBar != null && this.addressBar.isDownloadLayoutVisible()) {
            this.addressBar.setAddressBarDownloadButtonNightMode(nightMode);
        }

        if (this.addressBarMask != null) {
            this.addressBarMask.setBackgroundColor(activity.getResources().getColor(ThemeColors.getColor(nightMode ? 256 : 0, 4)));
        }
    }

    /**
     * goBack's result decides which pending fields are set. True records the tab's URL; false
     * resets them and the info bar tip when the tab was on its last home page or is not closing.
     * The page-state check has to run before goBack changes that state.
     */
    private void onBackCommand() {
        BrowserTab t = this.tabController.getCurrentTab();
        this.hideAddressBarPopups();
        boolean isHome = false;
        boolean isResetTitleBar = true;
        if (t != null) {
            isHome = t.getPageState() == BrowserTab.PageState.STATE_LAST_HOME_PAGE;
            isResetTitleBar = t.goBack();
        }

        if (this.addressBar != null && t != null && isResetTitleBar) {
            this.pendingUrl = t.getUrl();
            this.pendingTitle = "";
            if (this.pendingUrl == null) {
                this.pendingUrl = "";
            }
        }

        if (this.addressBar != null && t != null && !isResetTitleBar && (isHome || !t.isClosing())) {
            this.resetInfoBarTip();
            this.pendingUrl = "";
            this.pendingTitle = "";
        }

        this.updateUi();
    }

    private void onForwardCommand() {
        this.hideAddressBarPopups();
        BrowserTab t = this.tabController.getCurrentTab();
        if (t != null) {
            t.goForward();
        }

        this.updateUi();
    }

    /**
     * With no tab, openUrl is called with an empty URL and the flags openHomeTab uses. On a web
     * page, the tab goes home with an animated switch. On the home page, only the pending URL and
     * title are reset.
     */
    private void onHomeCommand() {
        this.hideAddressBarPopups();
        BrowserTab t = this.tabController.getCurrentTab();
        this.ensureHomePage();
        if (t == null) {
            this.openUrl("", 0, -1, -2147479552, false);
            this.resetInfoBarTip();
        } else if (!t.isHomePage()) {
            t.goHome();
            this.switchToHomePage(true, true);
            this.updateUi();
            this.resetInfoBarTip();
        }

        this.pendingUrl = "";
        this.pendingTitle = "";
    }

    /**
     * Showing also resets alpha to 1, so a bar left transparent becomes fully visible; the view
     * changes only when its visibility differs.
     */
    public void setAddressBarVisible(boolean visible) {
        if (this.addressBar != null) {
            if (visible) {
                if (this.addressBar.getVisibility() != View.VISIBLE) {
                    this.addressBar.setVisibility(View.VISIBLE);
                    this.addressBar.setAlpha(1.0F);
                }
            } else if (this.addressBar.getVisibility() != View.GONE) {
                this.addressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tip resets only while it has been shown fewer than three times.
     */
    private void resetInfoBarTip() {
        if (InfoBarController.tipState.getCount() < 3) {
            InfoBarController.tipState.set("");
        }
    }

    /**
     * Opens the switcher, then reports browsing time unless the tab is in the web-page state.
     */
    private void onTabsCommand() {
        this.showTabSwitcherFromPage();
        if (this.tabController.getCurrentTab() != null && this.tabController.getCurrentTab().getPageState() != BrowserTab.PageState.STATE_WEB_PAGE) {
            long time = (System.currentTimeMillis() - this.lastActiveTime) / 1000L;
            if (time > 0L) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "2");
                map.put("source", this.fromExternalLaunch ? "2" : "3");
                map.put("browsing_time", "" + time);
                map.put("others_site", "1");
                map.put("scrollpixel", "" + new BigDecimal(this.scrollPixels).setScale(0, 4));
                map.put("scrollpercentage", "" + new BigDecimal(0.0).setScale(0, 4));
                StatsReporter.report("xpbrowser_active", map);
            }
        }
    }

    private void openUrlInNewTab(String url) {
        this.openInNewTab(url, false);
    }

    private void sendMessageToWebView(Message message) {
        KWebView webView = this.getCurrentWebView();
        if (webView != null) {
            webView.handleMessage(message);
        }
    }

    private void openUrlInForeground(String url) {
        this.loadUrl(new WebAddress(url), -2147483520, 0);
    }

    private boolean isBase64Image(String data) {
        if (!TextUtils.isEmpty(data)) {
            if (data.startsWith("data:") && data.contains("base64")) {
                return true;
            }

            if (data.startsWith("http://base64/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Base64 images go to the downloader app as "base64_image" with the page as referer; other
     * images go through DownloadHandler with no MIME type or length. A current web view is
     * required.
     */
    private void downloadImage(String data) {
        KWebView webview = this.getCurrentWebView();
        String userAgent = webview.getSettings().getUserAgent();
        String referer = webview.getUrl();
        if (this.isBase64Image(data)) {
            this.openInDownloader("base64_image", null, data, userAgent, null, null, 0L, referer);
        } else {
            this.downloadHandler.download(activity, data, userAgent, null, null, 0L, referer, false);
        }
    }

    public DownloadHandler getDownloadHandler() {
        return this.downloadHandler;
    }

    private void showCurrentPageInfo() {
        this.showPageInfo(this.getTabController().getCurrentTab(), false);
    }

    private void addBookmark() {
        WebAddress.normalize(this.getCurrentWebView().getUrl());
        FavoritesProvider.get(this.getContext2()).addBookmark();
    }

    private void addCurrentToFavorites() {
        this.saveToFavorites(this.tabController.getCurrentTab().getWebView().getTitle(), WebAddress.normalize(this.getCurrentWebView().getUrl()));
    }

    private void shareImage(String imgUrl) {
        ShareHelper.share(activity, imgUrl, null, false);
    }

    private void shareImageAsFile(String imgUrl) {
        ShareHelper.share(activity, imgUrl, null, true);
    }

    private void shareCurrentUrl() {
        ShareHelper.share(activity, this.getCurrentWebView().getUrl(), this.getCurrentTitle(), false);
    }

    private void openImageInIncognito(String url) {
        this.openInIncognitoTab(url);
    }

    private void stopCurrentPage() {
        KWebView wv = this.getCurrentWebView();
        if (wv != null) {
            // The provider stops the page in clearCookies; its stopLoading only frees memory.
            wv.clearCookies();
            this.tabController.getCurrentTab().setStopped(true);
        }
    }

    /**
     * Reloads by loading the tab's load URL again; the tab must have a web view.
     */
    private void reloadCurrentPage() {
        BrowserTab t = this.getTabController().getCurrentTab();
        if (t != null) {
            t.getWebView().loadUrl(t.getLoadUrl());
        }
    }

    /**
     * Entering and leaving full screen both re-evaluate the bar, which shows only on a web page.
     */
    @Override
    public void onEnterFullScreen() {
        this.setAddressBarVisible(this.isWebPage());
    }

    @Override
    public void onExitFullScreen() {
        this.setAddressBarVisible(this.isWebPage());
    }

    /**
     * Binds the tab's underlying WebView so full-screen status can watch it; the tab must have a
     * web view.
     */
    public void attachFullScreenWebView(BrowserTab tab) {
        if (this.fullScreenStatus != null) {
            this.fullScreenStatus.bindWebView(tab.getWebView().getWebView());
        }
    }

    /**
     * Nothing is saved in night mode; the same manager supplies the start-up background in
     * initContentView.
     */
    private void saveHomeScreenshot() {
        if (this.homePageView != null && !BrowserSettingsModel.getInstance().isNightMode()) {
            HomeScreenShotLoadManager.getInstance().saveScreenshot((Context) activity, this.homePageView.getHomeView());
        }
    }

    public final FullScreenStatus getFullScreenStatus() {
        return this.fullScreenStatus;
    }

    public final void resetFullScreen() {
        this.fullScreenStatus.reset();
    }

    /**
     * Inflates the main content, then builds the home page unless this is a first run or, when
     * tabs cannot be restored, the launch came from outside. Example: a restorable start that is
     * not the first run creates the home page, while an external launch without restore does not.
     * Tab restore starts next, and input is unblocked unless the loading view is up.
     */
    private void finishInitUI(boolean fromExternal) {
        DebugLog.debug("initlog", "finishInitUI start");
        this.inflateMainContent();
        boolean createHome = TabRestorer.canRestore(this.hasSavedState) ? true : !fromExternal;
        if (this.firstRun ? false : createHome) {
            this.createHomePage();
        } else {
            BrowserSettingsModel.getInstance().setHomePageCreated(false);
        }

        this.restoreTabs(this.hasSavedState);
        LaunchTracker.mark(getClass().getSimpleName() + ",finishInitUI", 2);
        if (!this.dataLoadingVisible) {
            this.setAnimating(false);
        }

        DebugLog.debug("initlog", "finishInitUI end");
    }

    private boolean isIntentAction(String action, Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(action);
    }

    /**
     * Sends the WebView version to KBrowserService as an intent; any failure is logged.
     */
    private void reportWebViewVersion(String version) {
        try {
            if (KApplication.getInstance().getApplicationContext() != null) {
                Intent intent = new Intent(KApplication.getInstance().getApplicationContext(), KBrowserService.class);
                intent.setAction("SET_CRASH_REPORT_WEBVIEW_VERSOIN");
                intent.putExtra("crash_webview_version", version);
                KApplication.getInstance().getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            DebugLog.error("MainController", e.toString());
        }
    }

    /**
     * Deferred start-up work, done once. It creates the ad blocker and its statistics, and a
     * remote value above 0 enables blocking. It also initializes the locale and frequent-visit
     * helpers, looks up the exit animation views the quit flow needs, and starts a thread that
     * waits 3 seconds and then records the system WebView package's version as name+code, for
     * example "1.2+34". A missing package or web view ends that thread silently.
     */
    private void lazyInit() {
        if (!this.adBlockerInitialized) {
            this.adBlockerInitialized = true;
            this.privateBrowsingStats = new PrivateBrowsingStats();
            this.adBlocker = new PBAdBlocker(this);
            if (RemoteConfigHelper.getInstance().getAdBlockValue() > 0) {
                this.enableAdBlocker();
                this.setAdBlockEnabled(true);
            } else {
                this.setAdBlockEnabled(false);
            }

            LanguageCountry.getInstance().init();
            this.frequentlyVisitRemind.init(this.getContext2());
            ActionReporter.report((byte) 1, (byte) 1);
            this.exitAnimationContainer = rootView.findViewById(R.id.exit_animation_container);
            this.exitAnimationView = (LottieAnimationView) rootView.findViewById(R.id.exit_animation_view);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);
                        PackageInfo packageInfo = MainController.this.getAndroidWebView().getContext().getPackageManager().getPackageInfo("com.google.android.webview", 0);
                        String versionName = packageInfo.versionName;
                        int versionCode = packageInfo.versionCode;
                        com.dralelix.appinfo.AppInfo.getInstance(KApplication.getInstance()).setChannel(versionName + "+" + versionCode);
                        MainController.this.reportWebViewVersion(versionName + "+" + versionCode);
                    } catch (Exception e) {
                    }
                }
            }, "CrashWebViewVersion").start();
        }

        this.eventBus.post(new InitEvent());
    }

    /**
     * Runs once, since uiReady guards re-entry. On a launcher start without saved state, the lazy
     * work is posted twice, first through the decor view and then through the handler, so uiReady
     * is set and held intents are queued before lazyInit runs; otherwise the work runs inline.
     * Afterwards, widget and assist launches open the address bar menu and the AsyncTask pool is
     * tuned.
     */
    private void postInit() {
        if (this.uiReady) {
            return;
        }

        BrowserLogger.info("MainController", "postInit");
        fraudPreventionEnabled = BrowserSettingsModel.getInstance().isFraudPreventionEnabled();
        LaunchTracker.begin(2);
        if (!this.hasSavedState && this.openFromLauncher()) {
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    MainController.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainController.this.lazyInit();
                            MainController.this.handleLaunchIntent(MainController.activity.getIntent());
                            MainController.this.afterInit();
                        }
                    });
                }
            });
        } else {
            this.lazyInit();
            this.handleLaunchIntent(activity.getIntent());
            this.afterInit();
        }

        this.uiReady = true;
        this.handlePendingIntent();
        this.handleWidgetIntent();
        this.handleAssistIntent();
        configureAsyncTaskPool();
        LaunchTracker.end(0);
    }

    /**
     * Lets the shared AsyncTask pool's core threads exit after 2 idle seconds instead of staying
     * alive.
     */
    static void configureAsyncTaskPool() {
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).allowCoreThreadTimeOut(true);
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setKeepAliveTime(2L, TimeUnit.SECONDS);
        }
    }

    /**
     * Final start-up step: it resumes the current tab, checks for updates on Wi-Fi when allowed,
     * registers the locale receiver and starts the background helpers. Nothing happens without a
     * tab controller.
     */
    private void afterInit() {
        KTabController controller = this.getTabController();
        if (controller == null) {
            return;
        }

        BrowserTab t = controller.getCurrentTab();
        if (t != null) {
            this.resumeTab(t);
        }

        if (BrowserSettingsModel.getInstance().isAutoUpdateEnabled() && NetworkEnv.isWifi(activity)) {
            EngineController.getInstance().checkUpdate();
        }

        EngineController.getInstance().onPostInit();
        this.registerForKeyConfigChange();
        this.checkUpgrade();
        this.checkOperateTime();
        this.initApplicationContext();
        HomeWebController.getInstance().attach(this.tabController, activity);
        WebCoreWarmer.getInstance().start();
        this.onScheduledCheck();
        if (this.firstRun) {
            this.onScheduledCheck();
        }

        if (BrowserSettingsModel.getInstance().isNotificationSearch()) {
            SearchNotification.show();
        }

        KBrowserService.setForeground(KApplication.getInstance(), true);
    }

    /**
     * True for the platform's MAIN action or the app's own main action; an error while reading the
     * intent counts as false.
     */
    private boolean openFromLauncher() {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    return action.equals("android.intent.action.MAIN") || action.equals("com.galvano.browser.action.MAIN");
                }
            }
        } catch (Exception e) {
            if (DebugLog.debugEnabled) {
                DebugLog.error("MainController", "openFromLauncher getIntent" + e.toString());
            }
        }

        return false;
    }

    /**
     * Runs once per resume cycle. A held intent is replayed 200 ms later through PendingIntentTask
     * and onNewIntent, and an earlier replay that is still waiting is cancelled.
     */
    private void handlePendingIntent() {
        if (!this.initialIntentPending) {
            return;
        }

        this.initialIntentPending = false;
        if (this.pendingIntent != null) {
            if (this.pendingIntentTask != null) {
                activity.getWindow().getDecorView().removeCallbacks(this.pendingIntentTask);
            }

            this.pendingIntentTask = new PendingIntentTask(this.pendingIntent);
            activity.getWindow().getDecorView().postDelayed(this.pendingIntentTask, 200L);
            this.pendingIntent = null;
        }
    }

    /**
     * Opens the address bar menu for a widget launch; clearing the action makes this happen only
     * once.
     */
    private void handleWidgetIntent() {
        Intent intent = activity.getIntent();
        if (intent != null && "com.galvano.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intent.getAction()) && this.addressBar != null) {
            intent.setAction("");
            this.addressBar.showContextMenu(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
        }
    }

    private void handleAssistIntent() {
        Intent intent = activity.getIntent();
        if (intent != null && "android.intent.action.ASSIST".equals(intent.getAction()) && this.addressBar != null) {
            intent.setAction("");
            this.addressBar.showContextMenu(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
        }
    }

    /**
     * The disk read runs off the main thread and is applied on the UI thread once uiReady is set,
     * waiting for it when the read comes first. tabsRestored turns true when restore is
     * impossible, when the cached object has the wrong class, or when the cache entry has been
     * read. When no tab comes back (no entry, no
     * tabs), the held launch intent is handled as it is without restore.
     */
    private void restoreTabs(boolean hasSavedState) {
        if (!TabRestorer.canRestore(hasSavedState)) {
            this.tabsRestored = true;
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final TabsData tabsData = (TabsData) DiskCacheManager.getInstance().get("disk_cache_for_tabs");
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainController.this.uiReady) {
                                MainController.this.tabsRestored = true;
                                boolean restored = false;
                                try {
                                    // A restore that throws counts as not restored.
                                    restored = MainController.this.restoreTabsFrom(tabsData);
                                } catch (Exception e) {
                                }
                                if (!restored) {
                                    MainController.this.handleStartIntent(MainController.this.pendingIntent);
                                }
                            } else if (!MainController.activity.isFinishing()) {
                                // Read before the start is done (the first frame comes between
                                // finishInitUI and postInit): applied once it is.
                                MainController.this.mainHandler.postDelayed(this, 50L);
                            }
                        }
                    });
                } catch (ClassCastException e) {
                    MainController.this.tabsRestored = true;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * False when restore is disabled, nothing was cached, no tabs were saved or the restorer
     * fails.
     */
    private boolean restoreTabsFrom(TabsData tabsData) {
        if (!TabsData.isEnabled()) {
            return false;
        }

        if (tabsData == null) {
            return false;
        }

        if (this.hasTabs(tabsData) && this.loadTabs(tabsData)) {
            this.onTabsRestored();
            return true;
        }
        return false;
    }

    private boolean loadTabs(TabsData tabsData) {
        if (this.tabRestorer == null) {
            this.tabRestorer = new TabRestorer(this);
        }

        if (this.tabRestorer != null) {
            return this.tabRestorer.restore(tabsData);
        }
        return false;
    }

    private boolean hasTabs(TabsData tabsData) {
        return tabsData != null && tabsData.getTabCount() > 0;
    }

    /**
     * The held intent is handled after the restore, and handleStartIntent opens it only when no
     * tab became current; the current tab is then shown.
     */
    private void onTabsRestored() {
        this.handleStartIntent(this.pendingIntent);
        this.restoreCurrentTab();
    }

    private void updateForegroundState(boolean foreground) {
        if (this.tabStateSaver == null) {
            this.tabStateSaver = new TabStateSaver(this.tabController);
        }

        this.tabStateSaver.setForeground(foreground);
    }

    /**
     * System settings are read on a separate thread. A cold start that shows the screenshot lets
     * LaunchManager call finishInitUI(false) through onInitUI and postInit through onIdleInitUI;
     * otherwise both run now, with finishInitUI given the real external-launch flag.
     */
    private void initUI() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipboardUtils.initSystemSettings((Context) MainController.activity);
            }
        }, "UI-InitSysSetting").start();
        if (!this.hasSavedState && this.showScreenshot && !this.dataLoadingVisible) {
            new LaunchManager().attach(new LaunchManager.OnInitUIListener() {
                @Override
                public void onInitUI() {
                    MainController.this.finishInitUI(false);
                }

                @Override
                public void onIdleInitUI() {
                    MainController.this.postInit();
                }
            }, rootView);
        } else {
            this.finishInitUI(this.fromExternalLaunch);
            this.postInit();
        }
    }

    /**
     * When tabs can be restored and there is no saved state, the launch intent is held until the
     * restore has run, or handled now when it already has; with saved state it is not handled here
     * at all.
     */
    private void handleLaunchIntent(Intent intent) {
        if (TabRestorer.canRestore(this.hasSavedState)) {
            if (!this.hasSavedState && this.tabsRestored) {
                this.handleStartIntent(intent);
            } else if (!this.hasSavedState) {
                this.pendingIntent = intent;
            }
        } else {
            this.handleStartIntent(intent);
        }
    }

    /**
     * View intents wait in pendingIntent until tab restore settles; the activity statistic is sent
     * either way.
     */
    private void handleViewIntentDeferred(Intent intent) {
        if (!this.tabsRestored) {
            this.pendingIntent = intent;
        } else {
            this.handleViewIntent(intent);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("action", "2");
        map.put("source", this.fromExternalLaunch ? "2" : "3");
        map.put("browsing_time", "0");
        map.put("others_site", "0");
        map.put("scrollpixel", "0");
        map.put("scrollpercentage", "0");
        StatsReporter.report("xpbrowser_active", map);
    }

    /**
     * Consumes the intent: clears pendingIntent and any pending replay, and sends the activity
     * statistic with action "1". With restore on and the UI ready, the URL opens only when no tab
     * is current; before the UI is ready, or with restore off, it always opens.
     */
    private void handleStartIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        this.pendingIntent = null;
        if (activity != null && this.pendingIntentTask != null) {
            activity.getWindow().getDecorView().removeCallbacks(this.pendingIntentTask);
            this.pendingIntentTask = null;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("action", "1");
        map.put("source", this.fromExternalLaunch ? "2" : "3");
        map.put("browsing_time", "0");
        map.put("others_site", "0");
        map.put("scrollpixel", "0");
        map.put("scrollpercentage", "0");
        StatsReporter.report("xpbrowser_active", map, true);
        if (BrowserSettingsModel.getInstance().isRestoreTabsEnabled()) {
            if (this.uiReady) {
                if (this.getCurrentTab() == null) {
                    this.handleViewIntent(intent);
                }
            } else {
                this.handleViewIntent(intent);
            }
        } else {
            this.handleViewIntent(intent);
        }
    }

    /**
     * Called by the switch animation to move, hide or show the home view during a transition.
     */
    @Override
    public void setTranslationX(float fraction) {
        if (this.homePageView != null) {
            this.homePageView.setHomeTranslationX(fraction);
        }
    }

    @Override
    public void setTranslationY2(float fraction) {
        if (this.homePageView != null) {
            this.homePageView.setHomeTranslationY(fraction);
        }
    }

    @Override
    public void setContainerVisibility(int visibility) {
        if (this.homePageView != null) {
            this.homePageView.setHomeViewVisibility(visibility);
        }
    }

    /**
     * Each call cancels the pending hideLoadingTask and posts it again one second later, so input
     * blocked here is released about a second after the last call.
     */
    @Override
    public void setAnimating(boolean blocked) {
        this.mainHandler.removeCallbacks(this.hideLoadingTask);
        this.mainHandler.postDelayed(this.hideLoadingTask, 1000L);
        this.dataLoading = blocked;
    }

    public boolean isInputBlocked() {
        return this.dataLoading;
    }

    @Override
    public View getCurrentView() {
        if (this.homePageView != null) {
            return this.homePageView.getHomeView();
        }
        return null;
    }

    private void closeHomePopup() {
        if (this.homePageView != null && this.homePageView.isGridEditStatus()) {
            this.homePageView.resetGridEditStatus();
        }
    }

    /**
     * Creates the presenter and home view on first need; later calls do nothing.
     */
    public void ensureHomePage() {
        if (this.homePageView == null) {
            this.createHomePage();
        }
    }

    public HomePresenter getHomeView() {
        return this.homePageView;
    }

    /**
     * Records that the bar was shown, so onResume shows it again on later resumes.
     */
    public void showInfoBar() {
        if (this.browserMainView == null) {
            return;
        }

        this.infoBarController.show(activity, this.browserMainView);
        BrowserEnv.infoBarShown = true;
    }

    /**
     * Home tabs get the localized new-tab title; web tabs return null.
     */
    public String getTabTitle(BrowserTab tab) {
        Context context = KApplication.getInstance();
        return tab.isHomePage() ? context.getResources().getString(R.string.newtab) : null;
    }

    public void setSmartShow(boolean smartShow) {
        if (this.homePageView != null) {
            this.homePageView.setDragGridViewBlocked(smartShow);
        }
    }

    /**
     * Registered on the application context for locale and time-zone changes; onDestroy
     * unregisters it.
     */
    private void registerForKeyConfigChange() {
        BrowserLogger.info("MainController", "registerForKeyConfigChange");
        Context context = KApplication.getInstance().getApplicationContext();
        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction("android.intent.action.LOCALE_CHANGED");
        changeFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.localeReceiver = new LocaleChangedReceiver();
        context.registerReceiver(this.localeReceiver, changeFilter);
    }

    private void checkUpgrade() {
        if (TabEnvironment.isUpgrade()) {
            this.onScheduledCheck();
        }
    }

    /**
     * Example: with no time stored, the next run is set to now plus 18,000,000 ms and nothing
     * runs. A call ten hours later finds that time passed, moves it five hours past the current
     * time and runs the check.
     */
    private void checkOperateTime() {
        long current = System.currentTimeMillis();
        long operateTime = BrowserSettingsModel.getInstance().getNextOperateTime();
        // Runs the scheduled check at most once every five hours.
        if (operateTime == 0L) {
            BrowserSettingsModel.getInstance().setNextOperateTime(current + 1000L * 3600L * 5L);
            return;
        }

        if (current < operateTime) {
            return;
        }

        BrowserSettingsModel.getInstance().setNextOperateTime(current + 1000L * 3600L * 5L);
        this.onScheduledCheck();
    }

    private void initApplicationContext() {
        activity.getApplicationContext();
    }

    /**
     * Each category is cleared when its setting asks for it or forceClean is true, and the quit
     * dialog forces all five. Clearing the cache covers both the app cache and the web cache.
     */
    public void clearUserData(boolean forceClean) {
        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
        boolean clean_cookie = settings.shouldClearCookies();
        boolean clean_history = settings.shouldClearHistory();
        boolean clean_site = settings.shouldClearSiteData();
        boolean clean_cache = settings.shouldClearCache();
        boolean clean_url = settings.shouldClearUrls();
        if (clean_cookie || forceClean) {
            settings.clearCookies();
        }

        if (clean_history || forceClean) {
            settings.clearHistory();
        }

        if (clean_site || forceClean) {
            settings.clearSiteData();
        }

        if (clean_cache || forceClean) {
            settings.clearCache();
            settings.clearWebCache();
        }

        if (clean_url || forceClean) {
            settings.clearUrls();
        }
    }

    /**
     * Maps an engine name to its report code. Ten names are listed, for codes 1 to 10; the one
     * case without an assignment keeps the starting 6. Unlisted names give 0, and a null name
     * throws NullPointerException, as any switch on a String does.
     */
    public static byte getSearchEngineType(String engineName) {
        int type = 6;
        switch (engineName) {
            case "Google":
                type = 1;
                break;
            case "General search":
                type = 2;
                break;
            case "Yahoo":
                type = 3;
                break;
            case "Bing":
                type = 4;
                break;
            case "YouTube":
                type = 5;
                break;
            case "Amazon":
                break;
            case "Yandex":
                type = 7;
                break;
            case "Baidu":
                type = 8;
                break;
            case "DuckDuckGo":
                type = 9;
                break;
            case "Naver":
                type = 10;
                break;
            default:
                type = 0;
                break;
        }

        return (byte) type;
    }

    /**
     * Returns the platform WebView inside the current tab's KWebView, or null at any missing link.
     */
    public WebView getAndroidWebView() {
        if (this.tabController != null) {
            BrowserTab tab = this.tabController.getCurrentTab();
            if (tab != null) {
                KWebView kwebview = tab.getWebView();
                if (kwebview != null) {
                    return kwebview.getWebView();
                }
            }
        }

        return null;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    /**
     * Showing takes effect immediately; hiding is posted to the mask's queue, so it happens after
     * work already queued there.
     */
    public void setAddressBarMaskVisibility(final int visibility) {
        if (this.addressBarMask != null) {
            if (visibility == View.VISIBLE) {
                this.addressBarMask.setVisibility(visibility);
            } else {
                this.addressBarMask.post(new Runnable() {
                    @Override
                    public void run() {
                        MainController.this.addressBarMask.setVisibility(visibility);
                    }
                });
            }
        }
    }

    /**
     * Key 1 returns the ad blocker, which is null until lazyInit runs; any other key returns null.
     * The cast is unchecked, so a wrong T fails at the caller.
     */
    public <T> T getService(int key) {
        if (key != 1) {
            return null;
        }
        return (T) this.adBlocker;
    }

    public PrivateBrowsingStats getPrivateBrowsingStats() {
        return this.privateBrowsingStats;
    }

    /**
     * Both the remote switch and the user's setting must be on.
     */
    public boolean isAdBlockEnabled() {
        return this.adBlockEnabled && BrowserSettingsModel.getInstance().isAdBlockOn();
    }

    public void setAdBlockEnabled(boolean enabled) {
        if (this.adBlockEnabled != enabled) {
            this.adBlockEnabled = enabled;
        }
    }

    /**
     * Loads filters only while the blocker reports load status 0; lazyInit must have created the
     * blocker first.
     */
    public void enableAdBlocker() {
        if (this.adBlocker.getLoadStatus() == 0) {
            this.adBlocker.loadFilters(false);
        }
    }

    /**
     * Debug tool. It reads URLs, one per line, from a list file in external storage, removes any
     * earlier schedule, and schedules message 101 for each URL, testWebDelayMs apart; a debug
     * property given in seconds can change the spacing. Example: three URLs at 8,000 ms get delays
     * of 0, 8,000 and 16,000, and a property of "5" makes them 0, 5,000 and 10,000. A missing file
     * stops the method before anything is scheduled.
     */
    public void loadTestingWebs() {
        if (DebugLog.debugEnabled) {
            String timeText = android.os.SystemProperties.get("debug.armorfly.test_web_time", "");
            if (timeText != null && timeText != "") {
                try {
                    this.testWebDelayMs = Integer.parseInt(timeText) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("TEST_WEB", "**** loadTestingWebs ****");
        List<String> webs = new ArrayList<>();

        try {
            File f = new File(Environment.getExternalStorageDirectory(), KApplication.getInstance().getPackageName() + "/adblock_test_web_list");
            if (f == null || !f.exists()) {
                DebugLog.error("TEST_WEB", "No test web list file");
                return;
            }

            DebugLog.debug("TEST_WEB", "Load test web list file");
            FileInputStream inputStream = new FileInputStream(f);
            new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                webs.add(line);
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.mainHandler.removeMessages(101);
        int delayTime = 0;

        for (int i = 0; i < webs.size(); ++i) {
            DebugLog.debug("TEST_WEB", "request test web url:" + webs.get(i));
            this.mainHandler.sendMessageDelayed(this.mainHandler.obtainMessage(101, 0, 0, webs.get(i)), delayTime);
            delayTime += this.testWebDelayMs;
        }
    }

    /**
     * Empty for the home page, or when there is no tab or web view.
     */
    public String getCurrentPageUrl() {
        if (this.tabController != null) {
            BrowserTab tab = this.tabController.getCurrentTab();
            if (tab != null) {
                if (tab.isHomePage()) {
                    return "";
                }

                KWebView kwebview = tab.getWebView();
                if (kwebview != null) {
                    WebView webView = kwebview.getWebView();
                    if (webView != null) {
                        return webView.getUrl();
                    }
                }
            }
        }

        return "";
    }

    public String getCurrentDomain() {
        return CommonUtils.extractDomain(this.getCurrentPageUrl());
    }

    /**
     * Reports initialIntentPending, which is true before the first replay and from onPause until
     * the next resume's replay.
     */
    public boolean isPaused() {
        return this.initialIntentPending;
    }

    /**
     * Removes the guide view under viewLock and unregisters the home-key receiver at most once.
     * Any failure, including unregistering a receiver that was never registered, is swallowed or
     * logged.
     */
    private void dismissGuideView() {
        try {
            this.mainHandler.removeCallbacks(this.dismissDialogTask);
            synchronized (this.viewLock) {
                rootView.removeView(this.systemDialogView);
                if (!this.receiverUnregistered) {
                    this.receiverUnregistered = true;

                    try {
                        activity.unregisterReceiver(this.homeKeyReceiver);
                    } catch (Exception e) {
                    }
                }

                this.systemDialogView = null;
            }
        } catch (Exception e) {
            DebugLog.error("MainController", e.toString());
        }
    }

    /**
     * Copies five remote crash-protection values into AppPreferences on each onCreate.
     */
    private void applyCrashConfig() {
        boolean enable = RemoteConfigHelper.isCrashProtectEnabled();
        int startupCrashCount = RemoteConfigHelper.getStartupCrashCount();
        int startupCrashHours = RemoteConfigHelper.getStartupCrashHours();
        int continuousCrashCount = RemoteConfigHelper.getContinuousCrashCount();
        int continuousCrashHours = RemoteConfigHelper.getContinuousCrashHours();
        AppPreferences prefs = AppPreferences.get(activity);
        prefs.setCrashProtectEnabled(enable);
        prefs.setStartupCrashCount(startupCrashCount);
        prefs.setStartupCrashHours(startupCrashHours);
        prefs.setContinuousCrashCount(continuousCrashCount);
        prefs.setContinuousCrashHours(continuousCrashHours);
    }

    private void onMenuCommand() {
    }

    private void onScheduledCheck() {
    }

    @Override
    public void onStart() {
    }

    /**
     * As a filter, this controller never consumes a command.
     */
    @Override
    public boolean beforeCommand(int command, Object... args) {
        return false;
    }

    @Override
    public void afterCommand(int command, Object... args) {
    }

    public void onUrlTitleChanged(String url, String title) {
    }

    @Override
    public MainController getMainController() {
        return this;
    }

    public void onTabOpened(BrowserTab tab) {
    }

    public void onTabClosed(BrowserTab tab) {
    }

    public void onTabShown(BrowserTab tab) {
    }

    public void onTabHidden(BrowserTab tab) {
    }

    public void updateUi() {
    }

    /**
     * The tab switcher locks the home grid while its cards animate; isHomeGridLocked reports it.
     */
    public void setHomeEditMode(boolean locked) {
        this.homeGridLocked = locked;
    }

    public boolean isHomeGridLocked() {
        return this.homeGridLocked;
    }

    public void onEnterModeSwitch(boolean incognito) {
    }

    public void onPrivateDataCleared(boolean incognito) {
    }

    /**
     * No channel page exists in this program, so nothing opens.
     */
    public void openChannel(String channelId) {
    }

    /**
     * A key the web view did not handle goes through the activity's own key handling.
     */
    public void onUnhandledKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.onKeyDown(keyCode, event);
        } else {
            this.onKeyUp(keyCode, event);
        }
    }

    /**
     * Key code 0 has no handling.
     */
    public void onUnknownKeyEvent(int keyCode, KeyEvent event) {
    }

    /**
     * Replays a held intent through onNewIntent, which by then sees uiReady and handles it
     * normally.
     */
    private class PendingIntentTask implements Runnable {
        private Intent pendingIntent;

        PendingIntentTask(Intent intent) {
            this.pendingIntent = intent;
        }

        @Override
        public void run() {
            MainController.this.onNewIntent(this.pendingIntent);
        }
    }

    /**
     * Black full-screen container on the decor view for page video. With a panel, a
     * VideoControllerPanel overlays the video and gets the first chance at back; without one, back
     * reaches onBackKeyUp, which closes the video.
     */
    private static class CustomViewFrame extends FrameLayout {
        private VideoControllerPanel videoPanel;
        MainController controller;
        private boolean showPanel;

        public CustomViewFrame(Context context, MainController controller, boolean showPanel) {
            super(context);
            this.controller = controller;
            this.showPanel = showPanel;
            this.setBackgroundColor(context.getResources().getColor(R.color.black));
        }

        public boolean hasPanel() {
            return this.showPanel;
        }

        void addVideoView(View video) {
            this.addView(video, MainController.fullMatchParams);
            if (this.showPanel) {
                this.videoPanel = new VideoControllerPanel(this.getContext());
                this.addView(this.videoPanel, MainController.fullMatchParams);
                this.videoPanel.setVideoView(video);
            }
        }

        void release() {
            if (this.showPanel) {
                this.videoPanel.release();
            }
        }

        boolean handleBack() {
            return this.showPanel && this.videoPanel.onBackPressed();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent evt) {
            // A back key-down is tracked, and a back key-up closes the video unless the panel
            // handles it; both are consumed.
            if (this.showPanel && evt.getKeyCode() == 4) {
                int action = evt.getAction();
                if (action == 0) {
                    evt.startTracking();
                } else if (action == 1 && !this.handleBack()) {
                    this.controller.hideCustomView();
                }

                return true;
            }
            return super.dispatchKeyEvent(evt);
        }

        public void setPageUrl(String url) {
            this.videoPanel.setPageUrl(url);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Consumes every touch the children leave, so nothing beneath the frame receives it.
            return true;
        }
    }

    public interface ChangePageFontSizeCallBack {
    }

    /**
     * Address bar modes; this controller switches between HomePage and WebPage.
     */
    public enum PageType {
        None,
        HomePage,
        WebPage,
        Address,
        Search
    }
}
