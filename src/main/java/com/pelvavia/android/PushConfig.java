/*
 * Holds the app's settings, read from its manifest meta-data, in one process-wide instance. init
 * must be called first: until then the getters read an empty Bundle and return null, except those
 * with built-in defaults. Values become strings whatever type the manifest gave them. Beyond the
 * meta-data it answers package questions such as version code, version name and label, and picks
 * the push service from the device maker and the mipush keys.
 */
package com.pelvavia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.util.StrUtil;

/**
 * The app's configuration, read from the meta-data of its manifest's application.
 */
public final class PushConfig {
	public static final String META_APP_KEY = "com.pelvavia.APP_KEY";
	public static final String META_APP_ID = "com.pelvavia.APP_ID";
	public static final String META_SDK_SECRET = "com.pelvavia.SDK_SECRET";
	public static final String META_SERVER_URL = "com.pelvavia.SERVER_URL";
	public static final String META_REGEOCODING_URL = "com.pelvavia.REGEOCODING_URL";
	public static final String META_GCM_PROJECT_ID = "com.pelvavia.GCM_PROJECT_ID";
	public static final String META_MIPUSH_APP_ID = "com.pelvavia.MIPUSH_APP_ID";
	public static final String META_MIPUSH_APP_KEY = "com.pelvavia.MIPUSH_APP_KEY";
	public static final String META_LOCATION_ENABLE = "com.pelvavia.LOCATION_ENABLE";
	public static final String META_INTENT_SERVICE = "com.pelvavia.INTENT_SERVICE";

	private static final String DEFAULT_REGEOCODING_URL = "http://gc.ditu.aliyun.com/regeocoding";
	private static final String DEFAULT_INTENT_SERVICE = "com.pelvavia.android.service.NotificationIntentService";

	private static final PushConfig mInstance = new PushConfig();

	/**
	 * Starts empty, so getters called before init return null or their defaults instead of
	 * throwing; init replaces it.
	 */
	private Bundle mMetaData = new Bundle();
	/**
	 * Set by setAppVersion; when non-empty it wins over the package's own version name.
	 */
	private String mAppVersion;

	private PushConfig() {
	}

	public static PushConfig instance() {
		return mInstance;
	}

	/**
	 * False, with the error logged, when the app key, app id, SDK secret or server URL is missing.
	 */
	public boolean init(Context context) {
		ApplicationInfo info = getAppInfo(context);
		// A missing package or an application with no meta-data leaves an empty Bundle, so the
		// required-key check below fails instead of dereferencing null.
		mMetaData = info == null || info.metaData == null ? new Bundle() : info.metaData;
		// The check stops at the first missing key, so only that one is logged: with both the app
		// id and the secret missing, only the app id is named.
		for (String key : new String[] { META_APP_KEY, META_APP_ID, META_SDK_SECRET, META_SERVER_URL }) {
			if (StrUtil.isEmpty(get(key))) {
				LogUtil.error("com.pelvavia.android.push.config", "Missing meta-data " + key + " in the manifest's application.");
				return false;
			}
		}
		return true;
	}

	private String get(String key) {
		// Bundle.get accepts any type, so a value the manifest gives as a number comes back as a
		// number and is turned into its decimal text here.
		Object value = mMetaData.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public String getAppKey() {
		return get(META_APP_KEY);
	}

	public String getAppId() {
		return get(META_APP_ID);
	}

	public String getSDKSecret() {
		return get(META_SDK_SECRET);
	}

	public String getServerUrl() {
		return get(META_SERVER_URL);
	}

	public String getRegeocodingUrl() {
		String url = get(META_REGEOCODING_URL);
		// An empty value counts as unset, so the default is used.
		return StrUtil.isEmpty(url) ? DEFAULT_REGEOCODING_URL : url;
	}

	public String getGCMProjectID() {
		return get(META_GCM_PROJECT_ID);
	}

	public String getMiPushAppId() {
		return get(META_MIPUSH_APP_ID);
	}

	public String getMiPushAppKey() {
		return get(META_MIPUSH_APP_KEY);
	}

	public boolean getLocationEnable() {
		// Read only as a boolean; a value of any other type falls back to false.
		return mMetaData.getBoolean(META_LOCATION_ENABLE, false);
	}

	public String getAppIntentServicePath() {
		String path = get(META_INTENT_SERVICE);
		return StrUtil.isEmpty(path) ? DEFAULT_INTENT_SERVICE : path;
	}

	public String getNotificationIntentServicePath() {
		return getAppIntentServicePath();
	}

	public String getServiceAction() {
		return PushService.class.getName();
	}

	/**
	 * Device is MIUI ROM and config right.
	 */
	public boolean isMiPushService() {
		// All three conditions must hold; on another maker, or with either mipush key empty, the
		// device uses the tps service.
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !StrUtil.isEmpty(getMiPushAppId())
				&& !StrUtil.isEmpty(getMiPushAppKey());
	}

	public boolean isTPSService() {
		return !isMiPushService();
	}

	public String getServiceString() {
		return isMiPushService() ? "mipush" : "tps";
	}

	public ApplicationInfo getAppInfo(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error("com.pelvavia.android.push.config", e);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public int getAppCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public String getAppVersion(Context context) {
		if (!StrUtil.isEmpty(mAppVersion)) {
			return mAppVersion;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public String getAppName(Context context) {
		return String.valueOf(context.getPackageManager().getApplicationLabel(getAppInfo(context)));
	}
}
