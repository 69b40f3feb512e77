/*
 * Form for adding a custom quick-access site from a title field and an address field. initViews
 * inflates the layout and wires the focus, click and touch listeners. The add button runs submit,
 * which checks both fields, normalises a web address, rejects one for which EngineController
 * reports isHomeItem, and hands the pair to QuickSiteSelfDefineView.saveToNavigator. Keyboard
 * handling goes through the shared InputMethodManager: touches on the scroll area hide it, and
 * onStatusChanged remembers which field had focus when the state moves to 2–5 and restores it on
 * state 1.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.utils.UrlPatterns;
import com.galvano.browser.view.AddressInputEditText;

class QuickSiteAddView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, FragmentStatus {

    private Button addButton;

    private EditText titleInput;

    private AddressInputEditText urlInput;

    private View lastFocusedView;

    private InputMethodManager inputMethodManager;

    public QuickSiteAddView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        inflate(getContext(), R.layout.kui_quick_access_add_site, this);

        titleInput = (EditText) findViewById(R.id.quick_access_add_site_title);
        // Both fields use the Done action and suppress the full-screen extract editor.
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        titleInput.setOnFocusChangeListener(this);
        urlInput = (AddressInputEditText) findViewById(R.id.quick_access_add_site_url);
        // The URI text variation gives the address field a keyboard suited to addresses.
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        urlInput.setOnFocusChangeListener(this);
        addButton = (Button) findViewById(R.id.quick_access_add);
        addButton.setOnClickListener(this);

        // Touches anywhere on the scroll area dismiss the keyboard through onTouch.
        findViewById(R.id.address_bar_list_scroll_layout).setOnTouchListener(this);
    }

    @Override
    public Object getTag(int key) {
        // Requests for the tag_second key always get this string resource id instead of any stored
        // tag; other keys fall through to the normal lookup.
        if (key == R.id.tag_second) {
            return R.string.quicksite_selfdefine_url;
        }

        return super.getTag(key);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Assumes the context is an Activity; with no focused view nothing is hidden. The event
        // counts as consumed only when a keyboard was actually hidden.
        View focus = ((Activity) getContext()).getCurrentFocus();
        return focus != null && inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.quick_access_add) {
            submit();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.quick_access_add_site_title:
                if (hasFocus) {
                    titleInput.setBackgroundResource(R.drawable.bookmark_edit_focus_bg);
                    // Selecting the existing text on focus lets typing replace the whole title.
                    if (titleInput.getText().length() > 0) {
                        titleInput.selectAll();
                    }
                } else {
                    titleInput.setBackgroundResource(R.drawable.bookmark_edit_bg);
                }
                break;

            case R.id.quick_access_add_site_url:
                if (hasFocus) {
                    urlInput.setBackgroundResource(R.drawable.bookmark_edit_focus_bg);
                } else {
                    urlInput.setBackgroundResource(R.drawable.bookmark_edit_bg);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideInputMethods();

        // Returns false so the scroll layout still handles the touch after the keyboard is hidden.
        return false;
    }

    @Override
    public void onStatusChanged(int state) {
        switch (state) {
            // State 1 returns focus to the remembered field; if none of states 2 to 5 has been
            // seen yet, nothing is restored.
            case 1: {
                if (lastFocusedView != null) {
                    lastFocusedView.requestFocus();
                }
            }
                break;

            case 2:
            case 3:
            case 4:
            case 5: {
                if (titleInput.isFocused()) {
                    lastFocusedView = titleInput;
                }

                // Checked after the title, so the address field wins if both report focus; if
                // neither is focused, the previously remembered view is kept.
                if (urlInput.isFocused()) {
                    lastFocusedView = urlInput;
                }
                hideInputMethods();
            }
                break;
        }
    }

    private void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void hideInputMethods() {
        hideKeyboard(titleInput);
        hideKeyboard(urlInput);
    }

    private void submit() {
        // The title is trimmed, but the address is checked as typed; only the pattern checks below
        // trim it.
        String title = titleInput.getText().toString().trim();
        String url = urlInput.getText().toString();

        // An empty or whitespace-only title, or an empty address, stops here with a toast before
        // any validation.
        if (TextUtils.isEmpty(title) || 0 == TextUtils.getTrimmedLength(title)
                || TextUtils.isEmpty(url)) {
            Toast.makeText(
                    mContext,
                    getResources().getString(R.string.quicksite_add_url_title_url_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isValidUrl(url)) {
            Toast.makeText(
                    mContext,
                    getResources().getString(R.string.quicksite_add_invalid_url_warning),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Only text matching the web pattern is normalised by UrlFormatter; other accepted forms
        // are kept as typed.
        if (Patterns.WEB_URL.matcher(url.toLowerCase().trim()).matches()) {
            url = UrlFormatter.fixUrl(url);
        }

        final EngineController controller  = EngineController.getInstance();
        // The duplicate check runs on the normalised address and is skipped when no controller
        // instance exists.
        if (controller != null && controller.isHomeItem(url)) {
            Toast.makeText(mContext, R.string.quicksite_repeated_url, Toast.LENGTH_SHORT).show();
            return;
        }

        addSite(url, title);
    }

    private boolean isValidUrl(String inUrl) {
        return inUrl.toLowerCase().startsWith("file://")
                || inUrl.toLowerCase().startsWith("ftp://")
                || inUrl.toLowerCase().startsWith("market://")
                || inUrl.toLowerCase().startsWith("about:")
                || inUrl.toLowerCase().startsWith("wtai://")
                || inUrl.toLowerCase().startsWith("data://")
                || Patterns.WEB_URL.matcher(inUrl.toLowerCase().trim()).matches()
                || UrlPatterns.URI_PATTERN.matcher(inUrl.toLowerCase().trim()).matches();
    }

    private void addSite(String url, String name) {
        // The cast requires an Activity context.
        QuickSiteSelfDefineView.saveToNavigator((Activity) getContext(), url, name);
    }
}
