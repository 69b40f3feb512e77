/*
 * Supplies configuration values to the browser from a lazily created singleton that wraps
 * FirebaseRemoteConfig, which is seeded with defaults from an XML resource. Typed getters read
 * promotion and recommendation keys from remote config, while many other getters return values
 * fixed in code. Two async entry points submit background tasks that download JSON from a
 * manifest-configured URL, write it to a path from UpdateStore, and record a version in
 * BrowserSettingsModel. The static remoteConfig is set only in getInstance, so fetchConfig and the
 * remote-backed getters depend on getInstance having run first.
 */
package com.galvano.browser;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.extreme.privacy.fast.xpbrowser.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.data_manage.manager.update.UpdateStore;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.HttpClient3;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.thread.TaskExecutor;
import com.galvano.browser.ui.smart.widget.FiveStarDialog;

import kk.cc.antivirus.util.io.FileUtils;

public class RemoteConfigHelper {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static RemoteConfigHelper instance = null;
    /**
     * Shared by all instances, set once in getInstance with the XML defaults applied, then read by
     * fetchConfig and the remote-backed getters.
     */
    private static FirebaseRemoteConfig remoteConfig = null;
    /**
     * -1 means unresolved; getAdBlockValue turns it into 1, or in debug builds into a system
     * property value.
     */
    private int cachedAdBlockValue = -1;

    /**
     * Only "speeddial_json" maps to a URL, the manifest meta-data "speeddial_url" (the remote
     * storage's quick_access.json). Other types return an empty string, which callers treat as
     * nothing to download, so "recommend_json" gets none.
     */
    private static String getSpeedDialUrl(String type) {
        if (type.equals("speeddial_json")) {
            return AppEnvUtils.getMetaData(EngineController.getAppContext(), "speeddial_url");
        }
        return "";
    }

    /**
     * Unlike fetchRecommend, no version comparison gates this download: whenever the manifest URL
     * is non-empty, the content is fetched and written. The version from getRemoteVersion is
     * stored only if the write does not throw.
     */
    private static void fetchSpeedDial() {
        BrowserSettingsModel settingsModel = BrowserSettingsModel.getInstance();
        settingsModel.getSpeedDialCloudJsonVer();
        int version = getRemoteVersion("speeddial_ver", "speeddial_json");
        String stringUrl = getSpeedDialUrl("speeddial_json");
        if (!TextUtils.isEmpty(stringUrl)) {
            String path = UpdateStore.getInstance().getPath(2);
            String fetchContent = HttpClient3.fetchContent(stringUrl);
            try {
                FileUtils.writeToFile(fetchContent, path, false);
                // Saved after the write so that a failed write keeps the previous version
                // recorded; the exception itself is swallowed.
                settingsModel.setSpeedDialCloudJsonVer(version);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Submits fetchSpeedDial to TaskExecutor as a Runnable, so the download and file write happen
     * inside that task rather than in this call.
     */
    public void syncSpeedDialAsync() {
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public void run() {
                RemoteConfigHelper.fetchSpeedDial();
            }
        });
    }

    public void syncRecommendAsync() {
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public void run() {
                RemoteConfigHelper.fetchRecommend();
            }
        });
    }

    /**
     * Downloads only when the remote version is positive and greater than the stored one. For
     * example, stored 3 and remote 5 fetches the file and then stores 5, while remote 3 or 0 skips
     * it. The new version is saved only after a successful write, so a failed write is retried on
     * the next sync.
     */
    private static void fetchRecommend() {
        BrowserSettingsModel settingsModel = BrowserSettingsModel.getInstance();
        int localVersion = settingsModel.getRecommendCloudJsonVer();
        int version = getRemoteVersion("recommend_ver", "recommend_json");
        if (version > 0 && localVersion < version) {
            String stringUrl = getSpeedDialUrl("recommend_json");
            if (!TextUtils.isEmpty(stringUrl)) {
                String path = UpdateStore.getInstance().getPath(3);
                String fetchContent = HttpClient3.fetchContent(stringUrl);
                try {
                    FileUtils.writeToFile(fetchContent, path, false);
                    settingsModel.setRecommendCloudJsonVer(version);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The defaults XML is applied once, when remoteConfig is first created, so the remote-backed
     * getters return those defaults until a fetch has been activated.
     */
    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHelper();
        }
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
        }

        return instance;
    }

    /**
     * Starts an asynchronous fetch and returns at once; a failed fetch is ignored and the
     * previously active values stay in use.
     */
    public void fetchConfig() {
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only after activation.
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * These flags and numbers are fixed in code and never consult remote config, so changing
     * behaviour means editing the return values here.
     */
    public static boolean isPromoDisabled() {
        return false;
    }

    public static boolean isPromoEnabled() {
        return true;
    }

    public static boolean isSpecialModeOn() {
        return false;
    }

    public static boolean isOtherModeOn() {
        return false;
    }

    public static int getDefaultLevelA() {
        return 1;
    }

    public static int getDefaultCountB() {
        return 2;
    }

    public static int getDefaultLimit() {
        return 2000;
    }

    public static int getDefaultStep() {
        return 1;
    }

    /**
     * Each opened URL is reported ("xpbrowser_url").
     */
    public static boolean isUrlReportEnabled() {
        return true;
    }

    /**
     * Crash protection: 3 crashes within 1 hour of start, or 3 in a row within 24 hours.
     */
    public static boolean isCrashProtectEnabled() {
        return true;
    }

    public static int getStartupCrashCount() {
        return 3;
    }

    public static int getStartupCrashHours() {
        return 1;
    }

    public static int getContinuousCrashCount() {
        return 3;
    }

    public static int getContinuousCrashHours() {
        return 24;
    }

    /**
     * In debug builds the system property is reread on every call and overrides the cache; an
     * unset property yields -1, which becomes 1. In release builds the cache is resolved to 1 on
     * the first call. Example: the property set to 0 in a debug build returns 0.
     */
    public int getAdBlockValue() {
        if (DebugLog.debugEnabled) {
            cachedAdBlockValue = (int) android.os.SystemProperties.getLong("debug.armorfly.adblock_value", -1L);
        }

        if (cachedAdBlockValue == -1) {
            cachedAdBlockValue = 1;
        }

        return cachedAdBlockValue;
    }

    /**
     * Reads the active value on each call, so the result changes only after fetchConfig activates
     * new values; the debug log reads the same key separately.
     */
    public boolean isAppRecommendEnabled() {
        if (DebugLog.debugEnabled) {
            Log.d("Firebase", "enable_app_recommend: " + remoteConfig.getBoolean("enable_app_recommend"));
        }
        return remoteConfig.getBoolean("enable_app_recommend");
    }

    /**
     * Promotion getters return the active remote string for their key, falling back to the XML
     * default before any activation, or to an empty string when no default exists.
     */
    public String getPromotionUrl() {
        return remoteConfig.getString("promotion_url");
    }

    public String getPromotionIconUrl() {
        return remoteConfig.getString("promotion_icon_url");
    }

    public String getPromotionKind() {
        return remoteConfig.getString("promotion_kind");
    }

    public String getPromotionColor() {
        return remoteConfig.getString("promotion_color");
    }

    public String getPromotionTarget() {
        return remoteConfig.getString("promotion_target");
    }

    /**
     * getLong is narrowed to int, so a remote value outside the int range wraps.
     */
    public int getPromotionVersion() {
        return (int) remoteConfig.getLong("promotion_version");
    }

    public boolean isMenuAppRecommendEnabled() {
        if (DebugLog.debugEnabled) {
            Log.d("Firebase", "enable_menu_app_recommend: " + remoteConfig.getBoolean("enable_menu_app_recommend"));
        }
        return remoteConfig.getBoolean("enable_menu_app_recommend");
    }

    /**
     * Any type other than these three cases, including FB_TYPE_ADBLOCK, gets 0.
     */
    public int getRateValue(FiveStarDialog.DialogType type) {
        int value = 0;
        switch (type) {
            case RATE_TYPE_DOWNLOAD:
                value = 3;
                break;
            case RATE_TYPE_ADBLOCK:
                value = 100;
                break;
            case RATE_TYPE_PORN_ADBLOCK:
                value = 20;
                break;
        }
        return value;
    }

    /**
     * Only FB_TYPE_ADBLOCK gets a non-zero value, 100, taken from the RATE_TYPE_ADBLOCK case;
     * every other type gets 0.
     */
    public int getDefaultRateValue(FiveStarDialog.DialogType type) {
        int value = 0;
        // The community prompt counts blocked ads in the same steps as the rate prompt does.
        if (type == FiveStarDialog.DialogType.FB_TYPE_ADBLOCK) {
            value = getRateValue(FiveStarDialog.DialogType.RATE_TYPE_ADBLOCK);
        }
        return value;
    }

    /**
     * This getter and the ones below return fixed values (0, -1 or empty strings) that do not
     * depend on remote config.
     */
    public int getEmptyVidListPageIntervalTypeB() {
        return 0;
    }

    public String getRecommendUrl() {
        String url = "";
        return url;
    }
    public String getZeroValue() {
        return "";
    }
    public String getEmptyVidListPageIntervalTypeC() {
        return "";
    }
    public String getEmptyVidListPageIntervalTypeD() {
        return "";
    }
    public String getDefaultTextE() {
        return "";
    }
    public int getDefaultMinusOne() {
        return -1;
    }
    public String getDefaultTextF() {
        return "";
    }
    public String getDefaultTextG() {
        return "";
    }
    public int getDefaultZero() {
        return 0;
    }

    /**
     * Returns 0 for every argument, so both sync paths see version 0.
     */
    private static int getRemoteVersion(String type, String defType){
        return 0;
    }
}
