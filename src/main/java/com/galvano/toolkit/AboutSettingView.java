/*
 * Builds the About settings page by wiring click and touch handlers on its rows and reporting
 * stats category 9 on setup and each time the page returns to the top. Clause rows (privacy
 * notice, ad choice, terms of use) put a load URL and a title into the host activity's own intent,
 * then swap the activity content to the shared clause layout. When DebugLog.debugEnabled is set,
 * clicks on a test row count down to a forced crash, and touches on the version row count down to
 * a forced main-thread hang. Otherwise, touches on the version row count down to a toast showing
 * the version name and channel.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.env.AppLinks;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.view.impl.KButtonItem;

public class AboutSettingView extends ToolkitContentView implements View.OnClickListener, View.OnTouchListener {

    /**
     * Each counter starts one above the number of taps it takes. A crash needs 21 clicks: the
     * warning toast shows on the 20th, when the count reaches 1. A hang needs 20 touches: the
     * toast shows on the 19th.
     */
    private static final int crashTapStart = 21;
    private static final int anrTapStart = 20;
    private int crashTapsLeft = crashTapStart;
    private int anrTapsLeft = anrTapStart;

    /**
     * Counts ACTION_DOWN touches in non-debug mode. Because the check is <= 0 and the value is
     * never reset, the info toast appears on the third touch and again on every touch after it.
     */
    private int versionTapsLeft = 3;

    public AboutSettingView(Context context) {
        super(context);
    }

    public AboutSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(getResources().getText(R.string.setting_about_title) + "   ");
    }

    @Override
    public void setUp() {

        findViewById(R.id.setting_about_avtest).setOnClickListener(this);

        // The version row gets a touch listener and a click listener. onClick has no case for it,
        // so only onTouch does anything for this row.
        KButtonItem component = (KButtonItem) findViewById(R.id.version_code);
        component.setOnTouchListener(this);
        component.setContent(AppEnvUtils.getVersionCode());
        component.setOnClickListener(this);

        KButtonItem component2 = (KButtonItem) findViewById(R.id.rate_us);
        component2.setOnClickListener(this);

        View adChicer = findViewById(R.id.ad_choice);
        adChicer.setOnClickListener(this);

        findViewById(R.id.terms_of_use).setOnClickListener(this);
        findViewById(R.id.privacy_notice).setOnClickListener(this);

        // Category 9 is reported both here and in onBecomeTop, so a first display and each return
        // to the top are both counted.
        SettingStats.reportCategory(9);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rate_us:
            AppUtils.openLink(getContext().getApplicationContext(), AppLinks.RATE_US_LINK);
            break;
        case R.id.privacy_notice:
            // The extras go on the activity's existing intent rather than on a new one, so the
            // clause layout inflated next can read them from getIntent(). Of the clause rows, only
            // this one passes a non-empty URL.
            BrowserSettingsModel.getInstance().setPendingSync(false);
            Intent ppn_intent = ((Activity) getContext()).getIntent();
            ppn_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_load_url", "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/privacy_policy.html?alt=media");
            ppn_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_title", getResources().getString(R.string.privacy_notice));
            ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);
            break;
        case R.id.ad_choice:
            BrowserSettingsModel.getInstance().setPendingSync(false);
            Intent ac_intent = ((Activity) getContext()).getIntent();
            ac_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_load_url", "");
            ac_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_title", getResources().getString(R.string.ad_choice));
            ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);
            break;
        case R.id.terms_of_use:
            BrowserSettingsModel.getInstance().setPendingSync(false);
            Intent tou_intent = ((Activity) getContext()).getIntent();
            tou_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_load_url", "");
            tou_intent.putExtra("com.extreme.privacy.fast.xpbrowser.setting_clause_title", getResources().getString(R.string.terms_of_use));
            ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);
            break;
        case R.id.setting_about_avtest:
            // Debug builds only: tapping repeatedly forces a crash for testing
            if (DebugLog.debugEnabled) {
                // The count keeps decreasing past 0 on later taps, so the crash can happen only
                // once, on the tap that reaches exactly 0.
                crashTapsLeft--;
                if (crashTapsLeft == 1) {
                    ToastUtils.showLong(getContext(), R.string.crash_for_test_text);
                } else if (crashTapsLeft == 0) {
                    // Integer division by zero throws ArithmeticException on the UI thread.
                    // Nothing here catches it, which ends the process.
                    int bang = 1 / 0;
                }
            }
            break;
        }

    }

    @SuppressWarnings("unused")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (DebugLog.debugEnabled) {
            // Debug builds only: tapping repeatedly blocks the UI thread to force an ANR
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                anrTapsLeft--;
                if (anrTapsLeft == 1) {
                    ToastUtils.showLong(getContext(), R.string.anr_for_test_text);
                } else if (anrTapsLeft == 0) {
                    // wait() releases the monitor and blocks, and nothing here calls notify.
                    // Interrupts are swallowed and the loop waits again, so the UI thread never
                    // returns and the system reports an ANR.
                    synchronized (this) {
                        for (;;) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                versionTapsLeft--;
                if (versionTapsLeft <= 0) {
                    String verInfo = "VersionName:" + AppEnvUtils.getVersionName();
                    verInfo += "\nChannel:";
                    verInfo += ChannelUtils.getChannel(getContext());
                    ToastUtils.showLong(getContext(), verInfo);
                }
            }

        }
        // Returning false leaves the touch unconsumed, so the normal click handling for the row
        // still runs.
        return false;
    }

    @Override
    public void onBecomeTop() {
        SettingStats.reportCategory(9);
    }

}
