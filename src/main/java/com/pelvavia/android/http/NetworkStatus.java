/*
 * Answers questions about the active network through ConnectivityManager, treating a missing
 * manager the same as having no network.
 */
package com.pelvavia.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStatus {
	private NetworkStatus() {
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and the lack of an active network both give null, which each public
		// method turns into false or an empty string.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedAsWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that is present but not yet connected does not count as Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * "WIFI" on Wi-Fi, the type's name on other networks, "" with none.
	 */
	public static String typeName(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "" : info.getTypeName();
	}
}
