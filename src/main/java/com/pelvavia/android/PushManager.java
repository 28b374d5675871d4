/*
 * Provides the app-facing entry point to the push client as a static facade whose methods share a
 * stored application context, so init must run before the others. The init method loads
 * preferences and configuration, then either registers with MiPush or sends a login intent or
 * starts PushService, depending on whether a registration token already exists. The tag, alias and
 * user-variable methods either call RegisterManager directly and return a PushResponse, or hand
 * the same work to RegisterAssistant with a callback. The location and geofence methods keep the
 * last location, fetch geofence triggers over HTTP, and report fence events, caching failed
 * reports in PushPreference for a later resend.
 */
package com.pelvavia.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterAssistant;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.util.HttpParams;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
	/**
	 * Intent actions this client broadcasts or sends to its own services; sendPushBroadcast
	 * handles only the display-message and registered actions.
	 */
	public final static String				ACTION_DISPLAY_MESSAGE					= "com.pelvavia.push.android.intent.DEBUG_MESSAGE";
	public final static String				ACTION_LOGIN							= "com.pelvavia.push.android.intent.LOGIN";
	public final static String				ACTION_REGISTERED						= "com.pelvavia.push.android.intent.REGISTERED";
	public final static String				ACTION_REGISTER_RETRY						= "com.pelvavia.push.android.intent.RETRY";
	public final static String				ACTION_MESSAGE_RECEIVED					= "com.pelvavia.push.android.intent.RECEIVE";

	public final static String				ACTION_FEEDBACK							= "com.pelvavia.push.android.intent.FEEDBACK";
	public final static String				ACTION_LOCATION							= "com.pelvavia.push.android.intent.LOCATION";
	public final static String				ACTION_LOCATION_GEOFENCE				= "com.pelvavia.push.android.intent.GEOFENCE";

	/**
	 * Cloud-messaging intent actions, kept as constants so receivers can match them by value.
	 */
	public final static String				ACTION_GOOGLE_MESSAGE_RECEIVED			= "com.google.android.c2dm.intent.RECEIVE";
	public final static String				ACTION_GOOGLE_REGISTRATION				= "com.google.android.c2dm.intent.REGISTRATION";
	public final static String				ACTION_GOOGLE_UNREGISTRATION			= "com.google.android.c2dm.intent.UNREGISTER";


	/**
	 * Set by init or setApplicationContext; login, feedbackMessage, getLatestLocation,
	 * isForeground and startLocationManager read it, so they fail if called before one of those
	 * setters.
	 */
	private static Context					mApplicationContext				= null;

	private PushManager() {
	}

	/**
	 * Preferences are initialized before configuration, and a false result from PushConfig.init
	 * ends the method before any registration or service work happens.
	 */
	public static void init(Context context) {
		mApplicationContext = context;

		PushPreference.instance().init(context);

		try {
			boolean initialized = PushConfig.instance().init(context);
			if (!initialized) {
				return;
			}
			LogUtil.info("com.pelvavia.android.push.pushmanager", "Successfully loaded configurations.");

			// MiPush is used only while no token exists; once registered, this branch is skipped
			// and control falls through to the normal service path below.
			if (PushConfig.instance().isMiPushService() && firstTimeLaunch()) {
				LogUtil.info("com.pelvavia.android.push.pushmanager", "Device is MIUI ROM and config right, start MiPush service");
				MiPushClient.registerPush(mApplicationContext, PushConfig.instance().getMiPushAppId(),
						PushConfig.instance().getMiPushAppKey());
				// Routes MiPush library logging into LogUtil, using warn for entries that carry a
				// throwable and debug for plain entries; setTag is a no-op.
				LoggerInterface newLogger = new LoggerInterface() {

					@Override
					public void setTag(String tag) {
						// ignore
					}

					@Override
					public void log(String content, Throwable t) {
						LogUtil.warn("com.pelvavia.android.xiaomi", content, t);
					}

					@Override
					public void log(String content) {
						LogUtil.debug("com.pelvavia.android.xiaomi", content);
					}
				};
				Logger.setLogger(mApplicationContext, newLogger);
			} else {
				// With no token, a login intent goes out only if RegisterManager.xgcmEnabled
				// passes; with a token, the push service is started with that token.
				if (firstTimeLaunch()) {
					if (RegisterManager.xgcmEnabled(context)) {
						login();
					} else {
						LogUtil.error("com.pelvavia.android.push.pushmanager", "Failed to init push environment because of wrong configuration. See detail logcat error.");
					}
				} else {
					startPushService(context);
				}

				// If the process is running, login to callback
				if (isForeground(mApplicationContext.getPackageName())) {
					login();
				}
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}
	
	/**
	 * User variables, use like this:
	 * 
	 * PushResponse response = PushManager.registerUserVar(data);
	 * if (response.getAckCode() == 0) {
	 * 	//Succeed.
	 * } else {
	 * 	//Retry or not, base on your judgement.
	 *  //Log the error message, ack code, and user data if necessary.
	 * }
	 * @param dataMap
	 * @return
	 */
	public static PushResponse registerUserVar(Map<String, String> dataMap) {
		// A map that JSONObject cannot convert ends here as an ERROR_PARAM response instead of
		// throwing.
		try {
			JSONObject data = new JSONObject(dataMap);
			return registerUserVar(data);
		}catch(Exception e){
			return new PushResponse(PushResponse.REQUEST_ACK_ERROR_PARAM);
		}
	}

	/**
	 * Returns ERROR_PARAM for an object with no keys and ILLEGAL when there is no token; any
	 * exception is logged and the default PushResponse is returned.
	 */
	public static PushResponse registerUserVar(JSONObject data) {
		PushResponse pushResponse = new PushResponse();
		try {
			if (data != null) {
				Iterator iter = data.keys();
				if (!iter.hasNext()) {
					return new PushResponse(PushResponse.REQUEST_ACK_ERROR_PARAM);
				}
			}

			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.registerUserVar(RegisterManager.getToken(), data.toString());
				// Local user variables are updated only after the server acknowledges success, so
				// a failed call leaves the stored values as they were.
				if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
					PushPreference.instance().updateUserVars(data);
				}
			} else {
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}

		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

		return pushResponse;
	}

	/**
	 * Synchronous call: the caller's thread waits for RegisterManager.registerToChannel. An
	 * exception is logged and the default PushResponse is returned.
	 */
	public static PushResponse registerTag(String tag) {
		PushResponse pushResponse = new PushResponse();
		try {
			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.registerToChannel(tag);
			} else {
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "register tag:"+tag, e);
		}

		return pushResponse;
	}

	/**
	 * The list is joined into one string by StrUtil.getStringFromList and sent as a single tag
	 * request, so all the tags share one response.
	 */
	public static PushResponse registerTags(List<String> tags) {
		PushResponse pushResponse = new PushResponse();

		try {
			return registerTag(StrUtil.getStringFromList(tags));
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "registerTags:"+tags, e);
			return pushResponse;
		}
	}

	public static PushResponse unregisterTag(String tag) {
		PushResponse pushResponse = new PushResponse();
		try {
			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.unregisterTag(tag);
			} else {
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "unregister tag:"+tag, e);
		}

		return pushResponse;
	}

	/**
	 * Unlike registerTags, the joined string must pass StrUtil.valideStringOnlyHasLNCC first;
	 * otherwise no request is made and PARAM_ILLEAGLE_LETTER is returned.
	 */
	public static PushResponse unregisterTags(List<String> tags) {
		PushResponse pushResponse = new PushResponse();
		try {
			String channels = StrUtil.getStringFromList(tags);
			if (!StrUtil.valideStringOnlyHasLNCC(channels)) {
				return new PushResponse(PushResponse.REQUEST_ACK_PARAM_ILLEAGLE_LETTER);
			}
			return unregisterTag(channels);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "unregisterTags:"+tags, e);
			return pushResponse;
		}
	}

	/**
	 * Holds the most recent status/result pair; setLatestLocation replaces it with a new object,
	 * and getLatestLocation writes into it when location is off.
	 */
	private static JSONObject mLatestLocation = new JSONObject();

	/**
	 * When neither GPS nor network location is enabled, the shared object is overwritten with
	 * OUT_OF_SERVICE and an empty result, persisted, and returned by reference. Otherwise the
	 * persisted string is parsed into a new object, or an empty object is returned when nothing
	 * has been stored. A parse failure returns the shared object.
	 */
	public static JSONObject getLatestLocation() {

		try {
			if (!isLocationEnabled(mApplicationContext)) {
				mLatestLocation.put("status", PushLocationManager.lOCATION_STATUS_OUT_OF_SERVICE);
				mLatestLocation.put("result", "");
				PushPreference.instance().setLastLocation(mLatestLocation.toString());
				return mLatestLocation;
			} else {
				String latestLocationString = PushPreference.instance().getLastLocation();
				if (StrUtil.isEmpty(latestLocationString)) {
					return new JSONObject();
				} else {
					return new JSONObject(latestLocationString);
				}
			}
		} catch (JSONException e) {
			return mLatestLocation;
		}
	}

	/**
	 * Sends the message id to the app's configured intent service under the FEEDBACK action rather
	 * than calling the server here.
	 */
	public static void feedbackMessage(String nid) {
		Intent intent = new Intent(PushManager.ACTION_FEEDBACK);
		intent.putExtra("com_pushyun_nid", nid);
		CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance()
				.getAppIntentServicePath());
	}

	/**
	 * A null result, or one whose string form is empty, is stored as ERROR with an empty result;
	 * anything else is stored as SUCCESS with the result nested. Both paths persist the pair, so
	 * getLatestLocation sees the same value after a restart.
	 */
	public static void setLatestLocation(JSONObject result, int status) {

		try {
			LogUtil.info("com.pelvavia.android.push.pushmanager", "get New location:" + result + "  status: " + status);
			mLatestLocation = new JSONObject();

			if (result == null || result.toString().length() < 1) {
				mLatestLocation.put("status", PushLocationManager.lOCATION_STATUS_ERROR);
				mLatestLocation.put("result", "");

				PushPreference.instance().setLastLocation(mLatestLocation.toString());

				return;
			}

			mLatestLocation.put("status", PushLocationManager.lOCATION_STATUS_SUCCESS);
			mLatestLocation.put("result", result);
			PushPreference.instance().setLastLocation(mLatestLocation.toString());
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * The background variants below queue a RegisterAssistant request type with its payload and
	 * return at once; results reach the callback, and only failures while queuing are logged here.
	 */
	public static void geoLocation(String cellInfo, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.GEO_LOCATION, cellInfo, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	public static void registerUserVarInBackground(Map<String, String> data, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_USER_VAR, new JSONObject(data), callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	public static void registerTagInBackground(String tag, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_TAG, tag, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * The tags are joined with StrUtil.getStringFromList and sent as one REGISTER_TAG request, the
	 * same payload registerTags builds for its synchronous call.
	 */
	public static void registerTagsInBackground(List<String> tags, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			String tagsStr = StrUtil.getStringFromList(tags);
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_TAG, tagsStr, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}
	
	/**
	 * Set alias.
	 * @param aliasName
	 */
	public static PushResponse setAlias(String aliasName) {
		// Follows the same pattern as registerTag: ILLEGAL without a token, and the default
		// response if RegisterManager throws.
		PushResponse pushResponse = new PushResponse();
		try {
			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.setAlias(aliasName);
			} else {
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "set alias:"+aliasName, e);
		}

		return pushResponse;
	}

	public static void setAliasInBackground(String aliasName, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.SET_ALIAS, aliasName, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	public static void unregisterTagInBackground(String tag, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.UNREGISTER_TAG, tag, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * Unlike unregisterTags, this path does not run the letter check on the joined string before
	 * queuing.
	 */
	public static void unregisterTagsInBackground(List<String> tags, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			String tagsStr = StrUtil.getStringFromList(tags);
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.UNREGISTER_TAG, tagsStr, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * Returns false only when both the GPS and the network providers are disabled; either one
	 * alone counts as enabled.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return false;
		}

		return true;
	}

	/**
	 * Nothing is shown when GPS is already on. The title and message are looked up as app string
	 * resources by name, and a resource id of 0 (not found) falls back to the built-in English
	 * text.
	 */
	public static void enableGpsProvider(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

				String packageName = context.getPackageName();
				int itemTitleId = context.getResources().getIdentifier("gps_not_found_title", "string", packageName);
				int itemMessageId = context.getResources().getIdentifier("gps_not_found_message", "string",
						packageName);

				dialogBuilder.setTitle(itemTitleId == 0 ? "GPS is not enabled"
						: context.getResources().getString(itemTitleId));
				dialogBuilder
						.setMessage(itemMessageId == 0 ? "Your location is required by this application, do you want to enable it?"
								: context.getResources().getString(itemMessageId));
				// The positive button opens the location settings. The exception from showing a
				// dialog on a non-activity context is caught and logged.
				dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
						context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				dialogBuilder.create().show();
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	public static Context getApplicationContext() {
		return mApplicationContext;
	}

	public static void setApplicationContext(Context mApplicationContext) {
		PushManager.mApplicationContext = mApplicationContext;
	}

	/**
	 * Shorthand for starting the service with no removed-package extra.
	 */
	public static void startPushService(Context context) {
		startPushService(context, null);
	}
	
	/**
	 * The intent targets PushService explicitly and carries the app key, the current token, this
	 * package name and the location flag. The removed-package-name extra is added only when
	 * packageName is non-null.
	 */
	public static void startPushService(Context context, String packageName) {
		try {
			Intent servicePush = new Intent(mApplicationContext, PushService.class);
			servicePush.setAction(PushConfig.instance().getServiceAction());
			servicePush.putExtra("appKey", PushConfig.instance().getAppKey());
			servicePush.putExtra("token", RegisterManager.getToken());
			servicePush.putExtra("packageName", context.getPackageName());
			if (packageName != null) {
				servicePush.putExtra("removed-package-name", packageName);
			}
			
			servicePush.putExtra("keep-alive", true);
			servicePush.putExtra("push-location", PushConfig.instance().getLocationEnable());
			context.startService(servicePush);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", e);
		}
	}
	
	/**
	 * Stops the service by action and package, then schedules a PendingIntent with the same extras
	 * on the elapsed-realtime clock with device wake-up. For seconds = 30 the alarm fires 30000 ms
	 * after the current elapsedRealtime value.
	 */
	public static void restartPushServiceAfter(Context context, int seconds) {
		try {
			Intent servicePush = new Intent(PushConfig.instance().getServiceAction()).setPackage(context.getPackageName());
			context.stopService(servicePush);
			servicePush.putExtra("appKey", PushConfig.instance().getAppKey());
			servicePush.putExtra("token", RegisterManager.getToken());
			servicePush.putExtra("packageName", context.getPackageName());
			servicePush.putExtra("keep-alive", true);
			servicePush.putExtra("push-location", PushConfig.instance().getLocationEnable());
			
			// Request code 0 and flags 0, so repeated calls match the same PendingIntent for an
			// equal intent.
			PendingIntent pi = PendingIntent.getService(context, 0, servicePush, 0);
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * seconds, pi);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", e);
		}
	}
	
	/**
	 * The pattern needs digits followed by at least one dot-digits group, anchored at both ends:
	 * "1.2" and "1.2.3" are accepted, "1" and "v1.2" are rejected. On acceptance the version is
	 * saved and a login intent goes out so the new version is reported; otherwise nothing changes.
	 */
	public static boolean setPushAppVersion(String appVersion) {
		String regex = "^\\d+(\\.\\d+){1,}$";
		Pattern pat = Pattern.compile(regex);
		Matcher mat = pat.matcher(appVersion);
		if (mat.find()) {
			PushConfig.instance().setAppVersion(appVersion);
			Intent intent = new Intent(PushManager.ACTION_LOGIN);
			intent.putExtra("registration_id", RegisterManager.getToken());
			CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance()
					.getNotificationIntentServicePath());
			return true;
		}
		return false;
	}

	/**
	 * Builds a payload with this app's id in appIds and one location entry with numeric lng, lat
	 * and an ISO 8601 timestamp. A longitude or latitude that does not parse as a double is caught
	 * and returns false. A true result means only that the request was queued.
	 */
	public static boolean sendLocationToServerInBackground(String longitude, String latitude, RegisterAssistant.PushRequestCallBack callBack) {
		try {
		    LogUtil.info("com.pelvavia.android.location", "Begin to Location:"+longitude+","+latitude);
		    JSONObject params = new JSONObject();
		    
		    JSONArray appList = new JSONArray();
		    appList.put(PushConfig.instance().getAppId());
		    params.put("appIds", appList);
	
		    JSONArray locations = new JSONArray();
		    JSONObject location = new JSONObject();
		    location.put("lng", Double.valueOf(longitude));
		    location.put("lat", Double.valueOf(latitude));
		    location.put("at", StrUtil.getTimeStringISO8601(new Date()));
		    locations.put(location);
		    
		    params.put("locations", locations);
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.SEND_LOCATION, params, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "sendLocationToServerInBackground", e);
			return false;
		}
		
		return true;
	}

	/**
	 * True exactly when RegisterManager reports no registration.
	 */
	private static boolean firstTimeLaunch() {
		if (RegisterManager.isRegistered()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Scans the running processes for an entry that has this process's pid and a process name
	 * equal to the argument. It returns false when no such entry exists.
	 */
	private static boolean isForeground(String processName) {
		Context context = getApplicationContext();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// get the info from the currently running processes

		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : list) {
			if (info.pid == android.os.Process.myPid() && processName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the current token, which may be absent before registration, to the notification intent
	 * service under the LOGIN action.
	 */
	private static void login() {
		Intent intent = new Intent(PushManager.ACTION_LOGIN);
		intent.putExtra("registration_id", RegisterManager.getToken());
		CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance()
				.getNotificationIntentServicePath());
	}

	/**
	 * The key is the message text for DEBUG_MESSAGE and the registration id for REGISTERED; any
	 * other action sends nothing.
	 */
	public static void sendPushBroadcast(Context context, String action, String key) {
		if (ACTION_DISPLAY_MESSAGE.equals(action)) {
			Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
			intent.putExtra("content", key);
			context.sendBroadcast(intent);
		} else if (ACTION_REGISTERED.equals(action)) {
			Intent intent = new Intent(ACTION_REGISTERED);
			intent.putExtra("registration_id", key);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Does nothing when location is disabled in the config, and builds the location manager from
	 * the stored application context rather than the argument.
	 */
	public static void startLocationManager(Context context) {
		if (!PushConfig.instance().getLocationEnable()) {
			return;
		}
		
		PushLocationManager locationManager = PushLocationManager.init(mApplicationContext);
		locationManager.start();
	}

	public static void sendMockLocation(Location location) {
		PushLocationManager.sendMockLocation(location);
	}
	
	/**
	 * Replaced as a whole by retrieveGeofenceFromWeb, so a reference taken from getGeofences keeps
	 * the list that existed at the time of the call.
	 */
	private static List<PushGeofence> mWebGeofences = new ArrayList<PushGeofence>();
	public static List<PushGeofence> getGeofences() {
		return mWebGeofences;
	}

	public static void retrieveGeofenceFromWebInBackground(RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.RETRIEVE_GEOFENCE, null, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "uncaught exception", e);
		}
	}
	
	/**
	 * Synchronous GET of the geofence triggers for this device. There is no request without a
	 * token (ILLEGAL), and a null response or a non-OK status gives NETWORK_ISSUE. A body that
	 * fails to parse is logged and returns the default response, leaving the previous geofence
	 * list in place.
	 */
	public static PushResponse retrieveGeofenceFromWeb() {
		PushResponse pushResponse = new PushResponse();
		List<PushGeofence> geofences = new ArrayList<PushGeofence>();
		// One builder is reused for every fence; each fence sets all of its fields before build.
		PushGeofence.Builder builder = new PushGeofence.Builder();
		try {
			if(!RegisterManager.isRegistered()){
				return new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}
			
			//Check service request
			BaseRequest request = new BaseRequest("GET", HttpParams
					.getGeofencesUrl()+"?"+HttpUtil.generateQuery(HttpUtil.getGeofenceTriggerParams()), "");
			BaseResponse response = request.execute();
			if (response == null || !response.isStatusOk()) {
				return new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE,
						"the response is null or the status is not 200");
			}
			
			try {
				//Put the web return value to cache
				JSONArray geofenceTriggersArray = new JSONArray(response.body());
				for (int i = 0; i < geofenceTriggersArray.length(); i++) {
					JSONObject geofenceTrigger = geofenceTriggersArray.getJSONObject(i);
					
					String id = geofenceTrigger.getString("id");
					JSONArray geofencesJSonArray = geofenceTrigger.getJSONArray("geoFences");
					
					JSONObject circle = null;
					JSONObject center = null;
					String fenceIdString = null;
					// Each fence inside a trigger becomes one PushGeofence, and all of them share
					// the trigger's frequency and event.
					for (int j = 0; j < geofencesJSonArray.length(); j++) {
						JSONObject geofenceJsonObject= geofencesJSonArray.getJSONObject(j);
						circle = geofenceJsonObject.getJSONObject("circle");
						center = circle.getJSONObject("center");
						// The fence id combines the trigger id with the fence's own id and name
						// through StrUtil.codeKey, so fences that share a trigger still get
						// distinct ids.
						fenceIdString = StrUtil.codeKey(id, geofenceJsonObject.getString("id"), geofenceJsonObject.getString("name"));
						String frequency = geofenceTrigger.getJSONObject("trigger").getString("frequency");
						
						// Any frequency other than "once" maps to EVERY.
						int frequencyCode = PushGeofence.PUSH_GEOFENCE_TRIGGER_FREQUENCY_EVERY;
						if (StrUtil.isEqual(frequency, "once")) {
							frequencyCode = PushGeofence.PUSH_GEOFENCE_TRIGGER_FREQUENCY_ONCE;
						} 

						String typeString = geofenceTrigger.getJSONObject("trigger").getString("event");
						// "enter" maps to ENTER and "leave" to EXIT; any other event, including a
						// missing match, maps to BOTH.
						int transitionType = -1;
						if (StrUtil.isEqual(typeString, "enter")) {
							transitionType = PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER;
						} else if (StrUtil.isEqual(typeString, "leave")) {
							transitionType = PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT;
						} else {
							transitionType = PushGeofence.PUSH_GEOFENCE_TRIGGER_BOTH;
						}

						PushGeofence fence = builder.setId(fenceIdString)
							.setOriginLocation(center.getDouble("lat"), center.getDouble("lng"))
							.setRadius(circle.getLong("radius"))
							.setExpirationDuration(PushGeofence.PUSH_GEOFNCE_NEVER_EXPIRA)
							.setTransitionType(transitionType)
							.setFrequency(frequencyCode)
							.build();
						
						geofences.add(fence);
					}
				}
				// The list is published only after every trigger has parsed, so a mid-body failure
				// never exposes a partial list.
				mWebGeofences = geofences;
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_SUCCESS);
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.push.pushmanager", "Failed retrieve geofences from web : "
						+ pushResponse.getMessage() + " param:", e);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
		
		return pushResponse;
	}
	
	/**
	 * Synchronous report of one fence event. Without a trigger id or an event it returns ILLEGAL
	 * and sends nothing. On a null response or a non-OK status, the six fields are cached through
	 * cacheFailedRequest and NETWORK_ISSUE is returned; otherwise the server response is wrapped.
	 */
	public static PushResponse sendTriggeredGeofence(String fenceTriggerId, String fenceId, String triggerEvent, float longitude, float latitude, String utcTimeString) {
		PushResponse pushResponse = new PushResponse();
		try {
			if (StrUtil.isEmpty(fenceTriggerId) || StrUtil.isEmpty(triggerEvent)) {
				
				return pushResponse = new PushResponse(PushResponse.REQUEST_ACK_ILLEGAL);
			}
			
			// The position is sent as one "longitude,latitude" string, for example 121.5 and 31.2
			// become "121.5,31.2".
			String paramsString = HttpUtil.getGeoFenceEventParams(triggerEvent, longitude+","+latitude, fenceId).toString();
		    BaseRequest request = new BaseRequest("POST", HttpParams
					.generateGeoFenceEventUrl(fenceTriggerId), paramsString);
	    	BaseResponse response = request.execute();
	    	
	    	if (response == null || !response.isStatusOk()) {
	        	//Cache in local
		    	List<String> itemList = new ArrayList<String>();
		    	itemList.add(fenceTriggerId);
		    	itemList.add(fenceId);
		    	itemList.add(triggerEvent);
		    	itemList.add(String.valueOf(longitude));
		    	itemList.add(String.valueOf(latitude));
		    	itemList.add(utcTimeString);
		    	PushPreference.instance().cacheFailedRequest(itemList);
	    		
				LogUtil.debug("com.pelvavia.android.push.pushmanager", PushPreference.instance().getFailedRequest());
				
				
		    	return new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE);
		    }
		    return new PushResponse(response);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
		
		return pushResponse;
	}
	
	/**
	 * An empty string counts as success so empty cached entries are skipped quietly. Fields are
	 * split on "&" and read from index 1 to index 6; a string with fewer fields throws, is logged,
	 * and returns the default response.
	 */
	public static PushResponse sendTriggeredGeofence(String paramString) {
		PushResponse pushResponse = new PushResponse();
		try {
			if (StrUtil.isEmpty(paramString)) {
				return new PushResponse(PushResponse.REQUEST_ACK_SUCCESS);
			}
			
			String[] paramList	= paramString.split("&");

			return sendTriggeredGeofence(paramList[1], paramList[2], paramList[3], Float.valueOf(paramList[4]), Float.valueOf(paramList[5]), paramList[6]);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
		
	    return pushResponse;
	}
	
	/**
	 * Checks the same required fields as the synchronous overload, but only logs and returns on
	 * failure because there is no response to hand back.
	 */
	public static void sendTriggeredGeofenceInBackground(String fenceTriggerId, String fenceId,
			String triggerEvent, float longitude, float latitude, String extras, RegisterAssistant.PushRequestCallBack callBack) {
		if (StrUtil.isEmpty(fenceTriggerId) || StrUtil.isEmpty(triggerEvent)) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "sendTriggeredGeofenceInBackground illeagel param fenceId:" + fenceTriggerId + " or type:" + triggerEvent);
			
			return;
		}
		
		// Field order matters: URL, trigger id, fence id, event, longitude, latitude, UTC time,
		// extras. The parsing overload reads fields by index and skips index 0.
		List<String> itemList = new ArrayList<String>();
		String urlStr = HttpParams.generateGeoFenceEventUrl(fenceTriggerId);
		itemList.add(urlStr);
		itemList.add(fenceTriggerId);
		itemList.add(fenceId);
		itemList.add(triggerEvent);
		itemList.add(String.valueOf(longitude));
		itemList.add(String.valueOf(latitude));
		itemList.add(StrUtil.getUTCTimeString());
		itemList.add(extras);
		String requestString = StrUtil.link(itemList);
		
		RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.SEND_TRIGGER_GEOFENCE_EVENT, requestString, callBack);
	}
	
	/**
	 * The cache is cleared before anything is queued, so the entries are no longer stored here
	 * once queued. Entries are split on "#" and each is queued as a trigger-event request with no
	 * callback.
	 */
	public static void sendCachedFailedRequestInBackground() {
		//Load the cached failed requests
		String allRequest = PushPreference.instance().getFailedRequest();
		
		LogUtil.debug("com.pelvavia.android.push.pushmanager", allRequest);
		
		//clear the cached requests
		PushPreference.instance().clearTriggeredGeofenceRequest();
		
		//resend every request
		String[] requestList	= allRequest.split("#");
		for (int i = 0; i < requestList.length; i++) {
			String paramString = requestList[i];
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.SEND_TRIGGER_GEOFENCE_EVENT, paramString, null);
		}
	}
}
