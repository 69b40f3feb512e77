/*
 * Keeps app-wide settings and counters in one private SharedPreferences file, reached through a
 * lazily created singleton. Most of it serves the rating and feedback prompts: usage counters grow
 * as features are used, per-dialog show counts and timestamps are written when a prompt appears,
 * and shouldShowDialog compares the two against a threshold from RemoteConfigHelper. The typed
 * setters and getters underneath write with apply, except the version marker and the ask-again
 * flag, which use commit. Other keys hold splash, night-mode infobar and first-launch values.
 */
package com.galvano.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.browser.KApplication;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.ui.smart.widget.FiveStarDialog;

public class CommonPreferences {
    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static CommonPreferences instance = null;

    private final SharedPreferences prefs;
    /**
     * Held only in memory and starting at 0 in each process, so the first search after launch
     * always counts; it throttles incrementSearchUsedNum.
     */
    private static long lastSearchCountTime;


    /**
     * The store is opened from KApplication's application context rather than the argument, so the
     * singleton keeps no reference to a caller's Activity.
     */
    private CommonPreferences(Context context) {
        prefs = KApplication.getInstance().getApplicationContext().
                getSharedPreferences("common_pref", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls build only one instance; the context argument is
     * not used.
     */
    public static synchronized CommonPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CommonPreferences(KApplication.getInstance());
        }
        return instance;
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a following
     * getInt already sees the new value.
     */
    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * True when the stored marker equals the current version name, meaning clearUpdateData already
     * ran in this app version; after an upgrade the names differ and this returns false until it
     * runs again.
     */
    public boolean isUpdateDataCleared() {
        return isVersionMatched("update_data_clear");
    }

    public void clearUpdateData() {
        saveVersion("update_data_clear");
    }

    /**
     * An empty key counts as matched; a key never saved is read as the empty default and compared
     * like any other stored value.
     */
    private boolean isVersionMatched(String key) {
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        String versionValue = prefs.getString(key, "");
        return AppEnvUtils.getVersionName().equals(versionValue);
    }

    private void saveVersion(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (prefs == null) {
            return;
        }
        // commit writes synchronously, so the marker is on disk before this method returns.
        prefs.edit().putString(key, AppEnvUtils.getVersionName()).commit();
    }

    /**
     * Committed synchronously like the version marker rather than applied.
     */
    public void setAskAgain(boolean isCheck) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ask_again_check", isCheck);
        editor.commit();
    }

    public boolean isAskAgain() {
        return prefs.getBoolean("ask_again_check", false);
    }

    public void setHomepageNavPromotionVersion(int value) {
        setInt("homepage_nav_app_promotion_cloud_json_ver", value);
    }

    public int getHomepageNavPromotionVersion() {
        // Returns -1 when no version has been stored yet.
        return getInt("homepage_nav_app_promotion_cloud_json_ver", -1);
    }

    public int getFiveStarAdBlockNum() {
        return getInt("five_star_ad_block_num", 0);
    }

    /**
     * Zero resets the counter and any other value is added to it, e.g. stored 3 with num 2 gives
     * 5, and a negative num lowers it.
     */
    public void updateFiveStarAdBlockNum(int num) {
        if (num == 0) {
            setInt("five_star_ad_block_num", 0);
        } else {
            setInt("five_star_ad_block_num", getFiveStarAdBlockNum() + num);
        }
    }

    public int getFiveStarPornAdBlockNum() {
        return getInt("five_star_porn_ad_block_num", 0);
    }

    public int getFiveStarQuickNavigationUsedNum() {
        return getInt("five_star_quick_navigation_used_num", 0);
    }

    public void incrementQuickNavigationUsedNum() {
        setInt("five_star_quick_navigation_used_num", getFiveStarQuickNavigationUsedNum() + 1);
    }

    public int getFiveStarSearchUsedNum() {
        return getInt("five_star_search_used_num", 0);
    }

    public void incrementSearchUsedNum() {
        // Counts at most once per 30 seconds: after a counted search at t=0s, one at t=10s is
        // ignored and one at t=31s is counted and restarts the window.
        if (System.currentTimeMillis() - lastSearchCountTime > 30 * 1000) {
            setInt("five_star_search_used_num", getFiveStarSearchUsedNum() + 1);
            lastSearchCountTime = System.currentTimeMillis();
        }
    }

    /**
     * The rating and feedback ad-block prompts read the same ad-block counter; types without a
     * counter here, such as the download ones, get 0, which makes shouldShowDialog false whenever
     * their threshold is positive.
     */
    public int getUsedCount(FiveStarDialog.DialogType type) {
        switch (type) {
            case RATE_TYPE_PORN_ADBLOCK:
                return getFiveStarPornAdBlockNum();
            case RATE_TYPE_ADBLOCK:
            case FB_TYPE_ADBLOCK:
                return getFiveStarAdBlockNum();
            case RATE_TYPE_SEARCH:
                return getFiveStarSearchUsedNum();
            case RATE_TYPE_QUICK_NAVIGATION:
                return getFiveStarQuickNavigationUsedNum();
            default:
                break;
        }
        return 0;
    }

    /**
     * Stamps the per-type show time, then always stamps the shared last-shown time, including for
     * types with no case here.
     */
    public void recordDialogShown(FiveStarDialog.DialogType dialogType) {
        switch (dialogType) {
            case RATE_TYPE_DOWNLOAD:
                setDownloadDialogShowTime();
                break;
            case RATE_TYPE_ADBLOCK:
                setAdBlockDialogShowTime();
                break;
            case RATE_TYPE_PORN_ADBLOCK:
                setPornDialogShowTime();
                break;
            case RATE_TYPE_QUICK_NAVIGATION:
                setQuickDialogShowTime();
                break;
            case RATE_TYPE_SEARCH:
                setSearchDialogShowTime();
                break;
            case FB_TYPE_ADBLOCK:
                setFbAdBlockDialogShowTime();
                break;
            case FB_TYPE_DOWNLOAD:
                setFbDownloadDialogShowTime();
                break;
            default:
                break;
        }
        setLastDialogShowTime();
    }

    /**
     * Returns the epoch milliseconds of the last show, or 0 if none was recorded or the type has
     * no time key.
     */
    public long getDialogShowTime(FiveStarDialog.DialogType type) {
        switch (type) {
            case RATE_TYPE_DOWNLOAD:
                return getDownloadDialogShowTime();
            case RATE_TYPE_PORN_ADBLOCK:
                return getPornDialogShowTime();
            case RATE_TYPE_ADBLOCK:
                return getAdBlockDialogShowTime();
            case RATE_TYPE_SEARCH:
                return getSearchDialogShowTime();
            case RATE_TYPE_QUICK_NAVIGATION:
                return getQuickDialogShowTime();
            case FB_TYPE_ADBLOCK:
                return getFbAdBlockDialogShowTime();
            case FB_TYPE_DOWNLOAD:
                return getFbDownloadDialogShowTime();
            default:
                return 0;
        }
    }

    /**
     * The two group types write the same count to every per-type key in their group, e.g.
     * ALL_RATE_SCENES with num 0 resets all five rating-prompt counts at once.
     */
    public void setDialogShowTimes(int num, FiveStarDialog.DialogType dialogType) {
        switch (dialogType) {
            case RATE_TYPE_DOWNLOAD:
                setDownloadDialogShowTimes(num);
                break;
            case RATE_TYPE_PORN_ADBLOCK:
                setPornDialogShowTimes(num);
                break;
            case RATE_TYPE_ADBLOCK:
                setAdBlockDialogShowTimes(num);
                break;
            case RATE_TYPE_SEARCH:
                setSearchDialogShowTimes(num);
                break;
            case RATE_TYPE_QUICK_NAVIGATION:
                setQuickDialogShowTimes(num);
                break;
            case FB_TYPE_ADBLOCK:
                setFbAdBlockDialogShowTimes(num);
                break;
            case FB_TYPE_DOWNLOAD:
                setFbDownloadDialogShowTimes(num);
                break;
            case ALL_RATE_SCENES:
                setDownloadDialogShowTimes(num);
                setAdBlockDialogShowTimes(num);
                setPornDialogShowTimes(num);
                setQuickDialogShowTimes(num);
                setSearchDialogShowTimes(num);
                break;
            case ALL_FB_SCENES:
                setFbDownloadDialogShowTimes(num);
                setFbAdBlockDialogShowTimes(num);
                break;
            default:
                break;
        }
    }

    /**
     * The group types have no single stored count and fall to the default of 0.
     */
    public int getDialogShowTimes(FiveStarDialog.DialogType dialogType) {
        switch (dialogType) {
            case RATE_TYPE_DOWNLOAD:
                return getDownloadDialogShowTimes();
            case RATE_TYPE_PORN_ADBLOCK:
                return getPornDialogShowTimes();
            case RATE_TYPE_ADBLOCK:
                return getAdBlockDialogShowTimes();
            case RATE_TYPE_SEARCH:
                return getSearchDialogShowTimes();
            case RATE_TYPE_QUICK_NAVIGATION:
                return getQuickDialogShowTimes();
            case FB_TYPE_ADBLOCK:
                return getFbAdBlockDialogShowTimes();
            case FB_TYPE_DOWNLOAD:
                return getFbDownloadDialogShowTimes();
            default:
                return 0;
        }
    }


    /**
     * Show-time setters store System.currentTimeMillis() and show-times setters store a plain
     * count; both read back as 0 when never written.
     */
    public void setDownloadDialogShowTime() {
        setLong("five_star_dialog_show_time_download", System.currentTimeMillis());
    }

    public long getDownloadDialogShowTime() {
        return getLong("five_star_dialog_show_time_download", 0);
    }

    public void setDownloadDialogShowTimes(int times) {
        setInt("five_star_dialog_show_times_download", times);
    }

    public int getDownloadDialogShowTimes() {
        return getInt("five_star_dialog_show_times_download", 0);
    }

    public void setAdBlockDialogShowTime() {
        setLong("five_star_dialog_show_time_ad_block", System.currentTimeMillis());
    }

    public long getAdBlockDialogShowTime() {
        return getLong("five_star_dialog_show_time_ad_block", 0);
    }

    public void setAdBlockDialogShowTimes(int times) {
        setInt("five_star_dialog_show_times_ad_block", times);
    }

    public int getAdBlockDialogShowTimes() {
        return getInt("five_star_dialog_show_times_ad_block", 0);
    }

    public void setPornDialogShowTime() {
        setLong("five_star_dialog_show_time_porn", System.currentTimeMillis());
    }

    public long getPornDialogShowTime() {
        return getLong("five_star_dialog_show_time_porn", 0);
    }

    public void setPornDialogShowTimes(int times) {
        setInt("five_star_dialog_show_times_porn", times);
    }

    public int getPornDialogShowTimes() {
        return getInt("five_star_dialog_show_times_porn", 0);
    }

    public void setQuickDialogShowTime() {
        setLong("five_star_dialog_show_time_quick", System.currentTimeMillis());
    }

    public long getQuickDialogShowTime() {
        return getLong("five_star_dialog_show_time_quick", 0);
    }

    public void setQuickDialogShowTimes(int times) {
        setInt("five_star_dialog_show_times_quick", times);
    }

    public int getQuickDialogShowTimes() {
        return getInt("five_star_dialog_show_times_quick", 0);
    }

    public void setSearchDialogShowTime() {
        setLong("five_star_dialog_show_time_search", System.currentTimeMillis());
    }

    public long getSearchDialogShowTime() {
        return getLong("five_star_dialog_show_time_search", 0);
    }

    public void setSearchDialogShowTimes(int times) {
        setInt("five_star_dialog_show_times_search", times);
    }

    public int getSearchDialogShowTimes() {
        return getInt("five_star_dialog_show_times_search", 0);
    }

    public void setLastDialogShowTime() {
        setLong("five_star_or_fb_dialog_last_time", System.currentTimeMillis());
    }

    public long getLastDialogShowTime() {
        return getLong("five_star_or_fb_dialog_last_time", 0);
    }

    /**
     * Raises the per-type show count by one, e.g. 2 becomes 3, and only then records the show time
     * and the shared last-shown time.
     */
    public void incrementDialogShowTimes(FiveStarDialog.DialogType dialogType) {
        setDialogShowTimes(getDialogShowTimes(dialogType) + 1, dialogType);
        recordDialogShown(dialogType);
    }

    /**
     * Each single type has its own click-count key; the group types match no case and are ignored.
     */
    public void setDialogClickCount(int count, FiveStarDialog.DialogType dialogType) {
        switch (dialogType) {
            case RATE_TYPE_DOWNLOAD:
                setInt("five_star_dialog_click_button_download", count);
                break;
            case RATE_TYPE_PORN_ADBLOCK:
                setInt("five_star_dialog_click_button_porn", count);
                break;
            case RATE_TYPE_ADBLOCK:
                setInt("five_star_dialog_click_button_ad_block", count);
                break;
            case RATE_TYPE_SEARCH:
                setInt("five_star_dialog_click_button_search", count);
                break;
            case RATE_TYPE_QUICK_NAVIGATION:
                setInt("five_star_dialog_click_button_quick", count);
                break;
            case FB_TYPE_ADBLOCK:
                setInt("facebook_dialog_click_button_ad_block", count);
                break;
            case FB_TYPE_DOWNLOAD:
                setInt("facebook_dialog_click_button_download", count);
                break;
            default:
                break;
        }
    }

    /**
     * Rating types take their threshold from getRateValue and feedback types from
     * getDefaultRateValue. The prompt qualifies once usage reaches threshold times (shows + 1):
     * with threshold 5 and one show so far it needs 10 uses, and after that show 15. A threshold
     * of 0 or less never qualifies.
     */
    public boolean shouldShowDialog(FiveStarDialog.DialogType dialogType) {
        RemoteConfigHelper configHelper = RemoteConfigHelper.getInstance();
        int remoteValue;
        if (FiveStarDialog.isRateType(dialogType)) {
            remoteValue = configHelper.getRateValue(dialogType);
        } else {
            remoteValue = configHelper.getDefaultRateValue(dialogType);
        }
        int times = getDialogShowTimes(dialogType);
        return remoteValue > 0 && getUsedCount(dialogType) >= remoteValue * (times + 1);
    }


    public int getClickCloseDownloadVideoTipTimes() {
        return getInt("click_close_download_video_tip_times", 0);
    }

    public void setCloseDownloadVideoTipTimes(int times) {
        setInt("click_close_download_video_tip_times", times);
    }

    public void setNewUserAfterMenuChange(boolean isNewUser) {
        setBoolean("new_user_after_menu_change", isNewUser);
    }

    /**
     * Facebook feedback dialogs keep their show time and count under separate facebook_ keys,
     * apart from the rating-prompt keys.
     */
    public void setFbDownloadDialogShowTime() {
        setLong("facebook_dialog_show_time_download", System.currentTimeMillis());
    }

    public long getFbDownloadDialogShowTime() {
        return getLong("facebook_dialog_show_time_download", 0);
    }

    public void setFbDownloadDialogShowTimes(int times) {
        setInt("facebook_dialog_show_times_download", times);
    }

    public int getFbDownloadDialogShowTimes() {
        return getInt("facebook_dialog_show_times_download", 0);
    }

    public void setFbAdBlockDialogShowTime() {
        setLong("facebook_dialog_show_time_ad_block", System.currentTimeMillis());
    }

    public long getFbAdBlockDialogShowTime() {
        return getLong("facebook_dialog_show_time_ad_block", 0);
    }

    public void setFbAdBlockDialogShowTimes(int times) {
        setInt("facebook_dialog_show_times_ad_block", times);
    }

    public int getFbAdBlockDialogShowTimes() {
        return getInt("facebook_dialog_show_times_ad_block", 0);
    }

    /**
     * Stores the current epoch milliseconds, overwriting any earlier value.
     */
    public void setFirstLaunchTime() {
        setLong("first_launch_time", System.currentTimeMillis());
    }

    public void setRecordFirstLaunchTime(boolean isRecord) {
        setBoolean("is_record_first_launch_time", isRecord);
    }

    public boolean isRecordFirstLaunchTime() {
        // Returns true until setRecordFirstLaunchTime(false) has been stored.
        return getBoolean("is_record_first_launch_time", true);
    }

    public int getNightModeInfobarShowTimes() {
        return getInt("night_mode_infobar_show_times", 0);
    }

    public void setNightModeInfobarShowTimes(int times) {
        setInt("night_mode_infobar_show_times", times);
    }

    public int getNightModeInfobarShowedDay() {
        return getInt("night_mode_infobar_showed_day", 0);
    }

    public void setNightModeInfobarShowedDay(int showTime) {
        setInt("night_mode_infobar_showed_day", showTime);
    }

    public int getFirstSplashTime() {
        return getInt("first_splash_time", 0);
    }

    public void setFirstSplashTime(int firstTime) {
        setInt("first_splash_time", firstTime);
    }

    public void setSpAdSwitch(boolean isOn) {
        setBoolean("sp_ad_switch", isOn);
    }

    public void setSpShowLimit(int limit) {
        setInt("sp_show_limit", limit);
    }

    public void setSpShowWhichStartup(int whichStartup) {
        setInt("sp_show_which_startup", whichStartup);
    }

    public void setSpLoadRetryCount(int count) {
        setInt("sp_load_retry_count", count);
    }

    public void setSpLoadTimeoutMs(int timeout) {
        setInt("sp_load_timeout_ms", timeout);
    }

    public void setStartBrowserTime(long time) {
        setLong("start_browser_time", time);
    }
}
