/*
 * Starts the browser screen and then closes itself. onCreate marks the app launched, applies
 * default settings and records the first splash hour once for qualifying new users. It then posts
 * launchRunnable after delayMillis. The runnable opens BrowserActivity with the main action, adds
 * first_launch on a first launch, clears the launch flag and finishes without a transition.
 * Pressing back first removes a launch that is still pending.
 */
package com.galvano.browser.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galvano.browser.KApplication;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.utils.CommonUtils;

public class SplashActivity extends Activity {
	/**
	 * Even at 0 the launch is posted, so it runs on a later pass of the main looper after onCreate
	 * returns.
	 */
	private int delayMillis = 0;
	/**
	 * Created in a field initializer on the main thread, so it posts to the main looper.
	 */
	private Handler handler = new Handler();
	private Runnable launchRunnable = new Runnable() {
		@Override
		public void run() {
			// Nulling the runnable tells onBackPressed that the launch already happened.
			handler.removeCallbacks(launchRunnable);
			launchRunnable = null;
			Intent intent = new Intent(SplashActivity.this, BrowserActivity.class);
			if (TabEnvironment.isFirstLaunch()) {
				CommonPreferences.getInstance(SplashActivity.this)
						.setNewUserAfterMenuChange(true);

				intent.putExtra("first_launch", true);
			}
			if (TabEnvironment.isLaunchFlagSet()) {
				TabEnvironment.setLaunchFlag(false);
			}
			intent.setAction("com.galvano.browser.action.MAIN");
			startActivity(intent);
			// The start time is stored only when a positive delay is configured.
			if (delayMillis > 0) {
				CommonPreferences.getInstance(SplashActivity.this)
						.setStartBrowserTime(System.currentTimeMillis());
			}
			// Called right after startActivity to suppress the switch animation.
			SplashActivity.this.overridePendingTransition(0, 0);
			SplashActivity.this.finish();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KApplication.appLaunched = true;
		BrowserSettingsModel.getInstance().applyDefaultSettings();

		CommonPreferences preferences = CommonPreferences
				.getInstance(this);
		if ((BrowserSettingsModel.getInstance().isNewUserAfterAddingSplash())
				&& (preferences.getFirstSplashTime() == 0)) {
			preferences.setFirstSplashTime(CommonUtils
					.getEpochHours());
		}

		handler.postDelayed(launchRunnable, delayMillis);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Prevents the browser from opening after the user has backed out of the splash.
		if (launchRunnable != null)
			handler.removeCallbacks(launchRunnable);
	}

	@Override
	public boolean onSearchRequested() { // disable search
		return false;
	}
}
