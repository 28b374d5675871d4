/*
 * Holds a latitude/longitude pair with the time it was created. getStoredString stores it as JSON
 * with the keys "lat", "long" and "push-time", and initLocationWithString rebuilds it from that
 * text. distanceBetween gives the great-circle distance in meters on a sphere of radius
 * EARTH_RADIUS, and isSame compares coordinates exactly.
 */
package com.pelvavia.android.location;

import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocation {

    public static PushLocation initLocationWithString(String jsonString) {
        // Empty text, or JSON without "lat", "long" or "push-time", yields null; the missing key
        // throws a JSONException, which is logged.
        if (StrUtil.isEmpty(jsonString)) return null;

        try {
            JSONObject returnJson = new JSONObject(jsonString);
            PushLocation location = new PushLocation(returnJson.getDouble("lat"), returnJson.getDouble("long"));
            Object pushTime = returnJson.get("push-time");
            if (pushTime instanceof Date) {
                location.mCreateDate = (Date) pushTime;
            } else {
                // A stored Date comes back as its toString() text
                try {
                    // Locale.US keeps the English day and month names from Date.toString parseable
                    // whatever the device locale is; if parsing fails, the constructor's current
                    // time stays.
                    location.mCreateDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                            .parse(String.valueOf(pushTime));
                } catch (ParseException e) {
                    // keep the creation date
                }
            }
            return location;
        } catch (JSONException e) {
            LogUtil.error("com.pelvavia.android.location", "jsonString is: " + jsonString, e);
        }
        return null;
    }

    public PushLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mCreateDate = new Date();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Date getCreateDate() {
        return mCreateDate;
    }

    public String toString() {

        String result = "";
        result += "  lat:" + mLatitude;
        result += "  long:" + mLongitude;
        result += "  createTime:" + mCreateDate;
        return result;
    }

    private final double mLatitude;

    private final double mLongitude;

    /**
     * Not final because initLocationWithString replaces it after construction.
     */
    private Date mCreateDate;

    public static final double EARTH_RADIUS = 6378137.0;

    public static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    // Haversine distance in meters
    public static double distanceBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        double radLat1 = rad(fromLatitude);
        double radLat2 = rad(toLatitude);
        double dLat = radLat1 - radLat2;
        double dLon = rad(fromLongitude) - rad(toLongitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLon / 2), 2);
        // Example: two points one degree of latitude apart on one meridian give an angle of about
        // 0.017453 radians, and times 6378137 that is about 111319 meters.
        double s = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        s = s * EARTH_RADIUS;

        return s;
    }

    public String getStoredString() {

        JSONObject json = new JSONObject();
        try {
            json.put("lat", mLatitude);
            json.put("long", mLongitude);
            // JSONObject.put throws a JSONException for NaN or infinite doubles; the error is then
            // logged and the text of the entries put so far is returned.
            json.put("push-time", mCreateDate);
        } catch (JSONException e) {
            LogUtil.error("com.pelvavia.android.location", "push location:" + toString(), e);
        }
        return json.toString();
    }

    public boolean isSame(PushLocation lastLocation) {
        // The comparison is exact on both doubles and ignores the creation date; lastLocation must
        // not be null.
        if (lastLocation.getLatitude() == mLatitude && lastLocation.getLongitude() == mLongitude) {
            return true;
        }

        return false;
    }
}
