/*
 * Reads a downloaded settings file as JSON and applies its optional flash, safety and
 * visit-reminder sections to the BrowserSettingsModel singleton. Only download does real work,
 * because merge always returns false and load and onNoUpdate are empty. download parses on the
 * caller's thread, posts the apply step to the UI thread, and reports success right after posting,
 * so the completion callback can run before the settings are applied. Each section has its own try
 * block, so a bad value in one section does not stop the other sections from being applied.
 */
package com.galvano.browser.data_manage.provider.app_settings;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.utils.CommonUtils;

import org.chromium.base.ThreadUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsEvent implements IDataEvent {

    /**
     * Holds the most recently parsed settings. It is cleared before each parse, so a failed parse
     * leaves it null instead of keeping older settings.
     */
    private JSONObject settingsJson = null;

    @Override
    public int getType() {
        // Fixed type id, also passed back through onDownloaded.
        return 6;
    }

    @Override
    public boolean merge(String msg) {
        // Incremental merges are refused, so settings only change through download.
        return false;
    }

    @Override
    public void load() {
    }

    @Override
    public void onNoUpdate() {

    }


    @Override
    public void download(String filename, IDataUpdateComplete complete) {
        // A null file name, or an unreadable or empty file, returns without calling complete, so
        // the caller gets no completion report at all.
        if (null == filename) {
            return;
        }
        String jsonString = CommonUtils.readFileToString(filename);
        if (null == jsonString || 0 == jsonString.length()) {
            return;
        }
        settingsJson = null;
        try {
            settingsJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON also returns without notifying complete.
            return;
        }
        // The settings model is updated on the UI thread. The runnable uses the settings parsed
        // by this call, captured when it is posted.
        final JSONObject parsedJson = settingsJson;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyFlashSettings(parsedJson);
                applySafeSettings(parsedJson);
                applyVisitRemindSettings(parsedJson);
            }
        });
        // Success is reported once the apply step is queued, not after it has run. complete must
        // be non-null by this point.
        complete.onDownloaded(getType(), true);

    }

    private void applyFlashSettings(JSONObject settingsJson) {
        try {
            if (settingsJson.has("FlashSetting")) {
                JSONObject flashConfig = settingsJson.getJSONObject("FlashSetting");
                if (flashConfig.has("flashPlayEnable")) {
                    // optBoolean yields false when the value is not a boolean or a "true"/"false"
                    // string, so a present but odd value turns flash support off.
                    boolean flashPlayEnable = flashConfig.optBoolean("flashPlayEnable");
                    BrowserSettingsModel.getInstance().setFlashSupportEnabled(flashPlayEnable);
                }
                if (flashConfig.has("flashPlayDownloadUrl")) {
                    String flashDownloadUrl = flashConfig.optString("flashPlayDownloadUrl");
                    // An empty URL is ignored, so the previously stored download URL is kept.
                    if (null != flashDownloadUrl && !flashDownloadUrl.equals("")) {
                        BrowserSettingsModel.getInstance().setFlashDownloadUrl(flashDownloadUrl);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applySafeSettings(JSONObject settingsJson) {
        try {
            if (!settingsJson.has("SafeSetting")) {
                return;
            }
            JSONObject safeSetting = settingsJson.getJSONObject("SafeSetting");
            BrowserSettingsModel settingsModel = BrowserSettingsModel.getInstance();
            if (safeSetting.has("fakeId")) {
                // getBoolean throws on a non-boolean value, and the catch below then skips every
                // later key in this section. For example, "yes" for sNotify leaves
                // sGoogleSearchNotify and adblock_enable unapplied.
                settingsModel.setSafeFakeIdDetector(safeSetting.getBoolean("fakeId"));
            }
            if (safeSetting.has("sNotify")) {
                settingsModel.setSafeSxDetector(safeSetting.getBoolean("sNotify"));
            }
            if (safeSetting.has("sGoogleSearchNotify")) {
                settingsModel.setSafeGoogleSearchSxDetector(safeSetting.getBoolean("sGoogleSearchNotify"));
            }
            // 是否启用广告过滤
            if (safeSetting.has("adblock_enable")) {
                settingsModel.setAdBlock(safeSetting.getBoolean("adblock_enable"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVisitRemindSettings(JSONObject settingsJson) {
        try {
            if (!settingsJson.has("VisitRemind")) {
                return;
            }
            JSONObject visitSetting = settingsJson.getJSONObject("VisitRemind");
            BrowserSettingsModel settingsModel = BrowserSettingsModel.getInstance();
            if (visitSetting.has("record_count")) {
                // getLong truncates fractional numbers, so 2.7 becomes 2. A non-numeric value
                // throws and skips the remaining keys of this section.
                settingsModel.setRecordCount(visitSetting.getLong("record_count"));
            }
            if (visitSetting.has("remind_interval")) {
                settingsModel.setRemindInterval(visitSetting.getLong("remind_interval"));
            }
            if (visitSetting.has("visit_count")) {
                settingsModel.setVisitCount(visitSetting.getLong("visit_count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRemote() {
        // Marks this data as fetched remotely.
        return true;
    }
}
