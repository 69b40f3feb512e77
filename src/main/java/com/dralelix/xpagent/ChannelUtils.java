package com.dralelix.xpagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dralelix.support.NetworkUtils;
import com.galvano.browser.env.AppChannel;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.utils.DeviceUtils;
import com.galvano.browser.utils.HashUtils;

import java.io.File;
import java.util.UUID;

/**
 * Device and install values sent with reports. The install id (pid) is a random UUID kept in the
 * "xpagent" preferences; its first hex digit is the device's sampling bucket.
 */
public class ChannelUtils {

    public static boolean isRooted() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public static String getMacAddress(Context context) {
        return NetworkUtils.getMacAddress(context);
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        return Build.SERIAL;
    }

    public static synchronized String getPid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xpagent", Context.MODE_PRIVATE);
        String pid = prefs.getString("pid", null);
        if (pid == null) {
            pid = UUID.randomUUID().toString();
            prefs.edit().putString("pid", pid).apply();
        }
        return pid;
    }

    /**
     * The device id: a hash of the Android id.
     */
    public static String getPid2(Context context) {
        return HashUtils.hash(String.valueOf(getAid(context)));
    }

    public static String getAid(Context context) {
        return AppEnvUtils.getAndroidId();
    }

    /**
     * 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        String versionCode = AppEnvUtils.getVersionCode();
        return versionCode == null ? 0 : Integer.parseInt(versionCode);
    }

    public static int getMcc(Context context) {
        return NetworkUtils.getMcc(context);
    }

    public static String getModel() {
        return AppEnvUtils.getDeviceModel();
    }

    public static String getClientType(Context context) {
        return DeviceUtils.isTablet() ? "tablet" : "phone";
    }

    /**
     * The sampling bucket, 0 to 15.
     */
    public static int getUuid(Context context) {
        return Character.digit(getPid(context).charAt(0), 16);
    }

    public static String getChannel(Context context) {
        return AppChannel.getChannel(context);
    }

    /**
     * Restoring the default settings also gives the install a new id, and so a new sampling
     * bucket at the next start.
     */
    public static synchronized void resetDefaults(Context context) {
        context.getSharedPreferences("xpagent", Context.MODE_PRIVATE).edit().remove("pid").apply();
    }
}
