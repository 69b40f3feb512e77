/*
 * Shows the web-page browsing settings: a link-open row and three checkboxes, each backed by a
 * BrowserSettingsModel value, with stats categories 50 to 54. setUp must run first, because it
 * looks up the views that resumeContent and the listeners use. resumeContent copies the model
 * values into those views, and each checkbox change writes back to the model and reports "on" or
 * "off". The link-open row opens a popup of labels from a string array, and a chosen position maps
 * to a stored value taken from a parallel int array.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.BitmapUtils;
import com.galvano.browser.view.impl.KButtonItem;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

public class AdvancedSettingView extends ToolkitContentView implements View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener {

    public final int mode = 0;

    private KButtonItem openLinkItem;
    private KCheckBox picShownCheck;
    private KCheckBox preloadCheck;
    private KCheckBox copyToOpenCheck;

    public AdvancedSettingView(Context context) {
        super(context);
    }

    public AdvancedSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.webpage_browse_setting);
    }

    @Override
    public void setUp() {
        openLinkItem = (KButtonItem) findViewById(R.id.open_link_select);
        picShownCheck = (KCheckBox) findViewById(R.id.pic_shown_switch);
        preloadCheck = (KCheckBox) findViewById(R.id.preload_websites_switch);
        copyToOpenCheck = (KCheckBox) findViewById(R.id.setting_copy_to_open);
        openLinkItem.setOnClickListener(this);
        picShownCheck.setOnCheckListener(this);
        preloadCheck.setOnCheckListener(this);
        copyToOpenCheck.setOnCheckListener(this);
        // Called here so the views show the saved settings as soon as the page is built.
        resumeContent();

        SettingStats.reportCategory(50);
    }

    @Override
    public void resumeContent() {
        Resources resources = getContext().getResources();
        BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
        String[] defaultLinkOpens = resources.getStringArray(R.array.pref_default_link_open);
        // The stored open type is used directly as an index into the label array. For example,
        // with two labels, a stored 5 or -1 becomes 1.
        int openType = settings.getOpenLinkType();
        // Out-of-range values fall back to the second entry
        if (defaultLinkOpens != null && (openType >= defaultLinkOpens.length || openType < 0)) {
            openType = 1;
        }
        String linkOpen = resources.getStringArray(R.array.pref_default_link_open)[openType];
        openLinkItem.setContent(linkOpen);
        picShownCheck.setChecked(settings.isLoadImages());
        preloadCheck.setChecked(settings.isPreloadWebsites());
        // The copy-to-open checkbox is backed by the model's isAndroidFlag/setAndroidFlag pair.
        copyToOpenCheck.setChecked(BrowserSettingsModel.getInstance().isAndroidFlag());
    }

    @Override
    public void onCheckChanged(View v, boolean isChecked) {
        // Each switch writes its own model field and reports under its own code: 52 for images, 53
        // for preload, 54 for copy-to-open.
        switch (v.getId()) {
        case R.id.pic_shown_switch:
            BrowserSettingsModel.getInstance().setLoadImages(isChecked);
            if (isChecked) {
                SettingStats.reportCategoryResult(52, "on");
            } else {
                SettingStats.reportCategoryResult(52, "off");
            }
            break;
        case R.id.preload_websites_switch:
            BrowserSettingsModel.getInstance().setPreloadWebsites(isChecked);
            if (isChecked) {
                SettingStats.reportCategoryResult(53, "on");
            } else {
                SettingStats.reportCategoryResult(53, "off");
            }
            break;
        case R.id.setting_copy_to_open:
            BrowserSettingsModel.getInstance().setAndroidFlag(isChecked);
            if (isChecked) {
                SettingStats.reportCategoryResult(54, "on");
            } else {
                SettingStats.reportCategoryResult(54, "off");
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.open_link_select:
            showLinkOpenPopup();
            // Opening the popup reports 51 with an empty result. A later selection reports 51
            // again with a label.
            SettingStats.reportCategoryResult(51, "");
            break;
        }
    }

    private void showLinkOpenPopup() {
        Context context = getContext();
        // values and openTypes both hold the same int array. values maps a chosen position to the
        // stored type, and openTypes finds which position to highlight at first.
        final int[] values = context.getResources().getIntArray(R.array.pref_default_link_open_value);
        final String[] labels = context.getResources().getStringArray(R.array.pref_default_link_open);
        final int[] openTypes = context.getResources().getIntArray(R.array.pref_default_link_open_value);
        SmartPopupWindow contentMenu = new SmartPopupWindow(context);
        contentMenu.setListMode(1);
        // The initial selection is the position of the stored type in the value array. If the type
        // is not found, it is position 0.
        contentMenu.setItems(labels, findIndexOrDefault(openTypes, BrowserSettingsModel.getInstance().getOpenLinkType(), 0));
        contentMenu.setItemSelectedListener(new SmartPopupWindow.KSmartPopupItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions outside the value array are ignored. The labels array is indexed with
                // the same position, so both arrays must have the same length.
                if (position >= 0 && position < values.length) {
                    BrowserSettingsModel.getInstance().setOpenLinkType(values[position]);
                    openLinkItem.setContent(labels[position]);
                    // Position 0 reports "By website design", and any other position reports "in
                    // current window".
                    SettingStats.reportCategoryResult(51, position == 0 ? "By website design" : "in current window");
                }
            }
        });
        BitmapUtils.showPopup(contentMenu, openLinkItem, 0, -50, true);
    }

    /**
     * Linear search that returns the index of the first element equal to key. If the loop ends
     * without a break, i equals length and defIndex is returned. For example, {0,1} with key 1
     * gives 1, key 7 gives defIndex, and an empty array always gives defIndex.
     */
    private int findIndexOrDefault(int[] values, int key, int defIndex) {
        int retIndex = 0;
        int length = values.length;
        int i = 0;
        for (; i < length; i++) {
            if (values[i] == key) {
                retIndex = i;
                break;
            }
        }

        if (i == length) {
            retIndex = defIndex;
        }

        return retIndex;

    }
}
