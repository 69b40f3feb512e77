/*
 * A search input page that turns typed text into a search-engine URL, fetches live suggestions for
 * the text and animates away when the user leaves or submits. Keyboard actions reach
 * onEditorAction, which calls submitSearch. That posts the word to a history handler, saves it in
 * BrowserSettingsModel and calls hideAndNavigate. It fades the content and returns the address bar
 * to home or web mode, then hands the URL to the page listener once the bar transition ends. A
 * suggestion fetch starts from message 0 on uiHandler and returns to the adapter as message 1; the
 * HTTP listener callbacks are empty.
 */
package com.galvano.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvano.browser.MainController;
import com.galvano.browser.home.HomeDataManager;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.SearchHistoryTable;
import com.galvano.browser.home.data.HomeDataDraft;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.http.HttpError;
import com.galvano.browser.http.HttpMsg;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SearchContentStats;
import com.galvano.browser.theme.ListViewStyle;
import com.galvano.browser.theme.SearchAddressBarStyle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmartSearchInputView extends FrameLayout implements TextView.OnEditorActionListener, HttpMsg.HttpMsgListener, SmartInputPage
{
    private EditText searchEditText;
    private ListView suggestionList;
    private SearchContentView contentView;
    private HomeSearchAddressBar addressBar;
    private InputMethodManager inputMethodManager;
    private SearchSuggestionAdapter suggestionAdapter;
    /**
     * Request of the latest suggestion fetch; a response is shown only while it is still this
     * exact object, so answers to older queries are dropped.
     */
    private ImageRequest<HomeDataDraft> loadRequest = null;
    private SearchEngineInfo searchProvider;
    private boolean isHomePage;
    /**
     * While true, submitSearch does not post the word to the history handler.
     */
    private boolean isSearchActive;
    private String pendingQuery = "";
    private SearchMessageHandler handler;
    private SmartInputPage.OnPageStateChangedListener pageStateListener;
    private ValueAnimator alphaAnimator;
    /**
     * Runs on the main thread: what 0 starts a suggestion fetch for the current text, and what 1
     * carries a suggestion list to the adapter. Other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // A message whose obj is null fails the instanceof check and leaves the
                    // current suggestions in place.
                    if (msg.obj instanceof List)
                        suggestionAdapter.setSuggestions((List) msg.obj);

                    break;
                case 0:
                    requestSuggestions();

                    break;
            }
        }
    };

    /**
     * Handles history storage: what 2 clears all search history and then posts what 3 to
     * uiHandler, and what 3 stores a String word with the value 0.
     */
    private class SearchMessageHandler extends Handler
    {
        SmartSearchInputView owner;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 2:
                    SearchHistoryTable.deleteAllHistory();
                    owner.uiHandler.obtainMessage(3, null).sendToTarget();
                    break;
                case 3:
                    if (msg.obj instanceof String)
                        SearchHistoryTable.addSearchHistory((String) msg.obj, 0);

                    break;
                default:
                    break;
            }
        }
    }

    public SmartSearchInputView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SmartSearchInputView(Context context)
    {
        super(context);
    }

    @Override
    public void onBackToPage()
    {
        // Back navigation runs the same hide transition as a submit, but its end callback only
        // hides the keyboard and reports the page closed.
        transitionAddressBar(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                onHideComplete();
            }
        });
    }

    private void onHideComplete()
    {
        hideKeyboardFor(searchEditText);

        if (pageStateListener != null)
            pageStateListener.onPageClosed();
    }

    /**
     * Fades out the content, tells the listener the page is hidden, then returns the address bar
     * to the mode of the page the input was opened from. The given listener fires when the bar
     * transition ends. If addressBar is null, no transition starts, so the listener never runs.
     */
    private void transitionAddressBar(Animator.AnimatorListener listener)
    {
        animateContentAlpha(false);

        if (pageStateListener != null)
            pageStateListener.onPageHidden();

        if (addressBar == null)
            return;

        if (isHomePage)
        {
            addressBar.setMode(MainController.PageType.HomePage, true);
            addressBar.setTransitionListener(MainController.PageType.HomePage, listener);
        }
        else
        {
            addressBar.setMode(MainController.PageType.WebPage, true);
            addressBar.setTransitionListener(MainController.PageType.WebPage, listener);
        }
    }

    /**
     * A running fade is cancelled first, and its listeners are removed so its end handler cannot
     * snap alpha to the old target after the new fade starts.
     */
    private void animateContentAlpha(boolean visible)
    {
        if (alphaAnimator != null)
        {
            alphaAnimator.removeAllListeners();
            alphaAnimator.cancel();
        }

        if (contentView == null)
            return;

        // A fade-in always starts from fully transparent. A fade-out starts from the current
        // alpha, so a fade-out that interrupts a fade-in continues from where it stopped.
        if (visible)
            contentView.setAlpha(0F);

        final float startAlpha = contentView.getAlpha();
        final float endAlpha = visible ? 1F : 0F;

        // The animator runs from 0 to 1, and each frame maps that fraction onto the start and end
        // alpha. Example: hiding from 0.6 at fraction 0.5 gives 0.6 + (0 - 0.6) * 0.5 = 0.3.
        alphaAnimator = ValueAnimator.ofFloat(0F, 1F);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = ((Float) animation.getAnimatedValue()).floatValue();
                float newAlpha = startAlpha + (endAlpha - startAlpha) * value;
                contentView.setAlpha(newAlpha);
            }
        });
        alphaAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Sets the exact target at the end in case the last frame stopped short of it.
                contentView.setAlpha(endAlpha);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
        alphaAnimator.setDuration(266L);
        alphaAnimator.start();
    }

    private void requestSuggestions()
    {
        // Reads the text when the fetch runs, so a fetch queued by message 0 uses the field's
        // contents at that moment, not when the message was posted.
        final String query = searchEditText.getText().toString();

        // Nothing is requested for empty text, or before refreshSearchProvider has set an engine.
        if (!TextUtils.isEmpty(query) && searchProvider != null)
        {
            // Replacing loadRequest here is what makes any earlier fetch still in flight stale.
            loadRequest = new ImageRequest<HomeDataDraft>(HomeDataManager.HomeDataType.SEARCH_SUGGESTION);
            String url = searchProvider.getSuggestionUrl(query);
            loadRequest.setUrl(url);
            loadRequest.setQuery(query);
            HomeDataManager.getInstance().load(loadRequest, new LoadListener<HomeDataDraft>()
            {
                @Override
                public void onLoadSuccess(ImageRequest<HomeDataDraft> request)
                {
                    if (loadRequest != null)
                    {
                        // Identity comparison: only the newest request's data is delivered, so a
                        // result that arrives after the user typed again is discarded.
                        if (loadRequest == request)
                        {
                            List<String> resultList = request.getData().getSuggestions();
                            // The list goes through uiHandler so the adapter is updated on the
                            // main thread, whatever thread the load listener runs on.
                            Message message = uiHandler.obtainMessage(1, resultList);
                            message.arg1 = 1;
                            message.sendToTarget();
                            List<String> publishList = new ArrayList<String>();
                            publishList.add(query);

                            if (resultList != null)
                                publishList.addAll(resultList);
                        }
                    }
                }

                @Override
                public void onLoadFail(ImageRequest<HomeDataDraft> request, Exception exception)
                {
                    List<String> emptyList = new ArrayList<String>();
                    emptyList.add(query);
                }
            });
        }
    }

    /**
     * Reads the current engine from settings; suggestions and searches have no engine until this
     * runs.
     */
    public void refreshSearchProvider()
    {
        searchProvider = BrowserSettingsModel.getInstance().getSearchEngine();
    }

    private void submitSearch(String text)
    {
        // An empty field falls back to the hint text, so pressing Go on a blank field searches for
        // the hint shown to the user.
        if (TextUtils.isEmpty(text))
        {
            CharSequence hint = searchEditText.getHint();

            if (hint != null)
                text = hint.toString();
        }

        if (TextUtils.isEmpty(text))
            return;

        if (!isSearchActive)
            handler.obtainMessage(3, text).sendToTarget();

        BrowserSettingsModel.getInstance().setSearchWord(text);
        // The engine is read again just before the URL is built, so a settings change made since
        // the page opened takes effect.
        refreshSearchProvider();

        if (searchProvider != null)
        {
            BrowserSettingsModel.getInstance().setSearchWord(text);
            final String url = searchProvider.getSearchUrl(text);
            hideAndNavigate(url);
            // Stats are reported only when an engine was available and a search URL was built.
            SearchContentStats.reportSearchContent(searchProvider.getName(), text);
        }
    }

    private void hideAndNavigate(final String url)
    {
        transitionAddressBar(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The URL is handed on only if it is non-empty; otherwise the transition still
                // runs, but no submit, keyboard hide or close callback follows.
                if (!TextUtils.isEmpty(url))
                {
                    if (pageStateListener != null)
                        pageStateListener.onSubmit(url, false);

                    onHideComplete();
                }
            }
        });
    }

    public void onPageReset()
    {
    }

    public void onPageHidden()
    {
    }

    /**
     * Does nothing if the manager or the view is null; any RuntimeException from the hide call is
     * ignored so closing the page does not fail on it.
     */
    private void hideKeyboardFor(View view)
    {
        if (inputMethodManager != null && view != null)
            try
            {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            catch (RuntimeException ignored)
            {
            }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        switch (actionId)
        {
            // IME_NULL also covers a hardware Enter key, so its key down submits like Done or Go.
            case EditorInfo.IME_NULL:
                // A non-down event stops here, so one Enter press submits once; a null event falls
                // through to the submit.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    break;
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
                submitSearch(searchEditText.getText().toString());
                break;
        }

        // Returns true for every action, so the editor never runs its own default handling.
        return true;
    }

    public void setOnPageStateChangedListener(SmartInputPage.OnPageStateChangedListener listener)
    {
        pageStateListener = listener;
    }

    @Override
    public void onStringResponse(int requestId, HashMap<String, String> responseHeaderMap, int statusCode, String result)
    {
    }

    @Override
    public void onBytesResponse(int requestId, HashMap<String, String> responseHeaderMap, int statusCode, byte[] result)
    {
    }

    @Override
    public void onStreamResponse(int requestId, HashMap<String, String> responseHeaderMap, int statusCode, InputStream inputStream)
    {
    }

    @Override
    public void hideInputKeyboard()
    {
        hideKeyboardFor(searchEditText);
    }

    @Override
    public void onHttpError(HttpError error)
    {
    }

    private void setAddressBarStyle(boolean isNightMode)
    {
        // Night mode selects theme mode 256 and day mode 0; the same mode picks the colours for
        // the content, address bar, list and adapter.
        int themeMode = 0;

        if (isNightMode)
            themeMode = 256;

        int themeColor = getResources().getColor(SearchAddressBarStyle.getResource(themeMode, 5));

        contentView.setBackgroundColor(themeColor);
        addressBar.setAddressBarStyle(themeMode);
        suggestionList.setBackgroundColor(themeColor);
        suggestionList.setDivider(getResources().getDrawable(ListViewStyle.getResource(themeMode, 7)));
        suggestionList.setDividerHeight(ListViewStyle.getDividerSize(getContext()));
        suggestionAdapter.setThemeMode(themeMode);
    }
}
