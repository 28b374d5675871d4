/*
 * Base Android service that takes geofence commands from a bound client over a Messenger, keeps
 * fences in PushGeofencePreference under keys built by StrUtil.codeKey(id, package), and reports
 * status codes back to that client. IncomingHandler dispatches each message: START records the
 * reply Messenger, ADD buffers fences until a whole batch has arrived, REMOVE deletes one fence,
 * and REMOVE_ALL goes to the subclass. When a batch completes, addGeofence persists every fence,
 * then deletes stored fences the batch did not contain. Subclasses detect transitions and call
 * geofenceTriggered or the location senders.
 */
package com.pelvavia.android.location.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushStatusCodes;
import com.pelvavia.android.location.PushGeofencePreference;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Base class for geolocation services
 *
 */
public abstract class GeoLocationService extends Service {

    /**
     * Per-package cap checked in persistGeofence with a strict greater-than against the stored
     * count, so a stored count of 50 still admits another fence and 51 rejects it.
     */
    public static final int PUSH_GEOFENCE_MAX_AMOUNT = 50;

    /**
     * onBind returns this Messenger's binder, so it must be assigned before any client binds.
     */
    protected Messenger mMessenger;
    /**
     * Set only by a START message; every status reply goes through it.
     */
    protected Messenger mClient;
    /**
     * In-memory view of stored fences keyed by codeKey(id, package); it is replaced wholesale from
     * the store after each batch.
     */
    protected HashMap<String, PushGeofence> mServiceHashMap = new HashMap<String, PushGeofence>();
    /**
     * Parallel to mPackageNameList: index i of one pairs with index i of the other, and both are
     * cleared together.
     */
    protected List<PushGeofence> mWebGeofencesList = new ArrayList<PushGeofence>();
    protected List<String> mPackageNameList = new ArrayList<String>();
    /**
     * Stored keys missing from the current batch; filled and emptied within one completed
     * addGeofence call.
     */
    protected List<String> mRemovedGeofencesList = new ArrayList<String>();
    /**
     * Expected batch size, taken from the most recent ADD message; being static, it is shared by
     * all instances of the service.
     */
    protected static int mNewGeofenceCount = 0;

    protected static class IncomingHandler extends Handler {

        GeoLocationService mService;

        public IncomingHandler(GeoLocationService service) {
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PushLocationManager.MESSAGE_WHAT_START:
                    // obj must hold a Messenger or the cast throws.
                    mService.mClient = (Messenger) msg.obj;
                    break;
                case PushLocationManager.MESSAGE_WHAT_ADD:
                    // One Bundle carries the fence fields, the owning package and the batch count.
                    PushGeofence geofence = new RoundGeofence(msg.getData());
                    String packageNameString = msg.getData().getString("packageName");
                    // Overwritten on every ADD, so the batch threshold is whatever the latest
                    // message says.
                    mNewGeofenceCount = msg.getData().getInt("push-count");
                    mService.addGeofence(geofence, packageNameString);
                    break;
                case PushLocationManager.MESSAGE_WHAT_REMOVE:
                    String idString = msg.getData().getString("push-geofence-id");
                    String packageName = msg.getData().getString("packageName");
                    mService.removeGeofence(idString,packageName);
                    break;
                case PushLocationManager.MESSAGE_WHAT_REMOVE_ALL:
                    mService.removeAll();
                    break;
                default :
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        // Initialised before any handler message can run, since every store access goes through
        // this shared instance.
        PushGeofencePreference.instance().init(getApplicationContext());
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.info("com.pelvavia.android.service.geolocationservice", "onBind:" + this);
        return mMessenger.getBinder();
    }


    /**
     * Any send failure is caught and discarded, including mClient still being null before START,
     * so callers never learn whether a reply arrived.
     */
    protected void sendMessageToClient(int messageType, Bundle data) {
        Message message = new Message();
        message.what = messageType;
        message.setData(data);
        try {
            mClient.send(message);
        } catch (Exception e) {
        }
    }

    /**
     * Replies always carry the fence id under "push-geofence-id" and the code under
     * "push-status-code".
     */
    protected void sendMessageWithStatusCodeToClient(int messageType, String fenceId, int code) {
        Bundle data = new Bundle();
        data.putInt("push-status-code", code);
        data.putString("push-geofence-id", fenceId);
        sendMessageToClient(messageType, data);
    }

    /**
     * Broadcast the fence to the application if it listens to the given transition type
     * @param geofence
     * @param transitionType
     * @param packageName
     * @param location
     */
    protected void geofenceTriggered(PushGeofence geofence, int transitionType, String packageName,Location location) {
        // The broadcast is only delivered to receivers holding packageName + ".permission.PUSH";
        // location must be non-null because its coordinates are read.
        LogUtil.debug("com.pelvavia.android.service.geolocationservice", "get permission:" + packageName + "   and fence id:"+geofence.getId());
        if (geofence.containsType(transitionType)) {
            Intent intent = new Intent(PushManager.ACTION_LOCATION_GEOFENCE);
            intent.putExtra("push-geofence-trigger-type", transitionType);
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("long", location.getLongitude());
            intent.putExtra("push-geofence", geofence.toGeofenceBundle());
            sendBroadcast(intent, packageName + ".permission.PUSH");

            // If the frequency of fence is only once, disable it after its first trigger
            if (geofence.getFrequency() == PushGeofence.PUSH_GEOFENCE_TRIGGER_FREQUENCY_ONCE) {
                // Changes only the fence object passed in; nothing here writes that change back to
                // the store.
                geofence.setTransionType(PushGeofence.PUSH_GEOFENCE_TRIGGER_NONE);
            }
        }
    }

    protected void sendLocationToPushService(Location location) {
        Intent serviceIntent = new Intent(getApplicationContext(), PushService.class);
        // The action comes from PushConfig, so PushService receives the location under its
        // configured action.
        serviceIntent.setAction(PushConfig.instance().getServiceAction());
        serviceIntent.putExtra("push-location", location);

        getApplicationContext().startService(serviceIntent);
    }

    protected void sendLocationToApplication(Location location) {
        Intent locationIntent = new Intent(PushManager.ACTION_LOCATION);
        locationIntent.putExtra("push-location", location);

        // Delivery goes through CoreMsgIntentService to the configured notification intent service
        // path, not as a broadcast.
        CoreMsgIntentService.runIntentInService(getApplicationContext(), locationIntent, PushConfig.instance().getNotificationIntentServicePath());
    }

    /**
     * Drops the in-memory entry first, then checks the store, so a fence held only in memory is
     * still reported as GEOFENCE_NOT_EXIST.
     */
    protected void removeGeofence(String idString, String packageNameString) {
        String key = StrUtil.codeKey(idString, packageNameString);
        if (mServiceHashMap.containsKey(key)) {
            mServiceHashMap.remove(key);
        }
        String singleStoreInfo = PushGeofencePreference.instance().getPushGeofenceFromStore(key);
        if (StrUtil.isEmpty(singleStoreInfo)) {
            sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_REMOVE, idString, PushStatusCodes.GEOFENCE_NOT_EXIST);
            return;
        }
        PushGeofencePreference.instance().removeGeofenceFromStored(key);
        sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_REMOVE, idString, PushStatusCodes.SUCCESS);
    }

    /**
     * Returns true when geofence is null or the fence was stored; returns false after replying
     * TOO_MANY or SUCCESS for an identical stored fence. A newly stored fence gets no reply here.
     */
    protected boolean persistGeofence(PushGeofence geofence,String packageNameString) {
        if (geofence == null) {
            return true;
        }
        LogUtil.info("com.pelvavia.android.service.geolocationservice","begin to add fence:" + geofence+"  packageName:"+packageNameString);
        if (PushGeofencePreference.instance().getGeofenceCount(packageNameString) > PUSH_GEOFENCE_MAX_AMOUNT) {
            sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_ADD, geofence.getId(), PushStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);

            return false;
        }
        String key = StrUtil.codeKey(geofence.getId(), packageNameString);
        String singleStoreInfo = PushGeofencePreference.instance().getPushGeofenceFromStore(key);
        LogUtil.debug("com.pelvavia.android.service.geolocationservice",singleStoreInfo+ "  key:"+key);
        // For an existing key, a fence identical to the stored one is acknowledged and left as is,
        // while a changed fence falls through and overwrites the same key.
        if (!StrUtil.isEmpty(singleStoreInfo)) {
            PushGeofence fence = new RoundGeofence().initWithStroeInfo(geofence.getId(), singleStoreInfo);
            if (geofence.isSameFence(fence)) {
                LogUtil.info("com.pelvavia.android.service.geolocationservice","This fence:" + geofence +" is same as old, ignore it");
                sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_ADD, geofence.getId(), PushStatusCodes.SUCCESS);

                return false;
            }
        }
        PushGeofencePreference.instance().storeGeofence(geofence, packageNameString,key);

        return true;
    }

    protected void addGeofence(PushGeofence geofence,
            String packageNameString) {
        // Rejected input is not buffered, so it does not count toward the batch size and gets no
        // reply.
        if (geofence == null || StrUtil.isEmpty(packageNameString)) {
            return;
        }

        mWebGeofencesList.add(geofence);
        mPackageNameList.add(packageNameString);

        // Wait until all fences of this batch have arrived
        if (mWebGeofencesList.size() < mNewGeofenceCount) {
            return;
        }
        // Every fence is persisted before the reload below, so the store already includes this
        // batch when it is compared.
        for (int i = 0; i < mWebGeofencesList.size(); i++) {
            persistGeofence(mWebGeofencesList.get(i), mPackageNameList.get(i));
        }
        LogUtil.debug("com.pelvavia.android.service.geolocationservice","webgeofenceList:" + mWebGeofencesList.size() +" mNewGeofenceCount:"+mNewGeofenceCount);
        mServiceHashMap = PushGeofencePreference.instance().retriveData();
        Iterator<String> iterator = mServiceHashMap.keySet().iterator();

        // Checks every stored key against the batch, whatever package it belongs to; any key
        // without a match is queued for removal.
        while (iterator.hasNext()) {
            String idString = iterator.next();
            boolean isOnWeb = false;
            for (int i = 0; i < mWebGeofencesList.size(); i++) {
                String webGeofenceKey = StrUtil.codeKey(mWebGeofencesList.get(i).getId()
                    , mPackageNameList.get(i));
                if (idString.equals(webGeofenceKey)) {
                    isOnWeb = true;
                    break;
                }
            }
            if (!isOnWeb) {
                LogUtil.info("com.pelvavia.android.service.geolocationservice","fenceid:" + idString + "is deleted from web");
                mRemovedGeofencesList.add(idString);
            }
        }
        // Cleared before the removals run, so the next ADD begins a fresh batch.
        mWebGeofencesList.clear();
        mPackageNameList.clear();

        // Remove fences that are no longer on the web
        if (mRemovedGeofencesList.size() > 0) {
            for (int i = 0; i < mRemovedGeofencesList.size(); i++) {
                // Each key is decoded with packageNameString, the package of the ADD that
                // completed the batch, and removeGeofence sends a reply for each key.
                removeGeofence(StrUtil.decodeBefore(mRemovedGeofencesList.get(i), packageNameString), packageNameString);
            }
            mRemovedGeofencesList.clear();
        }
        // Reached only after a full batch, once persistence and removals are finished.
        onAllGeofencesReceived();
    }

    /**
     * The base version reloads the map from the store; subclasses may override it to act on the
     * refreshed set.
     */
    protected void onAllGeofencesReceived() {
        mServiceHashMap = PushGeofencePreference.instance()
                .retriveData();
        LogUtil.info("com.pelvavia.android.service.geolocationservice","All Geofence received, mfence:"
                + mServiceHashMap);
    }

    /**
     * Called by the handler for REMOVE_ALL; the subclass decides what clearing means.
     */
    protected abstract void removeAll();

}
