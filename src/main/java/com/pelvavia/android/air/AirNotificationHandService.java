/*
 * Receives push callbacks from the CoreMsgIntentService base class and passes each delivered
 * message on to the ActionScript side. The message map is turned into JSON and sent as a status
 * event through the shared C2DMExtension.context. Registration is only logged. Errors and geofence
 * triggers are ignored.
 */
package com.pelvavia.android.air;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.pelvavia.android.air.nativeExtensions.C2DMExtension;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.service.CoreMsgIntentService;

import java.util.HashMap;

import org.json.JSONObject;

public class AirNotificationHandService extends CoreMsgIntentService {
    final private static String TAG = "AirNotificationHandService";

    @Override
    protected void onError(Context context, String error) {
    }

    @Override
    protected void onRegistered(Context context, String regId, String service) {
        Log.d(TAG, "Register " + service + "***** onRegistered *****" + regId);
    }

    @Override
    protected void onMessageDelivered(Context context, HashMap<String, String> message) {
        Log.e(TAG, "Notification "+ message.toString());
        // Any failure while building the JSON or dispatching it is only logged, so a bad message
        // never escapes the service callback.
        try {
            // JSONObject(Map) makes each key/value pair a field, so the ActionScript listener gets
            // a flat object keyed exactly like the message map.
            JSONObject jsonObject = new JSONObject(message);
            FREContext fre = C2DMExtension.context;
            // When no extension context is set, the message is dropped with no event and is
            // neither queued nor retried.
            if(fre != null){
                fre.dispatchStatusEventAsync("COMING_FROM_NOTIFICATION", jsonObject.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error " + e.toString());
        }
    }

    @Override
    protected void onGeofenceTrigger(PushGeofence geofence, int type, double latitude, double longitude) {

    }
}
