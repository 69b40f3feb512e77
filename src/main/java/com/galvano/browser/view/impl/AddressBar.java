/*
 * Android address bar view that switches between a home-page look and a web-page look. One shared
 * ValueAnimator slides the favicon and hint text and fades the stop/refresh button between the two
 * looks. Tab callbacks from the tab controller deliver URL, title, state and progress. They are
 * first forwarded to this view's own listener list, then used to update the hint text and the
 * loading button. Theme drawables and colours come from AddressBarStyle, keyed by a style id built
 * from night mode and private browsing. A per-tab DownloadInfo map drives the download button and
 * its tip popup. Child views are looked up in onFinishInflate. The favicon exists only after the
 * web stub has been inflated.
 */
package com.galvano.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.ScrollBarAnimator;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.content.widget.text.UrlFormatter;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.InfoBarDismissedListener;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BookmarkFavorites;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.HomeMoreController;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.stats.ActionReporter;
import com.galvano.browser.stats.DownloadTracker;
import com.galvano.browser.stats.UsageMonitor;
import com.galvano.browser.theme.AddressBarStyle;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.LogHelper;
import com.galvano.browser.view.DownloadTipPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.chromium.base.ThreadUtils;

/**
 * Registers itself with NotificationService only while attached to a window. It becomes a
 * tab-state listener only when setTabControl is given a non-null controller.
 */
public class AddressBar extends FrameLayout implements View.OnClickListener,
        KTabController.IKTabStateChangedListener,
        InfoBarDismissedListener, NotificationService.Listener {
    /**
     * Start and end pairs read by AnimationUpdater on every frame; each animate method overwrites
     * all six values before starting slideAnimator, so only the current transition's values are
     * kept.
     */
    private AnimationValues animationValues;
    /**
     * One 0-to-1 animator reused for both directions; its listeners are cleared before each start,
     * and switchPageType cancels it if it is still running.
     */
    private ValueAnimator slideAnimator;
    /**
     * Created lazily by the first transition and reused afterwards.
     */
    private AnimationUpdater animationUpdater;

    /**
     * The ordinal of these values is passed as the trigger_point int in the smart-input bundle, so
     * reordering them changes the numbers sent.
     */
    public static enum TriggerPoint {
        CLICK_ADDRESS_BAR, SLIDEUP_HOME_KEY, CLICK_WIDGET
    };

    private MainController mainController;
    private Context context;
    private boolean nightMode;
    /**
     * Guards showStopRefreshButton and resetStopRefreshButton so each acts only when the loading
     * state actually changes.
     */
    private boolean loading = false;
    private boolean secureLock = false;
    /**
     * Set to -1 by resetToHomePage; setSecurityIcon ignores new values while on the home page.
     */
    private int securityResult;
    private View addressInputBar;
    private TextView addressHint;
    private ImageView stopRefreshButton;
    private ImageView downloadIcon;
    private View compositeGroup;
    private String url;
    private String title;
    private KTabController tabController;
    /**
     * Download state per tab, keyed by the tab object; this class adds and updates entries, and
     * getTabMap exposes the live map.
     */
    private Map<BrowserTab, DownloadInfo> tabSettings = new HashMap<BrowserTab, DownloadInfo>();
    private DownloadTipPopup downloadTipsPopup = new DownloadTipPopup(this);

    private boolean privateBrowsing;
    private boolean animationCancelled = false;
    /**
     * Stays null until inflateWebStub runs, and favIcon stays null with it, which is why favIcon
     * is null-checked throughout.
     */
    private View webStubView = null;
    private ImageView favIcon;
    private MainController.PageType pageType = MainController.PageType.None;
    /**
     * True from the moment a slide animation starts until its end listener runs; while true,
     * showSafeIcon defers its work.
     */
    private boolean favIconVisible = true;
    /**
     * Set when showSafeIcon had to defer; the end listener of the next slide animation replays the
     * deferred call.
     */
    private boolean pendingSafeIcon = false;
    /**
     * Receives every tab callback before this view reacts; iteration is synchronized on the list
     * itself.
     */
    private List<KTabController.IKTabStateChangedListener> listeners = new ArrayList<KTabController.IKTabStateChangedListener>();

    // add for multi win
    private View urlScanView;
    private LinearLayout multiTabsView;
    private LinearLayout moreButton;
    private TextView tabsCountText;
    /**
     * Pixel dimensions read in initViews; setTabCount picks one of them by the number of digits in
     * the count.
     */
    private float singleDigitTextSize, doubleDigitTextSize;
    // end add for multi win
    private int tabsPaddingTop;
    private int tabsPaddingRight;

    /**
     * Forwards the index chosen in the more menu to the controller as command 21.
     */
    private HomeMoreController.ChoiceChangeListener choiceListener = new HomeMoreController.ChoiceChangeListener() {
        @Override
        public void onSelect(int which) {
            BrowserActivity.getInstance().getController()
                    .sendCommand(21, Integer.valueOf(which));
        }
    };

    /**
     * Only stores the context; views are looked up and wired later, in onFinishInflate.
     */
    public AddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * 从布局文件中初始化View，并设置处理函数
     */
    private void initViews() {
        // 滑动动画初始值决策
        animationValues = new AnimationValues();
        // The animator only produces a 0-to-1 fraction, eased by the interpolator;
        // AnimationUpdater maps that fraction onto animationValues.
        slideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // 获取地址输入框内容
        addressInputBar = findViewById(R.id.address_input_bar);
        addressHint = (TextView) findViewById(R.id.address_bar_hint);
        addressHint.setOnClickListener(this);

        // 刷新停止按钮
        compositeGroup = findViewById(R.id.composite_group);
        stopRefreshButton = (ImageView) findViewById(R.id.stop_refresh_btn);
        stopRefreshButton.setOnClickListener(this);

        // 下载按钮
        downloadLayout = (LinearLayout) findViewById(R.id.address_bar_download);
        downloadIcon = (ImageView) findViewById(R.id.address_bar_download_icon);

        // Night mode is read before the first theme is applied so the initial drawables match it.
        // privateBrowsing is still false at this point, so the next call reapplies the theme with
        // the incognito setting.
        nightMode = BrowserSettingsModel.getInstance().isNightMode();
        refreshAddressBarStyle();
        setIsPrivateBrowsing(BrowserSettingsModel.getInstance()
                .isIncognitoMode());

        // add for multi win
        urlScanView = findViewById(R.id.address_bar_url_scan_view);

        // 多窗口布局
        multiTabsView = (LinearLayout) findViewById(R.id.address_bar_multi_tabs);
        multiTabsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tabs button sends command 7 with no arguments.
                BrowserActivity.getInstance().getController()
                        .sendCommand(7, new Object[0]);
            }
        });
        tabsCountText = (TextView) findViewById(R.id.addrbar_tabs_count);
        // Starts from the global tab count; later changes arrive through setTabCount.
        tabsCountText.setText(String.valueOf(TabEnvironment.getTabCount()));

        Resources resources = context.getResources();
        singleDigitTextSize = resources
                .getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_single_digit);
        doubleDigitTextSize = resources
                .getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_double_digit);
        tabsPaddingTop = tabsCountText.getPaddingTop();
        tabsPaddingRight = tabsCountText.getPaddingRight();
        tabsPaddingTop += 8;
        tabsPaddingRight += 10;
        // 更多按钮
        moreButton = (LinearLayout) findViewById(R.id.address_bar_more);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects four parallel arrays of icons, enabled flags, titles and checked flags.
                // It then shows the menu anchored at moreButton, shifted 0 px horizontally and -10
                // px vertically.
                int[] menuIcons = BrowserActivity.getInstance().getController()
                        .getToolbarMenuIcons();
                boolean[] menuEnabledStates = BrowserActivity.getInstance()
                        .getController().getToolbarMenuEnabled();
                int[] menuTitles = BrowserActivity.getInstance().getController()
                        .getMenuItems();
                boolean[] menuCheckedStates = BrowserActivity.getInstance()
                        .getController().getMenuItemsEnabled();
                HomeMoreController.show(AddressBar.this.getContext(), menuIcons,
                        menuEnabledStates, menuTitles, menuCheckedStates,
                        choiceListener, moreButton, 0, -10);
            }
        });
    }

    /**
     * Sizing depends on the digit count. For example, 5 gives "5" and the single-digit size, 12
     * gives the double-digit size, and 100 matches neither branch, so only the text changes while
     * the size and padding stay as last set.
     */
    public void setTabCount(int count) {
        String countString = String.valueOf(count);
        if (countString.length() == 1) {
            tabsCountText.setTextSize(singleDigitTextSize);
            tabsCountText.setPadding(tabsCountText.getPaddingLeft(),
                    tabsPaddingTop, tabsPaddingRight,
                    tabsCountText.getPaddingBottom());
        } else if (countString.length() == 2) {
            tabsCountText.setTextSize(doubleDigitTextSize);
            tabsCountText.setPadding(tabsCountText.getPaddingLeft(),
                    tabsPaddingTop, tabsPaddingRight,
                    tabsCountText.getPaddingBottom());
        }
        tabsCountText.setText(countString);
    }

    public boolean isDownloadLayoutVisible() {
        // Reports whether the download area is currently VISIBLE; INVISIBLE and GONE both count as
        // hidden.
        return downloadLayout.getVisibility() == View.VISIBLE ? true : false;
    }

    public void setAddressBarDownloadLayoutVisibility(int visibility) {
        downloadLayout.setVisibility(visibility);
    }

    /**
     * Acts only while the icon is visible. The icon follows the current tab's downloadable flag:
     * the normal drawable when the flag is true or no entry exists, the grey one otherwise.
     */
    public void setAddressBarDownloadButtonNightMode(boolean nightMode) {
        if (this.downloadIcon != null
                && this.downloadIcon.getVisibility() == VISIBLE) {
            boolean flag = true;
            MainController mainController = BrowserActivity.getInstance()
                    .getController();
            if (mainController != null) {
                BrowserTab currentTab = mainController.getTabController()
                        .getCurrentTab();
                DownloadInfo settings = tabSettings.get(currentTab);
                if (settings != null) {
                    flag = settings.isDownloadable();
                }
            }
            if (nightMode
                    || BrowserSettingsModel.getInstance().isIncognitoMode()) {
                if (flag) {
                    this.downloadIcon
                            .setImageResource(R.drawable.download_icon_addressbar);
                } else {
                    this.downloadIcon
                            .setImageResource(R.drawable.download_icon_addressbar_grey);
                }
            } else {
                if (flag) {
                    this.downloadIcon
                            .setImageResource(R.drawable.download_icon_addressbar);
                } else {
                    this.downloadIcon
                            .setImageResource(R.drawable.download_icon_addressbar_grey);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // initViews needs the inflated children, so it runs here rather than in the constructor.
        initViews();
    }

    private void refreshSecurityBg() {
        setSecurityBg(this.securityResult);
    }

    /**
     * Runs only once, while webStubView is null. If inflation throws, it logs and kills the app's
     * own process. Otherwise it wires the favicon click and reapplies the theme.
     */
    private void inflateWebStub() {
        if (this.webStubView == null) {
            try {
                ViewStub stub = (ViewStub) findViewById(R.id.common_addressbar_web_stub);
                this.webStubView = stub.inflate();
            } catch (Exception e) {
                DebugLog.log("initAddressWebStub", e.toString());
                Process.killProcess(Process.myPid());
            }
            this.favIcon = ((ImageView) this.webStubView
                    .findViewById(R.id.fav_icon));
            this.favIcon.setOnClickListener(this);
            setSecurityBg(this.securityResult);
        }
    }

    /**
     * Cancels a running slide first and sets animationCancelled, so that the next setDisplayUrl
     * after the animator stops snaps the hint back to the favicon margin. pageType still holds the
     * old type until the end of this method, which is what the inner switches compare against.
     */
    public void switchPageType(MainController.PageType pageType,
                               boolean animated) {
        if ((slideAnimator != null) && (slideAnimator.isRunning())) {
            slideAnimator.cancel();
            animationCancelled = true;
        }
        switch (pageType) {
            case WebPage:
                setVisibility(VISIBLE);
                if (animated) {
                    switch (this.pageType) {
                        case HomePage:
                            animateToWebPage();
                            break;
                        default:
                            break;
                    }
                    // This early return skips the hint reset and stub inflation below;
                    // animateToWebPage inflates the stub itself.
                    this.pageType = pageType;
                    return;
                }
                addressHint.setTranslationX(0.0f);
                inflateWebStub();
                break;
            case HomePage:
                // The bar is hidden only when the controller exists and reports that it is not
                // showing a web page.
                if (mainController != null && !mainController.isWebPage()) {
                    setVisibility(GONE);
                }
                resetToHomePage();
                addressHint.setTranslationX(0.0f);
                if (animated) {
                    switch (this.pageType) {
                        case WebPage:
                            animateToHomePage();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        this.pageType = pageType;
    }

    private void animateToWebPage() {
        Resources res = getContext().getResources();
        // defaultOffset is the favicon's slide distance. startOffsetB becomes the hint's final
        // translation, for example leftMargin 12 plus a 24 px favicon width gives 36 px when the
        // favicon is visible, or just 12 px when it is not.
        float defaultOffset = res.getDimensionPixelSize(R.dimen.address_icon_width);
        float startOffsetB = defaultOffset;
        inflateWebStub();
        if (this.favIcon != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            if (this.favIcon.getVisibility() == VISIBLE) {
                startOffsetB = lp.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            } else {
                startOffsetB = lp.leftMargin;
            }
        }

// 起始
        animationValues.startOffsetA = (-defaultOffset);
        animationValues.endOffsetA = 0.0f;

        animationValues.startOffsetB = 0.0f;
        animationValues.endOffsetB = startOffsetB;

        animationValues.startAlpha = 0.0f;
        animationValues.endAlpha = 1.0f;

        // The stub is already inflated here, so this call does nothing.
        inflateWebStub();
        stopRefreshButton.setVisibility(VISIBLE);
// 动画更新器
        if (animationUpdater == null) {
            animationUpdater = new AnimationUpdater();
        }
// 动画完成选项
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                favIconVisible = false;
                if (pendingSafeIcon) {
                    showSafeIcon();
                    pendingSafeIcon = false;
                }
                setSecurityIcon(securityResult);
                applyAnimationFrame(1 - 0.0f, 0.0f, addressHint.getTranslationX());
            }
        };
// 摆放动画
        slideAnimator.setDuration(266L);
        // Clearing old listeners keeps the previous transition's end callback from running after
        // this one.
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();

        slideAnimator.addUpdateListener(animationUpdater);
        slideAnimator.addListener(listener);

        slideAnimator.start();

        // Set after start so that showSafeIcon calls arriving during the slide are deferred to the
        // end listener.
        favIconVisible = true;
    }

    /**
     * Reverse of animateToWebPage: the favicon slides out to -defaultOffset, the hint returns to 0
     * and the button fades out.
     */
    private void animateToHomePage() {
        Resources res = getContext().getResources();
        float defaultOffset = res.getDimensionPixelSize(R.dimen.address_icon_width);
        float startOffsetB = defaultOffset;
        if (this.favIcon != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.favIcon.getLayoutParams();
            if (this.favIcon.getVisibility() == VISIBLE) {
                startOffsetB = lp.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            } else {
                startOffsetB = lp.leftMargin;
            }
        }
// 起始
        animationValues.startOffsetA = 0.0f;
        animationValues.endOffsetA = -defaultOffset;

        animationValues.startOffsetB = startOffsetB;
        animationValues.endOffsetB = 0.0f;

        animationValues.startAlpha = 1.0f;
        animationValues.endAlpha = 0.0f;

// 动画更新器
        if (animationUpdater == null) {
            animationUpdater = new AnimationUpdater();
        }
// 动画完成选项
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (favIcon != null) {
                    favIcon.setVisibility(GONE);
                }
                stopRefreshButton.setVisibility(GONE);
                addressHint.setText(R.string.inputorsearch);
                // Night mode gives style 256, otherwise private browsing gives 1, otherwise 0.
                int styleId = AddressBar.this.nightMode ? 256 : AddressBar.this.privateBrowsing ? 1 : 0;
                setBackgroundResource(AddressBarStyle.getResource(styleId,3));

                favIconVisible = false;
                if (pendingSafeIcon) {
                    showSafeIcon();
                    pendingSafeIcon = false;
                }
                if (mainController != null) {
                    // The mask is made visible before the slide starts and hidden again here when
                    // the slide finishes.
                    mainController.setAddressBarMaskVisibility(INVISIBLE);
                }
            }
        };
// 摆放动画
        if (mainController != null) {
            mainController.setAddressBarMaskVisibility(VISIBLE);
        }

        slideAnimator.setDuration(266L);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();

        slideAnimator.addUpdateListener(animationUpdater);
        slideAnimator.addListener(listener);

        slideAnimator.start();

        favIconVisible = true;
    }

    @Override
    public void onClick(View v) {
        BrowserTab.dismissSavePasswordOnUiThread();
        switch (v.getId()) {
            case R.id.address_bar_hint:
                UsageMonitor.reportAddressBarAction((byte) 1, (byte) 1);
                showContextMenu(TriggerPoint.CLICK_ADDRESS_BAR.ordinal());
                ActionReporter.report((byte) 10);
                break;
            case R.id.stop_refresh_btn:
                if (this.loading) {
                    BrowserActivity.getInstance().getController()
                            .sendCommand(1, new Object[0]);
                } else {
                    BrowserActivity
                            .getInstance()
                            .getController()
                            .sendCommand(2,
                                    new Object[] {});

                    HashMap<String, String> map = new HashMap<>();
                    map.put("action", "8");
                    map.put("engine", "0");

                    StatsReporter.report("xpbrowser_browsing_search", map);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Packs the page and clipboard state into a Bundle for the smart input page. Returns early
     * when there is no activity instance.
     */
    public void showContextMenu(int triggerPoint) {
        if (BrowserActivity.getInstance() == null) {
            return;
        }

        Bundle bundle = new Bundle();

// Content to copy
        if (pageType == MainController.PageType.WebPage) {
            // A null URL becomes "", so url_to_copy is omitted but display_url is still set; a
            // clipboard URL below can overwrite display_url.
            String urlToCopy = url == null ? "" : url;
            if (!urlToCopy.isEmpty()) {
                bundle.putString("url_to_copy", urlToCopy);
            }
            bundle.putString("display_url", urlToCopy);

// Bookmark state
            bundle.putBoolean("in_bookmark",
                    BookmarkFavorites.getInstance(context).isCurrentPageBookmarked());
        }

// Content to paste
        if (!ClipboardUtils
                .isClipboardEmpty(BrowserActivity
                        .getInstance())) {
            String clipboardContent = ClipboardUtils.getClipboardText(BrowserActivity.getInstance());
            if (clipboardContent != null) {
// Validate the clipboard content.
                Matcher matcher = Patterns.WEB_URL
                        .matcher(clipboardContent);
                // Only the first web-URL match is used, for example "see example.com now" yields
                // "example.com". Text without a match is passed as content_to_copy instead. The
                // clipboard is cleared in both branches after it has been read.
                if (matcher.find()) {
                    String viewUrlContent = matcher.group();
                    bundle.putString("display_url", viewUrlContent);
                    bundle.putString("url_to_paste", viewUrlContent);
                    ClipboardUtils
                            .clearClipboard(BrowserActivity
                                    .getInstance());
                } else {
                    bundle.putString("content_to_copy", clipboardContent);
                    ClipboardUtils
                            .clearClipboard(BrowserActivity
                                    .getInstance());
                }
            }
        }
        bundle.putBoolean("is_homepage",
                pageType == MainController.PageType.HomePage);
        bundle.putInt("security_result", securityResult);
        bundle.putBoolean("is_private", privateBrowsing);
        bundle.putBoolean("is_night_mode", nightMode);
        bundle.putInt("trigger_point", triggerPoint);

        BrowserActivity
                .getInstance()
                .getController()
                .showSmartInputPage(bundle);
    }

    /**
     * Does nothing unless loading. Because loading was just cleared, the ternary picks resource
     * slot 8.
     */
    private void resetStopRefreshButton() {
        if (!this.loading) {
            return;
        }
        this.loading = false;

        int styleId = this.nightMode ? 256 : 0;

        this.stopRefreshButton.setImageResource(AddressBarStyle.getResource(styleId, this.loading ? 7 : 8));
    }

    /**
     * Sets loading before refreshing the theme, so both applyTheme and the icon update pick slot
     * 7.
     */
    private void showStopRefreshButton() {
        if (this.loading) {
            return;
        }
        this.loading = true;

        refreshSecurityBg();

        int styleId = this.nightMode ? 256 : 0;

        this.stopRefreshButton.setImageResource(AddressBarStyle.getResource(styleId, this.loading ? 7 : 8));
    }

    public void setHint(String hint) {
        if (this.addressHint != null) {
            this.addressHint.setText(hint);
        }
    }

    /**
     * Ignored on the home page. The hint shows this.title, or this.url as it was before this call
     * when the title is empty. Only after that is value stored as the URL.
     */
    public void setDisplayTitle(String value) {
        if (this.pageType == MainController.PageType.HomePage) {
            return;
        }
        inflateWebStub();
        String previousDisplayTitle = UrlFormatter.formatDisplayText(this
                .addressHint.getText().toString());

        String newTitle = this.title;

        if ((previousDisplayTitle == null)
                || (previousDisplayTitle.length() == 0)
                || ((newTitle != null) && (!(newTitle
                .equalsIgnoreCase(previousDisplayTitle))))) {
            this.addressHint.setText(TextUtils.isEmpty(this.title) ? this.url
                    : this.title);
        }

        this.addressHint
                .setText(TextUtils.isEmpty(this.title) ? this.url : this.title);
        this.url = value;
    }

    public void setDisplayUrl(String value) {
        if (this.pageType == MainController.PageType.HomePage) {
            return;
        }
        // Runs only once the animator has stopped after a cancellation; it snaps the hint to the
        // favicon margin, and the flag is cleared so this happens once.
        if ((!this.slideAnimator.isRunning()) && this.animationCancelled) {
            this.animationCancelled = false;
            resetHintTranslation();
        }
        if (value == null) {
            this.url = "about:blank";
        } else {
            this.url = EntityStore.normalizeUrl(value);
        }
        if ((value != null) && (!value.equalsIgnoreCase("__title_bar_loading__"))
                && (this.addressHint != null)) {
            this.addressHint.setText(value);
        }
        if ((value != null) && (value.length() > 0) && (value.startsWith("https://"))) {
            showSafeIcon();
        }
    }

    public String getUrl() {
        return this.url;
    }

    public String getTitle() {
        // The internal loading marker is hidden from callers as an empty string.
        if ((!TextUtils.isEmpty(this.title)) && (this.title.equalsIgnoreCase("__title_bar_loading__"))) {
            return "";
        }
        return this.title;
    }

    public void setTabControl(KTabController tabControl) {
        this.tabController = tabControl;
        if (tabControl != null) {
            tabControl.addStateListener(this);
        }
    }

    @Override
    public void onStateChanged(int state) {
        notifyPageListeners(state);
        handleLoadProgress(state);
    }

    @Override
    public void onProgressChanged(int progress) {
        notifyProgressListeners(progress);
        if (handleLoadProgress(progress)) {
           return;
        }
        showStopRefreshButton();
    }

    @Override
    public void onFaviconChanged(Bitmap icon) {
        notifyFavIconListeners(icon);
    }

    @Override
    public void onUrlChanged(String url, String title) {
        notifyTitleListeners(url, title);
        if (url == null) {
            return;
        }

        if (TextUtils.isEmpty(title)) {
            if ((this.title != null) && (this.title
                    .equalsIgnoreCase("__title_bar_loading__"))) {
                title = this.title;
            } else {
                this.title = this.context.getResources()
                        .getText(R.string.title_bar_loading).toString();
            }

        } else {
            this.title = title.equalsIgnoreCase("__title_bar_loading__") ? url : title;
        }

// Update display
        if ((title == null) || (title.equalsIgnoreCase("__title_bar_loading__"))) {
            setDisplayUrl(url);
        } else {
            setDisplayTitle(url);
        }
        setLockIconVisible(URLUtil.isHttpsUrl(url));
    }

    /**
     * secureLock also decides whether applyAnimationFrame fades the favicon. The security icon is
     * refreshed only when fraud prevention is off.
     */
    private void setLockIconVisible(boolean isSecure) {
        this.secureLock = isSecure;
        if (!(BrowserSettingsModel.getInstance()
                .isFraudPrevention())) {
            setSecurityIcon(this.securityResult);
        }
    }

    /**
     * Applies one animation frame: button alpha, favicon and hint translations, and favicon alpha
     * only when the page is marked secure.
     */
    private void applyAnimationFrame(float alpha, float offsetA, float offsetB) {
        this.stopRefreshButton.setAlpha(alpha);
        if (favIcon != null)
            favIcon.setTranslationX(offsetA);
        addressHint.setTranslationX(offsetB);
        if ((!(secureLock)) || (favIcon == null)) return;
        this.favIcon.setAlpha(alpha);
    }

    public void setIsPrivateBrowsing(boolean value) {
        this.privateBrowsing = value;
        setSecurityBg(this.securityResult);
    }

    public void setSecurityIcon(int result) {
        if (this.pageType == MainController.PageType.HomePage) {
            return;
        }
        this.securityResult = result;
    }

    /**
     * Reapplies the current theme while keeping the hint at its present translation.
     */
    private void setSecurityBg(int result) {
        applyTheme(getAddressBarStyle(), (int) addressHint.getTranslationX());
    }

    /**
     * On the home page the hint is reset to offset 0; otherwise its current translation is kept.
     */
    private void refreshAddressBarStyle() {
        int style = getAddressBarStyle();
        int hintOffset = (int) addressHint.getTranslationX();
        applyTheme(style, (this.pageType == MainController.PageType.HomePage) ? 0 : hintOffset);
    }

    /**
     * The favicon is reset to fully opaque but GONE, and the hint is placed at the favicon's left
     * margin. The theme is reapplied only once the web stub exists.
     */
    public void resetToHomePage() {
        this.securityResult = -1;
        if (this.favIcon != null) {
            this.favIcon.setAlpha(1.0f);
            this.favIcon.setVisibility(GONE);
            applyTheme(computeAddressBarStyle(),
                    (((FrameLayout.LayoutParams) this.favIcon
                            .getLayoutParams()).leftMargin));
        }
    }

    /**
     * Shows the icon immediately only when the favicon exists and no slide is running. Otherwise,
     * including when the favicon is still null, it marks the icon pending for the next animation's
     * end listener.
     */
    private void showSafeIcon() {
        if ((this.favIcon != null) && (!(this.favIconVisible))) {
            this.favIcon.setAlpha(1.0f);
            this.favIcon.setVisibility(VISIBLE);
            this.favIcon.setImageResource(R.drawable.safe);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.favIcon
                    .getLayoutParams();
            int offsetX = getResources().getDimensionPixelSize(
                    R.dimen.address_fav_icon_width)
                    + lp.leftMargin;
            applyTheme(computeAddressBarStyle(), offsetX);
        } else {
            this.pendingSafeIcon = true;
        }
    }

    /**
     * Applies all themed resources for one style id at once: slots 4, 3 and 4 for backgrounds, 5
     * for text colour, and 7 or 8 for the button depending on loading.
     */
    void applyTheme(int styleId, int hintOffset) {
        this.compositeGroup.setBackgroundResource(AddressBarStyle
                .getResource(styleId, 4));
        setBackgroundResource(AddressBarStyle.getResource(styleId, 3));
        this.addressInputBar.setBackgroundResource(AddressBarStyle.getResource(
                styleId, 4));
        this.addressHint.setTranslationX(hintOffset);
        this.addressHint.setTextColor(getResources().getColor(
                AddressBarStyle.getResource(styleId, 5)));
        this.stopRefreshButton
                .setImageResource(AddressBarStyle.getResource(styleId, this.loading ? 7 : 8));
    }

    /**
     * Returns early when the favicon or hint is missing.
     */
    private void resetHintTranslation() {
        if ((this.favIcon == null) || (this.addressHint == null)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.favIcon
                .getLayoutParams();
        this.addressHint.setTranslationX(lp.leftMargin);
    }

    /**
     * Returns true when the value was fully handled here. On the home page any value below 100
     * clears loading. On a web page, 100 enters and then leaves the loading state, which refreshes
     * the theme and leaves the refresh icon.
     */
    private boolean handleLoadProgress(int progress) {
        if (this.pageType == MainController.PageType.HomePage) {
            if (progress < 100) {
                resetStopRefreshButton();
            }
            return true;
        }

        if (progress == 100) {
            showStopRefreshButton();
            resetStopRefreshButton();
            return true;
        }

        return false;
    }

    /**
     * Each notify method walks the shared listener list under its lock, in insertion order.
     */
    private void notifyProgressListeners(int progress) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (KTabController.IKTabStateChangedListener listener : AddressBar.this.listeners) {
                listener.onProgressChanged(progress);
            }
        }
    }

    /**
     * Carries the tab state value even though the parameter is named progress.
     */
    private void notifyPageListeners(int progress) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (KTabController.IKTabStateChangedListener listener : AddressBar.this.listeners) {
                listener.onStateChanged(progress);
            }
        }
    }

    private void notifyFavIconListeners(Bitmap icon) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (KTabController.IKTabStateChangedListener listener : AddressBar.this.listeners) {
                listener.onFaviconChanged(icon);
            }
        }
    }

    private void notifyTitleListeners(String url, String title) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (KTabController.IKTabStateChangedListener listener : AddressBar.this.listeners) {
                listener.onUrlChanged(url, title);
            }
        }
    }

    @Override
    public void onInfoBarDismissed(InfoBar bar) {
        if (this.tabController.getCurrentTab() == null) {
            return;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration is paired with onDetachedFromWindow, so the listener is held only while the
        // view is attached.
        super.onAttachedToWindow();
        registerNotifications();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNotifications();
    }

    private void registerNotifications() {
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_PAGE, this);
    }

    private void unregisterNotifications() {
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_PAGE, this);
    }

    /**
     * On the page channel, value1 must be a Boolean holding the new night-mode flag; the theme is
     * refreshed with it.
     */
    @Override
    public void notify(int channel, Object value1, Object value2) {
        if (channel == NotificationService.CHANNEL_PAGE) {
            this.nightMode = ((Boolean) value1).booleanValue();
            refreshAddressBarStyle();
        }
    }

    private int getAddressBarStyle() {
        return computeAddressBarStyle();
    }

    /**
     * Night mode takes priority: night gives 256 even in private browsing, private alone gives 1,
     * and neither gives 0.
     */
    private int computeAddressBarStyle() {
        return (this.nightMode ? 256
                : this.privateBrowsing ? 1 : 0);
    }

    /**
     * A holds the favicon translation, B the hint translation, and alpha the button alpha (and the
     * favicon alpha when secure).
     */
    private class AnimationValues {
        float startOffsetA, endOffsetA;

        float startOffsetB, endOffsetB;

        float startAlpha, endAlpha;
    }

    /**
     * Interpolates each pair linearly by the eased fraction. For example, going home to web with
     * defaultOffset 40 and endOffsetB 36 at fraction 0.5 gives favicon -20, hint 18 and alpha 0.5.
     */
    private class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
        AnimationUpdater() {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float deltaA = (animationValues.endOffsetA - animationValues.startOffsetA);
            float deltaB = (animationValues.endOffsetB - animationValues.startOffsetB);
            float deltaAlpha = (animationValues.endAlpha - animationValues.startAlpha);
            float fraction = animation.getAnimatedFraction();
            float offsetA = animationValues.startOffsetA + deltaA * fraction;
            float offsetB = animationValues.startOffsetB + deltaB * fraction;
            float alpha = animationValues.startAlpha + deltaAlpha * fraction;
            applyAnimationFrame(alpha, offsetA, offsetB);
            invalidate();
        }
    }
    /**
     * 以下为下载功能
     */
    public interface OnPreDownloadTipsClickListener {
        /**
         * Called by the tip popup when its tip is tapped.
         */
        void onTipsClick();
    }

    private LinearLayout downloadLayout;

    public static interface OnAddressBarClickListener {
        public void onGoClick();
        public void onCancelClick();
    }
    /*
    * 更新下载按钮
    * tab: 对应的tab
    * mode: 为1时自动弹出下载提示
    * */
    public void updateDownloadButton(BrowserTab tab, final int mode) {
        DownloadInfo settings = tabSettings.get(tab);
        if (settings == null) {
            return;
        }
// 是否可以下载
        final boolean needShowDownload = settings.isDownloadable();
        final DownloadInfo info = settings;
        if (settings.isButtonVisible()) {
            downloadLayout.setVisibility(View.VISIBLE);
        } else {
            downloadLayout.setVisibility(View.GONE);
        }
        if (needShowDownload) {
            downloadIcon.setImageResource(R.drawable.download_icon_addressbar);
            if (BrowserSettingsModel.getInstance().isIncognitoMode()
                    || BrowserSettingsModel.getInstance().isNightMode()) {
                downloadIcon.setImageResource(R.drawable.download_icon_addressbar);
            }
        } else {
            downloadIcon.setImageResource(R.drawable.download_icon_addressbar_grey);
            if (BrowserSettingsModel.getInstance().isIncognitoMode()
                    || BrowserSettingsModel.getInstance().isNightMode()) {
                downloadIcon.setImageResource(R.drawable.download_icon_addressbar_grey);
            }
        }
        if (isShown()) {
// 当前tab 是否可以下载
            if (needShowDownload) {
// 如果BrowserSettingsModel 提示为true
// 提示弹框
                if (mode == 1 && !BrowserSettingsModel.getInstance().isFullScreen()) {
                    this.downloadLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BrowserSettingsModel.getInstance()
                                    .isDownloadVideoTip()) {
                                showDownloadTipsPopup(info, 1);
                                DownloadTracker.report(DownloadTracker.TIPS_SHOWN);
                            }
                        }
                    });
                }
                this.downloadLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BrowserActivity.getInstance().getController().openInDownloader("sniffer",
                                null, info.getUrl(), null,
                                info.getMimeType(), info.getContentDisposition(),
                                info.getSize(), null);
                        DownloadTracker.report(DownloadTracker.DOWNLOAD_CLICKED);
                    }
                });
            } else {
                this.downloadLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDownloadTipsPopup(info, 2);
                        DownloadTracker.report(DownloadTracker.TIPS_CLICKED);
                    }
                });
            }
        } else if (needShowDownload) {
            showDownloadPromptDelayed(info);
            this.downloadLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserActivity.getInstance().getController().openInDownloader("sniffer",
                            null, info.getUrl(), null,
                            info.getMimeType(), info.getContentDisposition(),
                            info.getSize(), null);
                    DownloadTracker.report(DownloadTracker.DOWNLOAD_CLICKED);
                }
            });
        } else {
            this.downloadLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDownloadTipsPopup(info, 2);
                    DownloadTracker.report(DownloadTracker.TIPS_CLICKED);
                }
            });
        }
    }

    /**
     * Skipped in full screen. Otherwise it reveals the bars and, 300 ms later, shows tip mode 1 if
     * the tip setting is still on.
     */
    private void showDownloadPromptDelayed(DownloadInfo downloadInfo) {
        if (!BrowserSettingsModel.getInstance().isFullScreen()) {
            ( BrowserActivity.getInstance().getController().getFullScreenStatus().getScrollBarAnimator())
                    .animateTo(ScrollBarAnimator.BarState.Visible, true);
            final DownloadInfo info = downloadInfo;
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BrowserSettingsModel.getInstance()
                            .isDownloadVideoTip()) {
                        showDownloadTipsPopup(info, 1);
                        DownloadTracker.report(DownloadTracker.TIPS_SHOWN);
                    }
                }
            }, 300L);
        }
    }

    /**
     * A tap on the tip opens the downloader only for a non-empty http or https URL. The popup is
     * scheduled to close after 6000 ms. Mode 1 also sets the tip text to the derived file name
     * plus the size label.
     */
    private void showDownloadTipsPopup(final DownloadInfo downloadInfo,
                                       int mode) {
        this.downloadTipsPopup.show(this.downloadLayout, mode,
                new OnPreDownloadTipsClickListener() {
                    @Override
                    public void onTipsClick() {
                        if ((downloadInfo == null)
                                || (TextUtils.isEmpty(downloadInfo.getUrl()))
                                || (!(isHttpUri(Uri.parse(downloadInfo
                                .getUrl()))))) {
                            return;
                        }
                        BrowserActivity.getInstance().getController().openInDownloader("sniffer", null, downloadInfo.getUrl(),
                                null, downloadInfo.getMimeType(),
                                downloadInfo.getContentDisposition(),
                                downloadInfo.getSize(), null);
                    }
                });

        this.downloadTipsPopup.scheduleDismiss(6000L);
        if (mode == 1) {
            String str = UrlFormatter
                    .buildFileName(downloadInfo.getUrl(),
                            downloadInfo.getContentDisposition(),
                            downloadInfo.getMimeType(), true);
            this.downloadTipsPopup.setTipText(str
                    + formatSizeLabel(downloadInfo.getSize()));
        }
    }

    /**
     * A negative size gives an empty label. Any other size, including 0, is formatted by Formatter
     * and wrapped in parentheses.
     */
    private String formatSizeLabel(long sizeBytes) {
        if (sizeBytes < 0L) {
            return "";
        }
        return "("
                + Formatter.formatFileSize(this.context, sizeBytes) + ")";
    }

    /**
     * Compares the scheme exactly, so only lowercase http and https are accepted.
     */
    private boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return ((scheme != null) && ((scheme.equals("http")) || (scheme
                .equals("https"))));
    }

    public boolean isDownloadTipsShowing() {
        return this.downloadTipsPopup.isShowing();
    }


    public void hideDownloadTips() {
        this.downloadTipsPopup.dismiss();
    }

    /**
     * Builds a wrap-content popup. Its transparent background together with outside-touchable lets
     * taps outside close it. The content view is made focusable in touch mode so its key listener
     * receives menu and back presses.
     */
    public static PopupWindow createPopupWindow(LayoutInflater inflater, Context context, int layoutId, int animationStyle) {
        LogHelper.logIfNull(inflater, "inflater");
        LogHelper.logIfNull(context, "context");
        View view = inflater.inflate(layoutId, null);
        final PopupWindow popupWindow = new PopupWindow(view, -2, -2);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(animationStyle);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new OnKeyListener() {
            private long lastMenuTime = 0L;

            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                long now = System.currentTimeMillis();
                // Handles menu key down presses, spaced by 200 ms. For example, presses at 0 and
                // 150 ms: the first dismisses and the second is only consumed. A third at 400 ms,
                // 250 ms after the last, dismisses again. Every menu press is consumed and updates
                // lastMenuTime.
                if ((keyCode == 82)
                        && (event.getAction() == 0)) {
                    // 忽略 200ms 内重复的菜单键
                    if (((this.lastMenuTime == 0L)
                            || (now - this.lastMenuTime > 200L))
                            && popupWindow.isShowing()) {
                        try {
                            popupWindow.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    this.lastMenuTime = now;
                    return true;
                }
                // Back key down dismisses a showing popup but returns false, so the event still
                // reaches other handlers.
                if ((keyCode == 4)
                        && (event.getAction() == 0)
                        && popupWindow.isShowing()) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception ignored) {
                    }
                }
                return false;
            }
        });
        popupWindow.update();
        return popupWindow;
    }

    /**
     * Adds a placeholder entry, not downloadable, button hidden and size 0, only when the tab has
     * none.
     */
    public void ensureTabSettings(BrowserTab tab) {
        if (tabSettings.get(tab) == null) {
            tabSettings.put(tab, new DownloadInfo(false,false, "", "", 0L, ""));
        }
    }

    /**
     * A null tab is ignored. An existing entry is updated through update rather than replaced;
     * otherwise the given object is stored.
     */
    public void setTabSettings(BrowserTab tab,
                               DownloadInfo downloadInfo) {
        if (tab != null) {
            if (tabSettings.get(tab) != null) {
                tabSettings.get(tab).update(downloadInfo);
            } else {
                tabSettings.put(tab, downloadInfo);
            }
        }
    }

    /**
     * Returns the live map itself, so callers' changes affect this view's download state.
     */
    public Map<BrowserTab, DownloadInfo> getTabMap() {
        return tabSettings;
    }



}
