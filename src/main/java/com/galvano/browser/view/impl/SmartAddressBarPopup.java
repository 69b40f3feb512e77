/*
 * Runs the pop-up address input shown over the home page or a web page. It binds the address bar,
 * edit field, suggestion list and a clipboard helper row, then turns the typed text into a URL or
 * a search and hands it to the page-state listener. init must run first, because it binds the
 * views that the other methods use. Each edit passes through a TextWatcher, which decides whether
 * the input is growing and then posts history and engine-suggestion lookups to a background thread
 * that starts on first use. Results return on the UI thread and are kept only if they still match
 * lastQuery. Leaving the page plays the address bar's transition first, and the end callback then
 * submits or closes.
 */
package com.galvano.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.EngineController;
import com.galvano.browser.MainController;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.env.AppLinks;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.data.HomeItem;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.model.impl.UrlSuggestionQuery;
import com.galvano.browser.stats.SearchContentStats;
import com.galvano.browser.stats.SearchEngineStats;
import com.galvano.browser.stats.SearchStats;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.theme.PopupAddressBarStyle;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.widget.KDialog;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ScreenUtils;
import com.galvano.browser.utils.UrlUtils;
import com.galvano.browser.view.AddressInputEditText;
import com.galvano.browser.view.AddressInputHelper;

import java.util.HashMap;
import java.util.Vector;

import org.chromium.base.ApiCompatibilityUtils;
import org.chromium.base.ThreadUtils;

/**
 * 搜索框弹出模式
 */
public class SmartAddressBarPopup extends FrameLayout implements
        AddressBar.OnAddressBarClickListener, SmartInputPage {

    /**
     * What-codes for the query thread. Every typing lookup uses MSG_SUGGESTION_QUERY, so clearing
     * that code drops both the history task and the engine task of an earlier keystroke.
     */
    private static final int MSG_INIT_QUERY = 1;
    private static final int MSG_SUGGESTION_QUERY = 2;

    private PopupAddressBar addressBar;
    private View contentPane;

    private ListView suggestionListView;

    private UrlSuggestionAdapter suggestionAdapter;

    private LayoutAnimationController suggestionLayoutAnimation;

    private AddressInputEditText addressEdit;

    private boolean privateMode;

    private boolean nightMode;

    private InputMethodManager inputMethodManager;

    private OnPageStateChangedListener pageStateListener;

    private boolean submitOnBack;

    /**
     * Set just before a programmatic setText. The next onTextChanged consumes and resets it and
     * returns before any query, so one flag skips exactly one text change.
     */
    public boolean suppressTextChange;

    /**
     * Becomes true once the field text differs from currentUrl. While it is false,
     * requestSuggestions hides the list instead of querying, and onSuggestionsLoaded drops a
     * result. The clipboard buttons reset it to false.
     */
    private boolean hasTextChanged;

    /**
     * Text about to be submitted. Most submit paths overwrite it just before submitInput reads it.
     */
    private String currentUrl;

    /**
     * Set from the bundle in init. getInt yields 0 when the key is absent, so -1 appears only
     * before init.
     */
    private int securityResult = -1;

    private boolean isHomePage = true;

    private boolean suggestionsEnabled = true;

    /**
     * Raised around edits the class makes itself, so that the nested TextWatcher callbacks neither
     * query nor update textBeforeEdit.
     */
    private boolean ignoreTextChange;

    private Boolean hasPendingQuery = false;

    private TextView copyView;
    private TextView pasteAndGoView;
    private TextView pasteAndSearchView;
    private TextView pasteView;

    private LinearLayout userHelperLayout;

    /**
     * Static, so URLs already offered for copying are remembered across instances for the life of
     * the process. Only a URL not yet in the map gets the copy button. The map's values serve only
     * as presence markers.
     */
    private static HashMap<String, Integer> copiedUrls = new HashMap<String, Integer>();

    private Activity activity;

    private SearchEngineInfo homeDataManager;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Records whether the layout listener last saw the keyboard open. It gates the
     * AddressInputHelper show and dismiss calls so that each runs once per change.
     */
    private boolean keyboardVisible = false;

    /**
     * True while a clipboard button is pending. Any text change or touch release clears it through
     * hideUserHelper.
     */
    private boolean hasClipboardAction = false;

    // 记录开始编辑时的搜索框文本,用来判断DEL时是否要刷新或隐藏搜索时髦框
    private String textBeforeEdit = "";

    /**
     * The helper row is shown while the soft keyboard is detected as open; see onAttachedToWindow.
     */
    private AddressInputHelper addressInputHelper;

    /**
     * Created together with the view; its thread starts only on the first post.
     */
    private SuggestionQueryHandler queryHandler = new SuggestionQueryHandler();

    /**
     * Set by completeInline after it appends a completion, so the next keystroke, which replaces
     * the selected tail, still counts as adding. onTextChanged clears it after each change it
     * handles.
     */
    private boolean skipQuery;

    enum PasteAction {
        FromPasteAndSearch, FromPasteAndGo
    }
    /**
     * Key of the newest lookup, written by getCookie. Background results whose key differs from
     * it, ignoring case, are discarded on the UI thread.
     */
    private String lastQuery;

    /**
     * Selects the work in SuggestionTask.run: INIT runs initQuery (queued by hideSuggestions),
     * DEFAULTSUGGESTION runs the history lookup with inline completion, and SUGGESTIONDELY runs
     * the engine-suggestion lookup.
     */
    private enum QueryMode {
        INIT, DEFAULTSUGGESTION, SUGGESTIONDELY,
    }

    public SmartAddressBarPopup(Context context) {
        super(context);
    }

    public SmartAddressBarPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copied from incognito mode in init. When true, no search history is written and
     * hideSuggestions queues no INIT task.
     */
    private boolean historyDisabled = false;

    /**
     * The order of steps matters. bindViews must come before applyClipboardArgs, which writes to
     * addressEdit, and applyColorTheme must come after it so that helper views inflated for
     * clipboard data get themed. trigger_point is an ordinal into TriggerPoint.values(), so a
     * value outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public void init(Bundle args) {
        historyDisabled = BrowserSettingsModel.getInstance().isIncognitoMode();
        nightMode = args.getBoolean("is_night_mode", false);
        privateMode = args.getBoolean("is_private", false);
        securityResult = args.getInt("security_result");
        isHomePage = args.getBoolean("is_homepage", false);
        triggerPoint = AddressBar.TriggerPoint.values()[args
                .getInt("trigger_point")];
        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        homeDataManager = BrowserSettingsModel.getInstance().getSearchEngine();
        bindViews();

        applyClipboardArgs(args);

        applyColorTheme();
        showInitialTabs();
        if (pageStateListener != null)
            pageStateListener.onPageShown();
    }

    /**
     * Re-entry path for a popup that is already bound. It reads a new trigger point and clipboard
     * data, re-places the helper row if a button is pending, and refocuses the input. It assumes
     * init has already run.
     */
    public void update(Bundle bundle) {
        triggerPoint = AddressBar.TriggerPoint.values()[bundle
                .getInt("trigger_point")];
        applyClipboardArgs(bundle);
        if (hasClipboardAction) {
            showUserHelper();
        }
        if (addressBar != null)
            addressBar.focusAddressInput();
    }

    /**
     * Each non-empty key adds its buttons. url_to_copy adds Copy, but only the first time that URL
     * is seen, and off the home page it also preloads the field with the URL fully selected.
     * url_to_paste adds Paste and Paste-and-go; content_to_copy adds Paste and Paste-and-search.
     * The later call overwrites the shared Paste button's tag, so content_to_copy wins when both
     * paste keys are set.
     */
    public void applyClipboardArgs(Bundle b) {
        String url_to_paste = b.getString("url_to_paste");
        String content_to_copy = b.getString("content_to_copy");
        String url_to_copy = b.getString("url_to_copy");

        if (!TextUtils.isEmpty(url_to_copy)
                && !copiedUrls.containsKey(url_to_copy)) {
            ensureUserHelperInflated();
            showCopyButton(url_to_copy);
        }

        if (!TextUtils.isEmpty(url_to_copy)) {
            copiedUrls.put(url_to_copy, 1);
            if (!isHomePage) {
                    // setText fires beforeTextChanged, whose hideUserHelper call clears
                    // hasClipboardAction. Saving and restoring the flag keeps a just-added copy
                    // button counted as pending.
                    boolean helperShown = hasClipboardAction;
                    addressEdit.setText(url_to_copy);
                    addressEdit.selectAll();
                    hasClipboardAction = helperShown;
            }
        }

        if (!TextUtils.isEmpty(url_to_paste)) {
            ensureUserHelperInflated();
            showPaste(url_to_paste, PasteAction.FromPasteAndGo);
            showPasteAndGo(url_to_paste);
        }

        if (!TextUtils.isEmpty(content_to_copy)) {
            ensureUserHelperInflated();
            showPaste(content_to_copy, PasteAction.FromPasteAndSearch);
            showPasteAndSearch(content_to_copy);
        }
    }

    /**
     * Places the helper row under the edit field, lined up with where the text starts. The x
     * offset adds the container's and the edit field's left edges, two layout margins and the edit
     * field's left paddings, then subtracts a fixed pixel offset. It needs a finished layout,
     * which is why showInitialTabs posts it, and it does nothing before ensureUserHelperInflated
     * has run.
     */
    public void showUserHelper() {
        if (userHelperLayout != null) {
            userHelperLayout.setX(((View) addressEdit.getParent()).getLeft()
                    + addressEdit.getLeft()
                    + mContext.getResources().getDimension(
                            R.dimen.address_edit_input_margin_left)
                    + mContext.getResources().getDimension(
                            R.dimen.address_input_horizontal_margin)
                    + addressEdit.getCompoundPaddingLeft()
                    + addressEdit.getPaddingLeft() - 24);

            userHelperLayout.setY(addressEdit.getBottom());
            userHelperLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up colors by style and slot index through PopupAddressBarStyle. The suggestion list
     * and content pane share one background, and every helper button present gets the same text
     * color. The null checks are needed because the helper views exist only after clipboard data
     * has arrived.
     */
    private void applyColorTheme() {
        int theme = getAddressBarStyle();
        Resources res = getResources();

        int suggestionsBackground = res
                .getColor(PopupAddressBarStyle.getResource(theme, 24));
        suggestionListView.setBackgroundColor(suggestionsBackground);

        contentPane.setBackgroundColor(suggestionsBackground);

        res.getColor(PopupAddressBarStyle.getResource(theme, 0));
        if (userHelperLayout != null)
            userHelperLayout.setBackgroundResource(PopupAddressBarStyle
                    .getResource(theme, 22));
        int userHelperTextColor = res.getColor(PopupAddressBarStyle
                .getResource(theme, 23));
        if (pasteAndGoView != null)
            pasteAndGoView.setTextColor(userHelperTextColor);
        if (pasteAndSearchView != null)
            pasteAndSearchView.setTextColor(userHelperTextColor);
        if (copyView != null)
            copyView.setTextColor(userHelperTextColor);
        if (pasteView != null)
            pasteView.setTextColor(userHelperTextColor);
    }

    /**
     * The returned value feeds every PopupAddressBarStyle lookup and the AddressInputHelper, so
     * both follow night mode.
     */
    public int getAddressBarStyle() {
        if (nightMode)
            return 256;
        else
            return 0;
    }

    /**
     * First sets the address bar to the originating page's mode without animation, then animates
     * it into Address mode. Only the home-page path reports a stats event carrying the engine id.
     * The helper placement is posted so it runs after layout, once the edit field's bounds are
     * known.
     */
    private void showInitialTabs() {
        if (isHomePage) {
            addressBar.setMode(MainController.PageType.HomePage, false);
            int engineId = SearchEngineStats.engineId(homeDataManager
                    .getEngineName());

            HashMap<String, String> stats = new HashMap<String, String>();
            stats.put("action", "9");
            stats.put("engine", String.valueOf(engineId));
            StatsReporter.report("xpbrowser_browsing_search", stats);
        } else {
            addressBar.setMode(MainController.PageType.WebPage, false);
            
        }
        
        addressBar.setMode(MainController.PageType.Address, true);

        addressEdit.post(new Runnable() {
            @Override
            public void run() {
                if (hasClipboardAction) {
                    showUserHelper();
                }
            }
        });
    }

    /**
     * Tells the listener the page is hiding and animates the bar back to its originating mode. al
     * is registered as that transition's listener, so the caller's submit or close step runs only
     * when the animation ends.
     */
    private void animateOut(Animator.AnimatorListener al) {
        if (pageStateListener != null)
            pageStateListener.onPageHidden();

        if (isHomePage) {
            addressBar.setMode(MainController.PageType.HomePage, true);
        } else {
            addressBar.setMode(MainController.PageType.WebPage, true);
        }

        if (isHomePage) {
            addressBar.setTransitionListener(MainController.PageType.HomePage,
                    al);
        } else {
            addressBar.setTransitionListener(MainController.PageType.WebPage,
                    al);
        }

    }

    /**
     * 输入结束时调用此方法
     */
    private void finishInput() {
        // Quitting the query looper first means queued lookups are skipped by handleMessage. The
        // keyboard goes next, and the listener hears onPageClosed last.
        queryHandler.stopHandler();
        hideKeyboard(addressEdit);
        if (pageStateListener != null)
            pageStateListener.onPageClosed();

    }

    /**
     * The address bar and its listeners are bound first. The AddressInputHelper must exist before
     * bindEditText, which attaches it to the edit field.
     */
    private void bindViews() {

        addressBar = (PopupAddressBar) findViewById(R.id.common_addressbar);
        addressBar
                .setClickSelectEngineListener(new PopupAddressBar.OnClickSelectEngine() {

                    @Override
                    public void onEngineClick() {

                        // Choosing an engine closes the keyboard helper row and the soft keyboard
                        // together. keyboardVisible is cleared so the layout listener can show the
                        // row again when the keyboard returns.
                        if (addressInputHelper != null && keyboardVisible) {
                            addressInputHelper.dismiss();
                            keyboardVisible = false;
                            hideInputKeyboard();
                        }
                    }
                });

        bindAddressBar();

        contentPane = findViewById(R.id.content_pane);

        addressInputHelper = new AddressInputHelper(getContext(),
                getAddressBarStyle());
        addressEdit = (AddressInputEditText) findViewById(R.id.address_bar_edit_text);
        bindEditText();

        // 建议搜索框
        suggestionListView = (ListView) findViewById(R.id.address_bar_listview);
        suggestionListView.setOnItemClickListener(new ItemClickListener(
                "suggestion_list"));
        suggestionListView.setOnTouchListener(new TouchListener());
    }

    private void bindAddressBar() {
        addressBar.setIsPrivateBrowsing(privateMode);
        addressBar.setSecurity(securityResult);

        addressBar.setSecurityIcon(securityResult);
        addressBar.setAddressBarClickListener(this);
        // A different engine only refreshes homeDataManager, so later searches and engine
        // suggestions use the new one.
        addressBar.setSearchEngineChangeListener(new OnEngineSearchChangeListener() {

            @Override
            public void onEngineSearchChanged(String name, int resId) {
                SmartAddressBarPopup.this.reloadHomeData();
            }
        });
    }

   
    /**
     * 配置EditText
     */
    private void bindEditText() {
        // Turns off IME suggestions and the extract UI, and sets Go as the action key;
        // onEditorAction below handles that action.
        addressEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_CLASS_TEXT);
        addressEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_GO);
        
        addressInputHelper.setTargetEditText(addressEdit);
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // IME_NULL covers Enter from a hardware keyboard, whose key up is skipped so one
                // press submits once. The listener returns true for every action, so no editor
                // action reaches default handling.
                if (actionId == EditorInfo.IME_NULL && event != null
                        && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    SearchStats.reportSearchAction((byte) 12);
                    // Submits the trimmed field text. submitUrl ignores empty input, so Go on a
                    // blank field keeps the page open.
                    currentUrl = addressEdit.getText().toString().trim();
                    submitUrl(currentUrl);
                }
                return true;
            }
        });

        addressEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while focused snapshots the text, so the next edit compares against what
                // was on screen.
                if (addressEdit.hasFocus()) {
                    if (addressEdit.getText() != null)
                        textBeforeEdit = addressEdit.getText().toString();
                }
            }
        });
        addressEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the list and, unless history is disabled, queues the INIT
                // task.
                if (hasFocus) {

                    hideSuggestions();
                }

            }
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

                // previousText keeps the pre-change text for updateSuggestionState. Every change
                // also hides the clipboard helper.
                previousText = "";
                if (s != null) {
                    previousText = s.toString();
                }
                hideUserHelper();
            }

            public void onTextChanged(CharSequence s, int start,
                    int removeCount, int addCount) {

                if (suppressTextChange) { // do not query
                    suppressTextChange = false;
                    return;
                }
                String text = s.toString();
                // Runs before the focus check, so edits made while the field is unfocused can
                // still mark the input as changed.
                markTextEdited(text);
                if (!addressEdit.hasFocus() || ignoreTextChange || s == null) {
                    BrowserLogger.verbose("SmartAddressBar", "text changed, but do not need query");
                    return;
                }

                // check the last character is space when text changed
                handleSpaceTrim(hasPendingQuery, s, previousText, removeCount,
                        addCount);
                // check underline when text changed
                checkUnderline(hasPendingQuery, s, start, addCount);
                // Decides whether this change counts as adding, which controls whether the history
                // result may complete inline.
                updateSuggestionState(previousText, text, addCount);
                autoCompleteDot(text);

                // skipQuery covers only the one keystroke that follows a completion.
                skipQuery = false;

            }

            public void afterTextChanged(Editable s) {

                // onTextChanged runs before afterTextChanged, so the checks inside it compare
                // against the text left by the previous user edit.
                if (!ignoreTextChange) {
                    if (s != null) {
                        textBeforeEdit = s.toString();
                    }
                }
            }
        });
    }

    /**
     * Sets the flag at most once. When currentUrl is empty, any non-empty text counts; otherwise
     * any text that differs from it counts. Example: with currentUrl "a.com", the text "a.com"
     * leaves the flag false and "a.co" sets it. Nothing here resets it.
     */
    private void markTextEdited(String text){
        if(!hasTextChanged && ((TextUtils.isEmpty(currentUrl) && !TextUtils
                .isEmpty(text)) || !TextUtils.isEmpty(currentUrl)
                && !currentUrl.equals(text))){
            hasTextChanged = true;
        }

    }
    private void handleSpaceTrim(Boolean hasPendingQuery2, CharSequence s,
            String previousText2, int removeCount, int addCount) {
        // when press a sapce key,then clear it
        String text = s.toString();

        if (hasPendingQuery2 && removeCount == 0 && addCount == 1
                && text.endsWith(" ")) {
            hasPendingQuery2 = false;
            ignoreTextChange = true;
            addressEdit.getText().replace(0, addressEdit.getText().length(),
                    text.substring(0, text.length() - 1));
            ignoreTextChange = false;
            addressEdit.setSelection(text.length() - 1);
            text = text.substring(0, text.length() - 1);
            previousText2 = previousText2.substring(0, previousText2.length() - 1);
        }
    }

    private void checkUnderline(Boolean hasPendingQuery2, CharSequence s,
            int start, int addCount) {
        if (s instanceof Spanned) {
            Spanned spannable = (Spanned) s;
            Object[] styleSpans = spannable.getSpans(start, start + addCount,
                    UnderlineSpan.class);
            if (styleSpans.length == 1 && styleSpans[0] != null) {
                int endSpan = spannable.getSpanEnd(styleSpans[0]);
                if (endSpan == s.length()) { // is the last character
                    hasPendingQuery2 = true;
                    return;
                }
            }
        } else {
            hasPendingQuery2 = false;
        }

    }

   

    /**
     * Chooses isAdding for requestSuggestions. When there was prior text and characters were
     * added, the change counts as adding unless the prior text starts with the new text and
     * differs from it; skipQuery overrides that case. Example: "goo" to "goog" is adding.
     * "google.com" with "gle.com" selected, replaced by typing "g" to give "goog", is adding only
     * because of skipQuery. A change that adds nothing counts as adding only when the text still
     * grew past textBeforeEdit.
     */
    private void updateSuggestionState(String previousText2, String text,
            int addCount) {
        if (previousText2 != null && previousText2.length() > 0 && addCount > 0) { // add characters
            if (!previousText2.startsWith(text) ||
                    previousText2.equals(text) || skipQuery) {
                requestSuggestions(true);
            } else {
                ignoreTextChange = false;
                requestSuggestions(false);
            }
        } else if (addCount > 0) { // add to empty
            requestSuggestions(true);
        } else if (textBeforeEdit != null && text != null
                && text.length() > textBeforeEdit.length()) {
            requestSuggestions(true);
        } else { // remove to empty or remove un empty
            requestSuggestions(false);
        }
    }

    private void autoCompleteDot(String text) {
        if (!TextUtils.isEmpty(text) && text.endsWith(". ")
                && !TextUtils.isEmpty(textBeforeEdit)
                && !textBeforeEdit.equalsIgnoreCase(text)) { // strip the space typed after a '.'
            ignoreTextChange = true;
            addressEdit.getText()
                    .replace(0, addressEdit.getText().length(), text.trim());
            ignoreTextChange = false;
        }
    }

    /**
     * Returns the lookup key and records it as lastQuery. With a non-empty selection that starts
     * past position 0, only the text before the selection is kept, so "goo" followed by a selected
     * "gle.com" queries "goo".
     */
    private String getCookie() {
        String key = addressEdit.getText().toString();
        int start = addressEdit.getSelectionStart();
        int end = addressEdit.getSelectionEnd();

        if (start > 0 && key.length() > start && start != end) {
            key = key.substring(0, start);
        }
        // when select all, start and end are all set 0
        // so the text should not be sliced
        lastQuery = key;
        return key;
    }

    private String previousText;

    /**
     * Blank or unchanged input hides the list. Otherwise it posts the history lookup, first
     * removing any lookups still queued, then posts the engine-suggestion lookup. Input containing
     * a dot gets only the history lookup. Both tasks run on the one query thread in the order
     * posted.
     */
    private void requestSuggestions(boolean isAdding) {
        if (!hasTextChanged || addressEdit.getText() == null
                || addressEdit.getText().toString().trim().length() <= 0) {
            hideSuggestions();
        } else {
            String text = getCookie();
            SuggestionTask delay = new SuggestionTask(text, isAdding,
                    QueryMode.DEFAULTSUGGESTION);
            queryHandler.postMessage(MSG_SUGGESTION_QUERY, delay, 0, true);
            if (text.indexOf(".") >= 0) {
                return;
            }
            // Engine suggestions follow on the same thread, so the history rows they join are in
            // place; the next keystroke's clearOld drops this one if it has not run yet.
            queryHandler.postMessage(MSG_SUGGESTION_QUERY,
                    new SuggestionTask(text, isAdding, QueryMode.SUGGESTIONDELY), 0, false);
        }
    }

    /**
     * Posted without clearing, as an INIT task keyed with the current text.
     */
    private void loadSuggestionItemsTask() {
        String text = getCookie();
        SuggestionTask delay = new SuggestionTask(text, false, QueryMode.INIT);
        queryHandler.postMessage(MSG_INIT_QUERY, delay, 0, false);
    }

    /**
     * Only back-key releases are intercepted before the IME. Returning false leaves the event to
     * the IME and normal dispatch. With submitOnBack set, the current URL is submitted and the
     * event is consumed.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (!submitOnBack) {
                return false;
            } else {
                submitUrl(currentUrl);
                return true;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Turns currentUrl into a navigation. It formats the text, drops one trailing slash, encodes
     * whitespace as %20, then checks for a scheme URL or a Patterns.WEB_URL match. Example: a
     * formatted "example.com/" goes out as "example.com" with true. Input that fails the check
     * becomes a search URL built from the raw text; it is counted in stats and, outside incognito,
     * saved to search history, then sent with false. finishInput runs even when formatting yields
     * nothing.
     */
    private void submitInput(boolean fromSelectUrl) {
        String formattedUrl = UrlFormatter.formatUrl(currentUrl);
        if (!TextUtils.isEmpty(formattedUrl)) {
            String Url = formattedUrl.trim();
            if (Url.charAt(Url.length() - 1) == '/')
                // 去掉输入url后的/
                Url = Url.substring(0, Url.length() - 1);

            // 如果url中存在空格,则将所有的空格用%20代替
            if (UrlFormatter.hasSpaces(Url)) {
                Url = Url.replaceAll("\\s", "%20");
            }
            Intent intent = new Intent();
            intent.putExtra("url", Url);
            if (!UrlUtils.isSchemeUrl(Url) && !Patterns.WEB_URL.matcher(Url).matches()) {
                // not a URL: search the input with the current engine
                if (homeDataManager != null) {
                    BrowserSettingsModel.getInstance().setSearchWord(
                            currentUrl);
                    Url = homeDataManager.buildSearchUrl(currentUrl);
                    SearchContentStats.reportSearchContent(homeDataManager.getEngineName(), currentUrl);
                }
                if (!historyDisabled) {
                    SearchHistoryTable.addSearchHistory(currentUrl, 0);
                }
                if (pageStateListener != null) {
                    pageStateListener.onSubmit(Url, false);
                }
                
            } else if (pageStateListener != null) {
                pageStateListener.onSubmit(Url, true);
            }
      
        }

        finishInput();
    }

    /**
     * Besides hiding the list, sets a top padding of the tab-header height, which
     * setupSuggestionAdapter removes once rows arrive. It also queues the INIT task unless history
     * is off.
     */
    private void hideSuggestions() {
        hideSuggestionList();

        int header_height = this.getResources().getDimensionPixelSize(
                R.dimen.search_input_tab_header_height);
        suggestionListView.setPadding(0, header_height, 0, 0);
        if (!historyDisabled) {
            loadSuggestionItemsTask();
        }
    }

    /**
     * Only a GONE list animates in. When the list is already visible, clearing the animator's
     * listener keeps a pending hide from setting it GONE.
     */
    private void showSuggestions() {

        if (suggestionListView.getVisibility() == View.GONE
                && suggestionsEnabled) {
            suggestionListView.setVisibility(View.VISIBLE);

            ViewPropertyAnimator downAnimate = suggestionListView.animate();
            downAnimate.setListener(null);
            downAnimate.translationY(0);
            downAnimate.setDuration(200);
            downAnimate.start();
            if (suggestionListView.getLayoutAnimation() == null) {
                suggestionListView
                        .setLayoutAnimation(suggestionLayoutAnimation);
            }

            suggestionListView.startLayoutAnimation();
        } else if (suggestionsEnabled) {
            // Drops a pending hide's listener, so a list still animating out stays visible.
            suggestionListView.animate().setListener(null);
        }
    }

    /**
     * The list becomes GONE only in the animation's end callback. During those 200 ms it is still
     * VISIBLE, so showSuggestions can cancel the hide by clearing the listener.
     */
    private void hideSuggestionList() {
        if (suggestionListView.getVisibility() == View.VISIBLE) {
            ViewPropertyAnimator downAnimate = suggestionListView.animate();
            downAnimate.translationY(0);
            downAnimate.setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    suggestionListView.setVisibility(View.GONE);
                }
            });
            downAnimate.setDuration(200);
            downAnimate.start();
        }

    }

    /**
     * Returns silently when the input service or the view is missing, for example before init.
     */
    private void hideKeyboard(View v) {
        if (inputMethodManager == null || v == null) {
            return;
        }

        inputMethodManager
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private AddressBar.TriggerPoint triggerPoint;

    /**
     * Reads the trimmed field text. The exact input "*#info#" does not navigate: it gathers
     * channel, version and logging settings into text, copies it to the clipboard and shows it in
     * a dialog, leaving the page open. Any other input animates out and then submits.
     */
    @Override
    public void onGoClick() {
        SearchStats.reportSearchAction((byte) 6);
        currentUrl = addressEdit.getText().toString().trim();
        BrowserLogger.error("silver", " >>> : "+currentUrl);
        if ("*#info#".equals(currentUrl)) {
            StringBuilder builder = new StringBuilder();
            builder.append("channel = ");
            builder.append(ChannelUtils.getChannel(getContext()));
            builder.append('\n');
            builder.append("installchannel = ");
            builder.append(AppEnvUtils.getDefaultChannel());
            builder.append('\n');
            builder.append("version_name = ");
            builder.append(AppEnvUtils.getVersionName());
            builder.append('\n');
            builder.append("version_code = ");
            builder.append(AppEnvUtils.getVersionCode());
            builder.append('\n');

            builder.append("build_no = ");
            builder.append("001");
            builder.append('\n');
            builder.append("debug = ");
            builder.append(false);
            builder.append('\n');
            builder.append("sign_check = ");
            builder.append(AppLinks.signCheck);
            builder.append('\n');
            builder.append("crash_log_report = ");
            builder.append(AppLinks.crashLogReport);
            builder.append('\n');
            
            builder.append("log_priority = ");
            builder.append(TabEnvironment.getLogPriority());
            builder.append('\n');
            
            ClipboardUtils.copyToClipboard(getContext(), builder.toString());
            KDialog dialog = new KDialog(getContext());
            dialog.setMessage(builder.toString());
            dialog.show();
        } else {
            animateOut(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    submitInput(true);
                }
            });
        }
    }

    /**
     * Closes without submitting once the transition ends.
     */
    @Override
    public void onCancelClick() {
        SearchStats.reportSearchAction((byte) 10);
        animateOut(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                finishInput();
            }
        });
    }

    /**
     * Empty input is ignored, so the page stays open. After the transition, currentUrl is re-read
     * from the field, so the submitted value is whatever the field holds at that moment, not
     * necessarily url.
     */
    private void submitUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        currentUrl = url;

        animateOut(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                currentUrl = addressEdit.getText().toString().trim();
                submitInput(false);
            }
        });
    }

    /**
     * Shows the Paste-and-search button, whose click fills the field with the pasted text, puts
     * the cursor at the end and goes through onGoClick. Like the other clipboard buttons, showing
     * it marks an action as pending and resets hasTextChanged, so filling the field does not count
     * as user editing until the text differs from currentUrl.
     */
    private void showPasteAndSearch(String url) {
        pasteAndSearchView = (TextView) findViewById(R.id.paste_and_search);
        pasteAndSearchView.setVisibility(View.VISIBLE);
        pasteAndSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String) pasteView.getTag();
                addressEdit.setText("");
                addressEdit.setText(url);
                addressEdit.setSelection(url.length());
                hasClipboardAction = false;
                onGoClick();
            }
        });
        hasClipboardAction = true;
        pasteAndSearchView.setTag(url);
        hasTextChanged = false;
    }

    /**
     * Same pattern for Paste-and-go: the tagged URL fills the field and is submitted through
     * onGoClick.
     */
    private void showPasteAndGo(String url) {
        pasteAndGoView = (TextView) findViewById(R.id.paste_and_go);
        pasteAndGoView.setVisibility(View.VISIBLE);
        pasteAndGoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String) pasteAndGoView.getTag();
                addressEdit.setText("");
                addressEdit.setText(url);
                addressEdit.setSelection(url.length());
                hasClipboardAction = false;
                onGoClick();
            }
        });
        hasClipboardAction = true;
        pasteAndGoView.setTag(url);
        hasTextChanged = false;
    }

    /**
     * Paste only fills the field with the tagged text and moves the cursor to the end; it does not
     * submit. An empty tag makes the click do nothing.
     */
    private void showPaste(String url, PasteAction fromClipboard) {
        pasteView = (TextView) findViewById(R.id.paste);
        pasteView.setVisibility(View.VISIBLE);
        pasteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String) pasteView.getTag();
                if (url.length() <= 0)
                    return;

               
                addressEdit.setText("");
                addressEdit.setText(url);
                addressEdit.setSelection(url.length());
                hasClipboardAction = false;
            }
        });
        pasteView.setTag(url);
        hasClipboardAction = true;
        hasTextChanged = false;
    }

    /**
     * Copy puts the tagged URL on the clipboard and leaves the field unchanged.
     */
    private void showCopyButton(String url) {
        copyView = (TextView) findViewById(R.id.copy);
        copyView.setVisibility(View.VISIBLE);
        copyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtils.copyToClipboard(getContext(),
                        (String) copyView.getTag());
                hasClipboardAction = false;
            }
        });
        copyView.setTag(url);
        hasClipboardAction = true;
        hasTextChanged = false;
    }

    /**
     * Inflates the helper layout into this view, hidden, only while userHelperLayout is null, so
     * later calls reuse it. If inflation or the lookup fails, the field stays null and the helper
     * methods skip the row.
     */
    private void ensureUserHelperInflated() {
        if (userHelperLayout == null) {
            View inflate = LinearLayout.inflate(getContext(),
                    R.layout.address_bar_user_help, this);
            if (inflate == null) {
                return;
            }
            userHelperLayout = (LinearLayout) inflate
                    .findViewById(R.id.address_bar_user_helper);
            if (userHelperLayout == null) {
                return;
            }
            userHelperLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Clears the pending flag even when the row was not showing.
     */
    private void hideUserHelper() {
        if (userHelperLayout != null
                && userHelperLayout.getVisibility() == View.VISIBLE)
            userHelperLayout.setVisibility(View.GONE);
        hasClipboardAction = false;
    }

    /**
     * Called as the page starts to leave: the clipboard helper row goes with the input.
     */
    public void reset() {
        hideUserHelper();
    }

    /**
     * Children get the event first, so a helper button's click, which fires on release, runs
     * before that same release hides the row.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean handledEvent = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            hideUserHelper();
        }
        return handledEvent;
    }

    /**
     * Returns to the page without submitting once the transition ends.
     */
    @Override
    public void onBackToPage() {
        SearchStats.reportSearchAction((byte) 11);
        animateOut(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                finishInput();
            }
        });
    }

    public void setOnPageStateChangedListener(OnPageStateChangedListener psl) {
        pageStateListener = psl;
    }

    @Override
    public void hideInputKeyboard() {
        hideKeyboard(addressEdit);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Re-reads the engine from settings. It is called when the address bar reports an engine
     * change.
     */
    public void reloadHomeData() {
        homeDataManager = BrowserSettingsModel.getInstance().getSearchEngine();
    }

    /**
     * One listener class serves lists by name. Only "suggestion_list" is attached here, and for
     * that list rows of view type 0 are ignored.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        private String listName;

        public ItemClickListener(String name) {
            listName = name;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if ("suggestion_list".equals(listName)) {
                if (suggestionAdapter != null
                        && suggestionAdapter.getItemViewType(position) == 0)
                    return;
            }

            Object item = null;
            if (suggestionAdapter != null) {
                item = suggestionAdapter.getItem(position);
            }
            if ("suggestion_list".equals(listName) && item == null) {    
                return;
            }

            if ("history_list".equals(listName)) {
                SearchStats.reportSearchAction((byte) 5);
            } else{
                SearchStats.reportSearchAction((byte) 9);
            }
            // 设置历史记录和搜索结果文字
            TextView tvCrumb = (TextView) view
                    .findViewById(R.id.AutocompleteUrl);

            // Rows without an AutocompleteUrl view carry a GridItem tag. A null URL means the
            // title is searched; otherwise the URL is opened. Both paths call submitInput directly
            // and skip the exit animation.
            if (tvCrumb == null) {
                //客户端联想词
                GridItem gridItem = (GridItem) view.getTag();
                if (gridItem.getUrl() == null){
                    //如果gridItem里面没有url,说明该item是查询联想词,点击item应该是查询该内容词
                    currentUrl = gridItem.getTitle();
                    submitInput(false);
                }else{//如果gridItem里面有url,说明itme的查询联想词item无需进入,所以点击item应该打开对应的url
                    currentUrl = gridItem.getUrl();
                    submitInput(false);
                }
               
                return;
            }

            if (tvCrumb.getText() == null) {
                return;
            }
            currentUrl = tvCrumb.getText().toString();

            // A HomeItem with a primary URL opens that URL instead of the displayed text.
            if (item instanceof HomeItem) {

                if (!TextUtils.isEmpty(((HomeItem) item).getPrimaryUrl())) {
                    currentUrl = ((HomeItem) item).getPrimaryUrl();
                    suppressTextChange = true;
                    addressEdit.setText("");
                    addressEdit.setText(currentUrl);
                    addressEdit.setSelection(currentUrl.length());

                    submitUrl(currentUrl);
                    return;
                }
            }
            suppressTextChange = true;
            addressEdit.setText(currentUrl);
            addressEdit.setSelection(currentUrl.length());

            submitUrl(currentUrl);
            // The code after submitUrl still runs, since submission waits for the transition.
            // HomeItems stop here, submitting again when they carry a secondary URL. Other rows
            // fall through to the usage counter.
            if (suggestionAdapter != null && position >= 0
                    && position < suggestionAdapter.getCount()) {
                if (suggestionAdapter.getItemViewType(position) == 0) {
                    return;
                }
                if (item instanceof HomeItem) {
                    if (!TextUtils.isEmpty(((HomeItem) item)
                            .getSecondaryUrl())) {
                        suppressTextChange = true;
                        addressEdit.setText(currentUrl);
                        addressEdit.setSelection(currentUrl.length());

                        submitUrl(currentUrl);
                        return;
                    } else {
                        return;
                    }
                }
            }
            // 针对用户输入统计
            CommonPreferences.getInstance(getContext())
                    .incrementSearchUsedNum();
        }
    }

    /**
     * Starts hiding the keyboard on finger down and returns false, so scrolling and item clicks
     * still reach the list.
     */
    private class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(addressEdit);
            }
            return false;
        }

    }

    /**
     * Handles taps on suggestion bubbles tagged with a GridItem. A non-empty title fills the field
     * and is submitted; the usage counter rises even when the title is empty.
     */
    private class SuggestionClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof GridItem) {
                SearchStats.reportSearchAction((byte) 8);
                String title = ((GridItem) v.getTag()).getTitle();
                if (!TextUtils.isEmpty(title)) {
                    addressEdit.setText(title);
                    addressEdit.setSelection(title.length());
                    submitUrl(title);
                    SearchContentStats.reportSearchContent(homeDataManager.getEngineName(), title);
                }
                CommonPreferences.getInstance(getContext())
                        .incrementSearchUsedNum();
            }
        }
    }

    /**
     * Detects the soft keyboard from layout changes and shows or dismisses the AddressInputHelper
     * row. The listener is built once and added again on each attach; onDetachedFromWindow removes
     * it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (globalLayoutListener == null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(ScreenUtils.getInstance().isLayoutSuppressed(getContext())){
                        return;
                    }
                    //将要显示的区域的大小
                    Rect rect = new Rect();
                    SmartAddressBarPopup.this.getWindowVisibleDisplayFrame(rect);
                    final int Hm = SmartAddressBarPopup.this.getRootView().getHeight() - ClipboardUtils.getStatusBarHeight(BrowserActivity.getInstance());  //屏幕去掉状态栏的高度
                     // The keyboard counts as open when the visible frame is more than a quarter
                     // shorter than the root height minus the status bar. Example: with 2000 px
                     // available and a 1200 px frame, 800 > 500. It counts as closed only when the
                     // frame returns to the full height, and keyboardVisible makes each change act
                     // once.
                     if(Hm - (rect.bottom - rect.top) > Hm / 4 && !keyboardVisible){	//大于Activity界面 1/4 人为键盘高起
                          if(addressInputHelper!=null){
                              addressInputHelper.show();
                              keyboardVisible=true;
                          }
                    }else if (Hm == rect.bottom - rect.top && keyboardVisible){
                          if(addressInputHelper!=null){
                              addressInputHelper.dismiss();
                             keyboardVisible=false;
                         }
                     }
                }
            };
        }

        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses the helper before removing the layout listener, so no row outlives the view.
        if (addressInputHelper != null && keyboardVisible) {
            addressInputHelper.dismiss();
            keyboardVisible = false;
        }
        ApiCompatibilityUtils.removeOnGlobalLayoutListener(this, globalLayoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // While the keyboard is up, rotating to landscape hides the helper row, and any other
        // orientation shows it.
        if (addressInputHelper != null && keyboardVisible) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                addressInputHelper.dismiss();
                keyboardVisible = false;
            } else {
                addressInputHelper.show();
                keyboardVisible = true;
            }
        }
        super.onConfigurationChanged(newConfig);
    }


    /**
     * One lookup job, built on the UI thread and run on the query thread; run dispatches on mode.
     */
    private class SuggestionTask implements Runnable {
        private String query;
        private String originalQuery;
        private boolean fromInput;
        private QueryMode mode;

        public SuggestionTask(String query2, boolean fromInput2, QueryMode mode2) {
            query = query2;
            originalQuery = query2;
            fromInput = fromInput2;
            mode = mode2;
        }

        @Override
        public void run() {
            switch (mode) {
            case INIT: {
                initQuery(query);
                break;
            }
            case DEFAULTSUGGESTION: {
                queryHistory(query, originalQuery, fromInput);
                break;
            }
            case SUGGESTIONDELY: {
                querySuggestions(query, originalQuery);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Owns one background HandlerThread, started on the first post and quit by stopHandler.
     * postMessage with clearOld removes queued messages with the same what before sending. Once
     * stopped, handleMessage skips every message.
     */
    static class SuggestionQueryHandler implements Handler.Callback {

        private Handler handler;
        private volatile boolean stopped;

        public boolean isStopped() {
            return stopped;
        }

        public void stopHandler() {
            stopped = true;
            if (handler != null)
                handler.getLooper().quit();
        }

        /**
         * Creates the thread and handler lazily, so a popup that never queries starts no thread.
         */
        private Message buildMessage(int id, Runnable obj) {
            if (handler == null) {
                HandlerThread ht = new HandlerThread(
                        "AddressBarQueryThread");
                ht.start();
                handler = new Handler(ht.getLooper(), this);
            }
            return handler.obtainMessage(id, obj);
        }

        public void postMessage(int what, Runnable obj, long delayed,
                boolean clearOld) {
            Message message = buildMessage(what, obj);
            if (clearOld)
                handler.removeMessages(what);
            if (delayed > 0)
                handler.sendMessageDelayed(message, delayed);
            else
                handler.sendMessage(message);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false after the stop leaves queued messages unrun.
            if (isStopped()) {
                return false;
            }
            ((Runnable) msg.obj).run();
            return true;
        }
    }

    /**
     * Carries a lookup's rows, the key they were made for and, for history lookups, the inline
     * completion.
     */
    private class SuggestionResult {
        String query;
        Vector<GridItem> items;
        String completion;
    }

    /**
     * Rows are shown only when hasTextChanged is already true. A result arriving while it is false
     * only sets it, so the next result is the first one shown.
     */
    private void onSuggestionsLoaded(SuggestionResult result) {
        if (!hasTextChanged) {
            hasTextChanged = true;
        } else {
            setupSuggestionAdapter(result);
            showSuggestions();
        }
    }

    /**
     * A history result replaces the adapter. A non-empty one removes the header padding set by
     * hideSuggestions, and bubble clicks go to SuggestionClickListener.
     */
    private void setupSuggestionAdapter(SuggestionResult result) {
        suggestionAdapter = new UrlSuggestionAdapter(mContext,
                result.items, result.query, -1);
        suggestionAdapter
                .setOnBubbleClickListener(new SuggestionClickListener());
        if (suggestionAdapter.getCount() > 0)
            suggestionListView.setPadding(0, 0, 0, 0);
        suggestionAdapter.setNightMode(nightMode);
        suggestionListView.setAdapter(suggestionAdapter);
    }

    /**
     * Engine suggestions merge into the existing adapter: the previous lookup's typed bubbles are
     * removed, new items are appended, and the list is shown only if there are any. Without an
     * adapter the result is dropped.
     */
    private void updateSuggestionAdapter(SuggestionResult result) {
        if (suggestionAdapter != null) {
            suggestionAdapter.removeTypedBubbles();

            Vector<GridItem> items = result.items;
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    suggestionAdapter.addItem(items.get(i));
                }
                showSuggestions();
            }
        }
    }

    /**
     * Runs on the query thread. It fetches history rows and the inline completion for the key,
     * then hands them to the UI thread, where the result is dropped unless its key still equals
     * lastQuery ignoring case. reverse carries isAdding, so inline completion happens only while
     * typing makes the text grow.
     */
    private void queryHistory(final String query, String originalQuery,
            boolean reverse) {
        final SuggestionResult result = new SuggestionResult();
        result.items = UrlSuggestionQuery.getSuggestions(mContext,
                originalQuery, -1);

        result.completion = UrlSuggestionQuery.getInlineCompletion();

        result.query = originalQuery;

        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!query.equalsIgnoreCase(lastQuery))//如果易于用户最后输入的不一样,说明已经变化,需要重新请求数据
                    return;
                onSuggestionsLoaded(result);
                if (reverse) {
                    completeInline(result);
                }
            }
        });
    }

    /**
     * While typing adds text, the rest of the completion is appended selected, e.g. "goo" shows
     * "goo|gle.com"; typing over it or Go takes it. skipQuery keeps the next keystroke, which the
     * completed text starts with, counted as adding.
     */
    private void completeInline(SuggestionResult result) {
        String completion = result.completion;
        String typed = addressEdit.getText().toString();
        // Gives up when the field no longer equals the key, for example because the user kept
        // typing.
        if (TextUtils.isEmpty(completion) || !typed.equals(result.query)) {
            return;
        }
        if (!completion.regionMatches(true, 0, typed, 0, typed.length())) {
            completion = completion.substring(completion.indexOf("://") + 3);
        }
        if (completion.length() > typed.length()
                && completion.regionMatches(true, 0, typed, 0, typed.length())) {
            ignoreTextChange = true;
            addressEdit.getText().append(completion.substring(typed.length()));
            ignoreTextChange = false;
            // Selecting the appended tail lets the next keystroke replace it.
            addressEdit.setSelection(typed.length(), addressEdit.length());
            skipQuery = true;
        }
    }

    private void initQuery(String query) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldw != 0 && oldh != 0) {
            return;
        }
        
    }
    

    /**
     * Engine-suggestion counterpart of queryHistory, posted after it on the same thread. Results
     * with an outdated key are dropped the same way.
     */
    private void querySuggestions(final String query, String originalQuery) {
        final SuggestionResult result = new SuggestionResult();
        result.items = loadSuggestionItems(originalQuery);

        result.query = originalQuery;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!query.equalsIgnoreCase(lastQuery))//如果易于用户最后输入的不一样,说明已经变化,需要重新请求数据
                    return;
                updateSuggestionAdapter(result);
            }
        });
    }

    /**
     * Builds one GridItem per engine suggestion, titled with the suggestion and holding the
     * current engine's search URL for it. A null list gives an empty vector.
     */
    private Vector<GridItem> loadSuggestionItems(String key) {
        Vector<GridItem> ret = new Vector<GridItem>();

        Vector<String> suggests = SearchEngineRepository.getEngineSuggestions(
                homeDataManager, EngineController.getAppContext(), key);
        for (int i = 0; suggests != null && i < suggests.size(); i++) {
            String url = homeDataManager.buildSearchUrl(suggests.get(i));
            String title = suggests.get(i);
            GridItem item = new GridItem(title, url, null,
                    5, 0, 0L, 0L, 0,
                    null, 4);
            ret.add(item);
        }

        return ret;
    }
}
