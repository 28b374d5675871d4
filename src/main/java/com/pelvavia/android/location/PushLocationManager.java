/*
 * Connects the app to PushLocationService over Android Messengers. Each public operation binds to
 * the service, and when the binding connects, init wraps the binder in mServiceMessenger and sends
 * MESSAGE_WHAT_START carrying this manager's own Messenger so replies come back to PushHandler.
 * Add, remove and remove-all requests then go out as Bundles through sendMessageToService. The
 * service's replies and location updates are routed by handleMessage to the three registered
 * listeners. mGeofenceHashMap holds fences added since the last replay; a connection through
 * mServiceConnection, made by start(), resends them and empties the map.
 */
package com.pelvavia.android.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.common.PushStatusCodes;
import com.pelvavia.android.http.NetworkStatus;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.service.PushLocationService;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterAssistant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PushLocationManager {
    public static int lOCATION_STATUS_SUCCESS = 0;
    public static int lOCATION_STATUS_ERROR = 1;
    public static int lOCATION_STATUS_OUT_OF_SERVICE = 2;
    /**
     * Message.what codes used in both directions: requests built by sendMessageToService and
     * replies dispatched in handleMessage share these values, so the service must use the same
     * numbers.
     */
    public final static int MESSAGE_WHAT_START = 701;
    public final static int MESSAGE_WHAT_STOP = 703;
    public final static int MESSAGE_WHAT_ADD = 704;
    public final static int MESSAGE_WHAT_REMOVE = 705;
    public final static int MESSAGE_WHAT_REMOVE_ALL = 706;
    public final static int MESSAGE_WHAT_LOCATION = 707;

    /**
     * Filled by the first init(Context); later calls return this same object and ignore the
     * context they pass.
     */
    private static PushLocationManager mInstance = null;
    /**
     * Static so the static sendMockLocation can reach it; it holds the application context and
     * stays null until init(Context) has run.
     */
    private static Context mContext;

    private OnLocationChangedListener mLocationChangedListener;
    private OnAddGeofenceListener mAddGeofenceListener;
    private OnRemoveGeofenceListener mRemoveGeofenceListener;

    public interface OnLocationChangedListener {
        public void onLocationChanged(Location location, String[] fenceIds, String[] distances);
    }

    public interface OnAddGeofenceListener {
        public void onGeofenceAdded(int status, String errorMessage);
    }

    public interface OnRemoveGeofenceListener {
        public void onGeofenceRemoved(int status, String errorMessage);
    }

    /**
     * Only start() and MESSAGE_WHAT_START retries bind with this connection. It is also the only
     * place the geofence cache is replayed.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PushLocationManager.this.init(className, binder);
            PushLocationManager.this.sendCacheGeofenceToService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.warn("com.pelvavia.android.geofence", className + "  is disconnected");
            // Until the next connection, stop() throws.
            mServiceMessenger = null;
        }
    };

    /**
     * Built by the no-argument Handler constructor, which ties it to the Looper of the thread
     * creating the manager, so init(Context) must run on a thread that has one and every reply is
     * handled on that thread.
     */
    private final PushHandler mHandler;
    private final Messenger mMessenger;
    /**
     * Target of every outgoing message; each init(name, binder) replaces it, so the most recent
     * connection decides where later messages, including stop(), are sent. sendMessageToService
     * dereferences it without a check.
     */
    private Messenger mServiceMessenger;

    /**
     * Keyed by id, so a repeated id keeps only its latest fence. addPushGeofence fills it,
     * removePushGeofence and removeAllGeofence prune it, and sendCacheGeofenceToService swaps in
     * an empty map.
     */
    private HashMap<String, PushGeofence> mGeofenceHashMap = new HashMap<String, PushGeofence>();

    private PushLocationManager(Context context) {
        LogUtil.info("com.pelvavia.android.pushlocationmanager", "init push location manager.");
        mContext = context;
        mHandler = new PushHandler(this);
        mMessenger = new Messenger(mHandler);
    }

    /**
     * Returns false in every case, so sendMockLocation always starts the service and the rebind
     * branches in handleMessage do not run.
     */
    public static boolean isGoogleServiceAvailable(Context context) {
        return false;
    }

    /**
     * Creates the instance on the first call, storing the application context rather than the
     * caller's context; every later call returns that instance.
     */
    public static PushLocationManager init(Context context) {
        if (mInstance == null) {
            mInstance = new PushLocationManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Hands the location to PushLocationService as the "location" Intent extra through
     * startService; it reads the static context, so init(Context) must have been called first.
     */
    public static void sendMockLocation (Location location)
    {
        if(!isGoogleServiceAvailable(mContext))
        {
            Intent startServiceIntent = new Intent(mContext.getApplicationContext(),
                    PushLocationService.class);
            startServiceIntent.putExtra("location", location);
            mContext.getApplicationContext().startService(startServiceIntent);
        }
    }

    /**
     * Refreshes fences from the web only when on Wi-Fi or when the cache is empty, and binds with
     * mServiceConnection at once without waiting for that request. A successful fetch with fences
     * leads to addPushGeofence and an empty one to removeAllGeofence. Any other ack code is
     * ignored. Each of those two calls opens its own binding.
     */
    public void start() throws NullPointerException {
        LogUtil.info("com.pelvavia.android.pushlocationmanager", "start push location manager.");
        if (NetworkStatus.isConnectedAsWifi(mContext) || mGeofenceHashMap.size() < 1) {
            PushManager.retrieveGeofenceFromWebInBackground(new RegisterAssistant.PushRequestCallBack(){

                @Override
                public void onFinishRequest(PushResponse pushResponse) {
                    if (pushResponse.getAckCode() == PushResponse.REQUEST_ACK_SUCCESS) {
                        if (PushManager.getGeofences().size() > 0) {
                            PushLocationManager.this.addPushGeofence(PushManager.getGeofences());
                        } else {
                            LogUtil.info("com.pelvavia.android.pushlocationmanager",
                                    "No fence on web, so remove all local geofence");
                            PushLocationManager.this.removeAllGeofence();
                        }
                    }
                }
            });
        }
        connectService(new Intent(mContext, getAvailableService()), mServiceConnection);
    }

    /**
     * Only sends MESSAGE_WHAT_STOP; it neither unbinds nor clears the cache, and it needs a
     * messenger set by an earlier connection.
     */
    public void stop() throws NullPointerException {
        LogUtil.info("com.pelvavia.android.pushlocationmanager", "stop push location manager.");
        if (mServiceMessenger == null) {
            throw new NullPointerException("The service has not start");
        }
        sendMessageToService(MESSAGE_WHAT_STOP, null, null);
    }

    /**
     * Binds with a fresh ServiceConnection on each call. On connect it sends MESSAGE_WHAT_START,
     * then one MESSAGE_WHAT_ADD per list entry, each with push-count equal to the list size. For
     * example, two fences with the same id produce two ADD messages with push-count 2 but leave
     * one cache entry. An empty list sends only the START message.
     */
    public void addPushGeofence(final List<PushGeofence> geofences) {
        connectService(new Intent(mContext, getAvailableService()), new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mAddGeofenceListener != null) {
                    // A disconnect is reported as GEOFENCE_NOT_AVAILABLE with no message.
                    mAddGeofenceListener.onGeofenceAdded(PushStatusCodes.GEOFENCE_NOT_AVAILABLE,
                            null);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // init comes first so mServiceMessenger is set and the service has the reply
                // Messenger before any fence arrives.
                PushLocationManager.this.init(name, service);
                for (int i = 0; i < geofences.size(); i++) {
                    PushGeofence geofence = geofences.get(i);
                    // Also cached so the next start() connection resends it.
                    mGeofenceHashMap.put(geofence.getId(), geofence);
                    if (mServiceMessenger != null) {
                        Bundle dataBundle = geofence.toGeofenceBundle();
                        dataBundle.putString("packageName", mContext.getApplicationContext()
                                .getPackageName());
                        dataBundle.putInt("push-count", geofences.size());
                        PushLocationManager.this.sendMessageToService(MESSAGE_WHAT_ADD, null,
                                dataBundle);
                    }
                }
            }

        });
    }

    /**
     * Replaces any earlier listener. This listener also receives bind failures and failed start
     * replies, not only add results.
     */
    public void registerOnAddGeofenceListener(OnAddGeofenceListener listener) {
        mAddGeofenceListener = listener;
    }

    /**
     * Like add and remove-all, this connection calls init, so the service knows where to answer.
     * Removed fences also leave the cache that a start connection replays.
     */
    public void removePushGeofence(final List<String> geofenceIds) {
        connectService(new Intent(mContext, getAvailableService()), new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mRemoveGeofenceListener != null) {
                    mRemoveGeofenceListener.onGeofenceRemoved(
                            PushStatusCodes.GEOFENCE_NOT_AVAILABLE, null);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PushLocationManager.this.init(name, service);
                Bundle bundle = new Bundle();
                // One MESSAGE_WHAT_REMOVE per id, and the matching cache entry is dropped whether
                // or not the send succeeds; an empty list sends only MESSAGE_WHAT_START.
                for (int i = 0; i < geofenceIds.size(); i++) {
                    bundle.putString("push-geofence-id", geofenceIds.get(i));
                    mGeofenceHashMap.remove(geofenceIds.get(i));
                    bundle.putString("packageName", mContext.getApplicationContext()
                            .getPackageName());
                    PushLocationManager.this.sendMessageToService(MESSAGE_WHAT_REMOVE, null, bundle);
                }
            }
        });
    }

    /**
     * The cache is cleared before the message goes out and stays cleared even if the send fails
     * with a RemoteException.
     */
    public void removeAllGeofence() {
        connectService(new Intent(mContext, getAvailableService()), new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mRemoveGeofenceListener != null) {
                    mRemoveGeofenceListener.onGeofenceRemoved(
                            PushStatusCodes.GEOFENCE_NOT_AVAILABLE, null);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PushLocationManager.this.init(name, service);
                mGeofenceHashMap.clear();
                PushLocationManager.this.sendMessageToService(MESSAGE_WHAT_REMOVE_ALL, null, null);
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null silences remove callbacks, since each use is
     * null-checked.
     */
    public void registerOnRemoveGeofenceListener(OnRemoveGeofenceListener listener) {
        mRemoveGeofenceListener = listener;
    }

    /**
     * Replaces any earlier listener; with null, location updates are only logged.
     */
    public void registerOnLocationChangedListener(OnLocationChangedListener listener) {
        mLocationChangedListener = listener;
    }

    private void init(ComponentName className, IBinder binder) {
        LogUtil.info("com.pelvavia.android.service.geolocationservice", "succefully bind service:" + className
                + " binder:" + binder);
        mServiceMessenger = new Messenger(binder);
        sendMessageToService(MESSAGE_WHAT_START, mMessenger, null);
    }

    /**
     * Only starts the bind; success arrives later through the connection's onServiceConnected, so
     * callers put their work there. BIND_AUTO_CREATE creates the service if it is not already
     * running.
     */
    private void connectService(Intent intent, ServiceConnection serviceConnection) {
        LogUtil.info("com.pelvavia.android.pushlocationmanager", "connectService");

        // A false return means the service could not be bound. It is reported to the add listener
        // as LOCATION_SERVICE_IS_NOT_AVAILABLE whichever operation asked for the bind.
        boolean serviceEnable = mContext.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        if (!serviceEnable) {
            LogUtil.warn(
                    "com.pelvavia.android.pushlocationmanager",
                    "Service is not available, mContext:" + mContext
                            + "  mServiceConnection:" + mServiceConnection
                            + "  . please ensure that the manifest file is be configred correctly.");
            if (mAddGeofenceListener != null) {
                mAddGeofenceListener.onGeofenceAdded(PushStatusCodes.LOCATION_SERVICE_IS_NOT_AVAILABLE,
                        null);
            }
            return;
        }

    }

    private Class<?> getAvailableService()
    {
        return PushLocationService.class;
    }

    /**
     * Forwards each message the service sends back to the manager's private handleMessage, on the
     * Handler's thread.
     */
    private static class PushHandler extends Handler{
        PushLocationManager mLocationManager;
        public PushHandler(PushLocationManager manager)
        {
            super();
            mLocationManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.info("com.pelvavia.android.pushlocationmanager", "Get message:" + msg);
            mLocationManager.handleMessage(msg);
        }
    }

    private void handleMessage(Message message) {
        if (null == message) {
            return;
        }
        // Message.getData creates an empty Bundle when none was set, so absent keys read as their
        // defaults here.
        Bundle data = message.getData();
        // A missing status defaults to ERROR, which the MESSAGE_WHAT_START case treats as failure.
        int statusCode = data.getInt("push-status-code", PushStatusCodes.ERROR);
        String fenceId = data.getString("push-geofence-id");
        switch (message.what) {
        case MESSAGE_WHAT_START:
            // A failed start is surfaced as LOCATION_SERVICE_IS_NOT_AVAILABLE to the add listener.
            // The retry branch below never runs while isGoogleServiceAvailable returns false.
            if (statusCode == PushStatusCodes.ERROR
                    && !isGoogleServiceAvailable(mContext)
                    && mAddGeofenceListener != null) {
                mAddGeofenceListener.onGeofenceAdded(PushStatusCodes.LOCATION_SERVICE_IS_NOT_AVAILABLE, null);
            } else if(statusCode == PushStatusCodes.ERROR
                    && isGoogleServiceAvailable(mContext))
            {
                Intent intent = new Intent(mContext, PushLocationService.class);
                connectService(intent, mServiceConnection);
            }
            break;
        // STOP replies are accepted but produce no callback.
        case MESSAGE_WHAT_STOP:
            break;
        case MESSAGE_WHAT_ADD:
            // One callback per MESSAGE_WHAT_ADD reply, with the id of the fence it refers to.
            if (mAddGeofenceListener != null) {
                // The fence id is passed in the listener's errorMessage argument.
                mAddGeofenceListener.onGeofenceAdded(statusCode, fenceId);
            }

            // As in the START case, this rebind needs isGoogleServiceAvailable to return true.
            if(statusCode != PushStatusCodes.SUCCESS && isGoogleServiceAvailable(mContext))
            {
                Intent intent = new Intent(mContext, PushLocationService.class);
                connectService(intent, mServiceConnection);
            }
            break;
        case MESSAGE_WHAT_REMOVE:
            if (mRemoveGeofenceListener != null) {
                mRemoveGeofenceListener.onGeofenceRemoved(statusCode, fenceId);
            }
            break;
        // Remove and remove-all replies reach the same listener method, so the callback alone does
        // not show which request produced it.
        case MESSAGE_WHAT_REMOVE_ALL:
            if (mRemoveGeofenceListener != null) {
                mRemoveGeofenceListener.onGeofenceRemoved(statusCode, fenceId);
            }
            break;
        // Both strings must be present. split turns "a,b" into {"a","b"} and "12.5,40" into
        // {"12.5","40"}, and an empty string gives one element holding "". The arrays are passed
        // on as split, with no check that their lengths match.
        case MESSAGE_WHAT_LOCATION:
            Location location = data.getParcelable("location");
            String fenceIdsString = data.getString("push-geofence-id");
            String distancesString = data.getString("distance");
            String[] fenceIds = fenceIdsString.split(",");
            String[] distances = distancesString.split(",");
            if (mLocationChangedListener != null) {
                LogUtil.debug("com.pelvavia.android.geofence", mLocationChangedListener.toString());
                mLocationChangedListener.onLocationChanged(location, fenceIds, distances);
            }
            else
            {
                LogUtil.debug("com.pelvavia.android.geofence", "mLocationChangedListener == null");
            }
            break;
        default:
            break;
        }
    }

    /**
     * A RemoteException is logged and dropped, so a failed send shows up only as a missing reply.
     * mServiceMessenger must already be set by init.
     */
    private void sendMessageToService(int what, Object object, Bundle data) {
        Message message = new Message();
        message.what = what;
        if (object != null) {
            message.obj = object;
        }
        if (data != null) {
            message.setData(data);
        }
        try {
            mServiceMessenger.send(message);
        } catch (RemoteException e) {
            LogUtil.error("com.pelvavia.android.service.geolocationservice", "can not send message to location service, data:" + data, e);
        }
    }

    /**
     * Each replayed fence carries push-count equal to the cache size; for example, three cached
     * fences give three ADD messages, each with push-count 3. The map is then replaced, so a
     * cached fence is replayed by one connection only, and removals made afterwards no longer find
     * it.
     */
    private void sendCacheGeofenceToService() {
        Iterator<String> iterator = mGeofenceHashMap.keySet().iterator();

        while (iterator.hasNext()) {
            PushGeofence geofence = mGeofenceHashMap.get(iterator.next());
            Bundle dataBundle = geofence.toGeofenceBundle();
            dataBundle.putString("packageName", mContext.getApplicationContext().getPackageName());
            dataBundle.putInt("push-count", mGeofenceHashMap.size());
            sendMessageToService(MESSAGE_WHAT_ADD, null, dataBundle);
        }
        mGeofenceHashMap = new HashMap<String, PushGeofence>();
    }
}
