/*
 * Binds four switches to the cookie, history, clear-history-on-exit and restore-tabs flags in
 * BrowserSettingsModel, and offers a clear-data entry. setUp registers this view as listener for
 * all of them, then calls resumeContent to load each stored flag into its switch. onCheckChanged
 * writes each toggled value back and reports on or off to SettingStats under a per-switch code
 * from 21 to 24. The clear-data item opens ClearDataDialog.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.clear.ClearDataDialog;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.view.impl.KButtonItem;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

/**
 * Personal settings view
 */
public class PersonalSettingView extends ToolkitContentView implements View.OnClickListener,
		KSwitchButton.OnKCheckBoxOnCheckListener {

	public PersonalSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PersonalSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PersonalSettingView(Context context) {
		super(context);
	}

	/**
	 * All four are assigned in setUp, and resumeContent dereferences them, so setUp must run
	 * first.
	 */
	private KCheckBox cookieSwitch, historySwitch, clearHistorySwitch, restoreTabSwitch;

	private KButtonItem clearDataItem;

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_personal_data_title);
	}

	@Override
	public void setUp() {
		cookieSwitch = (KCheckBox) findViewById(R.id.cookie_switch);
		historySwitch = (KCheckBox) findViewById(R.id.history_switch);
		clearHistorySwitch = (KCheckBox) findViewById(R.id.clear_history_switch);
		restoreTabSwitch = (KCheckBox) findViewById(R.id.restore_tab_switch);
		clearDataItem = (KButtonItem) findViewById(R.id.clear_user_data);

		cookieSwitch.setOnCheckListener(this);
		historySwitch.setOnCheckListener(this);
		clearHistorySwitch.setOnCheckListener(this);
		restoreTabSwitch.setOnCheckListener(this);
		clearDataItem.setOnClickListener(this);
		resumeContent();
		SettingStats.reportCategory(20);
	}

	@Override
	public void resumeContent() {
		// Each switch reads its flag fresh from the BrowserSettingsModel singleton, so calling
		// this again after changes made elsewhere brings the switches back in line.
		cookieSwitch.setChecked(BrowserSettingsModel.getInstance().isAcceptCookies());
		historySwitch.setChecked(BrowserSettingsModel.getInstance().isSaveHistory());
		clearHistorySwitch.setChecked(BrowserSettingsModel.getInstance().isClearHistoryOnExit());
		restoreTabSwitch
				.setChecked(BrowserSettingsModel.getInstance().isRestoreTabOnStart());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.clear_user_data:
			// After asking ClearDataDialog to show, reports code 26; the case then falls into
			// default, which only breaks.
			ClearDataDialog.showClearDataDialog(getContext(), false);
			SettingStats.reportCategoryResult(26, "");
		default:
			break;
		}
	}

	@Override
	public void onCheckChanged(View view, boolean isChecked) {
		// Dispatches on the view id, so each switch writes only its own flag. The model is updated
		// before the stat is sent, and an unknown id does nothing.
		switch (view.getId()) {
		case R.id.cookie_switch:
			BrowserSettingsModel.getInstance().setAcceptCookies(isChecked);
			if (isChecked) {
                SettingStats.reportCategoryResult(21, "on");
            } else {
                SettingStats.reportCategoryResult(21, "off");
            }
			break;
		case R.id.history_switch:
			BrowserSettingsModel.getInstance().setSaveHistory(isChecked);
            if (isChecked) {
                SettingStats.reportCategoryResult(22, "on");
            } else {
                SettingStats.reportCategoryResult(22, "off");
            }
			break;
		case R.id.clear_history_switch:
			BrowserSettingsModel.getInstance().setClearHistoryOnExit(isChecked);
            if (isChecked) {
                SettingStats.reportCategoryResult(23, "on");
            } else {
                SettingStats.reportCategoryResult(23, "off");
            }
			break;
		case R.id.restore_tab_switch:
			BrowserSettingsModel.getInstance().setRestoreTabOnStart(isChecked);
			if (isChecked) {
                SettingStats.reportCategoryResult(24, "on");
            } else {
                SettingStats.reportCategoryResult(24, "off");
            }
			break;
		default:
			break;
		}
	}
}
