package com.galvano.browser.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.browser.service.NotificationService;

/**
 * Process-wide wrapper over the "app_pref" file: copy-to-open, quit dialog, crash protection,
 * five-star prompt and download settings. utils.AppPreferences is this class under the name
 * MainController uses.
 */
public class AppPreferences {
    private static AppPreferences instance = null;

    private final SharedPreferences prefs;

    /**
     * The application context is used, so the instance never holds on to an activity.
     */
    protected AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean isCopyToOpen() {
        return prefs.getBoolean("copy_to_open", true);
    }

    /**
     * Posts ("copy_to_open_status", value) on CHANNEL_TAB, on which KBrowserService starts or
     * stops the clipboard monitor.
     */
    public void setCopyToOpen(boolean value) {
        prefs.edit().putBoolean("copy_to_open", value).apply();
        NotificationService.getInstance().post(NotificationService.CHANNEL_TAB, "copy_to_open_status", Boolean.valueOf(value));
    }

    /**
     * How long the copy-to-open bar stays up, in milliseconds.
     */
    public long getCopyToOpenDuration() {
        return prefs.getLong("copy_to_open_duration", 5000L);
    }

    /**
     * True when the user chose not to be asked on quit: back then only needs a second press.
     */
    public boolean isQuitDialogEnabled() {
        return prefs.getBoolean("quit_dialog", false);
    }

    public void setQuitDialogEnabled(boolean value) {
        prefs.edit().putBoolean("quit_dialog", value).apply();
    }

    public void setCrashProtectEnabled(boolean value) {
        prefs.edit().putBoolean("crash_protect", value).apply();
    }

    public void setStartupCrashCount(int value) {
        prefs.edit().putInt("startup_crash_count", value).apply();
    }

    public void setStartupCrashHours(int value) {
        prefs.edit().putInt("startup_crash_hours", value).apply();
    }

    public void setContinuousCrashCount(int value) {
        prefs.edit().putInt("continuous_crash_count", value).apply();
    }

    public void setContinuousCrashHours(int value) {
        prefs.edit().putInt("continuous_crash_hours", value).apply();
    }

    public boolean isFiveStarAddressBarVideoDownload() {
        return prefs.getBoolean("five_star_address_bar_video_download", false);
    }

    public void setFiveStarAddressBarVideoDownload(boolean value) {
        prefs.edit().putBoolean("five_star_address_bar_video_download", value).apply();
    }

    public void setFiveStarAddressBarVideoDownloadNameList(String value) {
        prefs.edit().putString("five_star_address_bar_video_download_names", value).apply();
    }

    /**
     * 1 once the user pressed the rate button of the five-star dialog.
     */
    public int getFiveStarDialogClickButton() {
        return prefs.getInt("five_star_dialog_click_button", 0);
    }

    public String getDownloadFilePath() {
        return prefs.getString("download_file_path", "");
    }

    public void setDownloadFilePath(String value) {
        prefs.edit().putString("download_file_path", value).apply();
    }

    public void setDownloadsProtection(boolean value) {
        prefs.edit().putBoolean("downloads_protection", value).apply();
    }
}
