/*
 * Lists the browser's top-level settings entries and routes each click to one of these: another
 * settings screen, by replacing the activity's content layout; the ad-block activity; the store;
 * the search engine picker; or a restore-defaults dialog. Every handled click also reports a
 * category result to SettingStats. resumeContent shows the chosen search engine's name and marks
 * BrowserSettingsModel as pending sync, and pauseContent reapplies web and cookie settings while
 * that mark is set.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.ADBlockActivity;
import com.galvano.browser.env.AppLinks;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.AppUtils;
import com.galvano.browser.view.impl.KActivitySpinner;
import com.galvano.browser.view.impl.KButtonItem;
import com.galvano.browser.view.impl.KCheckBox;

/**
 * Setting items
 */
public class MainSettingsView extends ToolkitContentView implements View.OnClickListener {

	private KButtonItem searchEngineItem;
	private KActivitySpinner personalDataSpinner, proSpinner, privacySpinner, downloadSpinner, adBlockSpinner, aboutSpinner;
	private KCheckBox newsNotificationSwitch;
	private KButtonItem rateUsItem, feedbackItem, restoreItem;

	public MainSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MainSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainSettingsView(Context context) {
		super(context);
	}

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.main_setting);
	}

	@Override
	public void setUp() {
		searchEngineItem = (KButtonItem) findViewById(R.id.se_select);

		personalDataSpinner = (KActivitySpinner) findViewById(R.id.personal_data);
		proSpinner = (KActivitySpinner) findViewById(R.id.setting_pro);
		privacySpinner = (KActivitySpinner) findViewById(R.id.setting_privacy);
		downloadSpinner = (KActivitySpinner) findViewById(R.id.setting_download_settings);
		adBlockSpinner = (KActivitySpinner) findViewById(R.id.setting_adblock);
		newsNotificationSwitch = (KCheckBox) findViewById(R.id.setting_news_notification);

		restoreItem = (KButtonItem) findViewById(R.id.restore_setting);
		// Fresh wrap-content RelativeLayout parameters carry no alignment rules or margins, so any
		// that the layout gave the restore item's name view are dropped.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		View nameTv = restoreItem.findViewById(R.id.name);
		nameTv.setLayoutParams(params);

		rateUsItem = (KButtonItem) findViewById(R.id.setting_rate_us);
		feedbackItem = (KButtonItem) findViewById(R.id.setting_feedback);

		aboutSpinner = (KActivitySpinner) findViewById(R.id.setting_about);

		searchEngineItem.setOnClickListener(this);
		personalDataSpinner.setOnClickListener(this);
		proSpinner.setOnClickListener(this);
		privacySpinner.setOnClickListener(this);
		adBlockSpinner.setOnClickListener(this);
		rateUsItem.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);
		aboutSpinner.setOnClickListener(this);
		restoreItem.setOnClickListener(this);
		downloadSpinner.setOnClickListener(this);

		resumeContent();
        // Making the view focusable, including in touch mode, lets it hold focus and so receive
        // key events through onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
		SettingStats.reportCategory(100);
	}
	
    @Override
    public void onBackNavigate() {
    	super.onBackNavigate();
    }

	@Override
	public void resumeContent() {
		String engName = BrowserSettingsModel.getInstance().getSearchEngineName();
		// Looks up the stored engine name in SearchEngineRepository. If no entry or an empty name
		// comes back, the item keeps the content it already shows.
		SearchEngineInfo info = SearchEngineRepository.getByName(mContext, engName);

		if (info != null && !TextUtils.isEmpty(info.getName())) {
			searchEngineItem.setContent(info.getName());
		}

		// Each resume sets the pending-sync flag, so pauseContent reapplies web settings and syncs
		// cookies as long as the flag is still set at that point.
		BrowserSettingsModel.getInstance().setPendingSync(true);
	}

	@Override
	public void pauseContent() {
		BrowserSettingsModel setting = BrowserSettingsModel.getInstance();
		if (setting.isPendingSync()) {
			setting.reapplyWebSettings();
			setting.syncCookieSettings();
		}
	}

	@Override
	public void release() {
		AppUtils.release();
	}

	@Override
	public void onClick(View v) {

		// Assumes the view's context is an Activity; most branches below swap its content view for
		// another settings layout.
		Activity activity = (Activity) getContext();

		switch (v.getId()) {
		case R.id.se_select:
			// Passes this item plus fixed offsets and flags to the picker. The listener only
			// updates the item's text with the new engine name and ignores changedId.
			ChoiceSearchEngineController.show(getContext(),
					new ChoiceSearchEngineController.SearchEngineChangeListener() {

						@Override
						public void onChange(String engineName, int changedId) {
							MainSettingsView.this.searchEngineItem.setContent(engineName);
						}
					}, searchEngineItem, 0, -50, true, true, (byte) 2);
			SettingStats.reportCategoryResult(3, "");
			break;

		case R.id.personal_data:
			// Replaces the whole activity content with another settings layout rather than
			// starting a new activity.
			activity.setContentView(R.layout.setting_personal_activity);
			SettingStats.reportCategoryResult(20, "");
			break;
		case R.id.setting_pro:
			activity.setContentView(R.layout.setting_pro_activity);
			SettingStats.reportCategoryResult(50, "");
			break;
		case R.id.setting_adblock:
			// Unlike the layout swaps, ad blocking starts ADBlockActivity, with SOURCE_EXTRA set
			// to 1.
			Intent adBlockIntent = new Intent(activity, ADBlockActivity.class);
			adBlockIntent.putExtra(ADBlockActivity.SOURCE_EXTRA, 1);
			activity.startActivity(adBlockIntent);
			SettingStats.reportCategoryResult(4, "");
			break;
		case R.id.setting_privacy:
			activity.setContentView(R.layout.setting_privacy_activity);
			SettingStats.reportCategoryResult(30, "");
			break;
		case R.id.setting_rate_us:
			// AppUtils.release runs through release before the store link is opened with
			// AppUtils.openApp; afterwards the rate tip flag is turned off.
			this.release();
			AppUtils.openApp(getContext().getApplicationContext(), AppLinks.MARKET_LINK, true);
			BrowserSettingsModel.getInstance().setGpRateTips(false);
			SettingStats.reportCategoryResult(7, "");
			break;
		case R.id.setting_feedback:
			activity.setContentView(R.layout.feedback_layout);
			SettingStats.reportCategoryResult(8, "");
			break;
		case R.id.setting_about:
			activity.setContentView(R.layout.setting_about_activity);
			SettingStats.reportCategoryResult(9, "");
			break;
		case R.id.setting_download_settings:
			activity.setContentView(R.layout.setting_download_activity);
			SettingStats.reportCategoryResult(60, "");
			break;
		case R.id.restore_setting:
			showRestoreDialog();
            SettingStats.reportCategoryResult(10, "");
			break;
		default:
			break;
		}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    

    /**
     * Only result item 0 acts; the buttons given are OK, then Cancel. That item writes false for
     * ClearHistory and NotAsk into the stateInfo preferences and resets all model settings. It
     * then calls resumeContent so the search engine label shows the reset value. The listener is
     * attached before showSafely displays the dialog.
     */
    public void showRestoreDialog() {
        final Context context = getContext();
        SmartDialog sDialog = new SmartDialog(context);
        sDialog.showByType(1, context.getString(R.string.setting_pro_restore_default),
                null, new String[]{context.getString(R.string.ok), context.getString(R.string.cancel)});
        sDialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int item, boolean[] isChecked) {
                switch (item) {
                case 0:
                    SharedPreferences sp = ((Activity) context).getSharedPreferences("stateInfo", 0);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("ClearHistory", false);
            		edit.putBoolean("NotAsk", false);
                	// commit writes synchronously, so the preferences are saved before the model
                	// reset runs.
                	edit.commit();
                    BrowserSettingsModel.getInstance().resetAllSettings();
                    resumeContent();
                default:
                    break;
                }
            }
        });
        sDialog.showSafely();
    }

	@Override
	public void onBecomeTop() {
        // Reports the same category code, 100, as setUp.
        SettingStats.reportCategory(100);
	}
}
