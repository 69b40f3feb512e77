/*
 * Shows a dialog with four checkboxes for history, cache, location and cookies, pre-checked from
 * the choices saved in BrowserSettingsModel, plus OK and cancel buttons. When OK is pressed, the
 * listener reads the first four checkbox states. clearSelectedData saves them back as the new
 * defaults and runs the matching clear operations. runOnMainThread decides whether that work is
 * posted to the browser controller's Handler or done at once inside the callback. The confirmation
 * toast appears only when the work is done at once.
 */
package com.galvano.browser.clear;

import android.content.Context;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.smart.widget.SmartDialog;

/**
 * 清理数据弹出层
 */
public class ClearDataDialog {

    /**
     * 清除选择的数据
     */
    private static void clearSelectedData(boolean clearHistory,
            boolean clearCache, boolean clearLocation, boolean clearCookie) {
    	// All four choices are saved first, unchecked ones included, so the next opening of the
    	// dialog starts with the same boxes ticked.
    	BrowserSettingsModel.getInstance().setClearHistoryRecord(clearHistory);
    	BrowserSettingsModel.getInstance().setClearPageCache(clearCache);
    	BrowserSettingsModel.getInstance().setClearLocationInfo(clearLocation);
    	BrowserSettingsModel.getInstance().setClearCookie(clearCookie);
        BrowserSettingsModel model = BrowserSettingsModel.getInstance();

        // Each flag triggers its own clear on its own, in a fixed order: history, cache, location,
        // cookies. With all four false the choices are still saved but nothing is cleared.
        if (clearHistory) {
            model.clearAllData();
        }

        if (clearCache) {
            model.clearCache2();
        }

        if (clearLocation) {
            model.clearWebViewData();
        }

        if (clearCookie) {
            model.clearCookies();
        }
    }

    /**
     * 显示清理个人数据弹出层
     */
    public static void showClearDataDialog(final Context context,
            final boolean runOnMainThread) {
        // Index order history, cache, location, cookie must match checkBoxTextArray and the
        // indices read back in onResult.
        final boolean[] checkedStates = new boolean[4];
        checkedStates[0] = BrowserSettingsModel.getInstance()
                .isClearHistoryRecord();
        checkedStates[1] = BrowserSettingsModel.getInstance()
                .isClearPageCache();
        checkedStates[2] = BrowserSettingsModel.getInstance()
                .isClearLocationInfo();
        checkedStates[3] = BrowserSettingsModel.getInstance().isClearCookie();

        SmartDialog dialog = new SmartDialog(context);
        String title = context.getString(R.string.setting_clear_user_data);
        String[] checkBoxTextArray = new String[] {
                context.getString(R.string.setting_clear_history),
                context.getString(R.string.setting_clear_cache),
                context.getString(R.string.setting_clear_location),
                context.getString(R.string.setting_clear_cookie) };
        // onResult acts only on button index 0, so the confirming label must stay first in this
        // array.
        String[] buttonTextArray = new String[] {
                context.getString(R.string.setting_ok),
                context.getString(R.string.setting_cancle) };
        dialog.showByType(3, title,
                checkBoxTextArray, buttonTextArray);
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int buttonIndex, boolean[] checkedStates) {
                // Any button other than OK, a null array, or an array with fewer than six entries
                // is ignored; only indices 0–3 are read. For example, pressing cancel (index 1)
                // leaves both the saved choices and the data untouched.
                if (buttonIndex == 0 && checkedStates != null
                        && checkedStates.length >= 6) {
                    boolean clearHistory = checkedStates[0];
                    boolean clearCache = checkedStates[1];
                    boolean clearLocation = checkedStates[2];
                    boolean clearCookie = checkedStates[3];
                    
                    // Posting runs the work later on the controller Handler's thread and needs
                    // BrowserActivity.getInstance() to be non-null when OK is pressed; no toast
                    // follows on this path.
                    if (runOnMainThread) {
                        BrowserActivity.getInstance().getController()
                                .getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearSelectedData(clearHistory,
                                                clearCache, clearLocation,
                                                clearCookie);
                                    }
                                });
                    } else {
                        clearSelectedData(clearHistory, clearCache,
                                clearLocation, clearCookie);
                        // The toast is shown only after clearSelectedData has returned, so every
                        // selected clear has already run.
                        Toast.makeText(KApplication.getInstance(),
                                R.string.pb_toast_data_cleaned_hint,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.setAutoEnable(true);
        // Applies the saved choices to the boxes; onResult later receives the user's final states
        // in its own array, not this one.
        dialog.setCheckedStates(checkedStates);
        dialog.showSafely();
    }
}
