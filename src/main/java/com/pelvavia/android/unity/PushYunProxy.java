/*
 * Bridges push SDK events to a Unity game object: the notification service reports pushes and
 * registration tokens here, and each is passed on with UnityPlayer.UnitySendMessage to the object
 * named by setListenerName. Until that name is set, the latest push payload and token are held in
 * fields. They are flushed, push first, when the name arrives. The synchronized methods keep the
 * buffer-or-send check and the flush from interleaving.
 */
package com.pelvavia.android.unity;

import android.content.Context;

import com.pelvavia.android.PushManager;
import com.pelvavia.android.log.LogUtil;
import com.unity3d.player.UnityPlayer;

public class PushYunProxy {
    /**
     * Set by every constructor call as well as by instance(), so a later direct construction
     * replaces the shared object.
     */
    static PushYunProxy INSTANCE = null;
    Context context = null;
    String listenerName = null;
    /**
     * Holds only one pending payload, so a second push before a listener exists overwrites the
     * first.
     */
    String pushEventString = null;

    /**
     * Read by UnityNotificationHandService to decide whether the SDK's own notification is shown;
     * defaults to on.
     */
    private boolean mRing = true;
    private String mToken = null;
    private String mGeoLocationString = "";


    public PushYunProxy() {
        INSTANCE = this;
    }

    public static PushYunProxy instance() {
        if (INSTANCE == null) {
            INSTANCE = new PushYunProxy();
        }

        return INSTANCE;
    }

    public boolean getNotificationRing() {
        return mRing;
    }

    public void setNotificationRing(boolean enable) {
        mRing = enable;
    }

    public void getLatestLocation() {
        try {
            // Before a listener is named the location request is dropped rather than buffered, and
            // any exception from PushManager or Unity is swallowed.
            if(listenerName == null) {
                return;
            }

            mGeoLocationString = PushManager.getLatestLocation().toString();

            UnityPlayer.UnitySendMessage(listenerName,"onLocationReceived",mGeoLocationString);

        } catch (Exception e) {
        }
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public synchronized void setListenerName(String name) {
        listenerName = name;

        if(pushEventString != null) {
            UnityPlayer.UnitySendMessage(listenerName,"onPushNotificationsReceived", pushEventString);
            pushEventString = null;
        }

        if(mToken != null) {
            UnityPlayer.UnitySendMessage(listenerName,"onPushRegistered", mToken);
            mToken = null;
        }
    }

    public synchronized void onPushReceiveEvent(String eventString) {
        if(listenerName == null) {
            pushEventString = eventString;
            return;

        }

        UnityPlayer.UnitySendMessage(listenerName,"onPushNotificationsReceived", eventString);
    }

    public synchronized void onPushYunRegistered(String token){
        if (listenerName == null) {
            mToken = token;
            return;
        }

        UnityPlayer.UnitySendMessage(listenerName,
                "onPushRegistered", token);
    }

    public void onLocationReceived(String locationJsonString) {
        mGeoLocationString = locationJsonString;

        LogUtil.info("com.pelvavia.android.location", "PushProxy get location:" + mGeoLocationString);
    }

    public void registerTag(String tag) {
        PushManager.registerTag(tag);
    }

    public void unRegisterTag(String tag) {
        PushManager.unregisterTag(tag);
    }
}
