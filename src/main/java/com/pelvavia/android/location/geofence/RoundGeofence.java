/*
 * Implements PushGeofence as a circle of mRadius around mOrigin. The same fence moves between
 * three forms: toGeofenceBundle and the Bundle constructor carry it in messages to the location
 * service, and getStoreString and initWithStroeInfo turn it into and out of a JSON string whose id
 * is kept separately. hasLocation and distanceToOrigin test positions against it, and hasLocation
 * also reads the inherited haveTriggerType to widen or shrink the circle.
 */
package com.pelvavia.android.location.geofence;

import android.os.Bundle;

import com.pelvavia.android.location.PushLocation;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundGeofence extends PushGeofence{
    private PushLocation mOrigin;
    private double mRadius = 0;

    /**
     * Added to or taken from mRadius by hasLocation, in the units PushLocation.distanceBetween
     * returns.
     */
    private final int MARGIN = 50;

    /**
     * Leaves every field unset; initWithStroeInfo returns a new fence rather than filling this
     * one, so an empty instance can be used just to call it.
     */
    public RoundGeofence() {
    }

    /**
     * Reads the keys toGeofenceBundle writes, and a missing key reads as 0 or null.
     * haveTriggerType stays NONE and mCreateDate is the current time, since the Bundle carries
     * neither.
     */
    public RoundGeofence(Bundle bundle) {
        mId = bundle.getString("push-geofence-id");
        mOrigin = new PushLocation(bundle.getDouble("lat"), bundle.getDouble("long"));
        mRadius = bundle.getDouble("rad");
        mTransitionType = bundle.getInt("push-geofence-trigger-type");
        mExpirationDuration = bundle.getLong("exp");
        mCreateDate = new Date();
        mFreqency = bundle.getInt("frequency");
        mExtra = bundle.getString("extras");
    }

    public RoundGeofence(PushLocation origin, double radius, String id, long expirationDuration,
            int transitionType, int frequency, String extras) {
        mOrigin = origin;
        mRadius = radius;
        mId = id;
        mExpirationDuration = expirationDuration;
        mTransitionType = transitionType;
        mCreateDate = new Date();
        mFreqency = frequency;
        mExtra = extras;
    }

    public PushLocation getOrigin() {
        return mOrigin;
    }

    public double getRadius() {
        return mRadius;
    }

    @Override
    public boolean hasLocation(PushLocation pushLocation) {
        double latitude = pushLocation.getLatitude();
        double longitude = pushLocation.getLongitude();

        double distance = PushLocation.distanceBetween(latitude, longitude, mOrigin.getLatitude(), mOrigin.getLongitude());
        LogUtil.debug("com.pelvavia.android.geofence", "the distance is: " + distance + "  mRadius:" + mRadius);

        // Example with mRadius 200: after ENTER, a point 230 away is still inside (below 250).
        // After EXIT, a point 170 away is outside (it must be below 150). Otherwise the plain
        // radius applies, so 199 is inside and 200 is not.
        if (haveTriggerType == PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER) {
            if (distance < mRadius + MARGIN) {
                return true;
            } else {
                return false;
            }
        } else if (haveTriggerType == PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT) {
            if (distance < mRadius - MARGIN) {
                return true;
            } else {
                return false;
            }
        }

        if (distance < mRadius) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "id:" + mId + "  origin:" + mOrigin.getLatitude() + "," + mOrigin.getLongitude()
                + "  radius:" + mRadius + "   mExpirationDuration:" + mExpirationDuration
                + "   mTransitionType" + mTransitionType + "   havaTrigger:" + haveTriggerType
                + " mFrequency:" + mFreqency + " mExtra:" + mExtra;
    }

    /**
     * The id and mCreateDate are left out: initWithStroeInfo takes the id as an argument and sets
     * a fresh creation date. JSONObject.put throws for a NaN or infinite double; the error is then
     * logged and the keys put so far are returned.
     */
    @Override
    public String getStoreString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", mOrigin.getLatitude());
            jsonObject.put("long", mOrigin.getLongitude());
            jsonObject.put("rad", mRadius);
            jsonObject.put("push-geofence-trigger-type", mTransitionType);
            jsonObject.put("exp", mExpirationDuration);
            jsonObject.put("lastType", haveTriggerType);
            jsonObject.put("frequency", mFreqency);
            jsonObject.put("extras", mExtra);
        } catch (JSONException e) {
            LogUtil.error("com.pelvavia.android.geofence", "push geofence:" + this.toString(), e);
        }
        return jsonObject.toString();
    }

    /**
     * Every key but "extras" is required, which getStoreString leaves out for null extras. Any
     * JSONException returns null, so callers must handle a null fence.
     */
    @Override
    public PushGeofence initWithStroeInfo(String id, String storeString) {
        try {
            JSONObject jsonObject = new JSONObject(storeString);
            PushLocation origin = new PushLocation(jsonObject.getDouble("lat"), jsonObject.getDouble("long"));
            int transitionType = jsonObject.getInt("push-geofence-trigger-type");
            int frequency = jsonObject.getInt("frequency");
            // optString yields "" for a missing key, so a fence stored with null extras comes back
            // with an empty string.
            String extra = jsonObject.optString("extras");
            PushGeofence fence = new RoundGeofence(origin, jsonObject.getDouble("rad"), id, jsonObject.getLong("exp"), transitionType, frequency, extra);
            // Set after construction because a new fence starts with haveTriggerType at NONE.
            fence.haveTriggerType = jsonObject.getInt("lastType");
            return fence;
        } catch (JSONException e) {
            LogUtil.error("com.pelvavia.android.geofence", "id:" + id + "   jsonString:" + storeString, e);
        }

        return null;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Holds the same settings as getStoreString plus the id, but not haveTriggerType.
     * PushLocationManager adds packageName and push-count before sending it.
     */
    @Override
    public Bundle toGeofenceBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("push-geofence-id", mId);
        bundle.putDouble("lat", mOrigin.getLatitude());
        bundle.putDouble("long", mOrigin.getLongitude());
        bundle.putDouble("rad", mRadius);
        bundle.putInt("push-geofence-trigger-type", mTransitionType);
        bundle.putLong("exp", mExpirationDuration);
        bundle.putInt("frequency", mFreqency);
        bundle.putString("extras", mExtra);
        return bundle;
    }

    @Override
    public boolean isSameFence(PushGeofence geofence) {
        // Fences are matched by id only, after both ids pass through StrUtil.decodeFirst. Origin and
        // radius are not compared.
        String idOfServer = StrUtil.decodeFirst(geofence.getId());
        String fenceId = StrUtil.decodeFirst(mId);
        if (StrUtil.isEqual(idOfServer, fenceId)) {
            return true;
        }

        return false;
    }

    /**
     * The raw distance, with no MARGIN applied whatever haveTriggerType is.
     */
    @Override
    public double distanceToOrigin(PushLocation pushLocation) {
        return PushLocation.distanceBetween(pushLocation.getLatitude(),
                pushLocation.getLongitude(), mOrigin.getLatitude(), mOrigin.getLongitude());
    }
}
