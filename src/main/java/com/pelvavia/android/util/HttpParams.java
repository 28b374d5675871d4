/*
 * Builds the push server's endpoint URLs by appending fixed paths to the configured server URL.
 * That URL is read again on every call, so PushConfig.init must run first, or every URL starts
 * with "null".
 */
package com.pelvavia.android.util;

import android.os.Build;

import com.pelvavia.android.PushConfig;

/**
 * The push server's REST paths, on the server URL of the configuration.
 */
public final class HttpParams {
	public static String deviceNameDefaultValue = Build.MODEL;

	private HttpParams() {
	}

	private static String base() {
		return PushConfig.instance().getServerUrl();
	}

	public static String getDevicesUrl() {
		return base() + "/devices";
	}

	private static String getDeviceUrl(String token) {
		// Per-device paths nest under the token: token abc gives <server>/devices/abc/tags for
		// tags.
		return getDevicesUrl() + "/" + token;
	}

	public static String getTagsUrl(String token) {
		return getDeviceUrl(token) + "/tags";
	}

	public static String getAliasUrl(String token) {
		return getDeviceUrl(token) + "/alias";
	}

	public static String getUserVarUrl(String token) {
		return getDeviceUrl(token) + "/userVars";
	}

	public static String getLocationUrl(String token) {
		return getDeviceUrl(token) + "/locations";
	}

	public static String getMessageClickUrl() {
		return base() + "/messages/clicks";
	}

	public static String getGeofencesUrl() {
		return base() + "/geofences";
	}

	public static String generateGeoFenceEventUrl(String triggerId) {
		// Trigger id t7 gives <server>/geofences/t7/events.
		return getGeofencesUrl() + "/" + triggerId + "/events";
	}

	public static String getConnectorsUrl() {
		return base() + "/connectors";
	}

	public static String getLogUrl() {
		return base() + "/logs";
	}
}
