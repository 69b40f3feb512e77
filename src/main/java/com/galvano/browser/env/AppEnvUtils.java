/*
 * Static accessors for facts about the device and the installed app. getMccCode, getAndroidId,
 * getDefaultChannel and the version getters read the context given to setAppContext, so that call
 * must come first; the methods that take a Context do not need it. The MCC, Android id and version
 * values are kept in static fields after the first successful read. Memory, build and telephony
 * queries go to the system on every call.
 */
package com.galvano.browser.env;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvano.browser.utils.BrowserLogger;

import org.chromium.base.SysUtils;

public class AppEnvUtils {
	private static Context appContext;
	private static String mccCode;
	private static String androidId;

	private static String versionCode;
	private static String versionName;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * A string of the application's manifest meta-data, "" when unset. The server addresses are
	 * read this way, so a build or a test points them at its own server.
	 */
	public static String getMetaData(Context context, String name) {
		String value = null;
		try {
			android.os.Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				value = metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package and a value that is not a string both end as "", since
		// Bundle.getString returns null for a key holding another type.
		return value == null ? "" : value;
	}

	/**
	 * 国家代码
	 */
	public static String getMccCode() {
		if (mccCode == null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Set before the lookup, so an operator string shorter than three characters
				// caches "" and is not asked for again. Example: "12345" yields "123".
				mccCode = "";
				String networkOperator = telephonyManager.getNetworkOperator();
				if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
					mccCode = networkOperator.substring(0, 3);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Error e) {
				BrowserLogger.debug("AppEnvUtils", "getMCC error " + e);
			}
		}
		return mccCode;
	}
	/**
	 * 设备唯一识别码
	 */
	public static String getAndroidId(){
		if(androidId!=null)
			return androidId;
		// A null result is not cached, so the next call asks again.
		androidId = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}
	public static String getDefaultChannel(){
		return AppChannel.getDefaultChannel(appContext);
	}

	public static String getVersionCode() {
		if (versionCode != null) {
			return versionCode;
		}

		loadPackageInfo();
		return versionCode;
	}

	public static String getVersionName() {
		if (versionName != null) {
			return versionName;
		}

		loadPackageInfo();
		return versionName;
	}

	/**
	 * Rechecks under the lock so that concurrent first calls read the package once. If the package
	 * is not found, both fields stay null and the next getter call retries. A null versionName is
	 * not retried, because versionCode is set by then.
	 */
	private synchronized static void loadPackageInfo() {
		if (versionCode != null) {
			return;
		}

		try {
			PackageInfo pkg = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			versionCode = Integer.toString(pkg.versionCode);
			versionName = pkg.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			BrowserLogger.error("AppEnvUtils", "Package is not found: " + appContext.getPackageName());
		}
	}

	public static boolean hasAdequateMemory(Context context) {
		long totalMemoryKb = SysUtils.amountOfPhysicalMemoryKB();
		// more than 500 MB in total and more than 256 MB available
		return totalMemoryKb > 512000 && getAvailMemoryMb(context) > 256;
	}

	public static boolean isLargeMemoryDevice() {
		long totalMemoryKb = SysUtils.amountOfPhysicalMemoryKB();
		// 1024000 KB is 1000 MB.
		return totalMemoryKb > 1024000;
	}

	public static long getAvailMemoryMb(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    manager.getMemoryInfo(info);
	    // Integer division truncates: 300,000,000 bytes gives 292968 KB and then 286 MB.
	    return info.availMem / 1024 / 1024;
	}

	public static long getTotalMemoryMb(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    manager.getMemoryInfo(info);
	    return info.totalMem / 1024 / 1024;
	}

	public static String getDeviceModel() {
		// The second argument is returned when the property is not set.
		return SystemProperties.get("ro.product.model", "unknown");
	}

	public static String getLocale(){
		return LanguageCountry.getInstance().getLocaleString();
	}
	public static String getBuildDisplay(){
		return android.os.Build.DISPLAY;
	}
	public static String getOsVersion() {
		return SystemProperties.get("ro.build.version.release", "unknown");
	}
	public static String getBuildFingerprint(){
		return SystemProperties.get("ro.build.fingerprint","unknown");
	}
	/**
	 * 网络运营商.
	 */
	public static String getNetworkOperator2(Context context){
		// "phone" is the value of Context.TELEPHONY_SERVICE.
		TelephonyManager  tel = (TelephonyManager)context.getSystemService("phone");
		return tel.getNetworkOperator();
	}
	public static String getPhoneTypeName(Context context) {
		TelephonyManager tel = (TelephonyManager)context.getSystemService("phone");
		String simtype = "unknown";
		// 0 to 3 are the PHONE_TYPE_NONE, GSM, CDMA and SIP constants of TelephonyManager; any
		// other value keeps "unknown".
		switch ( tel.getPhoneType()) {
			case 0:
				simtype = "NONE";
				break;
			case 1:
				simtype = "GSM";
				break;
			case 2:
				simtype = "CDMA";
				break;
			case 3:
				simtype = "SIP";
				break;
			default:
				break;
		}
		return simtype;
	}

}
