/*
 * Keeps the browser's ordered list of tabs and the index of the shown one. It creates each tab
 * with a web view from the engine's factory and destroys that view when the tab closes. Creating,
 * removing, switching and restoring all pass through createTabInternal, removeTab and switchToTab,
 * which keep the list, the per-mode counters, the recent list and the thumbnail delegate in step
 * and set the dirty flag. Delegate and ThumbDelegate must be set before any tab is created or
 * removed, because those paths call them without a null check. Events from the shown tab are
 * passed on to the registered state listeners, and saveTabs and restoreTabs convert between the
 * tab list and a TabState.
 */
package com.galvano.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewFactory;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.apis.IKWebViewSaveState;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.home.HomeScreenShotLoadManager;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.tabswitch.TabThumbnailCache;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ListenerList;
import com.galvano.browser.view.impl.FullScreenTool;
import com.galvano.browser.webdata.SavedTab;
import com.galvano.browser.webdata.TabState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * KTabController must only manage BrowserTabs
 */
public class KTabController implements NotificationService.Listener {

    /**
     * Host side of the controller: it gives the Context, the screenshot and the MainController,
     * and it is told which tab or web view to display.
     */
    public interface Delegate {
        Context getContext2();
        /**
         * createTabInternal and removeTab pass the number of tabs of one browsing mode here, not a
         * list position; for example, the third normal tab created passes 3.
         */
        void setCurrentTab(int index);
        void showWebView(KWebView view);
        void showTab(BrowserTab tab);

        Bitmap getScreenshot();
        MainController getMainController();
    }

    /**
     * Index-based thumbnail hooks; every index is a position in tabs at the moment of the call, so
     * callers invoke them while that position is still valid.
     */
    public interface ThumbDelegate {
        void clearThumbnails();
        void updateThumbnail(int index);
        void insertThumbnail(int index);
        void removeThumbnail(int index);
    }

    private Delegate delegate;
    private ThumbDelegate thumbDelegate;

    /**
     * Display order of all tabs, normal and private mixed; positions here are the indices used by
     * currentIndex, the thumbnail delegate and saveTabs.
     */
    private ArrayList<BrowserTab> tabs;
    /**
     * Position in tabs of the shown tab, or -1 when none is shown; getTab turns -1 into null, so
     * readers need no separate check.
     */
    private int currentIndex = -1;

    /**
     * Receivers of the shown tab's events; only the tab attached through prepareWebView(tab, true,
     * ...) feeds them, through stateListener.
     */
    private ListenerList<IKTabStateChangedListener> stateListeners;

    private MainController mainController;

    private int restoringCount = 0; // count of tabs present when a restore starts

    /**
     * Taken once at construction, so every web view of this controller comes from the same engine
     * environment.
     */
    private IKWebViewFactory webViewFactory;

    KTabController(MainController main) {
        tabs = new ArrayList<>(100); // only manage Tabs not webviews

        stateListeners = new ListenerList<>();
        // Subscribes to page visibility broadcasts handled in notify; removeAllTabs is the only
        // place that unsubscribes.
        NotificationService.getInstance().addListener(
                NotificationService.CHANNEL_PAGE, this);
        webViewFactory = EngineController.getInstance().getCoreEnv().getWebViewFactory();
        this.mainController = main;
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setThumbDelegate(ThumbDelegate d) {
        thumbDelegate = d;
    }

    public KWebView getCurrentWebView() {
        BrowserTab currentTab = getTab(currentIndex);
        if (currentTab == null)
            return null;

        return currentTab.getCurrentWebView();
    }

    public Bitmap getThumbnail() {
        return delegate.getScreenshot();
    }

    /**
     * Like getCurrentWebView, but returns null while the shown tab is on the home page or the last
     * home page, so callers only get a view that shows a web page.
     */
    KWebView getLoadedWebView() {
        BrowserTab currentTab = getTab(currentIndex);
        if (currentTab == null || currentTab.isHomeOrLastHome()) {
            return null;
        }

        return currentTab.getCurrentWebView();
    }

    /**
     * Out-of-range indices, including -1, give null instead of throwing.
     */
    public BrowserTab getTab(int index) {
        if ((index >= 0) && (index < tabs.size())) {
            return tabs.get(index);
        }
        return null;
    }

    public BrowserTab getCurrentTab() {
        return getTab(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int idx) {
        currentIndex = idx;
    }

    public int indexOfTab(BrowserTab tab) {
        return tabs.indexOf(tab);
    }

    /**
     * Static, so the limit is shared by every controller in the process; createTabInternal raises
     * it from 20 to 100 the first time the warning is shown.
     */
    private static int maxTabs = 20;

    BrowserTab createTab(boolean newThumbTab, String url, String title, boolean incognito) {
        return createTabInternal(null, newThumbTab, url, title, null, false, incognito);
    }

    BrowserTab createTabWithParent(BrowserTab parent, boolean newThumbTab, String url,
                                   String title, boolean incognito){
        return createTabInternal(parent,
                newThumbTab,
                url,
                title,
                null,
                false,
                incognito);
    }


    /**
     * Every tab is created here. The tab goes after its parent when the parent is listed,
     * otherwise at the end. The counters are updated, the web view is built from the saved state,
     * the tab becomes the newest in recentTabs, and it starts hidden, so it still has to be shown
     * with switchToTab. Returns null when 100 tabs already exist.
     */
    BrowserTab createTabInternal(BrowserTab parent,
                                 boolean newThumbTab,
                                 String url,
                                 String title,
                                 IKWebViewSaveState state,
                                 boolean restore,
                                 boolean incognito) {

        int nTabs = getTabCount();
        if(parent != null) {
            parent.dismissInfoBars();
        }
        // With the initial limit the toast appears when 19 tabs exist; the limit then becomes 100,
        // so the next toast would come at 99 tabs.
        if (maxTabs - 1 == nTabs) {
            Toast.makeText(delegate.getMainController().getContext2(),
                    delegate.getMainController().getContext2().getResources().getString(R.string.too_many_tabs_tip),
                    Toast.LENGTH_LONG)
                    .show();
            maxTabs=100;
        }
        // The hard stop: at 100 tabs nothing is created and the caller gets null.
        if (100 == nTabs) {
            return null;
        }
        BrowserTab newTab = new BrowserTab(this, newThumbTab, url, title);
        // A parent at index 2 of five tabs puts the new tab at index 3 and shifts the later
        // thumbnails with insertThumbnail; a parent in the last slot, or one not in the list,
        // appends and only refreshes the new last thumbnail.
        if (parent != null && newTab != parent) {
            int index = indexOfTab(parent);
            if (index >= 0) {
                index++;
                if (index < getTabCount()) {
                    tabs.add(index, newTab);
                    thumbDelegate.insertThumbnail(index);
                } else {
                    tabs.add(newTab);
                    thumbDelegate.updateThumbnail(tabs.size() - 1);
                }
            } else {
                tabs.add(newTab);
                thumbDelegate.updateThumbnail(tabs.size() - 1);
            }
        } else {
            tabs.add(newTab);
            thumbDelegate.updateThumbnail(tabs.size() - 1);
        }

        // These counters are kept beside tabs so countTabs needs no scan; removeTab decrements
        // them and removeAllTabs zeroes them.
        if (incognito) privateTabCount++;
        else normalTabCount++;

        // The count passed on follows the mode the tab switcher currently shows, which can differ
        // from the mode of the tab just created.
        int theSameCount = TabSwitchController.isIncognito() ? privateTabCount : normalTabCount;

        // restoreTab calls with restore true, so the factory builds the provider in restore mode.
        newTab.setWebView(createWebView(state, restore, incognito));
        newTab.setTabActionListener(mTabActionListener);
        markRecent(newTab);
        delegate.setCurrentTab(theSameCount);

        // A new tab is never shown here; callers that want it visible call switchToTab or
        // selectTab afterwards.
        newTab.onHidden();
        markDirty();
        return newTab;
    }

    /**
     * Detaches a tab completely: it is hidden if shown, its web view is destroyed, its children
     * are reparented, and its thumbnail and list entries are dropped. Other tabs keep their list
     * order, but currentIndex is not shifted here, which is why removeTabAt and removeCurrentTab
     * adjust it themselves. Returns false only for null.
     */
    public boolean removeTab(BrowserTab tab) {
        if (tab == null) {
            return false;
        }
        // Removing the shown tab leaves nothing shown (-1) until a caller selects another.
        if (getCurrentTab() == tab) {
            currentIndex = -1;
            tab.onHidden();
        }
        KWebView view = tab.getCurrentWebView();
        if (view != null) {
            releaseWebView(tab);
        }

        tab.reparentChildren();
        // The thumbnail goes first because indexOfTab needs the tab still in the list; after
        // tabs.remove the lookup would give -1.
        thumbDelegate.removeThumbnail(indexOfTab(tab));
        tabs.remove(tab);
        recentTabs.remove(tab);

        // The counter to decrement comes from the tab's own private flag, matching the flag used
        // when it was created.
        boolean incognito = tab != null && tab.isPrivateBrowsing();
        if (incognito) privateTabCount--;
        else normalTabCount--;

        int theSameCount = incognito ? privateTabCount : normalTabCount;
        delegate.setCurrentTab(theSameCount);
        markDirty();
        return true;
    }

    /**
     * Per-mode tab counts, kept in step with tabs by createTabInternal, removeTab and
     * removeAllTabs.
     */
    private int normalTabCount = 0;
    private int privateTabCount = 0;

    /**
     * Destroys every web view, empties all lists and counters, and unsubscribes from page
     * broadcasts, so the controller no longer reacts to visibility changes afterwards.
     */
    void removeAllTabs() {
        for (BrowserTab t : tabs) {
            releaseWebView(t);
        }
        tabs.clear();
        recentTabs.clear();


        normalTabCount = 0;
        privateTabCount = 0;

        thumbDelegate.clearThumbnails();
        markDirty();
        NotificationService.getInstance().removeListener(
                NotificationService.CHANNEL_PAGE, this);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int countTabs(boolean isPrivatePage) {
        if (isPrivatePage) return privateTabCount;
        return normalTabCount;
    }

    public int getNormalTabCount() {
        return normalTabCount;
    }

    /**
     * Only the shown web view is stopped and cleared, with false passed to clearCache; System.gc
     * is then only a request to the runtime.
     */
    void freeWebViewCache() {
        BrowserLogger.warn("TabControl", "Free WebView cache");
        KWebView current = getCurrentWebView();
        if (current != null) {
            current.stopLoading();
            current.clearCache(false);
        }
        System.gc();
    }

    /**
     * Undoes createWebView in order: the settings registered there are unregistered, the view
     * leaves the holder before destroy is called, and the tab's reference is cleared so
     * getCurrentWebView returns null afterwards.
     */
    private void releaseWebView(BrowserTab t) {
        // release webview
        if (t.getCurrentWebView() != null) {
            t.clearHierarchyListener();
            BrowserSettingsModel.getInstance().
                    unregisterSettings(t.getCurrentWebView().getSettings());
            delegate.getMainController().getWebViewHolder().
                    removeView(t.getCurrentWebView());

            t.getCurrentWebView().destroy();
            t.setWebView(null);
        }
    }

    /**
     * Builds the view, turns JavaScript on, registers its settings with BrowserSettingsModel
     * (releaseWebView unregisters them) and binds the page script bridge; settings may be null,
     * and then only the bridge is registered.
     */
    @SuppressLint("SetJavaScriptEnabled")
    KWebView createWebView(IKWebViewSaveState state, boolean restore, boolean incognito) {
        KWebView newWeb = createWebView(delegate.getContext2(), state, restore, incognito);

        // Enable JavaScript
        IKWebSettings settings = newWeb.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            BrowserSettingsModel.getInstance().registerSettings(settings);
        }

        com.galvano.browser.webui_interface.ScriptBindDispatcher.registerJavaScript(newWeb);

        return newWeb;
    }

    /**
     * The engine factory makes the provider from the saved state, restore flag and private mode;
     * KWebView only wraps it.
     */
    private KWebView createWebView(Context context, IKWebViewSaveState state, boolean restore, boolean incognito) {
        KWebView webView = null;
        IKWebViewProvider provider =
                webViewFactory.createWebViewProvider(context, state, restore, incognito);
        webView = new KWebView(context);
        webView.setProvider(provider);
        return webView;
    }

    public boolean selectTab(BrowserTab tab) {
        return this.switchToTab(tab, false);
    }

    /**
     * Hides the previous tab and shows the given one, returning true when a tab with a web view is
     * shown. Selecting the already shown tab is a no-op unless forceReresh is set.
     */
    public boolean switchToTab(BrowserTab tab, boolean forceReresh) {
        BrowserTab tmp = getTab(currentIndex);
        if (tab != null && tmp == tab && forceReresh == false) {
            return true;
        }
        // The old tab is detached from stateListener and its thumbnail refreshed while
        // currentIndex still points at it.
        if (tmp != null) {
            BrowserLogger.debug("TabControl", "put previous tab window background");
            tmp.setTabStateListener(null);
            tmp.onHidden();
            thumbDelegate.updateThumbnail(currentIndex);
        }

        // A null tab or one without a web view leaves nothing shown: the previous tab is already
        // hidden and currentIndex becomes -1.
        if (tab != null
                && null != tab.getCurrentWebView()) {
            prepareWebView(tab, true, false);
            tab.onShown();

            currentIndex = tabs.indexOf(tab);
            delegate.showWebView(tab.getCurrentWebView());
            FullScreenStatus status = delegate.getMainController().getFullScreenStatus();
            if (status != null) {
                status.bindWebView(tab.getCurrentWebView().getWebView());
            }

            delegate.getMainController().attachFullScreenWebView(tab);
            // Applies any state stored by restoreTab, so background tabs from a restore load their
            // pages the first time they are shown.
            tab.restoreFromBundle();

            markDirty();
            return true;
        } else {
            currentIndex = -1;
            return false;
        }
    }

    /**
     * Wires a tab's web view: attaching it routes its events to the state listeners, a
     * BrowserWebViewClient is created when none exists or forceReresh is set, and a new download
     * listener is installed on each call. Returns whether the tab has a web view.
     */
    public boolean prepareWebView(BrowserTab tab, boolean attached, boolean forceReresh) {
        if (attached) {
            tab.setTabStateListener(stateListener);
        } else {
            tab.setTabStateListener(null);
        }

        KWebView webView = tab.getCurrentWebView();
        boolean isProviderSet = (webView != null);
        if (webView != null) {
            // One BrowserWebViewClient object serves as both the view client and the data client.
            if (webView.getKWebViewClient() == null
                    || forceReresh) {
                BrowserWebViewClient proxy = new BrowserWebViewClient(delegate.getMainController(), tab);
                webView.setKWebViewClient(proxy);
                webView.setKWebViewDataClient((BrowserWebViewClient) proxy);
            }
            final KWebView view = webView;
            webView.setDownloadListener(new IKDownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, String referer, long contentLength) {
                    String currentUrl = view.getUrl();
                    String ref = "";
                    // The page URL is passed as referrer only when the download URL differs from
                    // it; a download of the page itself passes an empty string.
                    if (!url.equals(currentUrl)) {
                        ref = currentUrl;
                    }
                    delegate.getMainController().getDownloadHandler().onDownloadStart(KApplication.getInstance().getCurrentActivity(), url, userAgent, contentDisposition, mimetype, contentLength, ref, view.isPrivateBrowsing());
                }
            });
        }
        return isProviderSet;
    }

    // close the tab at the given position
    public void removeTabAt(int position) {
        // Positions outside the list do nothing, because getTab returns null for them.
        int current = getCurrentIndex();
        BrowserTab tab = getTab(position);
        if (tab == null)
            return;
        if (position == current) {
            // Select the neighbouring tab after removing the current one
            int index = (position > 0) ? position - 1 : position + 1;
            // The neighbour is chosen before removal: closing the shown tab at 1 in A,B,C picks A,
            // and closing it at 0 picks B, which is at 0 once A is gone; a single tab gives null
            // and nothing stays shown.
            BrowserTab newtab = getTab(index);

            removeTab(tab);
            if (newtab == null) {
                this.selectTab(null);
            } else {
                this.selectTab(newtab);
                this.delegate.showTab(newtab);
            }
        } else {
            removeTab(tab);
            // Keep the current selection
            if (position < current) {
                current--;
                setCurrentIndex(current);
            }
        }
    }

    /**
     * Closes a tab and keeps a valid selection. If the tab is the shown one and others exist, the
     * next tab is selected before the removal, so removeTab leaves currentIndex alone. Closing a
     * tab before the shown one shifts the index down by one.
     */
    public void removeCurrentTab(BrowserTab tab) {
        if (tab == null) return;
        int tabIndex = indexOfTab(tab);
        int idx = getCurrentIndex();
        if (tabIndex == idx) {
            if (getTabCount() > 1) {
                int index = 0;
                // The replacement is the first tab, or the second when the closed tab is the
                // first; closing C at 2 in A,B,C selects A.
                index = (tabIndex == 0) ? index + 1 : 0;
                BrowserTab newtab =  getTab(index);
                selectTab(newtab);
                delegate.showTab(newtab);
            }
            if (tab != null) {
                removeTab(tab);
                // Closing the shown A at 0 in A,B,C selects B at 1; after A goes, B is at 0, so
                // the index is moved from 1 to 0.
                if (tabIndex == 0 && getCurrentIndex() > 0) {
                    setCurrentIndex(getCurrentIndex() - 1);
                }
            }
        } else {
            removeTab(tab);

            if (tabIndex < idx) {
                // Keep the current selection
                setCurrentIndex(idx - 1);
            }
        }
    }

    /**
     * Returns the tab to its home page by unwinding its history first, then marking its state as
     * home.
     */
    public void showHome(BrowserTab tab){
        if (tab == null) return;

        tab.goBackAll();
        tab.setState(BrowserTab.PageState.STATE_HOME_PAGE);
        markDirty();
        return;
    }

    public boolean showWebPage(BrowserTab tab) {
        if (tab == null) return false;

        tab.setState(BrowserTab.PageState.STATE_WEB_PAGE);

        markDirty();
        return true;
    }

    private IKTabActionListener mTabActionListener;

    public interface IKTabActionListener {
        void onBackExhausted(BrowserTab tab);
        void onLastHomeRequested(BrowserTab tab);
        void onWebPageRequested(BrowserTab tab);
    }

    public void setTabActionListener(IKTabActionListener listener) {
        mTabActionListener = listener;
    }

    public interface IKTabStateChangedListener {
        void onUrlChanged(String url, String title);
        void onStateChanged(int state);
        void onFaviconChanged(Bitmap icon);
        void onProgressChanged(int newProgress);
    }

    public void addStateListener(IKTabStateChangedListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Request data passed between tab operations; flags is a bit set read through the is...
     * methods and hasFlag.
     */
    public static class TabParams {
        private int flags = 0;
        private String title;
        private BrowserTab tab = null;
        private EntityStore entity = null;

        public TabParams setEntity(EntityStore entity) {
            this.entity = entity;
            return this;
        }

        /**
         * ORs the bits in, so earlier flags stay set; OpenParams.setFlags replaces them instead.
         */
        public TabParams addFlags(int f) {
            flags = f | flags;
            return this;
        }

        public EntityStore getEntity() {
            return entity;
        }

        public String getTitle() {
            return title;
        }


        public void setTab(BrowserTab tab) {
            this.tab = tab;
        }

        public BrowserTab getTab() {
            return tab;
        }

        /**
         * Integer.MIN_VALUE is the int 0x80000000, so this tests the top bit, the same bit
         * OpenParams.isAnimated reads.
         */
        public boolean isPrivate() {
            return Integer.MIN_VALUE
                    ==
                    (flags & 0x80000000);
        }

        public boolean isHomePage() {
            return 0x10000000
                    ==
                    (flags & 0x10000000);
        }

        public boolean isWebPage() {
            return 0x20000000
                    ==
                    (flags & 0x20000000);
        }

        public boolean hasEntity() {
            return entity != null && !entity.isEmptyUrl();
        }

        // true when every bit of flag is set
        public boolean hasFlag(int flag) {
            // A bit test: flags 0x3 has flag 0x1, and 0xC0004000 has 0x80004000.
            return (flags & flag) == flag;
        }
    }

    /**
     * The request to open a tab (command 8): the URL, the flags and, once handled, the tab. Bit
     * 0x80000000 asks for a new tab shown with the switch animation, 0x20000000 for a background
     * tab and 0x10000000 marks a request from another app.
     */
    public static class OpenParams extends TabParams {
        private WebAddress url;

        public OpenParams setUrl(WebAddress url) {
            this.url = url;
            return this;
        }

        /**
         * Replaces every flag bit. The cast is needed because the private field is not inherited,
         * so it is reached through a TabParams reference.
         */
        public OpenParams setFlags(int flags) {
            ((TabParams) this).flags = flags;
            return this;
        }

        public WebAddress getUrlEntity() {
            return url;
        }

        public String getUrlString() {
            return url != null ? url.getUrl() : null;
        }

        public boolean hasUrl() {
            return url != null && !url.isEmptyUrl();
        }

        public boolean isAnimated() {
            return hasFlag(Integer.MIN_VALUE);
        }

        public boolean isBackground() {
            return hasFlag(0x20000000);
        }

        public boolean isFromExternalApp() {
            return hasFlag(0x10000000);
        }

        public BrowserTab getResult() {
            return getTab();
        }

        public void setResult(BrowserTab tab) {
            setTab(tab);
        }
    }

    /**
     * Attached to the shown tab by prepareWebView and passes each event to every listener in
     * stateListeners, skipping null entries.
     */
    private IKTabStateChangedListener stateListener = new IKTabStateChangedListener() {

        @Override
        public void onUrlChanged(String url, String title) {
            stateListeners.beginIteration();
            // endIteration sits in finally so it still runs when a listener throws.
            try {
                Iterator<IKTabStateChangedListener> i = stateListeners.iterator();
                while (i != null && i.hasNext()) {
                    IKTabStateChangedListener listener = i.next();
                    if (listener != null)
                        listener.onUrlChanged(url, title);
                }
            } finally {
                stateListeners.endIteration();
            }
        }

        @Override
        public void onProgressChanged(int newProcess) {
            stateListeners.beginIteration();
            try {
                Iterator<IKTabStateChangedListener> i = stateListeners.iterator();
                while (i != null && i.hasNext()) {
                    IKTabStateChangedListener listener = i.next();
                    if (listener != null)
                        listener.onProgressChanged(newProcess);
                }
            } finally {
                stateListeners.endIteration();
            }
        }

        @Override
        public void onStateChanged(int state) {
            stateListeners.beginIteration();
            try {
                Iterator<IKTabStateChangedListener> i = stateListeners.iterator();
                while (i != null && i.hasNext()) {
                    IKTabStateChangedListener listener = i.next();
                    if (listener != null)
                        listener.onStateChanged(state);
                }
            } finally {
                stateListeners.endIteration();
            }
        }

        @Override
        public void onFaviconChanged(Bitmap icon) {
            stateListeners.beginIteration();
            try {
                Iterator<IKTabStateChangedListener> i = stateListeners.iterator();
                while (i != null && i.hasNext()) {
                    IKTabStateChangedListener listener = i.next();
                    if (listener != null)
                        listener.onFaviconChanged(icon);
                }
            } finally {
                stateListeners.endIteration();
            }
        }
    };

    /**
     * Set by every change to the tab list or a tab's page state and kept true until clearDirty.
     */
    private boolean dirty = false;

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes the non-private tabs to outstate and fixes the saved current index to count only
     * those. For A, private B and C with C shown, B is skipped and the index moves from 2 to 1,
     * giving two tabs and index 1. If private B is the one shown, the last saved position, 1, is
     * stored instead.
     */
    public void saveTabs(TabState outstate) {
        int nTabs = getTabCount();
        int current = getCurrentIndex();
        int newPos = 0;
        boolean saveCurrent = false;
        for (int i = 0; i<nTabs; i++) {
            BrowserTab t = getTab(i);
            // Each private tab at or before the shown position shifts the saved index down by one;
            // when it is the shown tab itself, the last saved tab becomes current.
            if (t != null && t.isPrivateBrowsing()) {
                if (current >= i) {
                    if (i == getCurrentIndex()) {
                        saveCurrent=true;
                    }
                    current -= 1;
                }
                continue;
            } else {
                // canSaveTab writes the tab into outstate, so counting and saving happen in one
                // step.
                if (canSaveTab(t, outstate)) {
                    newPos++;
                }
            }
        }
        outstate.setTabCount(newPos);
        // An index at or past the saved count, or a skipped shown tab, falls back to the last
        // saved tab; with none saved that gives -1.
        if (saveCurrent||current >= newPos) {
            //last
            outstate.setCurrentIndex(newPos - 1);
            return;
        }
        outstate.setCurrentIndex(current);
    }

    /**
     * Converts a TabState into the Bundle layout read by restoreTabsFromBundle: numTabs,
     * currentTab and one webview<i> bundle per tab. A mismatched list or an out-of-range current
     * index rejects the whole state with false before any tab is made.
     */
    public boolean restoreTabs(TabState wState) {
        Bundle outstate = new Bundle();
        int nTabs = wState.getTabCount();
        int CurPos = wState.getCurrentIndex();
        outstate.putInt("numTabs", nTabs);
        outstate.putInt("currentTab", CurPos);
        List<SavedTab> list = wState.getTabs();
        if (list == null || list.size() == 0
                || list.size() != nTabs
                || CurPos < 0 || CurPos >= nTabs) {
            return false;
        }

        // Non-zero when tabs already exist, which makes restoreTab keep every restored tab hidden
        // and leave the current mode unchanged.
        restoringCount = tabs == null ? 0 : tabs.size();
        SavedTab currstate = list.get(CurPos);
        // On a fresh start the switcher and address bar take the saved current tab's mode before
        // tabs are created, so the counts passed to the delegate follow that mode.
        if (restoringCount == 0 && currstate != null){
            TabSwitchController.setIncognito(currstate.isPrivateBrowsing());
            mainController.getAddressBar().setIsPrivateBrowsing(currstate.isPrivateBrowsing());
        }

        // A null saved entry still gets its webview<i> key, with a null bundle, and restoreTab
        // returns early for it.
        for (int i = 0; i< nTabs; i++) {
            SavedTab tmp = list.get(i);
            if (tmp == null) {
                outstate.putBundle("webview"+i, null);
                continue;
            }
            Bundle b = new Bundle();
            BrowserTab.writeToBundle(tmp, b);
            outstate.putBundle("webview"+i, b);
        }

        // restoringCount is reset afterwards so later restoreTab calls are not treated as part of
        // this restore.
        restoreFromBundle(outstate);
        restoringCount = 0;
        return true;
    }

    /**
     * Tabs without a web view are not saved; otherwise the tab's own saveTo decides.
     */
    private boolean canSaveTab(BrowserTab t, TabState outstate) {
        if (t != null) {
            if(t.getCurrentWebView()==null) return false;
            return t.saveTo(outstate);
        }
        return false;
    }

    private boolean restoreFromBundle(Bundle inState) {
        if (inState == null) {
            return false;
        }
        return restoreTabsFromBundle(inState);
    }

    /**
     * Recreates one tab from its bundle. Only the selected tab of a restore into an empty
     * controller is shown and restored at once; the others keep their state until switchToTab
     * restores it. The user agent settings are applied only when the bundle has a tabbundle and
     * the tab got a web view.
     */
    private boolean restoreTab(Bundle inState, boolean bSelected) {
        if (inState == null) {
            return false;
        }
        boolean isForegroundTab = bSelected;

        Bundle savedState = inState == null ? null
                : inState.getBundle("tabbundle");
        boolean isPrivateBrowsing = (inState != null) ? inState.getBoolean(
                "isPrivateBrowsing", false) : false;
        // Created in restore mode with the saved private flag, so it is counted under the right
        // mode.
        BrowserTab tab = createTabInternal(null, false, "", "", null, true, isPrivateBrowsing);
        if (tab  != null) {
            tab.loadStateFromBundle(inState);

            // A restore into existing tabs keeps even the saved current tab in the background.
            if (!isForegroundTab  || restoringCount > 0) {
                tab.onHidden();
            } else {
                // Make this tab the current tab
                selectTab(tab);
            }
            if (savedState != null) {
                KWebView w = tab.getCurrentWebView();
                if (w != null) {
                    boolean isMobileUA = inState == null
                            ? true
                            : inState.getBoolean("isMobileUA", true);
                    // Only a desktop choice is applied; the default true needs no call.
                    if (!isMobileUA) {
                        tab.setMobileUserAgent(isMobileUA);
                    }

                    String ua = inState.getString("userAgent", "");
                    if (!TextUtils.isEmpty(ua)) {
                        if (w.getSettings() != null) {
                            w.getSettings().setUserAgentString(ua);
                        }
                    }

                    if (isForegroundTab) {
                        if (restoringCount == 0) {
                            TabSwitchController.setIncognito(isPrivateBrowsing);
                            mainController.getAddressBar().setIsPrivateBrowsing(isPrivateBrowsing);
                        }
                        // If the engine lacks a method needed for restoring, the error is caught
                        // and the tab shows its home page instead.
                        try {
                            tab.setRestoredState(inState);
                            tab.restoreFromBundle();
                        } catch (NoSuchMethodError ex) {
                            ex.printStackTrace();
                            tab.setState(BrowserTab.PageState.STATE_HOME_PAGE);
                        }
                    } else {
                        tab.setRestoredState(inState);
                    }
                    thumbDelegate.updateThumbnail(indexOfTab(tab));
                }
            }

        }

        return true;
    }

    /**
     * Restores every webview<i> slot in order, marking as selected the one equal to currentTab. A
     * missing numTabs gives false; otherwise the result is true whenever at least one slot was
     * visited.
     */
    private boolean restoreTabsFromBundle(Bundle inState) {
        int numTabs = inState == null ? -1 : inState.getInt("numTabs", -1);
        if (numTabs == -1) {
            return false;
        } else {
            boolean restored = false;
            int activeTabOnPause = inState.getInt("currentTab", -1);
            for (int i = 0; i < numTabs; i++) {
                Bundle state = inState.getBundle("webview" + i);
                // Called after each tab, so each home tab gets the shared home thumbnail while it
                // is still the last in the list.
                restoreTab(state, i == activeTabOnPause);
                showNewTabThumbnail();
                restored = true;
            }
            // The shared home bitmap is released only after the loop, since showNewTabThumbnail
            // reads it for every tab.
            HomeScreenShotLoadManager.recycleBaseHome();
            return restored;
        }
    }

    /**
     * Gives the last tab, when it is on a home page, the shared home screenshot as its thumbnail,
     * keyed by its position and the new-tab label.
     */
    private void showNewTabThumbnail() {
        int tabCount = getTabCount();
        if (tabCount > 0 && getTab(tabCount - 1) != null
                && getTab(tabCount - 1).isHomeOrLastHome()) {
            Bitmap bitmap = HomeScreenShotLoadManager.getInstance().getBaseHomeBitmap();
            if (bitmap != null) {
                String url = delegate.getContext2().getString(R.string.newtab);
                TabThumbnailCache.getInstance().
                        putThumbnail(tabCount - 1, url, bitmap);
            }
        }
    }

    // Members under the names MainController, BrowserTab, BrowserWebViewClient and the tab
    // switcher call.

    private final ArrayList<BrowserTab> recentTabs = new ArrayList<>();

    public BrowserTab createWebTab(BrowserTab parent, boolean newThumbTab, String url, String title,
                                   boolean incognito) {
        return createTabWithParent(parent, newThumbTab, url, title, incognito);
    }

    public BrowserTab createHomeTab(boolean newThumbTab, String url, String title, boolean incognito) {
        return createTab(newThumbTab, url, title, incognito);
    }

    /**
     * attachTab and showTab both only forward to prepareWebView; neither changes the shown tab.
     */
    public boolean attachTab(BrowserTab tab, boolean attached, boolean forceRefresh) {
        return prepareWebView(tab, attached, forceRefresh);
    }

    public boolean showTab(BrowserTab tab, boolean attached, boolean forceRefresh) {
        return prepareWebView(tab, attached, forceRefresh);
    }

    /**
     * Gives the tab its clients without attaching it to the state listeners.
     */
    public boolean prepareTab(BrowserTab tab) {
        return prepareWebView(tab, false, false);
    }

    public boolean setCurrentTab(BrowserTab tab) {
        return selectTab(tab);
    }

    public KWebView getActiveWebView() {
        return getCurrentWebView();
    }

    public int indexOf(BrowserTab tab) {
        return indexOfTab(tab);
    }

    public void closeTab(int position) {
        removeTabAt(position);
    }

    /**
     * Closing by tab goes through removeCurrentTab, which picks the first or second tab as the
     * replacement, while closing by position picks the neighbour.
     */
    public void closeTab(BrowserTab tab) {
        removeCurrentTab(tab);
    }

    public void destroy() {
        removeAllTabs();
    }

    public void freeMemory() {
        freeWebViewCache();
    }

    public void setActionListener(IKTabActionListener listener) {
        setTabActionListener(listener);
    }

    /**
     * The tabs get the full-screen state through FullScreenStatus; nothing here uses the tool.
     */
    public void setFullScreenTool(FullScreenTool tool) {
    }

    /**
     * Records the tab as the most recently created or shown.
     */
    public void markRecent(BrowserTab tab) {
        // Removing before adding moves an already listed tab to the end instead of listing it
        // twice.
        if (tab != null) {
            recentTabs.remove(tab);
            recentTabs.add(tab);
        }
    }

    /**
     * The tab created or shown last, or null without tabs. The flag is not needed here: the tab
     * just opened is always the newest.
     */
    public BrowserTab getNewestTab(boolean justOpened) {
        // The last entry is the tab created or shown most recently; the argument does not change
        // the result.
        return recentTabs.isEmpty() ? null : recentTabs.get(recentTabs.size() - 1);
    }

    /**
     * Page visibility broadcast: the shown web view is set active with true as the second argument
     * and every other tab's view with false, all using the same visibility value.
     */
    @Override
    public void notify(int channel, Object arg1, Object arg2) {
        if (channel == NotificationService.CHANNEL_PAGE) {
            // arg1 must be a non-null Boolean for this channel.
            boolean bShow = (Boolean) arg1;

            KWebView main = getCurrentWebView();
            if (main != null) {
                main.setActive(bShow, true);
            }
            for (int i = 0; i<tabs.size();i++) {
                if (i != currentIndex
                        && tabs.get(i) != null
                        && tabs.get(i).getCurrentWebView() != null) {
                    tabs.get(i).getCurrentWebView().setActive(bShow, false);
                }
            }
        }
    }

}
