package com.galvano.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dralelix.xpagent.XPAgent;
import com.galvano.browser.screen.Screen;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The application of the tests that read what reaches the stats server: before KApplication
 * starts, the stats_server_url meta-data points at a LocalServer, so the program's own start
 * (StartupUtils.init -> XPAgent.init -> SupportClient -> RequestConfig) sends there. Robolectric
 * keeps statics from test to test, so the agent a previous test's start made is dropped first, as
 * a new process would have none.
 */
public class StatsTestApp extends KApplication {
    public static LocalServer server;

    @Override
    public void onCreate() {
        try {
            server = new LocalServer();
            String url = server.start() + "/stats";
            Screen.setMetaData("stats_server_url", url);
            Field agent = XPAgent.class.getDeclaredField("agent");
            agent.setAccessible(true);
            agent.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** The bodies of the requests the stats server got, one record a line. */
    public static List<String> records() {
        List<String> lines = new ArrayList<String>();
        for (LocalServer.Request request : server.requests()) {
            for (String line : request.bodyText().split("\n")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** A record's fields by name ("table=t&a=1" gives table -> t, a -> 1). */
    public static Map<String, String> fields(String record) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : record.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** Joins Wi-Fi (with an address) or falls back to a mobile network. */
    public static void setWifi(Context context, boolean wifi) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        if (wifi) {
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The system's broadcast on a network change, then the batch it starts. */
    public static void connectivityChange(Context context) throws Exception {
        context.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Screen.settle();
    }
}
