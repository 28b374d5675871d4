/*
 * Integer result codes for push operations: 0 and 1 for general success or error, 100 for the
 * location service, and the 1000 range for geofence failures.
 */
package com.pelvavia.android.common;

public class PushStatusCodes {
    public static final int SUCCESS = 0;

    public static final int ERROR = 1;

    /** Location service is not available */
    public static final int LOCATION_SERVICE_IS_NOT_AVAILABLE = 100;

    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    public static final int GEOFENCE_NOT_EXIST = 1004;
}
