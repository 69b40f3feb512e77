/*
 * Shows one switch that mirrors the download video tip flag in BrowserSettingsModel and writes
 * user changes back to it. setUp finds the switch, registers this view as its check listener and
 * calls resumeContent, which loads the stored flag into the switch. onCheckChanged then saves each
 * toggle and reports it to SettingStats as on or off under code 64.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

/**
 * Download settings view
 */
public class DownloadSettingsView extends ToolkitContentView implements KSwitchButton.OnKCheckBoxOnCheckListener {

	public DownloadSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DownloadSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadSettingsView(Context context) {
		super(context);
	}

	/**
	 * Assigned in setUp, and resumeContent dereferences it, so setUp must run before
	 * resumeContent.
	 */
	private KCheckBox tipSwitch;

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_download_settings);
	}

	@Override
	public void setUp() {
		tipSwitch = (KCheckBox) findViewById(R.id.setting_download_tip);
		tipSwitch.setOnCheckListener(this);
		resumeContent();
		SettingStats.reportCategory(60);
	}
	
	@Override
    public void onBackNavigate() {
    	super.onBackNavigate();
    }

	@Override
	public void resumeContent() {
		tipSwitch.setChecked(BrowserSettingsModel.getInstance().isDownloadVideoTip());
		// Below API level 19 the switch still receives the stored value but is hidden, so the user
		// cannot change it there.
		if (Build.VERSION.SDK_INT < 19) {
			tipSwitch.setVisibility(GONE);
		}
	}

	@Override
	public void onCheckChanged(View view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.setting_download_tip:
			BrowserSettingsModel.getInstance().setDownloadVideoTip(isChecked);
			if (isChecked) {
                SettingStats.reportCategoryResult(64, "on");
            } else {
                SettingStats.reportCategoryResult(64, "off");
            }
			break;
		}
	}

	@Override
	public void onBecomeTop() {
        SettingStats.reportCategory(60);
	}

}
