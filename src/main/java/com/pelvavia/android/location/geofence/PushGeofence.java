/*
 * Models a geofence: transition and frequency constants, the state every fence carries, and a
 * Builder that validates settings and always returns a RoundGeofence. Subclasses supply geometry,
 * storage and Bundle conversion through the abstract methods, while containsType and isValid apply
 * the transition and expiration rules shared by all fences.
 */
package com.pelvavia.android.location.geofence;

import android.os.Bundle;

import com.pelvavia.android.location.PushLocation;
import com.pelvavia.android.util.StrUtil;

import java.util.Date;

public abstract class PushGeofence {
    /**
     * The Builder accepts only ENTER, EXIT and BOTH (1 to 3), so NONE and DWELL reach a fence only
     * through setTransionType or a RoundGeofence constructor.
     */
    public static final int PUSH_GEOFENCE_TRIGGER_NONE = 0;
    public static final int PUSH_GEOFENCE_TRIGGER_ENTER = 1;
    public static final int PUSH_GEOFENCE_TRIGGER_EXIT = 2;
    public static final int PUSH_GEOFENCE_TRIGGER_BOTH = 3;
    public static final int PUSH_GEOFENCE_TRIGGER_DEWLL = 4;

    /**
     * The Builder accepts only 10 to 13; its default of 0 is rejected, so setFrequency must be
     * called.
     */
    public static final int PUSH_GEOFENCE_TRIGGER_FREQUENCY_NONE = 10;
    public static final int PUSH_GEOFENCE_TRIGGER_FREQUENCY_ONCE = 11;
    public static final int PUSH_GEOFENCE_TRIGGER_FREQUENCY_EVERY = 12;
    public static final int PUSH_GEOFENCE_TRIGGER_FREQUENCY_COUNT = 13;

    /**
     * Sentinel that makes isValid return true; the Builder refuses any other duration of zero or
     * below.
     */
    public static final int PUSH_GEOFNCE_NEVER_EXPIRA = -1;

    public static final int PUSH_GEOFENCE_DWELL_TIME = 20 * 1000;

    /**
     * Public and mutable: RoundGeofence.hasLocation reads it to choose its margin, and
     * getStoreString saves it as "lastType".
     */
    public int haveTriggerType = PUSH_GEOFENCE_TRIGGER_NONE;
    public int haveTriggerTime = 0;
    // creating time
    protected Date mCreateDate;
    protected String mId;
    /**
     * Milliseconds, because isValid compares it with a difference of Date.getTime values.
     */
    protected long mExpirationDuration;

    // enter, exit or both
    protected int mTransitionType;

    protected int mFreqency;

    protected String mExtra;

    public static final class Builder {
        private String mId;
        /**
         * The defaults of 0 for expiration, transition type and frequency all fail build, so those
         * setters are required. Radius and extra are never checked.
         */
        private long mExpirationDuration = 0;
        private PushLocation mOrigin;
        private int mTransitionType = 0;
        private double mRadius = 0;
        private int mFreqency = 0;
        private String mExtra = "";

        public Builder() {
        }

        public Builder setExtra(String extra)
        {
            mExtra = extra;
            return this;
        }

        public Builder setFrequency(int frequency)
        {
            mFreqency = frequency;
            return this;
        }

        public Builder setExpirationDuration(long duration) {
            mExpirationDuration = duration;
            return this;
        }

        public Builder setOriginLocation(double latitude, double longitude) {
            mOrigin = new PushLocation(latitude, longitude);
            return this;
        }

        public Builder setTransitionType(int transitionType) {
            mTransitionType = transitionType;
            return this;
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setRadius(double radius) {
            mRadius = radius;
            return this;
        }

        /**
         * Checks run in the order id, origin, expiration, transition type, frequency, and the
         * first failure throws IllegalArgumentException. Example: setId("a"), setOriginLocation(1,
         * 2), setExpirationDuration(-1), setTransitionType(PUSH_GEOFENCE_TRIGGER_BOTH) and
         * setFrequency(PUSH_GEOFENCE_TRIGGER_FREQUENCY_ONCE) all pass.
         */
        public PushGeofence build() {
            if (StrUtil.isEmpty(mId)) {
                throw new IllegalArgumentException("PushGeofence id not set.");
            }

            if (mOrigin == null) {
                throw new IllegalArgumentException("PushGeofence origin is not set.");
            }

            // The duration must be positive or exactly PUSH_GEOFNCE_NEVER_EXPIRA; the default 0 is
            // rejected.
            if (mExpirationDuration <= 0 && mExpirationDuration != PUSH_GEOFNCE_NEVER_EXPIRA) {
                throw new IllegalArgumentException(
                        "PushGeofence Expiration duration not set or is illeagal.");
            }

            if (mTransitionType < PUSH_GEOFENCE_TRIGGER_ENTER
                    || mTransitionType > PUSH_GEOFENCE_TRIGGER_BOTH) {
                throw new IllegalArgumentException(
                        "PushGeofence transitionType is not set or is illeagal.");
            }

            if (mFreqency > PUSH_GEOFENCE_TRIGGER_FREQUENCY_COUNT ||
                    mFreqency < PUSH_GEOFENCE_TRIGGER_FREQUENCY_NONE)
            {
                throw new IllegalArgumentException(
                        "PushGeofence trigger frequency is not set or is illeagal.");
            }

            return new RoundGeofence(mOrigin, mRadius, mId, mExpirationDuration, mTransitionType, mFreqency, mExtra);

        }


    }

    public abstract String getId();

    public abstract String getStoreString();

    public abstract PushGeofence initWithStroeInfo(String id, String storeString);

    public abstract boolean hasLocation(PushLocation pushLocation);

    public abstract Bundle toGeofenceBundle();

    public abstract double distanceToOrigin(PushLocation pushLocation);

    public abstract boolean isSameFence(PushGeofence geofence);

    /**
     * A BOTH fence matches any requested type, so it answers true for ENTER and EXIT. An ENTER
     * fence answers false for EXIT and for BOTH.
     */
    public boolean containsType(int transitionType) {
        // trigger type both for enter and exit
        if (transitionType == mTransitionType
                || mTransitionType == PushGeofence.PUSH_GEOFENCE_TRIGGER_BOTH) {
            return true;
        }
        return false;
    }

    /**
     *  checking the expiration time for this fence
     */
    public boolean isValid(Date date) {
        if (mExpirationDuration == PUSH_GEOFNCE_NEVER_EXPIRA) {
            return true;
        } else if (date.getTime() - mCreateDate.getTime() >= mExpirationDuration){
            return false;
        }

        return true;
    }

    public int getFrequency()
    {
        return mFreqency;
    }

    public String getExtra()
    {
        return mExtra;
    }

    public int getTransionType() {
        return mTransitionType;
    }

    public void setTransionType(int transitionType) {
        this.mTransitionType = transitionType;
    }

    public abstract double getRadius();
}
