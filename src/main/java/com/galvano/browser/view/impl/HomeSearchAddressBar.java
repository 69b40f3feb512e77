/*
 * Implements the search box shown on the home page. After inflation it wires up the text field,
 * the clear and confirm buttons and the search engine logo, and forwards go or cancel to an
 * address bar click listener. A text watcher keeps the clear button and the confirm label in step
 * with the input. setMode switches between the home and search states, optionally running one
 * shared ValueAnimator whose end is forwarded to a listener registered for each page type. A
 * one-time clipboard help popup is added to the smart search input view and hidden on a touch
 * release or on typing.
 */
package com.galvano.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.MainController;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.home.view.AsyncImageView;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.galvano.browser.theme.SearchAddressBarStyle;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.view.AddressInputEditText;

import java.util.HashMap;

public class HomeSearchAddressBar extends RelativeLayout implements View.OnClickListener {

    AddressInputEditText inputEdit;
    private View logoArea;
    private AsyncImageView logoView;
    private ImageView arrowView;
    private ImageView clearButton;
    private TextView confirmButton;
    private InputMethodManager inputMethodManager;
    TextView hintView;
    private String searchHint;
    private String cancelLabel;
    /**
     * Current page state; setMode reads it as the previous state before overwriting it.
     */
    private MainController.PageType mode = MainController.PageType.None;
    private boolean nightMode;

    private SmartInputPage.OnEngineSearchChangeListener engineSearchChangeListener;
    private AddressBar.OnAddressBarClickListener addressBarClickListener;

    private SmartSearchInputView searchInputView;

    private LinearLayout helpLayout = null;
    private TextView pasteView = null;
    private TextView pasteAndSearchView = null;

    /**
     * Start and end alpha of the current fade, read on each animation frame by
     * AlphaUpdateListener.
     */
    private FadeState fadeState;
    /**
     * One animator is shared by both transitions, so each transition removes the existing
     * listeners before adding its own.
     */
    private ValueAnimator animator;
    /**
     * Holds at most one listener per page type and is created on the first registration.
     */
    private HashMap<MainController.PageType, Animator.AnimatorListener> transitionListeners;

    private AlphaUpdateListener alphaUpdater;

    /**
     * Looks up the page type's listener when the animation ends rather than when it is built, so a
     * listener registered mid-animation still gets the call.
     */
    class ModeTransitionListener extends AnimatorListenerAdapter {

        private MainController.PageType mode;

        ModeTransitionListener(MainController.PageType mode) {
            this.mode = mode;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Animator.AnimatorListener listener = getTransitionListener(this.mode);
            if (listener != null) {
                listener.onAnimationEnd(animation);
            }
        }
    }

    private class FadeState {
        float startAlpha;
        float endAlpha;
    }

    private class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Interpolates the hint's alpha and gives the input, buttons and logo the complement,
            // cross-fading the two groups. Going home (0 to 1), everything is at 0.5 at fraction
            // 0.5, and at the end the hint is opaque while the rest are transparent.
            float alphaDelta = fadeState.endAlpha - fadeState.startAlpha;
            float animationFraction = animation.getAnimatedFraction();
            float currentAlpha = fadeState.startAlpha + alphaDelta * animationFraction;
            hintView.setAlpha(currentAlpha);
            inputEdit.setAlpha(1 - currentAlpha);
            clearButton.setAlpha(1 - currentAlpha);
            confirmButton.setAlpha(1 - currentAlpha);
            logoArea.setAlpha(1 - currentAlpha);
            HomeSearchAddressBar.this.invalidate();
        }
    }

    public HomeSearchAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist only after inflation, so all lookups happen here rather than in the
        // constructor.
        initViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch release inside the bar closes the clipboard popup, and the event is then
        // dispatched normally.
        if(ev.getAction() == MotionEvent.ACTION_UP){
            hideHelp();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_search_address_logo_area:
                // Opens the engine chooser anchored to the logo; the choice comes back through
                // searchEngineListener.
                ChoiceSearchEngineController.show(getContext(), searchEngineListener,
                        logoArea, 0, -10, false, false, (byte) 3);
                break;
            case R.id.home_search_address_clear_input:
                // Clearing the text also fires the watcher, which hides the clear button as well.
                inputEdit.setText("");
                clearButton.setVisibility(GONE);
                break;
            case R.id.home_search_address_confirm_button:
                if (addressBarClickListener != null) {
                    String input = inputEdit.getText().toString();
                    // Empty input means the button shows the cancel label, so a click cancels;
                    // otherwise it submits.
                    if (TextUtils.isEmpty(input)) {
                        addressBarClickListener.onCancelClick();
                    } else {
                        addressBarClickListener.onGoClick();
                    }
                }
                break;
        }
    }

    public EditText getInputEditText() {
        return inputEdit;
    }

    public void setSearchInputView(SmartSearchInputView searchInputView){
        this.searchInputView = searchInputView;
    }

    public void setAddressBarClickListener(AddressBar.OnAddressBarClickListener l) {
        this.addressBarClickListener = l;
    }

    /**
     * Updates the logo first, then passes the engine name and type to the external listener if one
     * is set.
     */
    private ChoiceSearchEngineController.SearchEngineChangeListener searchEngineListener =
            new ChoiceSearchEngineController.SearchEngineChangeListener() {
                @Override
                public void onChange(String name, int type) {
                    loadLogo(name);
                    if (engineSearchChangeListener != null) {
                        engineSearchChangeListener.onEngineSearchChanged(name, type);
                    }
                }
            };

    public void setSearchEngineChangeListener(SmartInputPage.OnEngineSearchChangeListener listener) {
        this.engineSearchChangeListener = listener;
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Typing closes the clipboard popup.
            hideHelp();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refreshes the clear button and the confirm label on every change.
            updateButtons();
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    public void setIsNightMode(boolean isNightMode) {
        this.nightMode = isNightMode;
    }

    public void setTransitionListener(MainController.PageType type, Animator.AnimatorListener listener) {
        // A null type or listener is ignored; a second listener for the same type replaces the
        // first.
        if (type == null || listener == null) {
            return;
        }
        if (transitionListeners == null) {
            transitionListeners = new HashMap<MainController.PageType, Animator.AnimatorListener>();
        }
        transitionListeners.put(type, listener);
    }

    private Animator.AnimatorListener getTransitionListener(MainController.PageType type) {
        if (transitionListeners != null) {
            return transitionListeners.get(type);
        } else {
            return null;
        }
    }

    /**
     * Cancels any running transition first; cancelling a ValueAnimator still delivers
     * onAnimationEnd, so the previous mode's listener is told. Animation runs only for HomePage to
     * Search or Search to HomePage, judged against the stored previous mode; Search to Search, for
     * example, only shows the confirm button.
     */
    public void setMode(MainController.PageType mode, boolean animated) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        switch (mode) {
            case Search:
                confirmButton.setVisibility(VISIBLE);
                if (animated) {
                    switch (this.mode) {
                        case HomePage:
                            animateToSearch();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case HomePage:
                // The hint is moved back to its resting position whether or not the change is
                // animated.
                hintView.setTranslationX(0);
                if (animated) {
                    switch (this.mode) {
                        case Search:
                            animateToHome();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        this.mode = mode;
    }

    /**
     * Shows the paste popup at most once, as tracked by ClipboardUtils, and only when the
     * clipboard holds non-empty text. The popup is inflated and added to searchInputView on first
     * use, so setSearchInputView must be called before this.
     */
    final void showClipboardHint() {
        if (ClipboardUtils.isClipboardHintShown(mContext)) {
            return;
        }
        String clip = ClipboardUtils.getClipboardText(mContext);
        if (clip == null) {
            return;
        }
        if (clip.isEmpty()) {
            return;
        }
        if (helpLayout == null) {
            helpLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                    R.layout.address_bar_user_help, null);
            if (helpLayout == null) {
                return;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            helpLayout.setLayoutParams(layoutParams);
            // Horizontal start of the input text within this bar (the parent's offset plus the
            // field's offset and left padding), then moved 36 pixels left; the popup sits just
            // below the field.
            int left = ((View)inputEdit.getParent()).getLeft() + inputEdit.getLeft() + inputEdit.getPaddingLeft();
            left -= 6*6;
            helpLayout.setX(left);
            helpLayout.setY(inputEdit.getBottom());
            searchInputView.addView(helpLayout);
        }
        // The hint is marked as shown before it is displayed, so a later call stops at the first
        // check.
        ClipboardUtils.setClipboardHintShown(mContext);
        showPasteHint(clip);
    }

    /**
     * Fills and shows the popup. Both actions read the clip stored in the paste view's tag, put it
     * in the field with the cursor at the end, and close the popup; paste-and-search also submits
     * through addressBarClickListener, which must be set. The background and text colors come from
     * the style table, using a different theme value in night mode.
     */
    private void showPasteHint(String clip) {
        helpLayout.setVisibility(View.VISIBLE);
        pasteView = (TextView) helpLayout.findViewById(R.id.paste);
        pasteView.setVisibility(View.VISIBLE);
        pasteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String string = (String)pasteView.getTag();
                    inputEdit.setText("");
                    inputEdit.setText(string);
                    inputEdit.setSelection(string.length());
                    helpLayout.setVisibility(View.GONE);
                }
            });
        pasteView.setTag(clip);
        pasteAndSearchView = (TextView) helpLayout.findViewById(R.id.paste_and_search);
        pasteAndSearchView.setVisibility(View.VISIBLE);
        pasteAndSearchView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String string = (String)pasteView.getTag();
                    inputEdit.setText("");
                    inputEdit.setText(string);
                    inputEdit.setSelection(string.length());
                    helpLayout.setVisibility(View.GONE);
                    addressBarClickListener.onGoClick();
                }
            });
        pasteAndSearchView.setTag(clip);
        int currentTheme = 0;
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            currentTheme = 256;
        }
        helpLayout.setBackgroundResource(SearchAddressBarStyle.getResource(currentTheme, 13));
        int color = getResources().getColor(SearchAddressBarStyle.getResource(currentTheme, 14));
        pasteAndSearchView.setTextColor(color);
        pasteView.setTextColor(color);
    }

    /**
     * Acts only when the popup exists and is visible.
     */
    private void hideHelp() {
        if (helpLayout != null && helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        Resources resources = getResources();
        searchHint = resources.getString(R.string.urlsuggestion_search);
        cancelLabel = resources.getString(R.string.address_bar_cancel);

        fadeState = new FadeState();
        // Animates a fraction from 0 to 1; the actual alpha range comes from fadeState.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        confirmButton = (TextView) findViewById(R.id.home_search_address_confirm_button);
        // Touching the confirm button closes the keyboard before its click fires.
        confirmButton.setOnTouchListener(addressTouchListener);
        confirmButton.setOnClickListener(this);

        inputEdit = (AddressInputEditText) findViewById(R.id.home_search_address_edit_text);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Turns off the keyboard's extracted full-screen edit view and shows a done action key.
        inputEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        inputEdit.addTextChangedListener(new SearchTextWatcher());
        inputEdit.setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.home_search_address_bar_hint);
        clearButton = ((ImageView) findViewById(R.id.home_search_address_clear_input));
        clearButton.setOnClickListener(this);

        logoArea = findViewById(R.id.home_search_address_logo_area);
        logoView = (AsyncImageView) findViewById(R.id.home_search_address_logo);
        arrowView = (ImageView) findViewById(R.id.home_search_address_arrow);
        logoArea.setOnClickListener(this);
        // Shows the logo of the engine saved in settings.
        loadLogo(BrowserSettingsModel.getInstance().getSearchEngineName());
        //防止事件穿透
        setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Makes the input visible and refreshes the buttons for the current text; when the 266 ms
     * animation ends, the end is forwarded to the Search listener.
     */
    private void animateToSearch() {
        fadeState.startAlpha = 1;
        fadeState.endAlpha = 0;
        inputEdit.setVisibility(View.VISIBLE);
        updateButtons();
        ModeTransitionListener listener = new ModeTransitionListener(MainController.PageType.Search);
        animator.setDuration(266);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    /**
     * Makes the hint visible and fades it in over 266 ms while fading out the input side; one
     * update listener is created once and reused on later calls.
     */
    private void animateToHome() {
        fadeState.startAlpha = 0;
        fadeState.endAlpha = 1;
        hintView.setVisibility(View.VISIBLE);
        if (alphaUpdater == null) {
            alphaUpdater = new AlphaUpdateListener();
        }
        ModeTransitionListener listener = new ModeTransitionListener(MainController.PageType.HomePage);
        animator.setDuration(266);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.addUpdateListener(alphaUpdater);
        animator.addListener(listener);
        animator.start();
    }

    private OnTouchListener addressTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            // Returning false lets the button still handle the click.
            return false;
        }
    };

    public void hideKeyboard() {
        // Requires initViews to have run; the field's window token identifies the window whose
        // keyboard is closed.
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void updateButtons() {
        String string = inputEdit.getText().toString();
        // Non-empty text shows the clear button and the search label; empty text hides the button
        // and shows the cancel label, which onClick relies on.
        if (!TextUtils.isEmpty(string)) {
            clearButton.setVisibility(View.VISIBLE);
            confirmButton.setText(searchHint);
        } else {
            clearButton.setVisibility(View.GONE);
            confirmButton.setText(cancelLabel);
        }
    }

    private void loadLogo(String name){
        // Prefers the engine's cached bitmap and falls back to loading its icon URL; does nothing
        // for an unknown engine or before the logo view is found.
        SearchEngineInfo engineInfo = SearchEngineRepository.getEngineInfo(getContext(), name);
        if (logoView != null && engineInfo != null) {
            if (engineInfo.getIconBitmap() != null) {
                logoView.setImageBitmap(engineInfo.getIconBitmap());
            } else {
                logoView.setImageURL(engineInfo.getIconUrl());
            }
        }
    }

    public void setAddressBarStyle(int theme) {
        // The background, logo area, text color and icon images are looked up in
        // SearchAddressBarStyle by theme and a fixed index for each element.
        setBackgroundResource(SearchAddressBarStyle.getResource(theme, 0));
        logoArea.setBackgroundResource(SearchAddressBarStyle.getResource(theme, 1));

        int color = getResources().getColor(SearchAddressBarStyle.getResource(theme, 2));
        hintView.setTextColor(color);
        inputEdit.setTextColor(color);

        clearButton.setImageResource(SearchAddressBarStyle.getResource(theme, 8));
        arrowView.setImageResource(SearchAddressBarStyle.getResource(theme, 9));
    }
}
