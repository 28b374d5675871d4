/*
 * Receives push SDK callbacks and forwards them to the Unity bridge: delivered messages become
 * JSON strings for PushYunProxy.onPushReceiveEvent, and registration ids go to
 * onPushYunRegistered.
 */
package com.pelvavia.android.unity;

import android.content.Context;

import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.NotificationIntentService;

import java.util.HashMap;

import org.json.JSONObject;

public class UnityNotificationHandService extends NotificationIntentService {

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessageDelivered(Context context,
            HashMap<String, String> map) {
        // The superclass notification is shown only when the game has left ringing on; the payload
        // is forwarded to Unity either way.
        if (PushYunProxy.instance().getNotificationRing()) {
            super.onMessageDelivered(context, map);
        }
        LogUtil.debug("com.pelvavia.android.unity",
                "UnityNotificationHandService Notification " + map.toString());

        try {
            // new JSONObject(map) turns each string entry into a JSON field, so a map {title=Hi}
            // arrives in Unity as {"title":"Hi"}; failures are logged, not rethrown.
            PushYunProxy.instance().onPushReceiveEvent(new JSONObject(map).toString());
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.unity", "UnityNotificationHandService Error ", e);
        }
    }

    @Override
    protected void onRegistered(Context context, String regId,
            String service) {
        super.onRegistered(context, regId, service);
        LogUtil.debug("com.pelvavia.android.unity", "UnityNotificationHandService Register with service "
                + service + "***** onRegistered *****" + regId);

        try {
            PushYunProxy.instance().onPushYunRegistered(regId);
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.unity",
                    "UnityNotificationHandService onRegistered:" + regId, e);
        }

    }

}
