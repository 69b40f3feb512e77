/*
 * Reports the device's connectivity and identity: whether wifi or any network is connected, a
 * coarse network class, the raw connectivity type, the SIM's country code and a MAC address. Every
 * method is static and stateless and queries Android system services afresh on each call.
 * getNetworkType reuses isWifiConnected for its wifi case, and getMacAddress falls back from
 * WifiManager to reading the wlan0 sysfs file through a shell process. A null context yields a
 * default result in every method that takes one.
 */
package com.dralelix.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.utils.BrowserLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class NetworkUtils {

    /**
     * 判断当前处于什么网络的情况
     */
    public static final int GPRS = 1;
    /**
     * Network classes are distinct powers of two: GPRS 1, WIFI 2, MOBILE_2G 4, MOBILE_3G 8,
     * MOBILE_4G 16, NONET 32; getNetworkType returns one of them or 0.
     */
    public static final int WIFI = 1 << 1;
    public static final int MOBILE_2G = 1 << 2;
    public static final int MOBILE_3G = 1 << 3;
    public static final int MOBILE_4G = 1 << 4;
    public static final int NONET = 1 << 5;

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        boolean result = false;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager or any failure from the wifi service lands in the catch and reports
        // false.
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            int ipadress = (info == null ? 0 : info.getIpAddress());
            // Wifi counts as connected only when the radio is enabled and the connection has a
            // non-zero IPv4 address, so an enabled radio that has not yet obtained an address
            // reads as false.
            if (wifiManager.isWifiEnabled() && ipadress != 0) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only the active default network is checked; one that exists but is still connecting
        // gives false.
        if (networkInfo != null && networkInfo.isConnected()) {
            result = true;
        }
        return result;

    }

    /**
     * Returns 0 when there is no connected network or the wifi network has no address.
     */
    public static int getNetworkType(Context context) {
        // A null context is reported as GPRS rather than 0 or NONET.
        if (context == null) {
            return GPRS;
        }

        int netType = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int netTypeTmp = networkInfo.getType();
                int subTypeTmp = networkInfo.getSubtype();
                // A wifi-typed active network counts as WIFI only if isWifiConnected also sees an
                // address; otherwise netType stays 0.
                if (netTypeTmp == ConnectivityManager.TYPE_WIFI) {
                    if (isWifiConnected(context)) {
                        netType = WIFI;
                    }
                } else {
                    // Any connected network that is not wifi starts as GPRS, so types other than
                    // mobile also end up as GPRS.
                    netType = GPRS;
                    if (netTypeTmp == ConnectivityManager.TYPE_MOBILE) {
                        // Mobile subtypes map to a generation: TYPE_MOBILE with NETWORK_TYPE_LTE
                        // gives MOBILE_4G (16), NETWORK_TYPE_HSPA gives MOBILE_3G (8), and
                        // unlisted subtypes stay GPRS.
                        switch (subTypeTmp) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                netType = MOBILE_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                netType = MOBILE_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                netType = MOBILE_4G;
                                break;
                            default:
                                netType = GPRS;
                                break;

                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null ConnectivityManager surfaces as a NullPointerException and is reported as
            // NONET.
            netType = NONET;
        } catch (Exception e) {
            // Any other failure is only printed, and the method returns whatever netType held at
            // that point.
            e.printStackTrace();

        }
        return netType;

    }

    /**
     * The connected network's ConnectivityManager type (0 mobile, 1 wifi), or -1 when none is
     * connected.
     */
    public static int getConnectionType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.getType() : -1;
    }

    public static int getMcc(Context context) {
        if (context == null) {
            return 0;
        }
        int mcc = 0;
        try {
            String operator = (

                    (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();

            // The SIM operator string starts with the three-digit mobile country code, so "31026"
            // yields "310" and mcc 310; shorter or missing operators leave 0.
            if (null != operator && operator.length() >= 3) {
                String strMcc = operator.substring(0, 3);
                // Non-numeric text makes Integer.valueOf throw NumberFormatException, which the
                // catch turns into a logged 0.
                mcc = Integer.valueOf(strMcc);
            }
        } catch (Exception e) {
            BrowserLogger.debug("KSupportCommon", "getSimOperator exception " + e);
        } catch (Error e) {
            BrowserLogger.debug("KSupportCommon", "getSimOperator error " + e);
        }

        return mcc;
    }

    @SuppressLint("DefaultLocale")
    public static String getMacAddress(Context context) {
        // getWifiMacAddress returns "" rather than null when the manager or connection info is
        // missing, so the sysfs fallback runs only when WifiInfo itself reports a null address.
        String macAddress = getWifiMacAddress(context);
        if (macAddress == null) {
            macAddress = getWlanMacAddress();
        }
        if (macAddress == null) {
            return null;
        }
        // Trimming and upper-casing turn "aa:bb:cc:dd:ee:ff " into "AA:BB:CC:DD:EE:FF";
        // toUpperCase uses the default locale, hence the lint suppression.
        return macAddress.trim().toUpperCase();
    }

    private static String getWifiMacAddress(Context context) {
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = null;

            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
            }

            if (wifiInfo != null) {
                result = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            // A null context or failing service is logged here and the empty string is returned.
            DebugLog.log("getMacAddress1", e.toString());
        }

        return result;
    }

    public static String getWlanMacAddress() {
        String result = null;
        Process process = null;
        LineNumberReader input = null;
        try {
            // Runs cat in a child process and reads the wlan0 address from its standard output.
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);
            String line = "";
            // At most one non-null line is kept: line starts as "" to enter the loop, a non-null
            // read is trimmed and stored, and a null read ends the loop on the next pass with
            // result still null.
            while (true) {
                if (line == null) {
                    break;
                }
                line = input.readLine();
                if (line != null) {
                    result = line.trim();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed whether or not reading failed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
