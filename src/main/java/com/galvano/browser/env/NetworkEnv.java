package com.galvano.browser.env;

import android.content.Context;

import com.dralelix.support.NetworkUtils;

/**
 * The network checks under the name MainController uses; see com.dralelix.support.NetworkUtils.
 */
public class NetworkEnv {

	public static boolean isWifi(Context context) {
		return NetworkUtils.isWifiConnected(context);
	}
}
