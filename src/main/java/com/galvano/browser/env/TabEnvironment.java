package com.galvano.browser.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Launch and tab state kept in the "tab_environment" preferences, read before the main screen
 * exists. Until init runs every getter answers its default.
 */
public class TabEnvironment {

	private static Context context;
	private static SharedPreferences prefs;
	private static boolean firstLaunch;
	private static boolean upgrade;

	/**
	 * Compares the installed version code with the one stored by the last launch: none stored is
	 * the first launch, another one an upgrade. The current one is stored for the next launch.
	 */
	public static synchronized void init(Context ctx) {
		context = ctx.getApplicationContext();
		prefs = context.getSharedPreferences("tab_environment", Context.MODE_PRIVATE);
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		firstLaunch = !prefs.contains("version_code");
		upgrade = !firstLaunch && prefs.getInt("version_code", 0) != versionCode;
		prefs.edit().putInt("version_code", versionCode).apply();
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isReady() {
		return prefs != null;
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static boolean isUpgrade() {
		return upgrade;
	}

	public static boolean isLaunchFlagSet() {
		return getBoolean("launch_flag", false);
	}

	public static void setLaunchFlag(boolean value) {
		putBoolean("launch_flag", value);
	}

	/**
	 * True until setInitialized(false); the video panel clears it after showing its guide once.
	 */
	public static boolean isInitialized() {
		return getBoolean("initialized", true);
	}

	public static void setInitialized(boolean value) {
		putBoolean("initialized", value);
	}

	public static boolean isScreenshotDisabled() {
		return getBoolean("screenshot_disabled", false);
	}

	public static int getCurrentTabId() {
		return getInt("current_tab_id", 0);
	}

	/**
	 * When the current tab's state was saved, in epoch milliseconds.
	 */
	public static long getCurrentTab() {
		return getLong("current_tab_time", 0L);
	}

	public static int getLaunchType() {
		return getInt("launch_type", 0);
	}

	public static int getTabCount() {
		return getInt("tab_count", 1);
	}

	public static boolean hasTabState() {
		return getBoolean("has_tab_state", false);
	}

	/**
	 * An android.util.Log priority; BrowserLogger writes messages at or above it.
	 */
	public static int getLogLevel() {
		return getInt("log_level", Log.VERBOSE);
	}

	public static int getLogPriority() {
		return getLogLevel();
	}

	public static void setThrottleState(int state) {
		putInt("throttle_state", state);
	}

	public static long getThrottleStart() {
		return getLong("throttle_start", 0L);
	}

	public static void setThrottleStart(long time) {
		putLong("throttle_start", time);
	}

	public static boolean isThrottleEnabled() {
		return getBoolean("throttle_enabled", true);
	}

	/**
	 * The number of tabs saved last; TabStateSaver writes it.
	 */
	public static int getOpenCount() {
		return getInt("open_count", 0);
	}

	public static void setOpenCount(int count) {
		putInt("open_count", count);
	}

	public static int getBlockMode() {
		return getInt("block_mode", 0);
	}

	public static void setBlockMode(int mode) {
		putInt("block_mode", mode);
	}

	public static int getRepeatCount() {
		return getInt("repeat_count", 0);
	}

	public static void setRepeatCount(int count) {
		putInt("repeat_count", count);
	}

	static boolean getBoolean(String key, boolean defValue) {
		return prefs == null ? defValue : prefs.getBoolean(key, defValue);
	}

	static void putBoolean(String key, boolean value) {
		if (prefs != null) {
			prefs.edit().putBoolean(key, value).apply();
		}
	}

	static int getInt(String key, int defValue) {
		return prefs == null ? defValue : prefs.getInt(key, defValue);
	}

	static void putInt(String key, int value) {
		if (prefs != null) {
			prefs.edit().putInt(key, value).apply();
		}
	}

	private static long getLong(String key, long defValue) {
		return prefs == null ? defValue : prefs.getLong(key, defValue);
	}

	private static void putLong(String key, long value) {
		if (prefs != null) {
			prefs.edit().putLong(key, value).apply();
		}
	}
}
