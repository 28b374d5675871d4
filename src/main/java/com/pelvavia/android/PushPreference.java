/*
 * Keeps the SDK's persistent state in one private SharedPreferences file behind a single instance.
 * init(Context) must run before any other call, since db stays null until then. Every write uses
 * commit, which writes before returning, so a stored value survives a process restart that follows
 * right after.
 */
package com.pelvavia.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvavia.android.util.HttpParams;
import com.pelvavia.android.util.StrUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own state in one private preferences file; init(Context) first.
 */
public final class PushPreference {
	private static final String PRE_NAME = "com.pelvavia.android.push.preference";
	private static final String KEY_TOKEN = "app-token";
	private static final String KEY_TOKEN_FROM_GCM = "app-token-from-gcm";
	private static final String KEY_APP_CODE = "app-code";
	private static final String KEY_UDID = "udid";
	private static final String KEY_NEW_USER = "new-user";
	private static final String KEY_GCM_BACKOFF = "gcm-backoff";
	private static final String KEY_USER_VARS = "user-vars";
	private static final String KEY_LAST_LOCATION = "last-location";
	private static final String KEY_FAILED_REQUEST = "failed-geofence-request";

	private static final PushPreference mInstance = new PushPreference();
	private SharedPreferences db;

	private PushPreference() {
	}

	public static PushPreference instance() {
		return mInstance;
	}

	public void init(Context context) {
		db = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
	}

	public String getAppToken() {
		return db.getString(KEY_TOKEN, "");
	}

	public void setAppToken(String token, boolean fromGCM) {
		// The token and its GCM flag go into one commit, so they are always written together.
		db.edit().putString(KEY_TOKEN, token).putBoolean(KEY_TOKEN_FROM_GCM, fromGCM).commit();
	}

	public int getCachedAppCode() {
		// Integer.MIN_VALUE marks that no app code has been cached yet, so any real version code
		// differs from it.
		return db.getInt(KEY_APP_CODE, Integer.MIN_VALUE);
	}

	public void setCachedAppCode(int appCode) {
		db.edit().putInt(KEY_APP_CODE, appCode).commit();
	}

	public String getUdid() {
		return db.getString(KEY_UDID, "");
	}

	public void setUdid(String udid) {
		db.edit().putString(KEY_UDID, udid).commit();
	}

	public void setNewUser(boolean isNew) {
		db.edit().putBoolean(KEY_NEW_USER, isNew).commit();
	}

	public void setGCMRequestBackoff(int backoff) {
		db.edit().putInt(KEY_GCM_BACKOFF, backoff).commit();
	}

	/**
	 * Merges the given variables into those kept.
	 */
	public void updateUserVars(JSONObject userVars) throws JSONException {
		// Starts from the stored JSON object, or an empty one, and overwrites key by key: keys not
		// given stay, and a given key replaces its old value. For example, stored {"a":1} merged
		// with {"b":2} becomes {"a":1,"b":2}.
		JSONObject kept = new JSONObject(db.getString(KEY_USER_VARS, "{}"));
		for (Iterator<String> keys = userVars.keys(); keys.hasNext();) {
			String key = keys.next();
			kept.put(key, userVars.get(key));
		}
		db.edit().putString(KEY_USER_VARS, kept.toString()).commit();
	}

	public String getLastLocation() {
		return db.getString(KEY_LAST_LOCATION, "");
	}

	public void setLastLocation(String location) {
		db.edit().putString(KEY_LAST_LOCATION, location).commit();
	}

	/**
	 * Keeps a failed geofence event, [trigger id, fence id, event, longitude, latitude, time], as
	 * one "#"-separated entry with its event URL in front, the fields sendTriggeredGeofence(String)
	 * reads.
	 */
	public void cacheFailedRequest(List<String> items) {
		// The first item, the trigger id, builds the URL, and then all the items, that id
		// included, are appended joined with "&". An empty list throws here, because the id is
		// read from it.
		String entry = HttpParams.generateGeoFenceEventUrl(items.get(0)) + "&" + StrUtil.link(items);
		String cached = getFailedRequest();
		// Entries are joined with "#", so the first entry has no separator in front of it.
		db.edit().putString(KEY_FAILED_REQUEST, StrUtil.isEmpty(cached) ? entry : cached + "#" + entry).commit();
	}

	public String getFailedRequest() {
		return db.getString(KEY_FAILED_REQUEST, "");
	}

	public void clearTriggeredGeofenceRequest() {
		db.edit().remove(KEY_FAILED_REQUEST).commit();
	}
}
