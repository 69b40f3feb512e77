/*
 * Collects device and app identifiers through ChannelUtils and exposes them in two forms: a
 * parameter map, and one ampersand-joined key=value string used as public data. getPublicData and
 * getParams load the data lazily. The first call fills every field and then builds both forms in
 * buildParams. isDebug always returns false here, so the debug log of the string never runs.
 */
package com.dralelix.xpagent;

import android.content.Context;
import android.os.Build;

import com.galvano.browser.utils.BrowserLogger;

import java.util.HashMap;

public class DefaultAgentConfig extends AgentConfig {

    private Context context;
    private HashMap<String, String> params;
    private String publicData;
    private String macAddress;
    private String serialNumber;
    private String deviceId;
    private String appId;
    private int apiVersion;
    private int mcc;
    private String clientType;
    private String deviceModel;
    private boolean rooted;
    private boolean loaded;

    public DefaultAgentConfig(Context context) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Can be called again; each call reads every value anew and rebuilds both the map and the
     * string.
     */
    public void loadDeviceInfo() {
        rooted = ChannelUtils.isRooted();

        macAddress = ChannelUtils.getMacAddress(context);
        serialNumber = ChannelUtils.getSerial();
        deviceId = ChannelUtils.getPid2(context);
        appId = ChannelUtils.getAid(context);
        apiVersion = ChannelUtils.getVersionCode(context);
        mcc = ChannelUtils.getMcc(context);
        deviceModel = ChannelUtils.getModel();
        clientType = ChannelUtils.getClientType(context);
        loaded = true;
        buildParams();
    }

    /**
     * The map and the string carry the same keys, except that the string also has imei, imsi,
     * svrid and tryno, each with an empty value. pid and pid2 are read from ChannelUtils again
     * here rather than taken from deviceId.
     */
    private void buildParams() {
        params = new HashMap<String, String>();
        params.put("aid", appId);
        params.put("pid", ChannelUtils.getPid(context));
        params.put("pid2", ChannelUtils.getPid2(context));
        params.put("prodid", "138");
        params.put("ver", String.valueOf(apiVersion));
        params.put("mcc", String.valueOf(mcc));
        params.put("cl", clientType);
        params.put("mac", macAddress);
        // apilevel holds the release string from Build.VERSION.RELEASE.
        params.put("apilevel", Build.VERSION.RELEASE);
        params.put("brand", Build.BRAND);
        params.put("model", deviceModel);
        params.put("serial", serialNumber);
        params.put("root", String.valueOf(rooted));

        StringBuilder inHouseData = new StringBuilder("");
        inHouseData.append("aid=").append(appId)
                .append("&imei=").append("")
                .append("&imsi=").append("")
                .append("&svrid=").append("")
                .append("&pid=").append(ChannelUtils.getPid(context))
                .append("&pid2=").append(ChannelUtils.getPid2(context))
                .append("&tryno=").append("")
                .append("&prodid=").append("138")
                .append("&ver=").append(apiVersion)
                .append("&mcc=").append(mcc)
                .append("&cl=").append(clientType)
                .append("&mac=").append(macAddress)
                .append("&apilevel=").append(Build.VERSION.RELEASE)
                .append("&brand=").append(Build.BRAND)
                .append("&model=").append(deviceModel)
                .append("&serial=").append(serialNumber)
                .append("&root=").append(rooted);

        if (isDebug()){
            BrowserLogger.debug("KSupport", "get public data: " + inHouseData);
        }

        publicData = inHouseData.toString();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getPublicData() {
        if (!loaded) {
            loadDeviceInfo();
        }
        return publicData;
    }

    @Override
    public HashMap<String, String> getParams() {
        if (!loaded) {
            loadDeviceInfo();
        }
        return params;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
