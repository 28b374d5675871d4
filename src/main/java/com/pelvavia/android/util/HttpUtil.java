/*
 * Builds the request bodies and query strings the SDK sends to the push server, and interprets the
 * server's ack codes. The parameter builders put a few fields, mostly the stored token from
 * RegisterManager, into a fresh JSON object. A failure is logged and the partly filled object is
 * still returned. processAckCode maps each code to a follow-up: restart the push service after a
 * delay, re-register, carry on, or shut push handling down.
 */
package com.pelvavia.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.broadcast.PushBroadcastReceiver;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.xgcm.XgcmManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

	// ACK code for http
	public static final int ACKCODE_SUCCESS = 0;
	public static final int ACKCODE_SERVER_INNER_ERROR = 1;

	/**
	 * Any positive code without its own branch in processAckCode, such as 101, 102, 105, 303 and
	 * 304, shuts push handling down.
	 */
	public static final int ACKCODE_INVALID_REQUEST = 101;
	public static final int ACKCODE_INVALID_APP = 102;
	public static final int ACKCODE_INVALID_DEVICE = 104;
	public static final int ACKCODE_INVALID_PLATFORM = 105;
	
	public static final int ACKCODE_NO_AVAILABLE_CONNECTOR = 301;
	public static final int ACKCODE_CURRENT_CONNECTOR_UNAVAILABLE = 302;
	
	public static final int ACKCODE_INVALID_APIKEY = 303;
	public static final int ACKCODE_INVALID_SIGH = 304;
	
	public static final int ACKCODE_SERVER_ERROR_V2 = 500;
	public static final int ACKCODE_SERVICE_UNAVAILABLE_V2 = 503;
	
	// ACK code ended

	public static String getLoginParams(String regId, String service){
		// regId is sent only when non-empty, so a first login without an id omits the field; udid
		// and appVersion are read through PushManager's application context.
		JSONObject object = new JSONObject();
		try {
			object.put("service", service);
			object.put("udid", RegisterManager.generateUDID(PushManager.getApplicationContext()));
			object.put("appVersion", PushConfig.instance().getAppVersion(PushManager.getApplicationContext()));
			object.put("sdkVersion", "2.2.0");
			object.put("osName", "Android");
			object.put("deviceName", HttpParams.deviceNameDefaultValue);
			if (!StrUtil.isEmpty(regId)) {
				object.put("regId", regId);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getRegisterDeviceParamsObject", e);
		}
		return object.toString();
	}

	public static JSONArray getRegisterTagParams(List<String> tags){
		JSONArray array = new JSONArray();
		try {
			// A null list throws inside the try, so the caller gets an empty array and a logged
			// error.
			for(int i = 0, n = tags.size(); i < n; i++){
				array.put(tags.get(i));
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getRegisterTagParamsObject", e);
		}
		return array;
	}
	
	public static JSONObject getMessageClicksParams(String nid, String token) {
		JSONObject object = new JSONObject();
		try {
			object.put("token", RegisterManager.getToken());
			object.put("messageNid", nid);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getMessageClicksParams", e);
		}
		return object;
	}

	public static JSONObject getLocationParams(JSONArray locations) {
		JSONObject object = new JSONObject();
		try {
			object.put("appIds", RegisterManager.getToken());
			object.put("locations", locations);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getLocationParams", e);
		}
		return object;
	}
	
	public static JSONObject getGeoFenceEventParams(String type,
			String locationString, String fenceId) {
		JSONObject object = new JSONObject();
		try {
			object.put("type", type);
			object.put("token", RegisterManager.getToken());
			object.put("location", locationString);
			object.put("geoFenceId", fenceId);
			// "at" records the moment the body is built, formatted by StrUtil as ISO 8601.
			object.put("at", StrUtil.getTimeStringISO8601(new Date()));
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getLocationParams", e);
		}
		return object;
	}
	
	public static JSONObject getGeofenceTriggerParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("token", RegisterManager.getToken());
			object.put("service", PushConfig.instance().getServiceString());
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getLocationParams", e);
		}
		return object;
	}
	
	public static JSONObject getAliasParams(String alias) {
		JSONObject object = new JSONObject();
		try {
			object.put("alias", alias);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.http", "getLocationParams", e);
		}
		return object;
	}

	public static String generateQuery(JSONObject object) throws JSONException {
		String result = "";
		String key = "";
		// Joins every key=value pair in the object's iteration order, e.g. {"a":"1","b":"2"} gives
		// "a=1&b=2&" before the last character is cut to "a=1&b=2"; values are not URL-encoded.
		for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
			key = iterator.next();
			result += key + "=" + object.getString(key) + "&";
		}

		// With no keys the length is 0, so index -1 is clamped to 0 and the result stays "".
		int index = result.length() - 1;
		index = index > 0 ? index : 0;
		result = result.substring(0, index);

		return result;

	}
	
	/**
	 * The TreeMap iterates keys in sorted order, so entries b=2 then a=1 still give "a=1&b=2".
	 */
	public static String getParamsString(TreeMap<String, String> paramsMap) {
		StringBuilder data = new StringBuilder();
		for (String key : paramsMap.keySet()) {
			data.append(key + "=" + paramsMap.get(key) + "&");
		}
		// drop the trailing '&', if any
		if (data.length() > 0) {
			data.deleteCharAt(data.length() - 1);
		}
		return data.toString();
	}

	/**
	 * @param ack
	 * @param context
	 * @return 收到ack要不要继续循环，true：成功，可以；false：失败，不要继续。
	 */
	public static boolean processAckCode(int ack, Context context) {
		try {
			if (ack == HttpUtil.ACKCODE_SERVER_INNER_ERROR) {
				LogUtil.error("com.pelvavia.android.push.pushservice",
				        "server inner error " + ack + " , sleep 10 minutes.");
				// The delay is given in seconds: 600 here, matching the ten minutes in the log,
				// 3600 for a connector shortage and 10 for a bad current connector.
				PushManager.restartPushServiceAfter(context, 10 * 60);

				return false;
			} else if (ack == HttpUtil.ACKCODE_NO_AVAILABLE_CONNECTOR
			        || ack == HttpUtil.ACKCODE_SERVER_ERROR_V2
			        || ack == HttpUtil.ACKCODE_SERVICE_UNAVAILABLE_V2) {
				LogUtil.error("com.pelvavia.android.push.pushservice",
				        "no available connector server " + ack + " , sleep 1 hour.");
				PushManager.restartPushServiceAfter(context, 3600);

				return false;
			} else if (ack
			        == HttpUtil.ACKCODE_CURRENT_CONNECTOR_UNAVAILABLE) {
				PushManager.restartPushServiceAfter(context, 10);
				LogUtil.error("com.pelvavia.android.push.pushservice",
				        "current connector server is not available, change another one.");

				return false;
			} else if (ack == HttpUtil.ACKCODE_INVALID_DEVICE) {
				// An invalid device means the stored token is stale, so it is cleared and a fresh
				// login with a null regId is started.
				LogUtil.error("com.pelvavia.android.push.pushservice", "invalid token, send request again and get a new one, clear local cache.");
				RegisterManager.clearRegistrationId(false);
				RegisterManager.login(context, null, "tps");

				return false;
			} else if(ack <= 0)  {
				return true;
			} else {  
				// Every remaining positive code is treated as a client error that retrying will
				// not cure: the push manager is marked disabled, the service is stopped, and the
				// broadcast receiver is disabled so it no longer receives broadcasts.
				LogUtil.error("com.pelvavia.android.push.pushservice", "client request error " + ack + " , close service");
				XgcmManager.instance().mEnabled = false; 

		        if (context != null) { 
		            Intent intent = new Intent(PushConfig.instance().getServiceAction()).setPackage(context.getPackageName()); 
		            context.stopService(intent); 
		        } 

		        ComponentName componentName = new ComponentName(context, PushBroadcastReceiver.class); 
		        PackageManager packageManager = context.getPackageManager(); 
		        int status = packageManager.getComponentEnabledSetting(componentName); 
		        if ( (status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ) { 
		            // 现在是enable的状态, 那么就设置为disabled的状态 
		            // DONT_KILL_APP标记表示不干掉该app
		            packageManager.setComponentEnabledSetting(componentName, 
		                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); 
		        }
		        				
				return false;
			}

		} catch (Exception e) {
			// An exception in any branch is logged and reported as true, so the caller keeps
			// looping.
			LogUtil.error("com.pelvavia.android.http", "error with ack:" + ack, e);
			return true;
		}
	}

}
