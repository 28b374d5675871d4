/*
 * Registers this device with the push server and with Google Cloud Messaging, and validates the
 * device and manifest setup either service needs. login posts device data, stores the returned
 * token and reports the outcome through an intent run by CoreMsgIntentService. The tag, alias,
 * user-variable and click calls then build their URLs from getToken. setRegistrationId caches the
 * current app version code with every token, and getToken drops the token once that cached code no
 * longer matches, so a token lasts only for one app version. generateUDID builds a persistent
 * device id hashed with Md5, while gcmEnabled and xgcmEnabled turn exceptions from the check
 * methods into false.
 */
package com.pelvavia.android.register;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.PushPreference;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.util.HttpParams;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class RegisterManager {
	/**
	 * 1000 ms times 2,592,000 seconds gives 2,592,000,000 ms, i.e. 30 days; the 1000L makes the
	 * product a long.
	 */
	public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * (/* days */60 * 60 * 24 * 30);

	/**
	 * Empty until generateUDID runs, so getUdid returns "" before then.
	 */
	private static String XGCM_UDID = "";

	/* 最大注册用户量，哨兵value */
	public static final int PUSH_MAX_REGISTERATION_COUNT = 20;

	private static final String XGCM_API_VERSION = "1.1";
	private static final String XGCM_API_KEY = "andriodsdk1.0";

	private final static String GSF_PACKAGE = "com.google.android.gsf";

	public static String getApiVersion() {
		return XGCM_API_VERSION;
	}

	public static String getApiKey() {
		return XGCM_API_KEY;
	}

	public static String getUdid() {
		return XGCM_UDID;
	}

	public static void login(Context context, String regId, String service) {
		// The request is skipped only when the TPS service is off and regId is empty; with TPS on,
		// an empty regId still logs in.
		if (!PushConfig.instance().isTPSService()
			&& StrUtil.isEmpty(regId)) {
			return;
		}

		BaseRequest request = new BaseRequest("POST", HttpParams.getDevicesUrl(),
			HttpUtil.getLoginParams(regId, service));
		BaseResponse response = request.execute();

		Intent intent = new Intent(PushManager.ACTION_REGISTERED);
		if (response != null && response.isStatusOk()) {
			try {
				JSONObject jsonData = response.getJSONData();
				// A missing "token" field throws, so the intent carries "UN_HANDLE" and nothing is
				// stored.
				String token = jsonData.getString("token");
				// Stored as a non-GCM token, which also caches the current app version code for
				// getToken.
				RegisterManager.setRegistrationId(token, false);
				if (PushConfig.instance().isMiPushService()) {
					// Under MiPush, the server token also becomes the MiPush alias.
					MiPushClient.setAlias(context, token, null);
				}
				// The token is already stored by now, so a missing "isNew" field still leaves it
				// saved while the intent reports "UN_HANDLE".
				boolean isNew = jsonData.getBoolean("isNew");
				PushPreference.instance().setNewUser(isNew);

				if (jsonData.has("userVars")) {
					JSONObject userVars = jsonData.getJSONObject("userVars");
					// An empty userVars object leaves the stored user variables unchanged.
					if (userVars != null && userVars.length() > 0) {
						PushPreference.instance().updateUserVars(userVars);
					}
				}
				if (jsonData.has("tags")) {
				}

				// Start LBS if it enabled
				if (PushConfig.instance().getLocationEnable()) {
					PushManager.startLocationManager(context);
				}

				intent.putExtra("registration_id", token);
			} catch (Exception e) {
				LogUtil.error(
					"com.pelvavia.android.http",
					"Process response of login failed",
					e);
				intent.putExtra("error",
					"UN_HANDLE");
			}
		} else {
			intent.putExtra("error",
				"NETWORK_ISSUE");
		}

		// Runs for success and both error cases; only the early return sends no intent.
		CoreMsgIntentService.runIntentInService(context, intent, PushConfig
			.instance().getAppIntentServicePath());
	}

	/**
	 * Asks the Google services package to register this app with the configured sender id; the
	 * result arrives later as an intent and is not handled here.
	 */
	public static void registToGCM(Context context) {
		// Reset backoff on client side
		PushPreference.instance().setGCMRequestBackoff(6000);

		String senderId = PushConfig.instance().getGCMProjectID();
		// A single sender id passes through unchanged, since the joined list has one element.
		String allSenderIds = getFlatSenderIds(senderId);

		Intent intent = new Intent(PushManager.ACTION_GOOGLE_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app",
			PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", allSenderIds);
		context.startService(intent);

		LogUtil.verbose("com.pelvavia.android.push.gcm",
			"Broadcast register to GCM : Registering app "
			+ context.getPackageName() + " of senders " + allSenderIds);
	}

	public static void unregisterFromGCM(Context context) {
		Intent intent = new Intent(PushManager.ACTION_GOOGLE_UNREGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app",
			PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);

		LogUtil.verbose("com.pelvavia.android.push.gcm",
			"Broadcast unregister to GCM : Unregistering app " + context.getPackageName());
	}

	/**
	 * True only when neither checkDevice nor checkGCMManifest throws; any exception, of any type,
	 * gives false.
	 */
	public static boolean gcmEnabled(Context context) {
		try {
			checkDevice(context);
			checkGCMManifest(context);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static boolean xgcmEnabled(Context context) {
		try {
			// Prints the stack trace so the failing check's message shows which manifest entry is
			// missing.
			checkXGCMManifest(context);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reports a notification click for nid under the current token; any failure is logged and
	 * never thrown.
	 */
	public static void notificationRead(String nid) {
		try {
			BaseRequest request = new BaseRequest("POST",
				HttpParams.getMessageClickUrl(),
				HttpUtil.getMessageClicksParams(nid, getToken()).toString());
			PushResponse pushResponse = new PushResponse(request.execute());

			if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
				PushManager.sendPushBroadcast(PushManager
					.getApplicationContext(),
					PushManager.ACTION_DISPLAY_MESSAGE,
					"Notification feedback to CMS successfully");
			} else {
				LogUtil.error(
					"com.pelvavia.android.push.pushmanager",
					"Notification feedback to CMS Failed with message: "
						+ pushResponse.getMessage() + " nid:" + nid);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
			e.printStackTrace();
		}
	}

	/**
	 * remove one channel from channel list on push server
	 */
	public static PushResponse unregisterTag(String tags) {
		// The tags string is turned into a JSON array body and sent with DELETE to the tags URL
		// for the current token.
		BaseRequest request = new BaseRequest("DELETE",
			HttpParams.getTagsUrl(getToken()),
			StrUtil.getJsonArrayFromString(tags).toString());
		PushResponse pushResponse = new PushResponse(request.execute());
		if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
			PushManager
				.sendPushBroadcast(PushManager.getApplicationContext(),
					PushManager.ACTION_DISPLAY_MESSAGE,
					"Unregistered channel to CMS successfully");
		} else {
			PushManager.sendPushBroadcast(
				PushManager.getApplicationContext(),
				PushManager.ACTION_DISPLAY_MESSAGE,
				"Unregistered channel to CMS failed with message: ");
			LogUtil.error("com.pelvavia.android.register", "Failed unregister channel with param: "
					 + " and the response:" + pushResponse);
		}
		return pushResponse;
	}

	public static PushResponse registerToChannel(String tags) {
		// Same request as unregisterTag but sent with POST, which adds the tags.
		BaseRequest request = new BaseRequest("POST",
			HttpParams.getTagsUrl(getToken()),
			StrUtil.getJsonArrayFromString(tags).toString());
		PushResponse pushResponse = new PushResponse(request.execute());

		if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
			PushManager.sendPushBroadcast(
				PushManager.getApplicationContext(),
				PushManager.ACTION_DISPLAY_MESSAGE,
				"From CMS Server: successfully added device!");
			LogUtil.verbose("com.pelvavia.android.notification", "From CMS ： Device successfully registered!");
		} else {
			LogUtil.error("com.pelvavia.android.register", "From CMS ： Device registered channel failed with param:"
				+ " and response: " + pushResponse);
		}
		return pushResponse;
	}

	public static PushResponse setAlias(String alias) {

		// PUT sends the alias body to the alias URL for the current token; the response is
		// returned whatever its ack.
		BaseRequest request = new BaseRequest("PUT", HttpParams.getAliasUrl(getToken()),
			HttpUtil.getAliasParams(alias).toString());
		PushResponse pushResponse = new PushResponse(request.execute());

		if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
			LogUtil.verbose("com.pelvavia.android.notification", "Set alias: " + alias + " successfully");
		} else {
			LogUtil.error("com.pelvavia.android.register", "Set alias: " + alias + " failed"
				+ " and response: " + pushResponse);
		}
		return pushResponse;
	}

	public static PushResponse registerUserVar(String token, String uservars) {
		// The user-variable string is sent unchanged as the PATCH body, and the URL is built from
		// getToken().
		BaseRequest request = new BaseRequest("PATCH", HttpParams.getUserVarUrl(getToken()), uservars);
		PushResponse pushResponse = new PushResponse(request.execute());

		if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
			LogUtil.info("com.pelvavia.android.push.pushmanager", "Succefully send user data.");
		} else {
			LogUtil.error("com.pelvavia.android.push.pushmanager",
				"Failed send user data with message: " + pushResponse);
		}
		return pushResponse;
	}

	public static String getToken() {
		// A cached code of Integer.MIN_VALUE is never treated as a version change. Example: cached
		// 5 and current 6 clears the token, caches 6 and returns ""; the next call sees 6 equal to
		// 6 and returns the stored "".
		String registrationId = PushPreference.instance().getAppToken();
		int oldVersion = PushPreference.instance().getCachedAppCode();

		Context context = PushManager.getApplicationContext();
		int newVersion = PushConfig.instance().getAppCode(context);

		if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion) {
			LogUtil.verbose("com.pelvavia.android.push.gcm",
				"App version changed from" + oldVersion + " to " + newVersion
					+ "resetting registration id");
			RegisterManager.clearRegistrationId(false);
			registrationId = "";
		}

		return registrationId;
	}

	public static boolean isRegistered() {
		// Calling this can itself clear the token through getToken's version check.
		return getToken().length() > 0;
	}

	public static String clearRegistrationId(boolean isFromGCM) {
		return setRegistrationId("", isFromGCM);
	}

	/**
	 * Writes the new token and the current app version code together, so getToken will not reset
	 * it until the version changes; returns the token it replaced.
	 */
	public static String setRegistrationId(String regId,
		boolean fromGCM) {
		String oldRegistrationId = PushPreference.instance().getAppToken();
		PushPreference.instance().setAppToken(regId, fromGCM);
		PushPreference.instance().setCachedAppCode(
			PushConfig.instance()
				.getAppCode(PushManager.getApplicationContext()));
		return oldRegistrationId;
	}

	public static String generateUDID(Context context) {
		// A stored UDID is reused, so the device-based value is computed only once per install.
		String udid = PushPreference.instance().getUdid();
		if (!StrUtil.isEmpty(udid)) {
			XGCM_UDID = udid;
			return udid;
		}

		final TelephonyManager tm = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// String concatenation turns a null value into "null", so a missing id still hashes.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
			+ Settings.Secure
				.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash fills the high 64 bits; the device-id hash shifted left 32 and OR'd
		// with the SIM-serial hash fills the low 64 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(),
			((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		// Hashing the 36-character UUID string gives a fixed 32-character hex UDID.
		udid = Md5(deviceUuid.toString());
		PushPreference.instance().setUdid(udid);
		XGCM_UDID = udid;
		return udid;
	}

	@SuppressLint("DefaultLocale")
	public static String Md5(String input) {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			byte[] inputBytes = input.getBytes();
			m.update(inputBytes, 0, inputBytes.length);
			byte[] md5Data = m.digest();

			String output = "";
			for (int i = 0; i < md5Data.length; ++i) {
				int b = 0xFF & md5Data[i];
				// Pads single-digit bytes, e.g. 0x0A gives 10, so "0" plus "a" yields "0a", then
				// "0A" after upper-casing.
				if (b <= 0xF) {
					output += "0";
				}
				output += Integer.toHexString(b);
			}
			return output.toUpperCase();
		} catch (Exception e) {
			// If MD5 is unavailable, the input is returned unhashed.
			return input;
		}
	}

	/**
	 * Checks if the device has the proper dependencies.
	 *
	 * @param context
	 *            application context.
	 * @throws UnsupportedOperationException
	 *             if device does not have the proper dependencies.
	 */
	private static void checkDevice(Context context) {
		final int version = Build.VERSION.SDK_INT;
		// FROYO is API level 8, matching the message.
		if (version < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException(
				"Device must be at least API Level 8 (instead of " + version
					+ ")");
		}

		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package "
				+ GSF_PACKAGE);
		}
	}

	/**
	 * Checks that the application manifest is properly configured.
	 * <p>
	 * A proper configuration means:
	 * <ol>
	 * <li>It creates a custom permission called
	 * {@code PACKAGE_NAME.permission.C2D_MESSAGE}.
	 * <li>It defines at least one receiver.
	 * <li>At least one receiver uses the
	 * {@code com.google.android.c2dm.permission.SEND} permission.
	 * <li>Every receiver handling the GCM registration and receive intents
	 * uses that permission.
	 * </ol>
	 *
	 * @param context
	 *            application context.
	 *
	 * @throws IllegalStateException
	 *             if any of the conditions above is not met.
	 */
	private static void checkGCMManifest(Context context) {
		// Checks run in order and stop at the first failure: the C2D_MESSAGE permission, at least
		// one receiver, at least one receiver guarded by the SEND permission, then the two GCM
		// actions.
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission "
				+ permissionName);
		}

		PackageInfo receiversInfo;
		try {
			receiversInfo = packageManager.getPackageInfo(context.getPackageName(),
				PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package "
				+ packageName);
		}
		ActivityInfo[] receivers = receiversInfo.receivers;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + packageName);
		}

		LogUtil.verbose("com.pelvavia.android.push.gcm",
			"number of receivers for " + packageName + ": " + receivers.length);

		Set<String> allowedReceivers = new HashSet<String>();
		for (ActivityInfo receiver : receivers) {
			if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
				// Receivers are matched by class name, which checkReceiver compares against.
				allowedReceivers.add(receiver.name);
			}
		}
		if (allowedReceivers.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive "
				+ "com.google.android.c2dm.permission.SEND");
		}
		// Every receiver in this package that handles either action must be in allowedReceivers.
		checkReceiver(context, allowedReceivers, PushManager.ACTION_GOOGLE_REGISTRATION);
		checkReceiver(context, allowedReceivers, PushManager.ACTION_GOOGLE_MESSAGE_RECEIVED);
	}

	private static void checkXGCMManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();

		// checkPermission returns 0 when granted and -1 when denied, so the sum below is negative
		// exactly when any of the eight is denied.
		int p1 = pm.checkPermission("android.permission.INTERNET", pkgName);
		int p2 = pm.checkPermission("android.permission.WAKE_LOCK", pkgName);
		int p3 = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE",
			pkgName);
		int p4 = pm.checkPermission("android.permission.READ_PHONE_STATE",
			pkgName);
		int p5 = pm.checkPermission("android.permission.BLUETOOTH", pkgName);
		int p6 = pm.checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", pkgName);
		int p7 = pm.checkPermission("android.permission.VIBRATE", pkgName);
		int p8 = pm.checkPermission("android.permission.GET_TASKS", pkgName);

		if (p1 + p2 + p3 + p4 + p5 + p6 + p7 + p8 < 0) {
			throw new IllegalStateException("Manifest file lacks necessary permission.");
		}

		// Services are found by the configured action, then one must have a class name equal to
		// that same action string.
		Intent intent = new Intent(PushConfig.instance().getServiceAction());
		List<ResolveInfo> resolveInfoList = pm.queryIntentServices(intent, 0);
		if (resolveInfoList.isEmpty()) {
			throw new IllegalStateException("Manifest file lacks PushService declaration or the action name is not correct.");
		}
		ResolveInfo rInfo = null;
		for (ResolveInfo info : resolveInfoList) {
			String servicePathName = info.serviceInfo.name;
			if (servicePathName.equals(PushConfig.instance().getServiceAction())) {
				rInfo = info;
				break;
			}
		}

		if (rInfo == null) {
			throw new IllegalStateException("PushService name path is not correct.");
		}

		rInfo = null;
		// Among receivers for the message action, one must be exactly the SDK's
		// PushBroadcastReceiver class.
		intent = new Intent(PushManager.ACTION_MESSAGE_RECEIVED);
		resolveInfoList = pm.queryBroadcastReceivers(intent,
			PackageManager.GET_INTENT_FILTERS);
		if (resolveInfoList.isEmpty()) {
			throw new IllegalStateException("Manifest file lacks receiver to handle message or the receiver's action name is not correct.");
		}
		for (ResolveInfo info : resolveInfoList) {
			String servicePathName = info.activityInfo.name;
			if (servicePathName.equals("com.pelvavia.android.broadcast.PushBroadcastReceiver")) {
				rInfo = info;
				break;
			}
		}

		if (rInfo == null) {
			throw new IllegalStateException("PushBroadcastReceiver name path is not correct.");
		}

		String notificationHandleServiceName = PushConfig.instance()
			.getNotificationIntentServicePath();

		ComponentName com = new ComponentName(context.getPackageName(),
			notificationHandleServiceName);
		// Only the manifest-defined (default) state passes; a component explicitly enabled or
		// disabled at runtime also throws.
		int state = pm.getComponentEnabledSetting(com);
		if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			throw new IllegalStateException("Manifest file not declare a service to handle the received message, this may cause that your application can not receive the message.");
		}
	}

	/**
	 * Throws when no receiver in this package handles action, or when any receiver that does is
	 * not in allowedReceivers.
	 */
	private static void checkReceiver(Context context,
		Set<String> allowedReceivers, String action) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent,
			PackageManager.GET_INTENT_FILTERS);
		if (receivers.isEmpty()) {
			throw new IllegalStateException("No receivers for action " + action);
		}
		LogUtil.verbose("com.pelvavia.android.push.gcm", "Found " + receivers.size()
			+ " receivers for action " + action);
		// make sure receivers match
		for (ResolveInfo receiver : receivers) {
			String name = receiver.activityInfo.name;
			if (!allowedReceivers.contains(name)) {
				throw new IllegalStateException("Receiver " + name
					+ " is not set with permission "
					+ "com.google.android.c2dm.permission.SEND");
			}
		}
	}

	/**
	 * Joins the sender IDs into a comma-separated string.
	 *
	 * @throws IllegalArgumentException
	 *             if no sender ID is given.
	 */
	private static String getFlatSenderIds(String... senderIds) {
		// Example: ("a", "b", "c") gives "a,b,c"; zero arguments throw.
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder builder = new StringBuilder(senderIds[0]);
		for (int i = 1; i < senderIds.length; i++) {
			builder.append(',').append(senderIds[i]);
		}
		return builder.toString();
	}

}
