/*
 * Keeps geofences in one private SharedPreferences file through a lazily created singleton. Each
 * geofence is stored as a string under a key the caller gives, and one reserved key holds a
 * comma-joined list of the package names that have stored fences. init(Context) must run before
 * any other instance method, because it opens the file that every read and write uses. retriveData
 * walks all entries, keeps the keys that end with StrUtil.codeKey("", name) for a listed package
 * and rebuilds each one as a RoundGeofence from its stored string. getGeofenceCount applies the
 * same suffix test to one package.
 */
package com.pelvavia.android.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushGeofencePreference {
    private static PushGeofencePreference mInstance;

    public final static String PRE_NAME = "com.pelvavia.android.push.geofence";
    private static final String PUSH_PACKAGE_NAME = "push-package-name";
    /**
     * Context and preferences are static, so the single instance and any later init call share
     * them.
     */
    private static Context mContext;
    private static SharedPreferences db;

    private PushGeofencePreference() {
    }

    public void init(Context context) {
        PushGeofencePreference.mContext = context;
        db = mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
    }

    public String getPackageNames() {
        return db.getString(PUSH_PACKAGE_NAME, "");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PushGeofencePreference instance() {
        if (PushGeofencePreference.mInstance == null) {
            PushGeofencePreference.mInstance = new PushGeofencePreference();
        }
        return PushGeofencePreference.mInstance;
    }

    /**
     * A name already in the comma-joined list is not added again. Example: "" then "a" gives "a",
     * and adding "b" gives "a,b".
     */
    public void addPackageName(String packageName) {
        String packageNameString = getPackageNames();
        if (StrUtil.spliteString(packageNameString, ",").contains(packageName)) {
            return;
        }

        packageNameString += (packageNameString.length() > 0 ? "," : "");
        packageNameString += packageName;

        SharedPreferences.Editor editor = db.edit();

        editor.putString(PUSH_PACKAGE_NAME, packageNameString);
        editor.commit();
    }

    /**
     * The map includes the reserved package-name entry as well as the geofences.
     */
    public Map<String, ?> getAllGeofences() {
        return db.getAll();
    }

    /**
     * Any exception ends the scan, and the fences parsed so far are returned. A key belongs to the
     * package name it ends with.
     */
    public HashMap<String, PushGeofence> retriveData() {
        HashMap<String, PushGeofence> result = new HashMap<String, PushGeofence>();
        try {
            Map<String, ?> allStoredData = PushGeofencePreference.instance().getAllGeofences();
            Iterator<String> iterator = allStoredData.keySet().iterator();
            List<String> keys = StrUtil.spliteString(PushGeofencePreference.instance().getPackageNames(), ",");

            while (iterator.hasNext()) {
                String key = iterator.next();
                // The value is read before the package loop, so a key with no matching package is
                // read and then dropped.
                String value = PushGeofencePreference.instance().getPushGeofenceFromStore(key);

                for (int i=0; i < keys.size(); i++) {
                    String packagename = keys.get(i);
                    if (key.endsWith(StrUtil.codeKey("", packagename))) {
                        String fenceId = StrUtil.decodeBefore(key, packagename);
                        PushGeofence temp = new RoundGeofence().initWithStroeInfo(fenceId, value);
                        // The result is keyed by the full stored key, so a key that matches two
                        // listed packages keeps the fence built for the later one.
                        result.put(key, temp);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.service.geolocationservice", e);
        }

        return result;
    }

    /**
     * This also removes the package-name list, so later scans start with no packages.
     */
    public void clear() {
        SharedPreferences.Editor editor = db.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * This counts every key that ends with packageName as its last key part.
     */
    public int getGeofenceCount(String packageName) {
        int result = 0;
        Map<String, ?> allStoredData = db.getAll();
        Iterator<String> iterator = allStoredData.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.endsWith(StrUtil.codeKey("", packageName))) {
                result++;
            }
        }

        return result;
    }

    public void storeGeofence(PushGeofence geofence, String packageName, String key) {
        // The name is listed before the null checks, so it is added even when nothing is written.
        addPackageName(packageName);
        if (packageName == null) {
            return;
        }

        if (geofence == null) {
            return;
        }

        SharedPreferences.Editor editor = db.edit();

        editor.putString(key, geofence.getStoreString());
        editor.commit();
    }

    public void removeGeofenceFromStored(String key) {
        LogUtil.debug("com.pelvavia.android.geofence", "begin to remove geofence:" + key);

        SharedPreferences.Editor editor = db.edit();

        editor.remove(key);
        editor.commit();
    }

    public String getPushGeofenceFromStore(String key) {
        // A missing key gives an empty string.
        return db.getString(key, "");
    }
}
