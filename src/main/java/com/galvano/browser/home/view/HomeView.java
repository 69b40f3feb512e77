/*
 * Shows the browser home page: a scroll view holding a search bar inflated on demand from a stub,
 * a draggable quick-access grid and a most-visited list, plus buttons for the tab count and a more
 * menu. Scroll callbacks from HomeViewScroll, touch interception and EnterHomePage drive one-shot
 * statistics flags; each flag is armed by a touch-down or by entering the page and cleared once
 * its report is sent. setData creates the search area, and setNightModeBg and
 * updateSearchEnginLogo then restyle whatever views exist. Night-mode changes arrive on the
 * NotificationService page channel, which the constructor joins and onDestroy leaves. Grid editing
 * is handed to DragGridViewController, and saveState/resetState carry only the vertical scroll
 * offset.
 */
package com.galvano.browser.home.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.stats.ActionReporter;
import com.galvano.browser.stats.HomepageStats;
import com.galvano.browser.stats.ItemLogger;
import com.galvano.browser.stats.SearchStats;
import com.galvano.browser.stats.SplashStats;
import com.galvano.browser.home.HomeScreenShotLoadManager;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.galvano.browser.screen.controller.HomeMoreController;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.theme.HomeViewStyle;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.view.AsyncColorImageView;
import com.galvano.browser.view.InterceptRelativeLayout;
import com.galvano.browser.view.draggrid.DragGridView;
import com.galvano.browser.view.draggrid.DragGridViewController;
import com.galvano.browser.view.impl.AddressBar;
import com.galvano.browser.widget.VoiceSearchHelper;

import java.util.Vector;

import org.chromium.base.ThreadUtils;

/**
 * One instance serves as its own click, scroll-change, text-factory and notification listener, so
 * the child views and services it registers with all call back into this object.
 */
public class HomeView extends HomeViewBase
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, ViewSwitcher.ViewFactory,
        HomeViewScroll.OnScrollChangeListenet, NotificationService.Listener {

    /**
     * Fired by the inner scroll listeners on touch-up, on fling start and when a fling finishes,
     * so a holder learns that finger or inertial movement has stopped.
     */
    public interface OnMoveScrollStateListener {
        void onMoveOrScrollEnd();
    }

    public final static String TAG = "HomeView";
    public final static int OVERSCROLL_DP = 40;

    /**
     * While true, onInterceptTouchEvent claims every touch event before the children see it.
     */
    private boolean mIsExcutingCommand = false;

    private DragGridViewController mDragGridViewController;
    private MostVisitDataAdapter mMostVisitAdapter;
    private HomeViewDelegate mDelegate;
    private HomeViewScroll mHomeScroll;
    private TextSwitcher mHomeSearchInput;
    private DragGridView mDragGridView;
    private View mDividingLine;
    private RelativeLayout mHomeScrollContent;
    private AsyncColorImageView mHomeSearchLogo;
    private ImageButton mHomeSearchVoiceBtn;
    private RelativeLayout mLayoutSearchLogo;
    private OnHomeDataLoadedListener mOnDataLoadedListener;
    private ImageView mHomeSearchArrowImageView;
    private LinearLayout mHomeSearchInputView;
    private ImageView mHomePageManagerIcon;
    private TextView mHomePageSelectText;
    /**
     * Padding offsets are computed once in onFinishInflate and reused by setTabCount, so the badge
     * keeps the same padding for one- and two-digit counts.
     */
    private int mPaddingTop;
    private int mPaddingRight;
    private float mTextSizeSingleDigit;
    private float mTextSizeDoubleDigit;
    private LinearLayout mHomeMultiTabs;
    private TextView mTabCount;
    private InterceptRelativeLayout mHomeSearchView;
    /**
     * These three flags are checked in onInterceptTouchEvent, and any one of them being true takes
     * the gesture away from the grid and the other children.
     */
    private boolean mInterceptTouchEvent = false;
    private boolean mIsMutiWinAnimating = false;
    /**
     * Set by PrepareForHomeViewGridEditMode; only getScreenshotWithoutScroll reads it, while
     * isGridEditStatus asks the grid controller instead.
     */
    private boolean mIsGridEditStatus = false;

    // USE FOR REPORT
    private long mTimeWhenEnterHomePage = 0;
    /**
     * Each report flag is armed, its report is sent once, and then it stays false until it is
     * armed again: the up and down flags by EnterHomePage, the top and bottom flags by ACTION_DOWN
     * or a touch move.
     */
    private boolean isReportUpScroll = false;
    private boolean isReportUpToBottom = false;
    private boolean isReportDownScroll = false;
    private int mEnterHomepageTimes = 0;
    /**
     * Number of pointers counted since the last ACTION_DOWN; it is reset to 0 on up or cancel
     * unless a multi-finger gesture is consumed during grid editing.
     */
    private int mPoint = 0;
    private boolean isReportDownToTop = false;
    /**
     * Told on every EnterHomePage transition whether the page is being left.
     */
    private SequenceAutoRequest mSequenceAutoRequest;
    private ImageView mHomeMore;

    private static final int DURATION = 200;

    /**
     * When an engine is picked from the popup, the logo is reloaded from the settings model rather
     * than from the callback arguments.
     */
    private ChoiceSearchEngineController.SearchEngineChangeListener mListener = new ChoiceSearchEngineController.SearchEngineChangeListener() {

        @Override
        public void onChange(String legacyTitle, int index) {
            updateSearchEnginLogo(true);
        }
    };

    /**
     * Passes the chosen menu index to the browser controller as the argument of a fixed command.
     */
    private HomeMoreController.ChoiceChangeListener mHomeMoreListener = new HomeMoreController.ChoiceChangeListener() {

        @Override
        public void onSelect(int choice) {
            BrowserActivity.getInstance().getController().sendCommand(21, choice);
        }

    };

    /**
     * The visible bottom is the scroll viewport's bottom minus a 55 dp band: with a height of
     * 1000, scrollY 200 and a density of 2, the value is 1000 + 200 - 110 = 1090. Each element
     * flag latches true on its first sighting, so the stats are sent at most once until
     * initElementShowStatus clears the flags.
     */
    public void updateElementShowStatus(boolean report) {
        int bottomOfScreenY = mHomeScroll.getHeight() + mHomeScroll.getScrollY() - DensityUtils.dpToPx(55.0F);
        homeSearchViewShow = checkElementShowResult(bottomOfScreenY, homeSearchViewShow, mHomeSearchView, new OnCheckReport() {
            @Override
            public void onReport(boolean add) {
                if (add) {
                    ActionReporter.reportAction((byte) 3);
                }
            }
        });

        homeGridViewShow = checkElementShowResult(bottomOfScreenY, homeGridViewShow, mDragGridView, new OnCheckReport() {
            @Override
            public void onReport(boolean add) {
                if (add) {
                    ItemLogger.logItem("5");
                    HomepageStats.reportHomepage(HomepageStats.CODE_3, HomepageStats.CODE_30);
                }
            }
        });
    }


    interface OnCheckReport {
        void onReport(boolean show);
    }

    /**
     * Shows a view only when it is visible and laid out with a non-zero height, and only when
     * compareY lies strictly between its top and its bottom plus one viewport height. With top
     * 300, bottom 500 and a viewport of 1000, any compareY from 301 to 1499 counts. The method
     * never turns a true flag back to false.
     */
    private boolean checkElementShowResult(int compareY, boolean show, View view, OnCheckReport onreport) {
        if (view != null && view.getVisibility() == View.VISIBLE && view.getHeight() > 0) {
            if (!show && compareY > view.getTop() && compareY < view.getBottom() + mHomeScroll.getHeight()) {
                if (onreport != null) {
                    onreport.onReport(true);
                }
                show = true;
            }
        }
        return show;
    }

    /**
     * initElementShowStatus is the only shown code that sets these flags back to false; only the
     * search and grid flags are set true here.
     */
    boolean homeSearchViewShow = false;
    boolean homeGridViewShow = false;
    boolean adViewShow = false;
    boolean newsViewShow = false;
    boolean gamesViewShow = false;
    boolean mostVisitViewShow = false;
    boolean newsCardViewShow = false;
    boolean homeManagerViewShow = false;
    private boolean mIsNightMode;

    public void initElementShowStatus() {
        homeSearchViewShow = false;
        homeGridViewShow = false;
        adViewShow = false;
        newsViewShow = false;
        gamesViewShow = false;
        mostVisitViewShow = false;
        newsCardViewShow = false;
        homeManagerViewShow = false;
    }

    /**
     * This registration has to be balanced by onDestroy, or the service keeps calling notify on a
     * discarded view.
     */
    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_PAGE, this);
        mIsNightMode = BrowserSettingsModel.getInstance().isNightMode();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setDataLoadedListener(OnHomeDataLoadedListener listener) {
        mOnDataLoadedListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        mHomeScroll = (HomeViewScroll) this.findViewById(R.id.home_view_scroll);
        mContainer = (FrameLayout) findViewById(R.id.home_infobar_top);
        mInfoBarContainer = (FrameLayout) findViewById(R.id.home_infobar_bottom);

        mHomeScrollContent = (RelativeLayout) this.findViewById(R.id.home_scroll_content);

        mDragGridView = (DragGridView) findViewById(R.id.grid_layout);
        mDragGridViewController = new DragGridViewController(mContext, mDragGridView);
        mMostVisitAdapter = new MostVisitDataAdapter(mContext, (LinearLayout) findViewById(R.id.home_most_visit), null);

        mHomeScroll.setOnScrollInterceptListener(new MyOnScrollInterceptListener());

        mHomeScroll.setOnFlyingFinishedListener(new MyOnScrollFlyingFinishedListener());

        mHomeScroll.setOnScrollChangeListenet(this);
        mSequenceAutoRequest = new SequenceAutoRequest();


        // Only listens for the first layout pass, then unregisters itself
        mHomeScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only
                // offer the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mHomeScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mHomeScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        mHomeMore = (ImageView) findViewById(R.id.home_more);
        mHomeMore.setOnClickListener(this);

        mHomeMultiTabs = (LinearLayout) findViewById(R.id.home_multi_tabs);
        mHomeMultiTabs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BrowserActivity.getInstance().getController().sendCommand(7);
            }
        });

        mTabCount = (TextView) findViewById(R.id.home_tabs_count);
        Resources res = mContext.getResources();
        mTextSizeSingleDigit = res.getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_single_digit);
        mTextSizeDoubleDigit = res.getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_double_digit);
        // Fixed pixel offsets are added to the padding declared in the layout; setTabCount then
        // applies them to the right and top of the badge.
        mPaddingTop = mTabCount.getPaddingTop() + 8;
        mPaddingRight = mTabCount.getPaddingRight() + 10;

        // Runs after the text sizes and padding are read, because setTabCount depends on them.
        int count = TabEnvironment.getTabCount();
        setTabCount(count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gives the content a minimum height equal to the height this view is offered, so short
        // content still fills the viewport; it is set before super.onMeasure so this pass already
        // uses it.
        View scrollContent = findViewById(R.id.home_scroll_content);
        scrollContent.setMinimumHeight(MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout transition is only installed while the home page is showing, and
        // InitLayoutAnimation does nothing if one is already present.
        if (mIsInHomePage) {
            InitLayoutAnimation();
        }
        setNightModeBg(BrowserSettingsModel.getInstance().isNightMode());
    }

    @Override
    public void setDelegate(HomeViewDelegate delegate) {
        mDelegate = delegate;
        mDragGridViewController.setHomeViewDelegate(delegate);
        mMostVisitAdapter.setHomeViewDelegate(delegate);
    }

    @Override
    public Object saveState() {
        State state = new State();
        state.scrollY = mHomeScroll.getScrollY();
        return state;
    }

    @Override
    public void setTabCount(int count) {
        if (mTabCount != null) {
            String text = String.valueOf(count);
            if (text.length() == 1) {
                mTabCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeSingleDigit);
                mTabCount.setPadding(mTabCount.getPaddingLeft(), mPaddingTop, mPaddingRight, mTabCount.getPaddingBottom());
            } else if (text.length() == 2) {
                mTabCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeDoubleDigit);
                mTabCount.setPadding(mTabCount.getPaddingLeft(), mPaddingTop, mPaddingRight, mTabCount.getPaddingBottom());
            }
            mTabCount.setText(text);
        }
    }

    @Override
    public void resetState(Object savedState) {
        resetReportState();
        if (savedState == null) {
            mHomeScroll.scrollTo(0, 0);
        } else {
            if (savedState instanceof HomeViewBase.State) {
                HomeViewBase.State state = (HomeViewBase.State) savedState;
                mHomeScroll.scrollTo(0, state.scrollY);
            } else {
                throw new IllegalArgumentException("state must be from saveState()");
            }
        }
    }

    private void resetReportState() {
        isReportUpScroll = false;
        isReportDownScroll = false;
        isReportDownToTop = false;
        isReportUpToBottom = false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (t == oldt) {
            return;
        }
        if (mHomeScroll != null && mHomeScroll.getScrollY() == 0 && isReportDownToTop) {
            isReportDownToTop = false;
            HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_11);// 报表下拉到顶对应
        }
        if (mHomeScrollContent.getMeasuredHeight() <= mHomeScroll.getHeight() + mHomeScroll.getScrollY() && isReportUpToBottom) {
            isReportUpToBottom = false;
            HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_13);// 上滑到底对应
        }

        int scrollDistanceY = t - oldt;
        if (scrollDistanceY > 0) {
            if (isReportUpScroll) {
                isReportUpScroll = false;
                HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_14);// 上滑对应
            }
        }

        if (scrollDistanceY < 0) {
            if (isReportDownScroll) {
                isReportDownScroll = false;
                HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_12);// 下滑对应
            }
        }
        // The element visibility check runs before the children are told about the scroll.
        handleScrollChange(l, t, oldl, oldt);
        NotifyChildScrollChanged();
    }

    private void handleScrollChange(int l, int t, int oldl, int oldt) {
        if (mHomeScroll != null) {
            updateElementShowStatus(true);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_POINTER_2_DOWN -> mPoint++;
            case MotionEvent.ACTION_DOWN -> {
                isReportUpToBottom = true;
                isReportDownToTop = true;
                mPoint = 1;
            }
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // A multi-finger gesture ending while the grid is being edited is consumed here
                if (mPoint >= 2 && isGridEditStatus()) {
                    return true;
                }
                mPoint = 0;
            }
            default -> {
            }
        }
        // Any of the three blocking flags claims the event; otherwise the decision falls to the
        // superclass.
        return mIsMutiWinAnimating || mInterceptTouchEvent || mIsExcutingCommand || super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setInterceptTouchEvent(boolean enable) {
        mInterceptTouchEvent = enable;
    }

    @Override
    public void onGlobalLayout() {
        // do nothing
    }

    @Override
    public void onHistoryUpdated(Vector<GridItem> result) {
        mMostVisitAdapter.setData(result);
        mMostVisitAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_PAGE, this);
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_PAGE, mMostVisitAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_home_search_logo -> {
                ChoiceSearchEngineController.show(getContext(), mListener, mLayoutSearchLogo, 0, -10, false, false, (byte) 1);
                ActionReporter.reportAction((byte) 14);
                HomepageStats.reportHomepage(HomepageStats.CODE_2, HomepageStats.CODE_21);
            }
            case R.id.home_search_input -> {
                enterSearchInput();
                ActionReporter.reportAction((byte) 15);
                HomepageStats.reportHomepage(HomepageStats.CODE_2, HomepageStats.CODE_22);
            }
            case R.id.home_search_voice -> {
                BrowserActivity.getInstance().getController().startVoiceInput();
                ActionReporter.reportAction((byte) 16);
                HomepageStats.reportHomepage(HomepageStats.CODE_2, HomepageStats.CODE_23);
            }
            case R.id.home_more -> {
                int[] titles = BrowserActivity.getInstance().getController().getMenuItems();
                boolean[] enabled = BrowserActivity.getInstance().getController().getToolbarMenuEnabled();
                int[] icons = BrowserActivity.getInstance().getController().getToolbarMenuIcons();
                boolean[] checked = BrowserActivity.getInstance().getController().getMenuItemsEnabled();
                HomeMoreController.show(getContext(), icons, enabled, titles, checked, mHomeMoreListener, mHomeMore, 0, -10);
            }
            default -> {
            }
        }
    }

    @Override
    public void addQuickSite(Intent intent) {
        if (mDragGridViewController != null) {
            mDragGridViewController.addSiteFromIntent(intent);
        }
    }

    @Override
    public void updateSearchEnginLogo(boolean force) {
        SearchEngineInfo enginInfo = BrowserSettingsModel.getInstance().getSearchEngine();

        if (enginInfo != null)
            updateHomeSearchLogo(enginInfo);
    }

    @Override
    public void setMutiWinAniState(boolean isFlying) {
        mIsMutiWinAnimating = isFlying;
    }

    private OnMoveScrollStateListener mOnMoveScrollStateListener;

    public OnMoveScrollStateListener getOnMoveScrollStateListener() {
        return mOnMoveScrollStateListener;
    }

    public void setOnMoveScrollStateListener(OnMoveScrollStateListener mOnMoveScrollStateListener) {
        this.mOnMoveScrollStateListener = mOnMoveScrollStateListener;
    }

    @Override
    public Bitmap getScreenshotWithoutScroll() {
        if (mIsGridEditStatus) {
            return null;
        }
        Bitmap screenshot = null;
        if (getWidth() > 0 && getHeight() > 0) {
            try {
                int tempHeight = getHeight();
                if (BrowserSettingsModel.getInstance().isFullScreen()) {
                    int statusBarHeight = ClipboardUtils.getStatusBarHeight(BrowserActivity.getInstance());
                    if (statusBarHeight >= 0) {
                        tempHeight += statusBarHeight;
                        BrowserLogger.info(TAG, "HomeView Add statusBar height:"
                                + tempHeight);
                    }

                }
                screenshot = Bitmap.createBitmap(getWidth(), tempHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(screenshot);
                canvas.drawColor(Color.WHITE);

                ViewGroup groupView = (ViewGroup) mHomeScroll.findViewById(R.id.home_view_content);
                // The content's layout transition is removed while views are hidden and shown, so
                // those visibility changes do not animate in the captured frame; it is put back
                // afterwards.
                LayoutTransition oldTransition = groupView.getLayoutTransition();
                groupView.setLayoutTransition(null);

                // Views hidden while the thumbnail is drawn, with their current visibility
                @SuppressWarnings("unchecked")
                Pair<View, Boolean>[] posThumbnailEntries = new Pair[1];
                posThumbnailEntries[0] = new Pair<View, Boolean>(mHomeSearchInput, mHomeSearchInput != null
                        && mHomeSearchInput.getVisibility() == VISIBLE);

                // The offset is saved here because the relayouts below can move it, and it is
                // restored after drawing.
                int scrollY = mHomeScroll.getScrollY();

                boolean hidden = false;
                for (Pair<View, Boolean> orig : posThumbnailEntries) {
                    if (orig.second) {
                        hidden = true;
                        orig.first.setVisibility(View.GONE);
                    }
                }
                // After the search input is hidden, the scroll view is measured exactly to the
                // width and captured height and laid out again, so the drawn frame closes the gap.
                // Report flags are cleared first, so scroll changes caused by this relayout send
                // no edge or direction reports.
                if (hidden) {
                    resetReportState();
                    measureChildWithMargins(mHomeScroll, MeasureSpec.makeMeasureSpec(getWidth(),
                            MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY), 0);
                    mHomeScroll.layout(mHomeScroll.getLeft(), mHomeScroll.getTop(), mHomeScroll.getRight(),
                            mHomeScroll.getBottom());
                    mHomeScroll.draw(canvas);
                } else {
                    mHomeScroll.draw(canvas);
                }

                // Restoring mirrors the hiding step: only views that were visible are shown again,
                // and the scroll view is remeasured, laid out and scrolled back to the saved
                // offset.
                if (hidden) {
                    for (Pair<View, Boolean> orig : posThumbnailEntries) {
                        if (orig.second) {
                            orig.first.setVisibility(View.VISIBLE);
                        }
                    }

                    measureChildWithMargins(mHomeScroll, MeasureSpec.makeMeasureSpec(getWidth(),
                            MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY), 0);
                    mHomeScroll.layout(mHomeScroll.getLeft(), mHomeScroll.getTop(), mHomeScroll.getRight(),
                            mHomeScroll.getBottom());
                    mHomeScroll.setScrollY(scrollY);
                }
                groupView.setLayoutTransition(oldTransition);
            } catch (OutOfMemoryError e) {
                // The partly built bitmap is recycled and null is returned, so an out-of-memory
                // failure yields no screenshot rather than an exception.
                if (screenshot != null) {
                    screenshot.recycle();
                    screenshot = null;
                }
            }

            return screenshot;
        }
        return null;
    }

    @Override
    public View makeView() {
        TextView view = new TextView(mContext);
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        int theme = BrowserSettingsModel.getInstance().isNightMode() ? 256 : 0;
        view.setTextColor(mContext.getResources().getColor(HomeViewStyle.getResource(theme, 21)));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.home_page_address_bar_input_title));
        return view;
    }

    /**
     * Returns quietly if there is no activity or address bar. The search statistic is sent before
     * the address-bar check, so it is counted even when no menu opens.
     */
    private void enterSearchInput() {
        BrowserActivity bactivity = BrowserActivity.getInstance();
        if (bactivity == null) {
            return;
        }
        SearchStats.reportSearch((byte) 1, (byte) 2);
        AddressBar addressBar = bactivity.getController().getAddressBar();
        if (addressBar == null) {
            return;
        }
        addressBar.showContextMenu(AddressBar.TriggerPoint.CLICK_ADDRESS_BAR.ordinal());
    }

    private Bitmap mGeneralSearchBitmap;

    /**
     * Does nothing until initSearchArea has found the logo layout. An engine of type
     * "generalsearch" hides the logo area and gives mGeneralSearchBitmap to the screenshot
     * manager. Any other engine shows the logo from a local bitmap when one exists, or from its
     * icon URL, and clears the manager's middle bitmap.
     */
    private void updateHomeSearchLogo(SearchEngineInfo enginInfo) {
        if (mLayoutSearchLogo == null) {
            return;
        }

        if (enginInfo.getType().equals("generalsearch")) {
            mLayoutSearchLogo.setVisibility(View.GONE);
            HomeScreenShotLoadManager.getInstance().setMiddleBitmap(mGeneralSearchBitmap);
        } else {
            mLayoutSearchLogo.setVisibility(View.VISIBLE);
            if (mHomeSearchLogo != null) {
                if (enginInfo.getLocalBitmap() != null) {
                    // Any URL task the image view holds is removed before the bitmap is set
                    // directly.
                    mHomeSearchLogo.removeImageURLTask();
                    mHomeSearchLogo.setImageBitmap(enginInfo.getBitmap());
                } else {
                    mHomeSearchLogo.setImageURL(enginInfo.getIconUrl());
                }
            }
            HomeScreenShotLoadManager.getInstance().setMiddleBitmap(null);
        }
    }

    @Override
    public boolean isGridEditStatus() {

        if (mDragGridViewController != null) {
            return mDragGridViewController.isAdapterEditing();
        }
        return false;
    }

    @Override
    public void resetGridEditStatus() {
        if (mDragGridViewController != null) {
            mDragGridViewController.exitEditMode();
        }
    }

    private boolean mIsInHomePage = false;

    @Override
    public void EnterHomePage(boolean enter) {
        // 相同状态返回
        if (enter == mIsInHomePage) {
            return;
        }
        if (enter) {
            isReportUpScroll = true;
            isReportDownScroll = true;
            HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_10);
            HomepageStats.reportHomepage(HomepageStats.CODE_2, HomepageStats.CODE_20);

            mEnterHomepageTimes++;
            mTimeWhenEnterHomePage = System.currentTimeMillis();

            SplashStats.reportSplash(6, false);
        } else {
            long timeDiff = System.currentTimeMillis() - mTimeWhenEnterHomePage;
            if (BrowserSettingsModel.getInstance().isShowToast()) {
                ToastUtils.showLong(getContext(), "Time stay in home:" + Long.toString(timeDiff) + "(ms)");
            }

        }
        boolean trigger = !enter;
        mSequenceAutoRequest.startWaitingTasks(trigger);
        mIsInHomePage = enter;
    }

    @Override
    public void PrepareForHomeViewGridEditMode(boolean requestLeave) {
        mIsGridEditStatus = requestLeave;
        if (mHomeSearchView != null) {
            mHomeSearchView.setGridEditMode(requestLeave);
        }
    }

    @Override
    public void notify(int id, Object data, Object extra) {
        if (id == NotificationService.CHANNEL_PAGE) {
            mIsNightMode = (Boolean) data;
            setNightModeBg(mIsNightMode);
        }
    }

    /**
     * Runs only while the search bar does not exist yet. Without a search engine, or when
     * inflation fails, it returns before assigning the child views, so every child field stays
     * null and the null checks elsewhere skip them.
     */
    private void initSearchArea() {
        if (mHomeSearchView == null) {
            SearchEngineInfo mSearchEngine = BrowserSettingsModel.getInstance().getSearchEngine();

            if (mSearchEngine == null) {
                return;
            }

            ViewStub searchViewStub = (ViewStub) findViewById(R.id.home_search_view_stub);
            try {
                mHomeSearchView = (InterceptRelativeLayout) searchViewStub.inflate();
            } catch (InflateException e) {
                return;
            }

            mLayoutSearchLogo = (RelativeLayout) mHomeSearchView.findViewById(R.id.layout_home_search_logo);
            mLayoutSearchLogo.setVisibility(View.VISIBLE);
            mLayoutSearchLogo.setOnClickListener(this);

            mHomeSearchInput = (TextSwitcher) mHomeSearchView.findViewById(R.id.home_search_input);
            mHomeSearchInput.setVisibility(View.VISIBLE);
            // setFactory must come before setText, because the factory creates the two TextViews
            // that setText writes into; the fade animations then apply to each later text change.
            mHomeSearchInput.setFactory(this);
            Animation intoAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            Animation outAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
            mHomeSearchInput.setInAnimation(intoAnim);
            mHomeSearchInput.setOutAnimation(outAnim);
            mHomeSearchInput.setText(this.getResources().getString(R.string.inputorsearch));

            mHomeSearchVoiceBtn = (ImageButton) mHomeSearchView.findViewById(R.id.home_search_voice);
            mHomeSearchVoiceBtn.setVisibility(View.VISIBLE);
            // The voice button is hidden when voice search is unavailable on the device.
            if (VoiceSearchHelper.isVoiceSearchAvailable(mContext)) {
                mHomeSearchVoiceBtn.setVisibility(View.VISIBLE);
            } else {
                mHomeSearchVoiceBtn.setVisibility(View.GONE);
            }

            mHomeSearchLogo = (AsyncColorImageView) mHomeSearchView.findViewById(R.id.home_search_logo);
            mHomeSearchLogo.setVisibility(View.VISIBLE);

            mHomeSearchArrowImageView = (ImageView) mHomeSearchView.findViewById(R.id.home_search_arrow_img);
            mHomeSearchArrowImageView.setVisibility(View.VISIBLE);
            // Called only after mLayoutSearchLogo and mHomeSearchLogo are set, because
            // updateHomeSearchLogo returns early while the logo layout is null.
            updateSearchEnginLogo(true);
            mHomeSearchView.setVisibility(View.VISIBLE);
            mHomeSearchInput.setOnClickListener(this);
            mHomeSearchVoiceBtn.setOnClickListener(this);

            mHomeSearchInputView = (LinearLayout) mHomeSearchView.findViewById(R.id.home_search_input_view);
            mHomeSearchInputView.setVisibility(View.VISIBLE);

            mDividingLine = mHomeSearchView.findViewById(R.id.dividing_line);
        }
    }

    private void initHomeSearchBuzzView() {
        if (!RemoteConfigHelper.isSpecialModeOn()) {
            return;
        }
    }

    @Override
    public void setData(HomeData data) {
        initSearchArea();
        if (data != null) {
            if (mDragGridViewController != null) {
                mDragGridViewController.setData(data.getItems());
            }
            initHomeSearchBuzzView();
        }

        if (mOnDataLoadedListener != null) {
            mOnDataLoadedListener.onHomeDataLoaded();
        }
        setNightModeBg(BrowserSettingsModel.getInstance().isNightMode());
    }

    /**
     * The same night/day flag picks every resource from HomeViewStyle. Each view is null-checked
     * because the search-bar views exist only after initSearchArea. The input background is cast
     * to GradientDrawable, so the layout must give that view a shape drawable.
     */
    private void setNightModeBg(boolean Night) {
        int THEME_NIGHT = Night ? 256 : 0;
        Resources res = getContext().getResources();

        setBackgroundColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 4)));
        if (mHomeSearchArrowImageView != null) {
            mHomeSearchArrowImageView.setImageResource(HomeViewStyle.getResource(THEME_NIGHT, 17));
        }
        if (mHomeSearchView != null) {
            mHomeSearchView.setBackgroundColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 18)));
        }
        if (mHomeSearchInputView != null) {
            GradientDrawable background = (GradientDrawable) mHomeSearchInputView.getBackground();
            background.setColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 19)));
        }
        if (mDividingLine != null) {

            mDividingLine.setBackgroundColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 20)));

        }
        if (mHomeSearchInput != null) {

            // The hint text is set again through the switcher, so the factory builds any new text
            // with the current theme's colour.
            mHomeSearchInput.setText(this.getResources().getString(R.string.inputorsearch));
        }
        if (mHomeSearchVoiceBtn != null) {
            mHomeSearchVoiceBtn.setImageResource(HomeViewStyle.getResource(THEME_NIGHT, 22));
        }
        if (mHomePageManagerIcon != null) {

            mHomePageManagerIcon.setImageResource(HomeViewStyle.getResource(THEME_NIGHT, 30));
        }
        if (mHomePageSelectText != null) {

            mHomePageSelectText.setTextColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 31)));
        }
        if (mHomeSearchLogo != null) {
            mHomeSearchLogo.setAlpha(HomeViewStyle.getDimAlpha(Night));
        }
        if (mTabCount != null) {
            mTabCount.setBackground(getResources().getDrawable(HomeViewStyle.getResource(THEME_NIGHT, 32)));
            mTabCount.setTextColor(res.getColor(HomeViewStyle.getResource(THEME_NIGHT, 33)));
        }
        if (mHomeMore != null) {
            mHomeMore.setImageResource(HomeViewStyle.getResource(THEME_NIGHT, 34));
        }
    }

    private void NotifyChildScrollChanged() {
        // The callback is posted to the UI thread, so the children hear about the scroll after the
        // current scroll callback returns. Only direct children of the content group that
        // implement IParentScrolled are told.
        final ViewGroup v = (ViewGroup) mHomeScroll.findViewById(R.id.home_view_content);
        if (v == null) {
            return;
        }
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < v.getChildCount(); i++) {
                    View child = v.getChildAt(i);
                    if (child instanceof IParentScrolled) {
                        ((IParentScrolled) child).OnParentScrollChanged();
                    }
                }
            }
        });
    }

    private void InitLayoutAnimation() {
        // Does nothing if a transition is already present. setAnimateParentHierarchy(false) keeps
        // the animation inside the content group, so its ancestors resize without animating.
        ViewGroup groupView = (ViewGroup) mHomeScroll.findViewById(R.id.home_view_content);
        if (groupView.getLayoutTransition() != null) {
            return;
        }
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimateParentHierarchy(false);
        groupView.setLayoutTransition(layoutTransition);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private class MyOnScrollInterceptListener implements HomeViewScroll.OnScrollInterceptListener {

        @Override
        public boolean onTouchMove(float l, float t) {
            isReportUpToBottom = true;
            if (mHomeScroll != null && mHomeScroll.getScrollY() == 0 && t > 0 && isReportDownToTop) {
                isReportDownToTop = false;
                HomepageStats.reportHomepage(HomepageStats.CODE_1, HomepageStats.CODE_11);// 报表下拉到顶对应
            }
            return false;
        }

        @Override
        public boolean onFling(float l, float t, int scrollX, int scrollY) {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }

        @Override
        public boolean onTouchUp(float x, float y) {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }

    }

    private class MyOnScrollFlyingFinishedListener implements HomeOverScroller.OnFlyingFinishedListener {

        @Override
        public boolean onFlyingFinished() {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }
    }

    /**
     * The enter animations make the view visible when they start. All four slide animations share
     * a duration of DURATION ms.
     */
    public void enterFromLeftAnim() {
        Animation hiddenAnim  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        hiddenAnim.setDuration(DURATION);
        startAnimation(hiddenAnim);
        setVisibility(View.VISIBLE);
    }

    public void enterFromRightAnim() {
        Animation hiddenAnim  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        hiddenAnim.setDuration(DURATION);
        startAnimation(hiddenAnim);
        setVisibility(View.VISIBLE);
    }

    /**
     * The exit animations leave visibility as it is.
     */
    public void outToLeftAnim() {
        Animation hiddenAnim  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
        hiddenAnim.setDuration(DURATION);
        startAnimation(hiddenAnim);
    }

    public void outToRightAnim() {
        Animation hiddenAnim  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        hiddenAnim.setDuration(DURATION);
        startAnimation(hiddenAnim);
    }

    @Override
    public void enableQuickAccessAdd() {
        if (mDragGridViewController != null) {
            mDragGridViewController.unlockItemClick();
        }
    }


    @Override
    public void setDragGridViewBlocked(boolean intercept) {
        if (mDragGridViewController != null) {
            mDragGridViewController.setEditMode(intercept);
        }
    }

    @Override
    public boolean isDragGridViewBlocked() {
        if (mDragGridViewController != null) {
            return mDragGridViewController.isEditMode();
        }
        return false;
    }

}
