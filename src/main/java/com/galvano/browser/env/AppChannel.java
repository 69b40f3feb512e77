/*
 * Resolves the app's distribution channel and keeps it in two static fields: channel, the id
 * handed to callers, and channel2, the raw name it came from or a marker. The value is loaded
 * lazily from the private SharedPreferences file "channel". When that file holds nothing,
 * getChannel falls back to the integer "channel" entry of the manifest meta-data and then to a
 * fixed id. normalizeChannel turns raw names into ids and sets channel2 as a side effect, and the
 * save methods hold the class lock so the pair changes together.
 */
package com.galvano.browser.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.browser.utils.BrowserLogger;

import org.chromium.base.ThreadUtils;

public class AppChannel {
	
	// normalized channel id and the raw channel name it was derived from
	private static String channel = "";
	private static String channel2 = "";
	
	/**
	 * Set before the preferences are read, so the file is read at most once per process, even when
	 * that read throws.
	 */
	private static boolean initialized;
	private static String defaultChannel;
	
	public static void initChannelPrefs(Context context){
		SharedPreferences preferences = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
	}
	/**
	 * Schedules work only when nothing is known yet. Ten seconds later, on the UI thread, it
	 * stores the default id, and saveChannelIfUnset skips that write if a channel was found in the
	 * meantime.
	 */
	public static void requestChannelDelayed(final Context context) {
		if (TextUtils.isEmpty(getStoredChannel(context))) {
			ThreadUtils.postOnUiThreadDelayed(new Runnable() {
				@Override
				public void run() {
					saveChannelIfUnset(context, "10000000", null);
				}
			}, 10000);
		}
	}
	public static String getDefaultChannel(Context context) {
		if (defaultChannel == null) {
			synchronized (AppChannel.class) {
				if (defaultChannel == null) {					
					defaultChannel = "10000000";
				}
			}
		}
		return defaultChannel;
	}
	
	/**
	 * Sources in order: memory or preferences, normalized so that channel2 gets the raw name; then
	 * the manifest meta-data, kept as read; then the fallback id with channel2 "nongoogle". A
	 * manifest result of "0" counts as absent. Example: a stored "google-play" yields "2000000"
	 * with channel2 "google-play".
	 */
	public static String getChannel(final Context context) {
		if (TextUtils.isEmpty(channel)) {
			channel = getStoredChannel(context);
			if (TextUtils.isEmpty(channel)) {
				channel = readManifestChannel(context);
				if (channel == null||channel.equals("0")) {
					channel = "2000001";
					channel2 = "nongoogle";
				}
			}else{
				channel = normalizeChannel(channel);
			}
		}
		return channel;
	}

	public static String getChannel2(Context context){
		if(TextUtils.isEmpty(channel2))
			return "";
		return channel2;
	}

	public static String readManifestChannel(Context context) {
		String channel = "0";
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Bundle.getInt gives 0 for a missing key, and a null bundle throws inside the try, so
			// both cases return "0".
			channel = String.valueOf(metaData.getInt("channel"));
			if (TextUtils.isEmpty(channel)) {
				channel = "0";
			}
		} catch (Exception e) {
			BrowserLogger.warn("warn", e.toString());
		}
		return channel;
	}

	/**
	 * Example: "12345" comes back unchanged with channel2 "12345", while "" gives "2000001" with
	 * channel2 "nongoogle".
	 */
	private static String normalizeChannel(String c){
		channel2 = c;
		if(c.equalsIgnoreCase("google-play")){
			return "2000000";
		}else if(c.equalsIgnoreCase("cmspb")){
			return "2000002";
		}else if(!c.isEmpty()){
			return c;
		}
		channel2 = "nongoogle";
		return "2000001";		
	}
	
	public static String getStoredChannel(Context context) {
		if (!initialized) {
			synchronized (AppChannel.class) {
				if (!initialized) {
					initChannel(context);
				}
			}
		}
		return channel;
	}
	public static void setChannel(String c){
		if(!TextUtils.isEmpty(c)){
			channel = normalizeChannel(c);
		}
	}
	/**
	 * The stored channel2 is the value channel2 held before this call; memory gets the new raw
	 * name through normalizeChannel.
	 */
	public static void saveChannel(Context context, final String channel) {
		synchronized (AppChannel.class) {  //to avoid change pair of channel ,channel2 by others' thread
			if (!TextUtils.isEmpty(channel)) {
				storeChannel(context.getSharedPreferences("channel", Context.MODE_PRIVATE), channel,channel2);
			}
		}
	}

	/**
	 * The first check is an unlocked fast path. It is repeated under the lock after the
	 * preferences are loaded, so a stored or concurrently set channel wins over the argument.
	 */
	public static void saveChannelIfUnset(Context context, final String channel,final String channel2){
		if (!TextUtils.isEmpty(AppChannel.channel)) {   //if we have got a channel during this time,just return;
			return;
		}
		synchronized (AppChannel.class) {  //to avoid change pair of channel ,channel2 by others' thread
			if (!initialized) {
				initChannel(context);
			}
			if (TextUtils.isEmpty(AppChannel.channel)) {  // may be we got a channel from shared pref.above;
				storeChannel(context.getSharedPreferences("channel", Context.MODE_PRIVATE), channel,channel2);
			}
		}
	}
	
	/**
	 * A null channel stores "", keeps any in-memory id or takes the fallback, and sets channel2
	 * from oldChannel. A non-null channel is stored raw and normalized only in memory.
	 */
	private static void storeChannel(SharedPreferences prefs, final String channel, final String oldChannel) {
		String v = channel;
		if(channel!=null){
			AppChannel.channel = normalizeChannel(channel);
		}else{
			v = "";
			AppChannel.channel = TextUtils.isEmpty(AppChannel.channel) ? "2000001" : AppChannel.channel;
			AppChannel.channel2 = oldChannel == null ? "":oldChannel;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("channel", v);
		editor.putString("channel2", oldChannel);
		editor.apply();
	}
	
	private static SharedPreferences loadChannelFromPrefs(Context context){
		SharedPreferences prefs = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(AppChannel.channel)) {
			AppChannel.channel = prefs.getString("channel", "");
		}
		if (!TextUtils.isEmpty(AppChannel.channel)) {
			AppChannel.channel2 = prefs.getString("channel2", "");
		}
		return prefs;
	}

	private static void initChannel(Context context) {
		AppChannel.initialized = true;
		loadChannelFromPrefs(context);
	}
}
