/*
 * A FrameLayout address bar that switches between a home mode, a web-page mode and an
 * address-editing mode, sliding and fading its hint text, edit field, search-engine icon, confirm
 * button and background between them. setMode cancels any running slide and picks a transition
 * from the previous and new mode. It fills the shared AnimationState with start and end values and
 * attaches one of three update listeners to the single reused ValueAnimator.
 * ModeTransitionListener then forwards the end event to whatever listener is registered for the
 * target mode. Text edits drive the confirm button's label and the clear and voice buttons through
 * updateConfirmButton, while tab callbacks feed the title and URL into the hint. Child views are
 * bound in onFinishInflate, and most methods dereference them, so they rely on inflation having
 * finished.
 */
package com.galvano.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.content.widget.format.UrlFormatter;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.view.AsyncImageView;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.galvano.browser.theme.PopupAddressBarStyle;
import com.galvano.browser.ui.widget.BgPainter;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.view.AddressInputEditText;
import com.galvano.browser.widget.VoiceSearchHelper;

import java.util.HashMap;

public class PopupAddressBar extends FrameLayout implements View.OnClickListener, KTabController.IKTabStateChangedListener {
    /**
     * Duration in milliseconds given to slideAnimator before every start, so all mode transitions
     * and hint slides take the same time.
     */
    private static final int ANIM_DURATION_MS = 266;
    private InputMethodManager inputMethodManager;
    /**
     * Its left margin plus the fav icon width sets the hint offset used by the lock-icon
     * animations, the night-mode background and the security icon.
     */
    private ImageView favIcon;//收藏的图标
    private RelativeLayout searchIcon;
    private AsyncImageView searchLogo;
    /**
     * Read-only text shown outside address mode. It holds the page title, the URL or the input
     * prompt, and its translation and alpha are driven by the updaters.
     */
    TextView hintText;
    TextView confirmButton;//跳转and搜索按钮
    private ImageView searchArrow;
    ImageView clearButton;
    ImageButton voiceButton;//语音搜索
    private View dividerLine;

    AddressInputEditText addressEditText;//地址输入框
    private BgPainter bgPainter;//搜索框非编辑区
    private View addressBackground;//搜索框

    /**
     * Compared case-insensitively with the confirm button's current label in onClick to choose
     * between cancel and go.
     */
    String cancelText;
    private String goText, searchText;
    /**
     * Last title stored by setTitle. It is never null once set, and animateToAddressFromWeb copies
     * it back into the hint.
     */
    private String titleText;
    private boolean privateBrowsing;
    private boolean highSecurity;
    /**
     * -1 is the value resetSecurityIcon restores; setSecurity and setSecurityIcon overwrite it.
     */
    private int securityLevel = -1;
    /**
     * Set from whether the current URL is HTTPS. It widens the hint's target offset in showFavIcon
     * and showSearchHint and gates the fav icon fade in FavIconUpdater.
     */
    private boolean lockIconVisible = false;
    /**
     * One animator reused by every transition. Each start first removes all update and end
     * listeners, so only the latest transition's pair ever runs.
     */
    private ValueAnimator slideAnimator;
    /**
     * Written by the animate and show methods just before start and read on every frame by
     * whichever updater is attached. A new transition overwrites it, which is why setMode cancels
     * any running animation first.
     */
    private AnimationState slideAnimatorState;
    /**
     * Per-target-mode end listeners registered from outside. The map is created lazily, so it
     * stays null until the first setTransitionListener call.
     */
    private HashMap<MainController.PageType, Animator.AnimatorListener> transitionListeners;
    private OnClickSelectEngine engineClickListener;
    /**
     * The three updaters are created lazily on first use and then reused for every later
     * transition of the same kind.
     */
    private MainTransitionUpdater mainUpdater;
    private FavIconUpdater favIconUpdater;
    private SlideAnimationUpdater slideUpdater;

    /**
     * Mode last passed to setMode, starting at None. setMode reads it to choose the transition
     * before overwriting it at the end.
     */
    private MainController.PageType currentMode = MainController.PageType.None;
    private AddressBar.OnAddressBarClickListener addressBarClickListener;
    boolean voiceSearchEnabled = false;
    private SmartInputPage.OnEngineSearchChangeListener engineSearchListener;
    /**
     * Handed to the engine chooser popup. On a pick it swaps the logo first and then forwards the
     * name and index to the outside listener, if one is set.
     */
    private ChoiceSearchEngineController.SearchEngineChangeListener engineChangeListener = new ChoiceSearchEngineController.SearchEngineChangeListener() {
        @Override
        public void onChange(String name, int index) {
            updateSearchLogo(name);
            if (engineSearchListener != null) {
                engineSearchListener.onEngineSearchChanged(name, index);
            }
        }
    };

    /**
     * The only constructor, used for XML inflation. Children are not bound here; that happens in
     * onFinishInflate.
     */
    public PopupAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds every child view, caches the label strings, builds the animator and applies the first
     * style. A view missing from the layout makes the direct calls on it, such as
     * bgPainter.setPainterDrawable, throw.
     */
    private void initViews() {
        Resources resources = getResources();
        searchText = resources.getString(R.string.urlsuggestion_search);
        goText = resources.getString(R.string.address_bar_go);
        cancelText = resources.getString(R.string.address_bar_cancel);
        // Created here rather than lazily because the animate methods use slideAnimator and
        // slideAnimatorState without null checks.
        slideAnimatorState = new AnimationState();
        slideAnimator = ValueAnimator.ofFloat(0, 1);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bgPainter = (BgPainter) findViewById(R.id.bg_painter);
        bgPainter.setPainterDrawable(R.drawable.address_input_bar_bg);
        searchIcon = (RelativeLayout) findViewById(R.id.search_icon);
        searchLogo = (AsyncImageView) findViewById(R.id.address_bar_search_logo);
        searchArrow = (ImageView) findViewById(R.id.address_bar_search_arrow);
        searchIcon.setOnClickListener(this);
        dividerLine = findViewById(R.id.dividing_line);
        // The logo starts from the engine name stored in the settings; later changes arrive
        // through engineChangeListener.
        updateSearchLogo(BrowserSettingsModel.getInstance().getSearchEngineName());
        favIcon = (ImageView) findViewById(R.id.fav_icon);
        confirmButton = (TextView) findViewById(R.id.address_confirm_button);
        // Hides the keyboard on press-down. Returning false leaves the event unconsumed, so the
        // click still reaches onClick.
        confirmButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        confirmButton.setOnClickListener(this);
        addressEditText = (AddressInputEditText) findViewById(R.id.address_bar_edit_text);

        InputWatcher watcher = new InputWatcher();
        addressEditText.addTextChangedListener(watcher);
        hintText = (TextView) findViewById(R.id.address_bar_hint);
        hintText.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.address_clear_input);
        clearButton.setOnClickListener(this);

        voiceButton = (ImageButton) findViewById(R.id.address_search_voice);
        voiceButton.setOnClickListener(this);

        // When voice search is unavailable, the button is hidden and voiceSearchEnabled stays
        // false. That flag then gates every later change to the voice button's visibility, alpha
        // and image.
        if (VoiceSearchHelper.isVoiceSearchAvailable(mContext)) {
            voiceSearchEnabled = true;
        } else {
            voiceSearchEnabled = false;
            voiceButton.setVisibility(View.GONE);
        }

        addressBackground = findViewById(R.id.address_bar_background);
        // Clicks on the bar itself also reach onClick, which acts only on the four child ids it
        // lists.
        setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // highSecurity is read once from the night-mode setting here. getIconStyle and
        // applySecurityIcon use it afterwards.
        highSecurity = BrowserSettingsModel.getInstance().isNightMode();
        // securityLevel is still -1 at this point; the style comes from getAddressBarStyle with
        // the hint at offset 0.
        setSecurityBg(securityLevel);
    }

    @Override
    protected void onFinishInflate() {
        initViews();
    }

    /**
     * Focus and keyboard are requested 500 ms after the call. The null check covers a call made
     * before inflation has bound the field.
     */
    public void focusAddressInput() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (addressEditText != null) {
                    addressEditText.requestFocus();
                    addressEditText.showKeyboard();
                }
            }
        }, 500);
    }

    /**
     * Does nothing if the input manager or edit field is not bound yet, so it is harmless before
     * inflation finishes.
     */
    public void hideKeyboard() {
        if (inputMethodManager == null || addressEditText == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(addressEditText.getWindowToken(), 0);
    }

    /**
     * Picks the transition from the pair of old and new modes. For example, HomePage to Address
     * with animation runs animateToAddress, while the same change without animation places the
     * views at animateToAddress's end values at once. With animation, a transition from None or
     * into the same mode starts nothing, but currentMode is still updated.
     */
    public void setMode(MainController.PageType mode, boolean needAnim) {
        // Cancelling frees the shared state to be overwritten. ValueAnimator.cancel also fires
        // onAnimationEnd, so the previous target mode's transition listener still receives an end
        // event.
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
        switch (mode) {
            case Address://显示搜索框和跳转按钮
                searchIcon.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                if (needAnim) {

                    switch (currentMode) {
                        case WebPage:
                            animateToAddressFromWeb();
                            break;
                        case HomePage:
                            animateToAddress();
                            break;
                        case Address:
                        default:
                            break;
                    }
                } else {
                    searchIcon.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    // These match animateToAddress's end frame: hint transparent, edit field
                    // opaque, and both shifted right by the search icon width.
                    float inputOffset = getResources().getDimensionPixelSize(R.dimen.address_search_icon_width);
                    hintText.setAlpha(0);
                    hintText.setTranslationX(inputOffset);
                    addressEditText.setVisibility(View.VISIBLE);
                    addressEditText.setAlpha(1);
                    addressEditText.setTranslationX(inputOffset);
                    break;
                }
                break;
            case HomePage://显示Hint框，不显示编辑框
                // resetSecurityIcon moves the hint to the fav icon margin through applyStyle, so
                // the translation is reset to 0 right after it.
                resetSecurityIcon();
                hintText.setTranslationX(0);
                if (needAnim) {
                    switch (currentMode) {
                        case WebPage:
                            // From WebPage, only the hint slides back and the fav icon fades out.
                            // The editing widgets are already hidden in web mode.
                            showSearchHint();
                            break;
                        case Address:
                            animateToHome();
                            break;
                        case HomePage:
                        default:
                            break;
                    }
                } else {
                    // Without animation, all editing widgets are hidden at once and the hint stays
                    // at translation 0.
                    addressEditText.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                    break;
                }
                break;
            case WebPage://显示Hint框，不显示编辑框
                if (needAnim) {
                    switch (currentMode) {
                        case Address:
                            animateToWeb();
                            break;
                        case HomePage:
                            // From HomePage, the editing widgets are already hidden, so only the
                            // hint slides right and the lock icon fades in.
                            showFavIcon();
                            break;
                        case WebPage:
                        default:
                            break;
                    }
                } else {
                    // Non-animated web mode shifts the hint right by the search icon width and
                    // hides the editing widgets.
                    float offset = getResources().getDimensionPixelSize(R.dimen.address_search_icon_width);
                    hintText.setTranslationX(offset);
                    addressEditText.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Set only after the transition has started. updateConfirmButton, called from the animate
        // methods, therefore still sees the previous mode, and with non-empty text it leaves the
        // label as it was.
        currentMode = mode;
    }

    /**
     * Reverse of animateToAddress. The search icon slides left out of view, the confirm button
     * slides right, the hint and input return from searchIconWidth to 0, the painter offset
     * shrinks to 0, and the hint fades in as the edit field fades out. Example with a 40 px icon
     * and a 60 px button span: at fraction 0.5 the icon is at -20, the button at 30, the hint at
     * 20 and the painter offset at -30.
     */
    private void animateToHome() {
        Resources resources = getContext().getResources();
        float searchIconWidth = resources.getDimensionPixelSize(R.dimen.address_search_icon_width);
        // The distance the confirm button and the painter's edge travel is the button width minus
        // the horizontal input margin.
        float confirmButtonWidth = resources.getDimensionPixelSize(R.dimen.address_confirm_button_width) - resources.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
        slideAnimatorState.searchIconFrom = 0;
        slideAnimatorState.searchIconTo = -searchIconWidth;
        slideAnimatorState.confirmFrom = 0;
        slideAnimatorState.confirmTo = confirmButtonWidth;
        slideAnimatorState.inputFrom = searchIconWidth;
        slideAnimatorState.inputTo = 0;
        // Passed as the third argument of bgPainter.setOffset each frame. It is truncated to int
        // there.
        slideAnimatorState.offsetFrom = -confirmButtonWidth;
        slideAnimatorState.offsetTo = 0;
        slideAnimatorState.alphaFrom = 0;
        slideAnimatorState.alphaTo = 1;

        hintText.setVisibility(View.VISIBLE);
        if (mainUpdater == null) {
            mainUpdater = new MainTransitionUpdater();
        }
        // At the end, the listener registered for HomePage, if any, receives the event.
        Animator.AnimatorListener outerListener = new ModeTransitionListener(MainController.PageType.HomePage);
        slideAnimator.setDuration(ANIM_DURATION_MS);
        // Clearing both listener lists before adding keeps exactly one updater and one end
        // listener on the shared animator.
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(mainUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Uses the same values as animateToHome but plays them through SlideAnimationUpdater. That
     * updater does not move the hint or input, and it slides the search icon out during the first
     * half, then hides it.
     */
    private void animateToWeb() {
        Resources resources = getContext().getResources();
        float searchIconWidth = resources.getDimensionPixelSize(R.dimen.address_search_icon_width);
        float confirmButtonWidth = resources.getDimensionPixelSize(R.dimen.address_confirm_button_width) - resources.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
        slideAnimatorState.searchIconFrom = 0;
        slideAnimatorState.searchIconTo = -searchIconWidth;
        slideAnimatorState.confirmFrom = 0;
        slideAnimatorState.confirmTo = confirmButtonWidth;
        slideAnimatorState.inputFrom = searchIconWidth;
        slideAnimatorState.inputTo = 0;
        slideAnimatorState.offsetFrom = -confirmButtonWidth;
        slideAnimatorState.offsetTo = 0;
        slideAnimatorState.alphaFrom = 0;
        slideAnimatorState.alphaTo = 1;
        // Selects the first-half hide path in SlideAnimationUpdater. The flag persists in the
        // shared state until the next web transition writes it.
        slideAnimatorState.hideSearchIcon = true;
        hintText.setVisibility(View.VISIBLE);
        if (slideUpdater == null) {
            slideUpdater = new SlideAnimationUpdater();
        }
        Animator.AnimatorListener outerListener = new ModeTransitionListener(MainController.PageType.WebPage);
        slideAnimator.setDuration(ANIM_DURATION_MS);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(slideUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Home to address: the search icon slides in from -width, the confirm button slides in, and
     * the hint and input move right by the icon width while the edit field fades in and the hint
     * fades out.
     */
    private void animateToAddress() {
        Resources resources = getContext().getResources();
        float searchIconWidth = resources.getDimensionPixelSize(R.dimen.address_search_icon_width);
        float confirmButtonWidth = resources.getDimensionPixelSize(R.dimen.address_confirm_button_width) - resources.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
        slideAnimatorState.searchIconFrom = -searchIconWidth;
        slideAnimatorState.searchIconTo = 0;
        slideAnimatorState.confirmFrom = confirmButtonWidth;
        slideAnimatorState.confirmTo = 0;
        slideAnimatorState.inputFrom = 0;
        slideAnimatorState.inputTo = searchIconWidth;
        slideAnimatorState.offsetFrom = 0;
        slideAnimatorState.offsetTo = -confirmButtonWidth;
        slideAnimatorState.alphaFrom = 1;
        slideAnimatorState.alphaTo = 0;

        // Made visible before start so the fade-in can show. updateConfirmButton then sets the
        // clear and voice buttons for any text already in the field.
        addressEditText.setVisibility(View.VISIBLE);
        updateConfirmButton();
        if (mainUpdater == null) {
            mainUpdater = new MainTransitionUpdater();
        }
        Animator.AnimatorListener outerListener = new ModeTransitionListener(MainController.PageType.Address);
        slideAnimator.setDuration(ANIM_DURATION_MS);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(mainUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Web to address through SlideAnimationUpdater, which never translates the input and moves the
     * icon only in the second half. Both are therefore positioned here, before start.
     */
    private void animateToAddressFromWeb() {
        Resources resources = getContext().getResources();
        float searchIconWidth = resources.getDimensionPixelSize(R.dimen.address_search_icon_width);
        float confirmButtonWidth = resources.getDimensionPixelSize(R.dimen.address_confirm_button_width) - resources.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
        slideAnimatorState.searchIconFrom = -searchIconWidth;
        slideAnimatorState.searchIconTo = 0;
        slideAnimatorState.confirmFrom = confirmButtonWidth;
        slideAnimatorState.confirmTo = 0;
        slideAnimatorState.inputFrom = 0;
        slideAnimatorState.inputTo = searchIconWidth;
        slideAnimatorState.offsetFrom = 0;
        slideAnimatorState.offsetTo = -confirmButtonWidth;
        slideAnimatorState.alphaFrom = 1;
        slideAnimatorState.alphaTo = 0;
        slideAnimatorState.hideSearchIcon = false;

        addressEditText.setVisibility(View.VISIBLE);
        // The edit field jumps straight to its final offset, since this updater only fades it.
        addressEditText.setTranslationX(searchIconWidth);
        // Parks the icon at -width so it stays out of view during the first half, before the
        // updater starts moving it.
        searchIcon.setTranslationX(slideAnimatorState.searchIconFrom);
        updateConfirmButton();
        // The hint shows the saved title while it fades out.
        hintText.setText(titleText);
        if (slideUpdater == null) {
            slideUpdater = new SlideAnimationUpdater();
        }
        Animator.AnimatorListener outerListener = new ModeTransitionListener(MainController.PageType.Address);
        slideAnimator.setDuration(ANIM_DURATION_MS);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(slideUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Home to web: the hint slides right from 0 to target, and the fav icon fades in only when
     * lockIconVisible. The target is address_icon_width, or, with the lock shown, the fav icon's
     * left margin plus the fav icon width. For example, a margin of 8 and a width of 24 give 32.
     */
    private void showFavIcon() {
        Resources resources = getContext().getResources();
        float iconWidth = resources.getDimensionPixelSize(R.dimen.address_icon_width);
        float target = iconWidth;
        if (lockIconVisible) {
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            target = iconParams.leftMargin + resources.getDimensionPixelSize(R.dimen.address_fav_icon_width);
        }

        slideAnimatorState.inputFrom = 0;
        slideAnimatorState.inputTo = target;
        slideAnimatorState.alphaFrom = 0;
        slideAnimatorState.alphaTo = 1;
        if (favIconUpdater == null) {
            favIconUpdater = new FavIconUpdater();
        }
        // Does nothing at the end, so no registered transition listener is notified for this path.
        Animator.AnimatorListener outerListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
            }
        };
        slideAnimator.setDuration(ANIM_DURATION_MS);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(favIconUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Web to home, the mirror of showFavIcon: the hint slides from target back to 0 and the lock
     * icon fades out.
     */
    private void showSearchHint() {
        Resources resources = getContext().getResources();
        float iconWidth = resources.getDimensionPixelSize(R.dimen.address_icon_width);
        float target = iconWidth;
        if (lockIconVisible) {
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            target = iconParams.leftMargin + resources.getDimensionPixelSize(R.dimen.address_fav_icon_width);
        }
        slideAnimatorState.inputFrom = target;
        slideAnimatorState.inputTo = 0;
        slideAnimatorState.alphaFrom = 1;
        slideAnimatorState.alphaTo = 0;
        if (favIconUpdater == null) {
            favIconUpdater = new FavIconUpdater();
        }
        Animator.AnimatorListener outerListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The prompt text is set only once the slide has finished, so the old title stays
                // visible while it moves.
                hintText.setText(R.string.inputorsearch);
            }
        };
        slideAnimator.setDuration(ANIM_DURATION_MS);
        slideAnimator.removeAllUpdateListeners();
        slideAnimator.removeAllListeners();
        slideAnimator.addUpdateListener(favIconUpdater);
        slideAnimator.addListener(outerListener);
        slideAnimator.start();
    }

    /**
     * Dispatches by child id. Ids other than the four listed, including the bar's own, do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.address_confirm_button:
                if (addressBarClickListener != null) {
                    String inputText = addressEditText.getText().toString();
                    String buttonText = confirmButton.getText().toString();
                    // An empty field or a label equal to cancelText means cancel. Otherwise it
                    // means go, and only the go path increments the search counter. Without a
                    // listener, neither happens.
                    if (TextUtils.isEmpty(inputText) || buttonText.equalsIgnoreCase(cancelText)) {
                        addressBarClickListener.onCancelClick();
                        return;
                    }
                    addressBarClickListener.onGoClick();
                    CommonPreferences.getInstance(getContext()).incrementSearchUsedNum();
                }
                break;
            case R.id.address_clear_input://清除
                // setText("") also fires InputWatcher, which runs updateConfirmButton and switches
                // the label to cancelText.
                addressEditText.setText("");
                clearButton.setVisibility(View.GONE);
                if (voiceSearchEnabled) {
                    voiceButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.address_search_voice:
                // Voice input is started through the activity singleton's controller, not through
                // this view.
                BrowserActivity.getInstance().getController().startVoiceInput();
                break;
            case R.id.search_icon:
                // The outside listener is told before the chooser popup opens. A pick comes back
                // through engineChangeListener.
                if (engineClickListener != null) {
                    engineClickListener.onEngineClick();
                }
                boolean hasQuickPresets = false;
                boolean showUpOnTop = false;
                ChoiceSearchEngineController.show(getContext(), engineChangeListener, searchIcon, 0, -10, hasQuickPresets, showUpOnTop, (byte) 3);
                break;
        }
    }

    /**
     * Ignored in home mode. A null text or the "__title_bar_loading__" sentinel leaves the hint's
     * current text in place.
     */
    public void setDisplayUrl(String text) {
        if (currentMode == MainController.PageType.HomePage) {
            return;
        }
        if (text != null && !text.equalsIgnoreCase("__title_bar_loading__")) {
            hintText.setText(text);
        }
    }

    /**
     * Only stores the title, with null turned into the localized loading string. It is ignored in
     * home mode, and nothing is displayed.
     */
    public void setTitle(String text) {
        if (currentMode == MainController.PageType.HomePage) {
            return;
        }
        if (text == null) {
            titleText = mContext.getResources().getText(R.string.title_bar_loading).toString();
        } else {
            titleText = text;
        }
    }

    /**
     * Stores the title through setTitle and always finishes with the hint showing titleText, which
     * setTitle has made non-null. The comparison with the formatted previous hint decides only
     * whether the hint is first blanked.
     */
    public void setDisplayTitle(String text) {
        if (currentMode == MainController.PageType.HomePage) {
            return;
        }
        setTitle(text);
        String previousText = hintText.getText().toString();
        String displayText = UrlFormatter.format(previousText);
        if (TextUtils.isEmpty(displayText) || (titleText != null && !titleText.equalsIgnoreCase(displayText))) {
            if (TextUtils.isEmpty(titleText)) {
                hintText.setText("");
            }
        }
        hintText.setText(titleText);
    }

    public void setAddressBarClickListener(AddressBar.OnAddressBarClickListener addressBarClickListener) {
        this.addressBarClickListener = addressBarClickListener;
    }

    public void setSearchEngineChangeListener(SmartInputPage.OnEngineSearchChangeListener searchEngineChangeListener) {
        this.engineSearchListener = searchEngineChangeListener;
    }

    /**
     * Keeps one listener per mode, and a later call for the same mode replaces it. A null mode or
     * listener is ignored rather than clearing the entry.
     */
    public void setTransitionListener(MainController.PageType mode, Animator.AnimatorListener listener) {
        if (mode == null || listener == null) {
            return;
        }
        if (transitionListeners == null) {
            transitionListeners = new HashMap<>();
        }
        transitionListeners.put(mode, listener);
    }

    /**
     * Returns null when no map exists yet or the mode has no entry. ModeTransitionListener checks
     * for that.
     */
    private Animator.AnimatorListener getTransitionListener(MainController.PageType mode) {
        if (transitionListeners != null) {
            return transitionListeners.get(mode);
        } else {
            return null;
        }
    }

    /**
     * With text, it shows the clear button and hides voice, and the label becomes go in Address
     * mode or search in Search mode; other modes keep the current label. With empty text, it hides
     * the clear button, shows voice and sets the label to cancel.
     */
    private void updateConfirmButton() {
        if (!TextUtils.isEmpty(addressEditText.getText().toString())) {
            clearButton.setFocusable(false);
            clearButton.setVisibility(View.VISIBLE);
            if (voiceSearchEnabled) {
                voiceButton.setVisibility(View.GONE);
            }

            switch (currentMode) {
                case Address:
                    confirmButton.setText(goText);
                    break;
                case Search:
                    confirmButton.setText(searchText);
                    break;
                default:
                    break;
            }
        } else {
            clearButton.setVisibility(View.GONE);
            if (voiceSearchEnabled) {
                voiceButton.setVisibility(View.VISIBLE);
            }
            confirmButton.setText(cancelText);
        }

    }

    /**
     * Tab callback. A null URL is ignored. A real title goes through setDisplayTitle; otherwise
     * the title is stored and the URL is shown. For example, an empty title while titleText holds
     * the loading sentinel becomes the sentinel, so the URL is displayed. The lock flag follows
     * whether the URL is HTTPS.
     */
    @Override
    public void onUrlChanged(String url, String title) {
        if (url == null) {
            return;
        }
        if (TextUtils.isEmpty(title) && titleText != null && titleText.equalsIgnoreCase("__title_bar_loading__")) {
            title = titleText;
        }
        if (url != null && title != null && !title.equalsIgnoreCase("__title_bar_loading__")) {
            setDisplayTitle(title);
        } else {
            setTitle(title);
            setDisplayUrl(url);
        }
        setLockIconVisible(URLUtil.isHttpsUrl(url));
    }

    /**
     * Progress, favicon and state callbacks from the tab controller are accepted and ignored.
     */
    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onFaviconChanged(Bitmap icon) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Only records the flag. It takes effect the next time showFavIcon, showSearchHint or
     * FavIconUpdater reads it.
     */
    private void setLockIconVisible(boolean visible) {
        lockIconVisible = visible;
    }

    /**
     * Stores the level only; nothing is redrawn until a style or icon method runs.
     */
    public void setSecurity(int level) {
        securityLevel = level;
    }

    /**
     * Read by getIconStyle and applySecurityIcon the next time either runs; the current look is
     * not changed here.
     */
    public void setIsPrivateBrowsing(boolean privateMode) {
        privateBrowsing = privateMode;
    }

    /**
     * Applies the bar style from getAddressBarStyle with the hint at translation 0.
     */
    private void setSecurityBg(int level) {
        int bgStyle = getAddressBarStyle();
        applyStyle(bgStyle, 0);
    }

    /**
     * In night mode the hint is offset by the fav icon's left margin plus the fav icon width.
     * Without a fav icon, the hint's current translation is used instead of the margin. For
     * example, a margin of 8 and a width of 24 give 32. Leaving night mode restores the style with
     * the hint at 0.
     */
    public void setNightModeBg(boolean nightMode) {
        if (nightMode) {
            int bgStyle = getAddressBarStyle();
            int offset = (favIcon == null) ? (int) hintText.getTranslationX() : ((FrameLayout.LayoutParams) favIcon.getLayoutParams()).leftMargin;
            offset += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
            applyStyle(bgStyle, offset);
        } else {
            setSecurityBg(securityLevel);
        }
    }

    /**
     * Ignored in home mode. Otherwise it stores the level and shows the safe icon.
     */
    public void setSecurityIcon(int securityLevel) {
        if (currentMode == MainController.PageType.HomePage) {
            return;
        }
        this.securityLevel = securityLevel;
        applySecurityIcon();
    }

    /**
     * Restores securityLevel to -1, hides the fav icon fully opaque with the unknown image, and
     * restyles with the hint at the icon's left margin.
     */
    private void resetSecurityIcon() {
        securityLevel = -1;
        if (favIcon != null) {
            favIcon.setAlpha(1.0f);
            favIcon.setVisibility(GONE);
            favIcon.setImageResource(R.drawable.unknown);
            int style = getIconStyle();
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            applyStyle(style, iconParams.leftMargin);
        }
    }

    /**
     * Hint offset is the icon's left margin, plus the fav icon width unless high security or
     * private browsing is on. Visibility of the icon is left as it is.
     */
    private void applySecurityIcon() {
        if (favIcon != null) {
            favIcon.setImageResource(R.drawable.safe);
            int style = getIconStyle();
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            int offset = iconParams.leftMargin;
            if (!highSecurity && !privateBrowsing) {
                offset += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
            }
            applyStyle(style, offset);
        }
    }

    /**
     * Each resource is looked up from PopupAddressBarStyle by the style key and a slot number, so
     * one key restyles all parts together. The hint translation is set as a side effect.
     */
    private void applyStyle(int style, int hintOffset) {
        addressBackground.setBackgroundResource(PopupAddressBarStyle.getResource(style, 5));
        bgPainter.setPainterDrawable(PopupAddressBarStyle.getResource(style, 6));
        bgPainter.invalidate();
        hintText.setTranslationX(hintOffset);
        addressEditText.setTextColor(getResources().getColor(PopupAddressBarStyle.getResource(style, 7)));
        clearButton.setImageResource(PopupAddressBarStyle.getResource(style, 8));
        if (voiceSearchEnabled) {
            voiceButton.setImageResource(PopupAddressBarStyle.getResource(style, 27));
        }
        confirmButton.setTextColor(getResources().getColor(PopupAddressBarStyle.getResource(style, 9)));
        searchArrow.setImageResource(PopupAddressBarStyle.getResource(style, 10));
        dividerLine.setBackgroundResource(PopupAddressBarStyle.getResource(style, 28));
    }

    /**
     * A cached bitmap is preferred; otherwise the logo loads from the engine's icon URL. An
     * unknown engine name or an unbound logo view leaves the image unchanged.
     */
    private void updateSearchLogo(String name) {
        SearchEngineInfo engineInfo = SearchEngineRepository.getSearchEngine(this.getContext(), name);
        if (searchLogo != null && engineInfo != null) {
            if (engineInfo.getIconBitmap() != null) {
                searchLogo.setImageBitmap(engineInfo.getIconBitmap());
            } else {
                searchLogo.setImageURL(engineInfo.getIconUrl());
            }
        }
    }

    /**
     * Returns the fixed style key 0 used by setSecurityBg and setNightModeBg.
     */
    private int getAddressBarStyle() {
        return 0;
    }

    /**
     * High security takes precedence over private browsing. The returned values are keys into
     * PopupAddressBarStyle.
     */
    private int getIconStyle() {
        if (highSecurity) {
            return 256;
        } else if (privateBrowsing) {
            return 1;
        }
        return 0;
    }

    /**
     * Every text change recomputes the confirm button through onTextChanged; the other two
     * callbacks are empty.
     */
    private class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateConfirmButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Start and end values for each animated property. The updaters compute from + fraction × (to
     * − from), and each reads only the fields it needs.
     */
    private class AnimationState {
        float searchIconFrom;
        float searchIconTo;
        float confirmFrom;
        float confirmTo;
        float inputFrom;
        float inputTo;
        float alphaFrom;
        float alphaTo;
        float offsetFrom;
        float offsetTo;

        boolean hideSearchIcon;
    }

    /**
     * Linearly interpolates every property by the animated fraction, which the interpolator has
     * already eased. The hint takes alpha while the edit, clear and voice controls take 1 − alpha,
     * so one group fades as the other appears.
     */
    private class MainTransitionUpdater implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float searchIconSpan = slideAnimatorState.searchIconTo - slideAnimatorState.searchIconFrom;
            float confirmSpan = slideAnimatorState.confirmTo - slideAnimatorState.confirmFrom;
            float inputSpan = slideAnimatorState.inputTo - slideAnimatorState.inputFrom;
            float offsetSpan = slideAnimatorState.offsetTo - slideAnimatorState.offsetFrom;
            float alphaSpan = slideAnimatorState.alphaTo - slideAnimatorState.alphaFrom;

            float progress = animation.getAnimatedFraction();
            float searchIconOffset = slideAnimatorState.searchIconFrom + progress * searchIconSpan;
            float confirmOffset = slideAnimatorState.confirmFrom + progress * confirmSpan;
            float inputOffset = slideAnimatorState.inputFrom + progress * inputSpan;
            int offset = (int) (slideAnimatorState.offsetFrom + progress * offsetSpan);
            float alpha = slideAnimatorState.alphaFrom + progress * alphaSpan;

            searchIcon.setTranslationX(searchIconOffset);
            confirmButton.setTranslationX(confirmOffset);
            bgPainter.setOffset(0, 0, offset, 0);
            hintText.setTranslationX(inputOffset);
            hintText.setAlpha(alpha);
            addressEditText.setTranslationX(inputOffset);
            addressEditText.setAlpha(1 - alpha);
            clearButton.setAlpha(1 - alpha);
            if (voiceSearchEnabled) {
                voiceButton.setAlpha(1 - alpha);
            }
            invalidate();
        }
    }

    /**
     * Moves only the hint and fades the fav icon. When the lock is not visible, the icon's alpha
     * is left untouched.
     */
    private class FavIconUpdater implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float inputSpan = slideAnimatorState.inputTo - slideAnimatorState.inputFrom;
            float alphaSpan = slideAnimatorState.alphaTo - slideAnimatorState.alphaFrom;

            float progress = animation.getAnimatedFraction();
            float inputOffset = slideAnimatorState.inputFrom + progress * inputSpan;
            float alpha = slideAnimatorState.alphaFrom + progress * alphaSpan;

            hintText.setTranslationX(inputOffset);
            if (lockIconVisible) {
                favIcon.setAlpha(alpha);
            }
            invalidate();
        }
    }

    /**
     * Leaves the hint and input positions alone. It compresses the search icon's movement into
     * half the run by doubling the span. Hiding a 40 px icon, it sits at -20 at fraction 0.25 and
     * is GONE from 0.5. Showing it, the icon sits at -20 at fraction 0.75 and at 0 at 1.
     */
    private class SlideAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float searchIconSpan = slideAnimatorState.searchIconTo - slideAnimatorState.searchIconFrom;
            float confirmSpan = slideAnimatorState.confirmTo - slideAnimatorState.confirmFrom;
            float offsetSpan = slideAnimatorState.offsetTo - slideAnimatorState.offsetFrom;
            float alphaSpan = slideAnimatorState.alphaTo - slideAnimatorState.alphaFrom;

            float progress = animation.getAnimatedFraction();
            float confirmOffset = slideAnimatorState.confirmFrom + progress * confirmSpan;
            int offset = (int) (slideAnimatorState.offsetFrom + progress * offsetSpan);
            float alpha = slideAnimatorState.alphaFrom + progress * alphaSpan;

            // The search icon moves during the first half when hiding, during the second half when showing
            if (slideAnimatorState.hideSearchIcon) {
                if (progress < 0.5f) {
                    float searchIconOffset = slideAnimatorState.searchIconFrom + progress * searchIconSpan * 2;
                    searchIcon.setTranslationX(searchIconOffset);
                } else {
                    searchIcon.setVisibility(View.GONE);
                }
            } else if (!(progress < 0.5f)) {
                float searchIconOffset = slideAnimatorState.searchIconFrom + (progress - 0.5f) * searchIconSpan * 2;
                searchIcon.setTranslationX(searchIconOffset);
            }

            confirmButton.setTranslationX(confirmOffset);
            bgPainter.setOffset(0, 0, offset, 0);
            hintText.setAlpha(alpha);
            addressEditText.setAlpha(1 - alpha);
            clearButton.setAlpha(1 - alpha);
            if (voiceSearchEnabled) {
                voiceButton.setAlpha(1 - alpha);
            }
            invalidate();
        }
    }

    /**
     * Binds a target mode. On end, including the end that follows a cancel, it forwards to the
     * listener registered for that mode. The lookup happens at end time, so a listener registered
     * after start still receives the event.
     */
    class ModeTransitionListener extends AnimatorListenerAdapter {

        private MainController.PageType mode;

        ModeTransitionListener(MainController.PageType mode) {
            super();
            this.mode = mode;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Animator.AnimatorListener listener = getTransitionListener(mode);
            if (listener != null) {
                listener.onAnimationEnd(animation);
            }
        }
    }

    /**
     * Told when the search icon is tapped, just before the engine chooser opens.
     */
    public interface OnClickSelectEngine {
        void onEngineClick();
    }

    /**
     * Replaces any previous listener; null stops the notification.
     */
    public void setClickSelectEngineListener(OnClickSelectEngine engine) {
        this.engineClickListener = engine;
    }
}
