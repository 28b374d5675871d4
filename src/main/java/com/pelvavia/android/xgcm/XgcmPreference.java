/*
 * Keeps push-service state in one private SharedPreferences file, reached through a lazily created
 * singleton. The file holds app-id-to-package mappings as plain keys, a JSON array listing
 * registered app ids, the current token, a message nid string and the latest location.
 * setServiceContext must run first, because apart from isEnabled and clearLocations the accessors
 * read the static db field unchecked and would throw NullPointerException while it is null. Every
 * write commits synchronously.
 */
package com.pelvavia.android.xgcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;

import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XgcmPreference {
	private Context mContext = null;
	private final String PRE_NAME = "com.augmentum.push.service.db";

	private static XgcmPreference mInstance = null;
	private static SharedPreferences db = null;

	private XgcmPreference() {
	}

	public synchronized static XgcmPreference instance() {
		if (mInstance == null) {
			mInstance = new XgcmPreference();
		}
		return mInstance;
	}

	public void setServiceContext(Context context) {
		mContext = context;
		// db is static, so the preferences opened by the most recent call here are shared by every
		// later caller.
		db = mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
	}

	public boolean isEnabled() {
		if (db != null) {
			return true;
		} else {
			return false;
		}
	}

	public Context getApplicationContext() {
		return mContext;
	}

	public String getPackageName(String appId) {
		return db.getString(appId, null);
	}

	public void addAppInfo(String appId, String packageName) {
		// Must precede putString: addAppId skips appending once a package is mapped, so the array
		// gains the id only on the first call and later calls just overwrite the package name.
		addAppId(appId);
		Editor editor = db.edit();
		editor.putString(appId, packageName);
		editor.commit();
	}

	public String getToken() {
		return db.getString("service-db-app-token", null);
	}

	public void tokenInUseNow(String token) {
		if (token == null || token.length() <= 0) {
			return;
		}
		Editor editor = db.edit();
		editor.putString("service-db-app-token", token);
		editor.commit();
	}

	public JSONArray getAppIds() {
		try {
			// A missing list reads as "[]", and unparsable stored text also yields an empty array.
			return new JSONArray(db.getString("service-db-app-keys", "[]"));
		} catch (Exception e) {
		}
		
		return new JSONArray();
	}

	/**
	 * Scans every entry, including the fixed service keys, and returns the first key whose value
	 * equals packageName; map order is unspecified, so with two ids on one package either may come
	 * back, and no match gives the empty string.
	 */
	public String getAppId(String packageName) {
		String result = "";
		try {
			String key = "";
			Map<String, ?> datasMap = db.getAll();
			Iterator<String> itr = datasMap.keySet().iterator();
			
			while(itr.hasNext()) {
				key = itr.next();
				
				if (datasMap.get(key).equals(packageName)) {
					result = key;
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", "Error with packageName:" + packageName, e);
		}
		
		return result;
	}

	public boolean addAppId(String appId) {
		try {
			// An id that already has a package mapping counts as present and returns false without
			// touching the array.
			if (getPackageName(appId) != null) {
				return false;
			}

			JSONArray appIds = new JSONArray(db.getString("service-db-app-keys", "[]"));
			
			appIds.put(appId);
			
			Editor editor = db.edit();
			editor.putString("service-db-app-keys", appIds.toString());
			editor.commit();
			
			return true;
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.xgcm", "addAppId:" + appId, e);
			
			return false;
		}
	}

	public void removeAppId(String appId) {
		try {
			// the app keys are stored as a JSON array, so rebuild it without this id
			JSONArray appKeys = new JSONArray(db.getString("service-db-app-keys", "[]"));
			JSONArray remainingKeys = new JSONArray();
			for (int i = 0; i < appKeys.length(); i++) {
				// Drops every matching entry, duplicates included, and the id's own mapping goes
				// in the same commit.
				if (!appKeys.optString(i).equals(appId)) {
					remainingKeys.put(appKeys.opt(i));
				}
			}
			
			Editor editor = db.edit();
			editor.remove(appId);
			editor.putString("service-db-app-keys", remainingKeys.toString());
			editor.commit();
			
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);
		}
	}

	public void updateMsgNids(String nids) {
		Editor editor = db.edit();
		editor.putString("service-db-msg-nid", nids);
		editor.commit();
	}

	public String getMsgNids() {
		return db.getString("service-db-msg-nid", "&");
	}

	public void updateLocations(Location newLocation) {
		try {
			// Replaces the stored list with a one-element array, so only the newest location is
			// kept.
			JSONArray locationArray = new JSONArray();
			JSONObject locationObj = new JSONObject();
			locationObj.put("lng", newLocation.getLongitude());
			locationObj.put("lat", newLocation.getLatitude());
			locationObj.put("at", StrUtil.getTimeStringISO8601(new Date()));
			locationArray.put(locationObj);

			Editor editor = db.edit();
			editor.putString("service-db-location", locationArray.toString());
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JSONArray getLocations() {
		try {
			return new JSONArray(db.getString("service-db-location", ""));
		} catch (Exception ex) {
			return new JSONArray();
		}
	}

	public void clearLocations() {
		if (db != null) {
			Editor editor = db.edit();
			// "{}" is not a JSON array, so after this getLocations falls into its catch and
			// returns an empty array.
			editor.putString("service-db-location", "{}");
			editor.commit();
		}
	}
}
