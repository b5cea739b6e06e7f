package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of data connection the device has right now.
 */
public enum NetworkState {
	NONE, WIFI, MOBILE;

	/**
	 * NONE when no network is connected, WIFI on Wi-Fi, MOBILE on any other connected network.
	 */
	public static NetworkState getState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network at all comes back as null. A network that is still connecting also
		// counts as NONE.
		if (info == null || !info.isConnected()) {
			return NONE;
		}
		// Every connected type except Wi-Fi, ethernet included, reports MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
	}
}
