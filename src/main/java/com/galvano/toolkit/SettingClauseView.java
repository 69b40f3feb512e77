package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Shows one of the About screen's clauses (privacy notice, terms of use, ad choices): the page at
 * the URL the About row put on the activity's intent, under the title it put there. A row with
 * no URL shows a note instead of a page.
 */
public class SettingClauseView extends ToolkitContentView {

    static final String EXTRA_URL = "com.extreme.privacy.fast.xpbrowser.setting_clause_load_url";
    static final String EXTRA_TITLE = "com.extreme.privacy.fast.xpbrowser.setting_clause_title";

    private WebView webView;

    public SettingClauseView(Context context) {
        super(context);
    }

    public SettingClauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingClauseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(activity.getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    public void setUp() {
        String url = ((Activity) getContext()).getIntent().getStringExtra(EXTRA_URL);
        webView = (WebView) findViewById(R.id.setting_clause_webview);
        TextView emptyView = (TextView) findViewById(R.id.setting_clause_empty);
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void release() {
        webView.destroy();
    }
}
