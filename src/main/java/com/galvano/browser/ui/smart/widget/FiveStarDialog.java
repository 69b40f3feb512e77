/*
 * Builds and shows a prompt that either asks for a rating or invites the user to a group page,
 * depending on the DialogType it is given. The constructor creates a SmartDialog on the running
 * BrowserActivity, inflates the matching layout and wires its buttons to onClick. showDialog,
 * called directly or through the handler after scheduleShow, checks the activity and the pacing
 * rules in shouldShow before it shows, counts and reports. Clicks dismiss the dialog, report the
 * outcome, store counts in CommonPreferences and may exit the browser. The current type and its
 * report code are static, so the most recently constructed instance decides isRateDialog for all
 * of them.
 */
package com.galvano.browser.ui.smart.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.env.AppLinks;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.RateReporter;
import com.galvano.browser.stats.UserGroupStats;
import com.galvano.toolkit.ToolkitActivity;

public class FiveStarDialog implements View.OnClickListener {
    /**
     * Static state shared by every instance: whether a dialog is up, plus the report code and type
     * set by the last constructor call.
     */
    public static boolean dialogShown = false;
    public static int dialogTypeCode = 0;
    private static DialogType currentDialogType;
    private Context context;
    private SmartDialog dialog;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView titleView;
    private View mainView;
    private View closeView;
    /**
     * Set by showDialog; when true, closing the dialog, or refusing a group invitation, also exits
     * the browser through the controller.
     */
    private boolean exitOnDismiss = false;
    /**
     * Orientation at construction time; the hidden listener view compares against it to close the
     * dialog on rotation.
     */
    private int initialOrientation;
    /**
     * Bound to the looper of the constructing thread; any message it receives shows the dialog
     * without exiting on dismiss.
     */
    private Handler showHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showDialog(false);
        }
    };

    /**
     * When BrowserActivity has no instance, the dialog is never created and construction stops
     * early, leaving the view fields null; showDialog then returns false.
     */
    public FiveStarDialog(Context ctx, DialogType fiveDialogType) {
        super();
        context = ctx;
        // Writing the static type here also changes isRateDialog for every instance that already
        // exists.
        FiveStarDialog.currentDialogType = fiveDialogType;
        resolveTypeCode();
        initialOrientation = context.getResources().getConfiguration().orientation;
        if (BrowserActivity.getInstance() != null) {
            dialog = new SmartDialog(BrowserActivity.getInstance());
        }
        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        final View dialogView;
        if (isRateDialog()) {
            dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_five_star_view, null);
        } else {
            dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_facebook_core_member_view, null);
        }
        dialog.setContentView(dialogView);
        // Invisible child that closes the dialog when the orientation changes.
        final View orientationListener = new View(context) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation) {
                    dismiss();
                    if (isRateDialog()) {
                        // Code 6 is reported for a dismissal caused by rotation; the same codes go
                        // to RateReporter for rating prompts and to UserGroupStats for group
                        // prompts.
                        RateReporter.report(dialogTypeCode, 6);
                    } else {
                        UserGroupStats.reportUserGroupGuide(dialogTypeCode, 6);
                    }
                }
            }
        };
        // Zero size keeps the listener out of the visible layout; the cast below needs the root of
        // both layouts to be a ViewGroup.
        FrameLayout.LayoutParams listenerParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        ((ViewGroup) dialogView).addView(orientationListener, listenerParams);
        if (isRateDialog()) {
            mainView = dialogWindow.findViewById(R.id.five_star_view);
            closeView = dialogWindow.findViewById(R.id.five_star_close_view);
            primaryButton = (Button) dialogWindow.findViewById(R.id.five_start_guide_rate_5_star);
            titleView = (TextView) dialogWindow.findViewById(R.id.five_start_guide_content);
        } else {
            mainView = dialogWindow.findViewById(R.id.facebook_view);
            closeView = dialogWindow.findViewById(R.id.facebook_close_view);
            primaryButton = (Button) dialogWindow.findViewById(R.id.facebook_go_btn_view);
            secondaryButton = (Button) dialogWindow.findViewById(R.id.facebook_refuse_btn_view);
            titleView = (TextView) dialogWindow.findViewById(R.id.facebook_title_view);
            secondaryButton.setOnClickListener(this);
            secondaryButton.setTypeface(Typeface.DEFAULT);
        }
        mainView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        primaryButton.setOnClickListener(this);
        primaryButton.setTypeface(Typeface.DEFAULT_BOLD);
        setTitle();
    }

    /**
     * Maps the type to the number passed to the reporters; download and ad-block types share codes
     * 1 and 2 across both families, so the reporter chosen by isRateDialog is what tells them
     * apart, and unlisted types get 0.
     */
    private void resolveTypeCode() {
        if (currentDialogType == DialogType.RATE_TYPE_DOWNLOAD) {
            dialogTypeCode = 1;
        } else if (currentDialogType == DialogType.RATE_TYPE_ADBLOCK) {
            dialogTypeCode = 2;
        } else if (currentDialogType == DialogType.RATE_TYPE_PORN_ADBLOCK) {
            dialogTypeCode = 3;
        } else if (currentDialogType == DialogType.RATE_TYPE_QUICK_NAVIGATION) {
            dialogTypeCode = 5;
        } else if (currentDialogType == DialogType.RATE_TYPE_SEARCH) {
            dialogTypeCode = 6;
        } else if (currentDialogType == DialogType.FB_TYPE_DOWNLOAD) {
            dialogTypeCode = 1;
        } else if (currentDialogType == DialogType.FB_TYPE_ADBLOCK) {
            dialogTypeCode = 2;
        } else {
            dialogTypeCode = 0;
        }
    }

    /**
     * Ad-block titles format computeCount into the string; QUICK_NAVIGATION has no break and falls
     * through to the title used for SEARCH.
     */
    private void setTitle() {
        switch (currentDialogType) {
            case RATE_TYPE_DOWNLOAD: {
                titleView.setText(context.getResources().getString(R.string.five_star_default_title_A));
                break;
            }
            case RATE_TYPE_ADBLOCK: {
                titleView.setText(String.format(context.getResources().getString(R.string.five_star_default_title_B), computeCount()));
                break;
            }
            case RATE_TYPE_PORN_ADBLOCK: {
                titleView.setText(String.format(context.getResources().getString(R.string.five_star_default_title_B), computeCount()));
                break;
            }
            case RATE_TYPE_QUICK_NAVIGATION: {
            }
            case RATE_TYPE_SEARCH: {
                titleView.setText(context.getResources().getString(R.string.five_star_default_title_quick_navigation));
                break;
            }
            case FB_TYPE_DOWNLOAD: {
                titleView.setText(context.getResources().getString(R.string.facebook_dialog_title_dl));
                break;
            }
            case FB_TYPE_ADBLOCK: {
                titleView.setText(String.format(context.getResources().getString(R.string.facebook_dialog_title_ad_block), computeCount()));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Close reports 4 and may exit; the primary button opens the rating page or the group link,
     * reports 2 and blocks further prompts of the whole family; refuse reports 3, opens the
     * feedback screen for a rating prompt and blocks only the current type. mainView also has this
     * listener, but its id matches no case, so its clicks do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        final CommonPreferences commonPrefs = CommonPreferences.getInstance(context);
        switch (id) {
            case R.id.five_star_close_view:
            case R.id.facebook_close_view: {
                dismiss();
                if (isRateDialog()) {
                    RateReporter.report(dialogTypeCode, 4);
                } else {
                    UserGroupStats.reportUserGroupGuide(dialogTypeCode, 4);
                }
                if (exitOnDismiss) {
                    // Cleared before exiting so later closes of this instance do not exit again.
                    exitOnDismiss = false;
                    if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
                        BrowserActivity.getInstance().getController().exit();
                    }
                }
                break;
            }
            case R.id.five_start_guide_rate_5_star:
            case R.id.facebook_go_btn_view: {
                if (isRateDialog()) {
                    AppUtils.openApp(context.getApplicationContext(), AppLinks.RATE_URL, true);
                    RateReporter.report(dialogTypeCode, 2);
                } else {
                    AppUtils.openLink(context,"https://www.facebook.com/groups/example-group/");
                    UserGroupStats.reportUserGroupGuide(dialogTypeCode, 2);
                }
                dismissAndRecord(true);
                // Stores 1 as the click value for the current type here, and 2 on refusal below.
                commonPrefs.setDialogClickCount(1, currentDialogType);
                break;
            }
            case R.id.facebook_refuse_btn_view: {
                if (isRateDialog()) {
                    ToolkitActivity.launch(context, R.layout.feedback_layout);
                    RateReporter.report(dialogTypeCode, 3);
                } else {
                    UserGroupStats.reportUserGroupGuide(dialogTypeCode, 3);
                }
                dismissAndRecord(false);
                commonPrefs.setDialogClickCount(2, currentDialogType);
                // Only a group prompt exits on refusal; a rating prompt opens feedback instead.
                if (!isRateDialog() && exitOnDismiss) {
                    exitOnDismiss = false;
                    if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
                        BrowserActivity.getInstance().getController().exit();
                    }
                }
                break;
            }
        }
    }

    public Handler getHandler() {
        return showHandler;
    }

    /**
     * Removing any pending message 0 first restarts the delay, so repeated calls lead to one show,
     * delayMillis after the last call.
     */
    public void scheduleShow(int delayMillis) {
        showHandler.removeMessages(0);
        showHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * exitOnDismiss is stored before any check, so it is overwritten even when nothing is shown.
     * Returns true only when the activity is alive, shouldShow allows it and the dialog exists and
     * is not already showing.
     */
    public boolean showDialog(boolean exitWhenDismissed) {
        exitOnDismiss = exitWhenDismissed;
        Activity activity = null;
        // Catching Error as well as Exception turns any failure while reaching the activity into a
        // false result.
        try {
            if (BrowserActivity.getInstance() != null) {
                activity = BrowserActivity.getInstance();
            }
            if (activity == null || activity.isFinishing()) {
                return false;
            }
        } catch (Exception e) {
            if (DebugLog.debugEnabled) {
                DebugLog.log("ShowFiveStar", "exception:" + e.toString());
            }
            return false;
        } catch (Error e) {
            if (DebugLog.debugEnabled) {
                DebugLog.log("ShowFiveStar", "error:" + e.toString());
            }
            return false;
        }
        if (shouldShow()) {
            CommonPreferences commonPrefs = CommonPreferences.getInstance(context);
            if (dialog != null && !dialog.isShowing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialogShown = true;
                // Each actual show increments the per-type count that shouldShow limits to two.
                commonPrefs.incrementDialogShowTimes(currentDialogType);
                if (isRateDialog()) {
                    RateReporter.report(dialogTypeCode, 1);
                } else {
                    UserGroupStats.reportUserGroupGuide(dialogTypeCode, 1);
                }
                return true;
            }
        }
        return false;
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Safe to call when nothing is showing; the check on both download prompt counts runs either
     * way, and once each count has reached 2 the address-bar video download name list is reset
     * with an empty string.
     */
    public void dismiss() {
        if (isDialogShowing()) {
            dialogShown = false;
            dialog.dismiss();
        }
        CommonPreferences commonPrefs = CommonPreferences.getInstance(context);
        int downloadDialogShowTimes = commonPrefs.getDownloadDialogShowTimes();
        int downloadTabDialogShowTimes = commonPrefs.getFbDownloadDialogShowTimes();
        if (downloadDialogShowTimes >= 2 && downloadTabDialogShowTimes >= 2) {
            AppPreferences.getInstance(context).setFiveStarAddressBarVideoDownloadNameList("");
        }
    }

    /**
     * Records a show count of 100, well past the limit of 2 in shouldShow: accepting records it
     * for the whole family via ALL_RATE_SCENES or ALL_FB_SCENES, while refusing records it only
     * for the current type.
     */
    private void dismissAndRecord(boolean isPositive) {
        dismiss();
        CommonPreferences.getInstance(context).setDialogShowTimes(100, isPositive ? (isRateDialog() ? DialogType.ALL_RATE_SCENES : DialogType.ALL_FB_SCENES) : currentDialogType);
    }

    /**
     * Checks in this order: any prompt shown within 24 hours blocks all types; a rating prompt
     * whose AppPreferences click-button value is 1 is blocked and recorded as accepted for all
     * rating scenes; a type shown twice is blocked; a type never shown is allowed; a type shown
     * once is allowed after its wait.
     */
    public boolean shouldShow() {
        AppPreferences appPrefs = AppPreferences.getInstance(context);
        CommonPreferences commonPrefs = CommonPreferences.getInstance(context);
        int sceneShowTimes = commonPrefs.getDialogShowTimes(currentDialogType);
        if (wasShownRecently(commonPrefs)) {
            return false;
        } else if (isRateDialog() && appPrefs.getFiveStarDialogClickButton() == 1) {
            commonPrefs.setDialogShowTimes(100, DialogType.ALL_RATE_SCENES);
            commonPrefs.setDialogClickCount(1, currentDialogType);
            return false;
        } else if ((isRateDialog() && sceneShowTimes >= 2) || (!isRateDialog() && sceneShowTimes >= 2)) {
            return false;
        } else {
            if (sceneShowTimes == 0) {
                return true;
            }
            // Example: a rating prompt shown once four days ago gives 345,600,000 ms, above
            // 259,200,000, so it shows; a group prompt must wait more than 604,800,000 ms.
            long lastShowTime = commonPrefs.getDialogShowTime(currentDialogType);
            long currentTime = System.currentTimeMillis();
            // Shown once before: show again after 3 days (rate) or 7 days (community group).
            return (sceneShowTimes == 1 && (isRateDialog() ? currentTime - lastShowTime > 259200000l : currentTime - lastShowTime > 604800000l));
        }
    }

    /**
     * Global cooldown across all types: true while less than 86,400,000 ms (24 hours) have passed
     * since the last show. For example, a show 10 hours ago gives 36,000,000, so the result is
     * true.
     */
    public static boolean wasShownRecently(CommonPreferences commonPrefs) {
        long lastShowTime = commonPrefs.getLastDialogShowTime();
        if (System.currentTimeMillis() - lastShowTime < 86400000l) {
            return true;
        }
        return false;
    }

    /**
     * True only for the five RATE_TYPE_ values; ALL_RATE_SCENES and every group type give false.
     */
    public static boolean isRateType(DialogType diaTypeRef) {
        boolean isRateTypeRef = (diaTypeRef == DialogType.RATE_TYPE_DOWNLOAD || diaTypeRef == DialogType.RATE_TYPE_ADBLOCK
                || diaTypeRef == DialogType.RATE_TYPE_PORN_ADBLOCK || diaTypeRef == DialogType.RATE_TYPE_QUICK_NAVIGATION
                || diaTypeRef == DialogType.RATE_TYPE_SEARCH);
        return isRateTypeRef;
    }

    /**
     * Reads the static type, so the answer reflects the most recently constructed dialog.
     */
    public static boolean isRateDialog() {
        return isRateType(currentDialogType);
    }

    private boolean isPornAdblockType() {
        return currentDialogType == DialogType.RATE_TYPE_PORN_ADBLOCK;
    }

    /**
     * With a non-negative blocked-ad count, the result lies between diff and 2*diff-1, with diff
     * taken from RemoteConfigHelper for the type; the porn ad-block type uses its own count.
     * Example: 47 blocked ads with diff 10 gives 47 % 10 + 10 = 17.
     */
    private int computeCount() {
        int diff = 0;
        RemoteConfigHelper configHelper = RemoteConfigHelper.getInstance();
        CommonPreferences commonPrefs = CommonPreferences.getInstance(context);
        int adCount = isPornAdblockType() ? commonPrefs.getFiveStarPornAdBlockNum() : commonPrefs.getFiveStarAdBlockNum();
        if (isRateDialog()) {
            diff = configHelper.getRateValue(currentDialogType);
        } else {
            diff = configHelper.getDefaultRateValue(currentDialogType);
        }
        int count = (adCount % diff + diff);
        return count;
    }

    /**
     * ALL_RATE_SCENES and ALL_FB_SCENES are never shown as dialogs; they are only passed to
     * setDialogShowTimes when a whole family is blocked.
     */
    public enum DialogType {
        RATE_TYPE_DOWNLOAD, RATE_TYPE_PORN_ADBLOCK, RATE_TYPE_ADBLOCK, RATE_TYPE_QUICK_NAVIGATION, RATE_TYPE_SEARCH,
        ALL_RATE_SCENES,
        FB_TYPE_DOWNLOAD, FB_TYPE_ADBLOCK, ALL_FB_SCENES
    }
}
