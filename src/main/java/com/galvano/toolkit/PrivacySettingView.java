/*
 * Mirrors two BrowserSettingsModel flags in switches: do-not-track, and the flag read by isJoinUe,
 * shown on the usage data switch. setUp registers this view as listener and calls resumeContent to
 * load the stored values. onCheckChanged saves each toggle and reports on or off to SettingStats,
 * with code 31 for do-not-track and 32 for usage data.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

/**
 * Privacy settings view
 */
public class PrivacySettingView extends ToolkitContentView implements KSwitchButton.OnKCheckBoxOnCheckListener {

	public PrivacySettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PrivacySettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrivacySettingView(Context context) {
		super(context);
	}

	/**
	 * Both switches are assigned in setUp, which must run before resumeContent dereferences them.
	 */
	private KCheckBox doNotTrackSwitch;
	private KCheckBox usageDataSwitch;

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_privacy_category);
	}

	@Override
	public void setUp() {
		doNotTrackSwitch = (KCheckBox) findViewById(R.id.do_not_track);
		usageDataSwitch = (KCheckBox) findViewById(R.id.using_infor_and_crash_data_switch);

		doNotTrackSwitch.setOnCheckListener(this);
		usageDataSwitch.setOnCheckListener(this);
		resumeContent();
		SettingStats.reportCategory(30);
	}

	@Override
	public void resumeContent() {
		usageDataSwitch.setChecked(BrowserSettingsModel.getInstance().isJoinUe());
		doNotTrackSwitch.setChecked(BrowserSettingsModel.getInstance().isDoNotTrack());
	}

	@Override
	public void onCheckChanged(View view, boolean isChecked) {
		// Each case writes the new value to the model before reporting it; ids other than the two
		// switches are ignored.
		switch (view.getId()) {
		case R.id.do_not_track:
			BrowserSettingsModel.getInstance().setDoNotTrack(isChecked);
			if (isChecked) {
                SettingStats.reportCategoryResult(31, "on");
            } else {
                SettingStats.reportCategoryResult(31, "off");
            }
			break;

		case R.id.using_infor_and_crash_data_switch:
			BrowserSettingsModel.getInstance().setJoinUe(isChecked);
			if (isChecked) {
                SettingStats.reportCategoryResult(32, "on");
            } else {
                SettingStats.reportCategoryResult(32, "off");
            }
			break;
		default:
			break;
		}
	}
}
