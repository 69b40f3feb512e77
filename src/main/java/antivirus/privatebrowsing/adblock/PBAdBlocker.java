/*
 * Decides per request whether the browser blocks an ad URL, hides ad elements in pages, and counts
 * and reports what was blocked. Filter rules load asynchronously through LoadAdFilterTask, and an
 * atomic status tracks the load; shouldBlock and getSelectors start a load on first use. Matching
 * itself is handed to the controller's private-browsing stats object. Per-page progress lives in a
 * caller-owned AdblockState: the event handlers change its count, active flag and selectors list,
 * and showBlockedToast resets them. Hosts in a whitelist, seeded from WhiteListDb at construction,
 * are exempt from blocking and from element hiding.
 */
package antivirus.privatebrowsing.adblock;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.KApplication;
import com.galvano.browser.MainController;
import com.galvano.browser.eventbus.EventSubscriber;
import com.galvano.browser.eventbus.HideCssEvent;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.AdStatsReporter;
import com.galvano.browser.stats.StatsHelper;
import com.galvano.browser.ui.smart.widget.FiveStarDialog;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.view.ImageToast;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper;
import kk.cc.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;
import kk.cc.antivirus.privatebrowsing.event.BlockCountEvent;
import kk.cc.antivirus.privatebrowsing.event.BlockToastEvent;
import kk.cc.antivirus.privatebrowsing.event.PageHideEvent;

public class PBAdBlocker {
    private static final String LOG_TAG = PBAdBlocker.class.getSimpleName();

    /**
     * Status values stored in loadStatus; 0, the value set at construction, lies outside these and
     * means no load has been started.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadingStatus {
        int START_LOADING = 1;
        int LOADED = 2;
        int ERROR = 3;
    }

    private FiveStarDialog fiveStarDialog = null;

    private final MainController mainController;
    private final EventBus eventBus;
    private EventSubscriber eventSubscriber;
    private ImageToast toast;
    private final AtomicInteger loadStatus;
    private final ArrayList<String> whiteList;
    private final String listSeparator = ",";
    private final String hostFileName = "AD_BLOCK_HOST.txt";
    private WhiteListDb whiteListDb;

    private boolean fiveStarShown = false;

    public PBAdBlocker(MainController mainController) {
        // Starting at START_LOADING - 1 (0) makes isLoaded false and lets the first loadFilters
        // call pass its checks.
        this.loadStatus = new AtomicInteger(LoadingStatus.START_LOADING - 1);
        this.whiteList = new ArrayList<String>();
        this.mainController = mainController;
        this.eventBus = this.mainController.getEventBus();
        this.eventSubscriber = new EventSubscriber(this);
        // Bus registration goes through an EventSubscriber that wraps this instance rather than
        // registering this object directly.
        this.eventBus.register(eventSubscriber);
        this.toast = new ImageToast(this.mainController.getContext2());
        whiteListDb = WhiteListDb.getInstance();
        List<String> list = null;
        // A missing DB instance or a null list from it (database could not be opened) leaves the
        // whitelist empty instead of failing construction.
        if (whiteListDb != null) {
            list = whiteListDb.getWhiteList();
        }
        if (whiteList != null && list != null) {
            whiteList.addAll(list);
        }

    }

    public void postPageEvent(final String pageUrl, final int count, final WebView view, final AdblockState state) {
        eventBus.post(new PageHideEvent(pageUrl, count, view, state));
    }

    public void postToastEvent(final String pageUrl, final int count, final AdblockState state) {
        eventBus.post(new BlockToastEvent(pageUrl, count, state));
    }

    private Thread loadThread;

    /**
     * Synchronized so two callers cannot both pass the status checks and start two loads. A load
     * in progress is never restarted, and a finished load (LOADED or ERROR) is repeated only when
     * reload is true. Example: after an error isLoaded is true, so loadFilters(false) returns
     * without retrying.
     */
    public synchronized void loadFilters(final boolean reload) {
        if (getLoadStatus() == LoadingStatus.START_LOADING) {
            // Already loading, quit.
            if (DebugLog.debugEnabled) {
                DebugLog.log(LOG_TAG, "loadFilters: already loading");
            }
            return;
        }
        if (isLoaded()) {
            if (!reload) {
                if (DebugLog.debugEnabled) {
                    DebugLog.log(LOG_TAG, "loadFilters: already loaded");
                }
                return;
            }

            if (DebugLog.debugEnabled) {
                DebugLog.log(LOG_TAG, "loadFilters: reload");
            }
        }

        // The status is set before startLoad, so any caller arriving while the load runs returns
        // early at the first check.
        setLoadStatus(LoadingStatus.START_LOADING);
        LoadAdFilterTask.getInstance().startLoad(new LoadAdFilterTask.LoadCallback() {
            @Override
            public void onLoaded(AdBlockerHelper.RuleType ruleType) {
                loadThread = null;
                setLoadStatus(LoadingStatus.LOADED);

                if (DebugLog.debugEnabled) {
                    Toast.makeText(KApplication.getInstance().getApplicationContext(), "[DEBUG] Filter load finished", Toast.LENGTH_LONG).show();
                }

                // Test pages load only with debug logging on and only when the finished rule type
                // is the one AdBlockerHelper currently reports.
                if (DebugLog.debugEnabled && AdBlockerHelper.getRuleType() == ruleType) {
                    if (mainController != null) {
                        mainController.loadTestingWebs();
                    }
                }
            }

            @Override
            public void onLoadFailed(AdBlockerHelper.RuleType ruleType, String error) {
                loadThread = null;
                if (InterruptedException.class.isInstance(error)) {
                    setLoadStatus(0);
                    if (DebugLog.debugEnabled) {
                        Toast.makeText(KApplication.getInstance().getApplicationContext(), "[DEBUG] Filter load canceled", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // ERROR still counts as loaded in isLoaded, so later shouldBlock and
                    // getSelectors calls do not start another load.
                    setLoadStatus(LoadingStatus.ERROR);
                    if (DebugLog.debugEnabled) {
                        Toast.makeText(KApplication.getInstance().getApplicationContext(), "[DEBUG] Filter load error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * True for both LOADED and ERROR: it means the load attempt is over, not that rules are
     * available.
     */
    public boolean isLoaded() {
        return loadStatus.get() == LoadingStatus.LOADED || loadStatus.get() == LoadingStatus.ERROR;
    }

    private void setLoadStatus(@LoadingStatus int status) {
        loadStatus.set(status);
    }

    @LoadingStatus
    public int getLoadStatus() {
        return loadStatus.get();
    }

    /**
     * Checks run in this order: empty url, the page opt-out marker, whitelisted page host, then
     * the rule match. When filters are not loaded, the load is only started here, not awaited, and
     * matching continues in the same call.
     */
    public boolean shouldBlock(String url, String accept, String ref, String extraHeaders, AdblockState state) {
        if (!isLoaded()) {
            loadFilters(false);
        }

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // 页面地址带 hspart=xp 时不拦截
        if (state.url.contains("hspart=xp")) {
            if (DebugLog.debugEnabled) {
                DebugLog.log(LOG_TAG, "Ignore current page matching, url= " + state.url);
            }
            return false;
        }

        // 白名单内的页面不拦截
        Uri uri = null;
        if (!TextUtils.isEmpty(state.url)) {
            uri = Uri.parse(state.url);
        }
        // The whitelist is checked against the host of the page, not of the requested url, so
        // every request from a whitelisted page passes.
        if (uri != null && whiteList.contains(uri.getHost())) {
            if (DebugLog.debugEnabled) {
                DebugLog.log(LOG_TAG, "Ignore current page matching, url= " + state.url);
            }
            return false;
        }

        // When the caller supplies no referrer, the page url is passed in its place.
        final boolean shouldBlock = mainController.getPrivateBrowsingStats().shouldBlock(url, accept, ref == null ? state.url : ref, extraHeaders);
        if (shouldBlock) {
            // Counting happens in the BlockCountEvent handler; while the page is active the
            // blocked url is also kept in state.selectors, which hideAdElements, showBlockedToast
            // and countWeight read later.
            eventBus.post(new BlockCountEvent(url, state));
            if (state.active) {
                state.selectors.add(url);
            }
            return true;
        }
        return false;
    }

    public List<String> getSelectors(String host, String url) {
        if (!isLoaded()) {
            loadFilters(false);
        }

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        return mainController.getPrivateBrowsingStats().getSelectors(host, url);
    }

    public void onEventMainThread(final BlockCountEvent event) {
        final AdblockState state = event.getState();
        // Counts stop growing once they reach Byte.MAX_VALUE (127), and nothing is counted after
        // showBlockedToast clears state.active.
        if (state.count < Byte.MAX_VALUE && state.active) {
            ++state.count;
        }
    }

    public void onEventMainThread(final PageHideEvent event) {
        final AdblockState state = event.getState();
        // The limit is checked before adding, so a batch can push the total past 127: 120 plus 10
        // gives 130.
        if (state.count < Byte.MAX_VALUE && state.active) {
            state.count += event.getCount();
            hideAdElements(event.getView(), event.getUrl(), state);
        }
    }

    public void onEventMainThread(final BlockToastEvent event) {
        final AdblockState state = event.getState();
        if (state.count < Byte.MAX_VALUE && state.active) {
            state.count += event.getCount();
            showBlockedToast(event.getUrl(), state);
            // 上报广告屏蔽数量
            for (int i = 0; i < event.getCount(); i++) {
                AdStatsReporter.report("", 2, "", event.getUrl());
            }
        }
    }

    public void cancelToast(String url) {
        if (null != toast) {
            toast.cancel();
        }
    }

    /**
     * Adds one page's results to the lifetime adblock totals, only while adblock is switched on in
     * settings; a page with at least one block adds one filtered page.
     */
    private void reportStats(int totalAdBlocked, List<String> blockedList) {
        final BrowserSettingsModel browserSettings = BrowserSettingsModel.getInstance();
        if (browserSettings.isAdblockOpen()) {
            browserSettings.addAdblockTotal(totalAdBlocked);
            // Reduced time is capped per page: 10 blocks add 4, 2 blocks add 2.
            browserSettings.addAdblockReducedTime(clampCount(totalAdBlocked));
            browserSettings.addAdblockSavedData(countWeight(blockedList));
            if (totalAdBlocked > 0) {
                browserSettings.addAdblockFilteredPages(1);
            }
        }
    }

    private int countWeight(List<String> blockedList) {
        if (blockedList == null) {
            return 0;
        }

        int result = 0;
        for (String uri : blockedList) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (mimeType != null && mimeType.contains("image")) {
                result += 21;
            } else if ((mimeType != null && mimeType.contains("javascript"))
                    || (extension != null && extension.equals(""))) {
                result += 17;
            } else {
                result += 2;
            }
        }

        return result;
    }

    public void onEventMainThread(HideCssEvent event) {
        injectHideCss(event.getUrl(), event.getView(), event.getSelectors());
    }

    /**
     * Drops url from the pending list, then, unless the host is whitelisted, fetches element-hide
     * selectors for the page and injects them. With no selectors, whitelisted hosts included, the
     * toast path runs instead. Exceptions from selector lookup, injection or the toast are
     * swallowed so one page cannot break event handling.
     */
    private void hideAdElements(WebView view, String url, AdblockState state) {
        String host = Uri.parse(url).getHost();
        if (state.selectors.contains(url)) {
            state.selectors.remove(url);
        }
        if (shouldCheckHost(host) && host != null && mainController.isAdBlockEnabled()) {
            List<String> selectors = null;
            try {
                if (!isWhiteListed(host)) {
                    selectors = getSelectors(host, state.url);
                }
                if (selectors != null && !selectors.isEmpty()) {
                    injectHideCss(host, view, selectors);
                } else { // 屏蔽部分文件时弹toast
                    showBlockedToast(url, state);
                }
            } catch (Exception exception) {
                if (DebugLog.debugEnabled) {
                    DebugLog.log(LOG_TAG, "Get selector for domain fail, exception= " + exception);
                }
            }
        }
    }

    /**
     * Shows the toast only when something was counted, the url is the page itself or no blocked
     * URLs are pending, that url is the current url, and the browser is not paused. Stats
     * reporting and the state reset below run on every call, shown or not, so a page's state is
     * summed up once and then stops counting.
     */
    private void showBlockedToast(final String url, final AdblockState state) {
        if (state.count > 0 && (state.selectors.isEmpty() || url.equals(state.url))
                && url.equals(mainController.getCurrentUrl())
                && !mainController.isPaused()) {
            final BrowserSettingsModel browserSettings = BrowserSettingsModel.getInstance();
            // Singular text for exactly one block, plural otherwise; the count is formatted into
            // it.
            final int id = state.count == 1 ? R.string.adblock_toast : R.string.adblock_toast_plural;
            final String msg = String.format(mainController.getContext2().getResources().getString(id), state.count);
            if (browserSettings.isAdblockWidgetBubble()) {
                toast.setIconResource(R.drawable.adblock_icon);
                toast.setText(msg);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }

            final CommonPreferences preferences = CommonPreferences.getInstance(mainController.getContext2());
            final FiveStarDialog.DialogType dialogType = FiveStarDialog.DialogType.RATE_TYPE_ADBLOCK;
            preferences.updateFiveStarAdBlockNum(state.count);
            // The ad-block counter for the rating prompt is updated first, then a show is
            // scheduled with a delay of 1000.
            fiveStarShown = showFiveStarDialog(dialogType, 1000);
            StatsHelper.record(StatsHelper.blockEvent, 0, 0, state.count, url);
        }
        // reportStats receives state.selectors before it is cleared, so countWeight sees the
        // blocked URLs still pending.
        reportStats(state.count, state.selectors);

        // Clear state.
        state.active = false;
        state.count = 0;
        state.selectors.clear();
    }

    /**
     * Joins the selectors into one comma-separated CSS selector list, escapes it for a
     * single-quoted JS string, and loads a javascript: URL. The script appends a style hiding
     * those elements plus any .adblock element, then passes the number of matching nodes to a
     * page-side customAdblock object. Example: [".ad", "#banner"] becomes the rule ".ad,#banner,
     * .adblock { display: none !important }". Null or empty selectors inject nothing.
     */
    public static void injectHideCss(String host, WebView view, List<String> selectors) {
        if (selectors == null || selectors.isEmpty()) {
            return;
        }

        final String separator = ",";
        String output = TextUtils.join(separator, selectors);
        final String escapeJs = escapeJs(output);
        String js = "javascript:(function(){\n";

        // hide css
        js += "var style = document.createElement('style');\n";
        js += "style.type = 'text/css';\n";
        js += "style.innerHTML = '" + escapeJs + ", .adblock { display: none !important }';\n";
        js += "document.getElementsByTagName('head')[0].appendChild(style);";
        js += "})();";
        // send stats
        js += "(function(){\n"
                + "var nodes=document.querySelectorAll('" + escapeJs + "');\n"
                + "if(nodes) customAdblock.onElementHideMatched(document.location.href,nodes.length);\n"
                + "else customAdblock.onElementHideMatched(document.location.href,0);\n"
                + "}());\n";
        view.loadUrl(js);

        if (DebugLog.debugEnabled) {
            DebugLog.log(LOG_TAG, "Remove selectors: " + escapeJs);
        }
    }

    /**
     * Removes the host from both the in-memory list and the database; the database step is skipped
     * when no instance exists.
     */
    public void removeFromWhiteList(String host) {
        whiteList.remove(host);
        if (whiteListDb != null) {
            whiteListDb.removeHost(host);
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes take effect on blocking at once.
     */
    public List<String> getWhiteList() {
        return whiteList;
    }

    /**
     * whether the host is in the white list
     *
     * @param host
     * @return true: the host is in white list
     */
    public boolean isWhiteListed(String host) {
        return whiteList.contains(host);
    }

    /**
     * Returns true for any input, so this check in hideAdElements never filters a host out.
     */
    public boolean shouldCheckHost(String url) {
        return true;
    }

    /**
     * Turns on escaping of single quotes and forward slashes, which keeps the output safe inside
     * the single-quoted strings built in injectHideCss.
     */
    public static String escapeJs(String output) {
        return escape(output, true, true);
    }

    private static String escape(String str, boolean escapeSingleQuote,
                                 boolean escapeForwardSlash) {
        if (str == null) {
            return null;
        }
        try {
            // Twice the input length is only a starting capacity; StringWriter grows as needed.
            final StringWriter writer = new StringWriter(str.length() * 2);
            writeEscaped(writer, str, escapeSingleQuote, escapeForwardSlash);
            return writer.toString();
        } catch (final IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            return "";
        }
    }

    private static void writeEscaped(Writer w, String str,
                                     boolean escapeSingleQuote,
                                     boolean escapeForwardSlash) throws IOException {
        if (w == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }

        final int sz = str.length();
        for (int i = 0; i < sz; i++) {
            final char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff) {
                w.write("" + toUnicodeHex(ch));
            } else if (ch > 0xff) {
                w.write("" + toUnicodeHex(ch));
            } else if (ch > 0x7f) {
                w.write("" + toUnicodeHex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        w.write('\\');
                        w.write('b');
                        break;
                    case '\n':
                        w.write('\\');
                        w.write('n');
                        break;
                    case '\t':
                        w.write('\\');
                        w.write('t');
                        break;
                    case '\f':
                        w.write('\\');
                        w.write('f');
                        break;
                    case '\r':
                        w.write('\\');
                        w.write('r');
                        break;
                    default:
                        if (ch > 0xf) {
                            w.write("" + toUnicodeHex(ch));
                        } else {
                            w.write("" + toUnicodeHex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'':
                        if (escapeSingleQuote) {
                            w.write('\\');
                        }
                        w.write('\'');
                        break;
                    case '"':
                        w.write('\\');
                        w.write('"');
                        break;
                    case '\\':
                        w.write('\\');
                        w.write('\\');
                        break;
                    case '/':
                        if (escapeForwardSlash) {
                            w.write('\\');
                        }
                        w.write('/');
                        break;
                    default:
                        w.write(ch);
                        break;
                }
            }
        }
    }

    private static String toUnicodeHex(char ch) {
        // A fixed locale keeps the formatted escape independent of the device locale.
        return String.format(Locale.ENGLISH, "\\u%04X", (int) ch);
    }

    /**
     * Shows the rating dialog when the preferences allow it.
     */
    private boolean showFiveStarDialog(FiveStarDialog.DialogType dialogType, int delay) {
        // Returns true only when the preferences allow this dialog type and the new dialog's
        // shouldShow agrees. Before the old dialog is replaced, message 0 is removed from its
        // handler.
        final CommonPreferences preferences = CommonPreferences.getInstance(mainController.getContext2());
        boolean canShow = preferences.shouldShowDialog(dialogType);
        boolean shown = false;
        if (canShow) {
            if (fiveStarDialog != null) {
                fiveStarDialog.getHandler().removeMessages(0);
            }
            fiveStarDialog = new FiveStarDialog(mainController.getContext2(), dialogType);
            shown = fiveStarDialog.shouldShow();
            if (shown) {
                fiveStarDialog.scheduleShow(delay);
            }
        }
        return shown;
    }

    /**
     * Caps at 4; values of 4 or less, negatives included, pass unchanged.
     */
    private int clampCount(int count) {
        return count > 4 ? 4 : count;
    }
}
