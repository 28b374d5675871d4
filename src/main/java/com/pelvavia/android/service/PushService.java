/*
 * Keeps a long-running background push connection alive using two HandlerThreads: one runs message
 * polling and the other runs heartbeats and periodic location uploads. Every start command,
 * whether from the app, the five-minute wake-up alarm or the connectivity receiver, runs
 * execStartCommand under a partial wake lock. execStartCommand stores app, token and location
 * data, then posts either a heartbeat or a polling message. Messages fetched by polling reach
 * NotificationReceived, which drops duplicates by nid and rebroadcasts each message to the owning
 * app under that app's push permission. onCreate must build the threads and handlers before any
 * start command uses them, and release tears all of it down.
 */
package com.pelvavia.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.http.NetworkStatus;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.NetPollingManager;
import com.pelvavia.android.xgcm.XgcmManager;
import com.pelvavia.android.xgcm.XgcmPreference;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * If you want to transfer some configuration information from Activity to
 * PushService, use Intent's extras to transfer.
 *
 */
public class PushService extends Service {
    /**
     * All six are created in onCreate and nulled by release; execStartCommand uses the handlers
     * directly, so start commands rely on onCreate having run.
     */
    private Looper mPollingLooper;
    private Looper mHeartbeatLooper;
    private HandlerThread polling;
    private HandlerThread heartbeat;
    private PollingHandler mPollingHandler;
    private HeartbeatHandler mHeartbeatHandler;

    /**
     * Each handler acts only on its own code: polling on 1, heartbeat on 3.
     */
    private static final int MSG_WHAT_POLLING = 1;
    private static final int MSG_WHAT_HEARTBEAT = 3;

    // Keys for intent extra data
    public static final String ACTION_EXTRA_KEY_KEEP_ALIVE = "keep-alive";
    public static final String ACTION_EXTRA_DATA_FROM_CACHE = "rollback-from-latest-cache";

    /**
     * Set only on intents from the repeating alarm; it is what lets a heartbeat count toward the
     * hourly location upload.
     */
    public static final String ACTION_EXTRA_SEND_LOCATION = "send-location";
    /**
     * Carries a Location object that execStartCommand stores in preferences.
     */
    public static final String ACTION_EXTRA_LOCATION = "push-location";
    // 1 hour
    public static final int LOCATION_UPDATE_INTERVAL = 1 * 60 * 60 * 1000;

    /**
     * handleMessage catches every Throwable from processMessage, so a failing message is logged
     * and the looper thread keeps running.
     */
    private static class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                processMessage(msg);
            } catch (Throwable e) {
                LogUtil.error(
                        "com.pelvavia.android.unhandled",
                        "Run into error to process the Handler message: " + msg,
                        e);
            }
        }

        public void processMessage(Message msg) {
            LogUtil.debug("com.pelvavia.android.push.pushservice", "ServiceHandler processMessage");
        }
    }

    private static final class PollingHandler extends ServiceHandler {
        public PollingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void processMessage(Message msg) {
            LogUtil.debug("com.pelvavia.android.push.pushservice", "Received PollingHandler request: " + msg);
            if (msg == null) {
                return;
            }
            // Polling messages are silently dropped unless the configuration reports a TPS
            // service.
            if (!PushConfig.instance().isTPSService()) {
                return;
            }
            switch (msg.what) {
            case MSG_WHAT_POLLING:
                // Both checks stop a repeated start command from opening a second poll while the
                // network is down or a poll is already running.
                if (XgcmManager.instance().isNetworkOn()
                        && !XgcmManager.instance().isPolling()) {
                    XgcmManager.instance().pollMessage();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Serves both as the alarm period and as the step added to the location counter on each
     * send-location heartbeat.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 5; // milliseconds
    private static final class HeartbeatHandler extends ServiceHandler {
        /**
         * Lives in the handler object, so the count restarts from zero whenever onCreate builds a
         * new handler.
         */
        private int timeSinceLocationSent = 0;

        public HeartbeatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void processMessage(Message msg) {
            LogUtil.debug("com.pelvavia.android.push.pushservice", "Received HeartbeatHandler request with message:" + msg);
            if (msg == null) {
                return;
            }
            switch (msg.what) {
            case MSG_WHAT_HEARTBEAT:
                XgcmManager.instance().heartbeatMessage();

                Bundle extras = msg.getData();
                // With 5-minute steps and a 1-hour threshold, the counter reaches 3,600,000 on the
                // 12th alarm heartbeat; it then resets and an upload is attempted.
                if (extras.containsKey(ACTION_EXTRA_SEND_LOCATION)) {
                    timeSinceLocationSent += KEEP_ALIVE_INTERVAL;
                    if (timeSinceLocationSent >= LOCATION_UPDATE_INTERVAL) {
                        timeSinceLocationSent = 0;
                        LogUtil.debug("com.pelvavia.android.location", "Begin to send location.");
                        JSONArray locations = XgcmPreference.instance().getLocations();
                        // The counter is reset even when there are no stored locations, so an
                        // empty check waits another full hour.
                        if (locations.length() > 0) {
                            XgcmManager.sendLocationsToServer(XgcmPreference.instance().getToken(),
                                    XgcmManager.instance().getLocationParams().toString());
                        } else {
                            LogUtil.debug("com.pelvavia.android.location", "No location changed records.");
                        }
                    }
                }

                // Package-removal requests travel in the same heartbeat message and are handled
                // after the location step.
                if (extras.containsKey("removed-package-name")) {
                    LogUtil.debug("com.pelvavia.android.push.pushservice", "Receive removed package request");
                    String pkgName = extras.getString("removed-package-name");
                    XgcmManager.instance().handleRemovePackage(pkgName);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Runs on the main thread through the application context, and catches everything so a broken
     * network query cannot crash the app.
     */
    private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String networkTypeNameString = NetworkStatus.typeName(context);
                if (NetworkStatus.isConnected(context)) {
                    LogUtil.debug("com.pelvavia.android.push.pushservice",
                            "Network is connected. State is: " + networkTypeNameString);
                    XgcmManager.instance().networkOn(); // Set network status to connected
                    // Reconnect to the network, starting polling again
                    if (!XgcmManager.instance().isPolling()) {
                        Intent i = new Intent(context, PushService.class);
                        i.setAction(PushConfig.instance().getServiceAction());
                        i.putExtra(ACTION_EXTRA_KEY_KEEP_ALIVE, true); // Indicate to start polling
                        startService(i);
                    }
                    // Error logs are sent only over Wi-Fi.
                    if (networkTypeNameString.equals("WIFI")) {
                        LogUtil.sendErrorLogToServer();
                    }
                } else {
                    LogUtil.debug("com.pelvavia.android.push.pushservice",
                            "Network is disconnected.");
                    // Marking the network off first keeps the polling handler from starting a new
                    // poll while the connection closes.
                    XgcmManager.instance().networkOff();
                    XgcmManager.instance().closePollingConnection();
                }
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.push.pushservice", e);
            }
        }
    };

    /**
     * Both the set and the cancel path build an identical intent with request code 0, so the
     * cancel matches the PendingIntent the alarm was set with.
     */
    private void scheduleHeartbeatAlarm(Boolean enabled) {
        Intent i = new Intent(getApplicationContext(), PushService.class);
        i.setAction(PushConfig.instance().getServiceAction());
        i.putExtra(ACTION_EXTRA_KEY_KEEP_ALIVE, true);
        i.putExtra(ACTION_EXTRA_SEND_LOCATION, true);
        PendingIntent pi = PendingIntent.getService(
                getApplicationContext(),
                0,
                i,
                0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first wake-up comes one interval after scheduling, then every five minutes, waking
        // the device if needed.
        if (enabled) {
            // Wake up the device to fire
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL,
                    KEEP_ALIVE_INTERVAL, pi); // Millisecond frequency
        } else {
            alarmMgr.cancel(pi); // Cancel alarm
        }
    }

    /**
     * Messages in "msgs" are handled from the last index down to 0; entries without "content" or
     * "appKey" are skipped. Returns true once the array is processed or the message is null, and
     * false when "msgs" is absent or parsing fails.
     */
    private final class NotificationReceived implements NetPollingManager.NotificationListener {
        @Override
        public boolean receiveMessage(JSONObject a2dmMsg) {
            if (a2dmMsg == null) {
                return true;
            }
            try {
                LogUtil.debug("com.pelvavia.android.push.pushservice", "New notification received: " + a2dmMsg.toString(2));
                try {
                    if (a2dmMsg.has("msgs")) {
                        JSONArray msgs = a2dmMsg.getJSONArray("msgs");

                        int msgCount = msgs.length();
                        while (msgCount > 0) {
                            // A fresh intent per entry keeps extras from one message out of the
                            // next broadcast.
                            Intent intent = new Intent(PushManager.ACTION_MESSAGE_RECEIVED);

                            JSONObject msgObj = msgs.getJSONObject(msgCount - 1);
                            if (msgObj.has("content")) {
                                JSONObject msg = msgObj.getJSONObject("content");

                                if (!msgObj.has("appKey")) {
                                    LogUtil.warn("com.pelvavia.android.push.pushservice", "Get message without appkey");
                                    // continue skips the shared decrement at the loop's end, so it
                                    // must lower msgCount itself or the loop would never end.
                                    msgCount -= 1;
                                    continue;
                                }
                                String appKey = msgObj.getString("appKey");

                                String packageName = XgcmPreference.instance().getPackageName(appKey);
                                LogUtil.warn("com.pelvavia.android.push.pushservice", "Permission: " + packageName);
                                // Short-circuit evaluation means isValidMessage, which also
                                // records the nid, runs only when the appKey maps to a known
                                // package.
                                if (packageName == null || !isValidMessage(msg)) {
                                    LogUtil.warn("com.pelvavia.android.push.pushservice",
                                            "no such permission of appkey:" + appKey + " in Preference or receive a repeat message: " + msg.optString("com_pushyun_nid"));
                                } else {
                                    Iterator<String> it = msg.keys();
                                    String key = null;
                                    while (it.hasNext()) {
                                        key = it.next();
                                        intent.putExtra(key, msg.getString(key));
                                    }
                                    // FLAG_INCLUDE_STOPPED_PACKAGES only exists from Honeycomb
                                    // MR1; it lets the broadcast reach an app that is in the
                                    // stopped state.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                    // Only receivers holding the package's ".permission.PUSH"
                                    // permission get the message.
                                    PushService.this.sendBroadcast(intent, packageName
                                            + ".permission.PUSH");
                                }
                            }
                            msgCount -= 1;
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
                    return false;
                }
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.unhandled", e);
                return false;
            }
            return false;
        }
    }

    /**
     * Returns true only for a message whose nid has not been seen, and records that nid as a side
     * effect; a message without "com_pushyun_nid" is always rejected.
     */
    private boolean isValidMessage(JSONObject msg) {
        LogUtil.debug("com.pelvavia.android.push.pushservice", "begin to test the message is valid or not");
        if (msg.has("com_pushyun_nid")) {
            try {
                String nid = msg.getString("com_pushyun_nid");
                String nidString = XgcmPreference.instance().getMsgNids();

                // Matching "&nid&" keeps one nid from matching inside a longer one, and requires
                // the stored list to keep '&' on both sides of every nid.
                if (nidString.contains("&" + nid + "&")) {
                    LogUtil.info("com.pelvavia.android.push.pushservice", "the message nid:" + nid + " is duplicated");
                    return false;
                } else {
                    LogUtil.info("com.pelvavia.android.push.pushservice", "It's new message, put new message nid: " + nid + " to list");
                    // Past 100 characters the oldest nid is dropped: "&12&34&" becomes "&34&"
                    // because indexOf("&", 2) finds the delimiter after the first nid.
                    if (nidString.length() > 100) {
                        int newStart = nidString.indexOf("&", 2);
                        nidString = nidString.substring(newStart);
                    }
                    nidString += nid + "&";
                    XgcmPreference.instance().updateMsgNids(nidString);
                    return true;
                }
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.push.pushservice",
                        "JSONException occured in isValidMessage(), the message is: " + msg,
                        e);
                return false;
            }
        }
        return false;
    }

    /**
     * Installed on both HandlerThreads; a thread dying this way tears down everything and stops
     * the service.
     */
    private final Thread.UncaughtExceptionHandler mThreadException = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            LogUtil.error("com.pelvavia.android.push.pushservice", "Thread " + thread.getName() + " stoped with exception", ex);
            release();
            PushService.this.stopSelf();
        }
    };

    @Override
    public void onCreate() {
        // 创建Polling Handler
        polling = new HandlerThread(THREAD_POLLING, 9);
        // The handler is set before start so it already covers the new thread.
        polling.setUncaughtExceptionHandler(mThreadException);
        polling.start();
        // Get the polling thread looper so we can use it with our handler
        mPollingLooper = polling.getLooper();
        mPollingHandler = new PollingHandler(mPollingLooper);

        // 创建Heartbeat Handler
        heartbeat = new HandlerThread(THREAD_HEARTBEAT, 9);
        heartbeat.setUncaughtExceptionHandler(mThreadException);
        heartbeat.start();
        mHeartbeatLooper = heartbeat.getLooper();
        mHeartbeatHandler = new HeartbeatHandler(mHeartbeatLooper);

        // Listen the network change
        getApplicationContext().registerReceiver(
                mConnectivityChanged,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Register the repeat alarm
        scheduleHeartbeatAlarm(true);
        // From here on, polled messages are routed to NotificationReceived.
        NetPollingManager.instance().registerNotificationListener(new NotificationReceived());

        XgcmPreference.instance().setServiceContext(getApplicationContext());
        // Set service to foreground
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // from android 4.3, stop using this method
            this.startForeground(NOTIFICATION_ID, getForegroundNotification(NOTIFICATION_ID));
            super.onCreate();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock covers only the routing in execStartCommand; the messages it posts run later on
        // the handler threads.
        acquireWakeLock();
        int ret = execStartCommand(intent, flags, startId);
        releaseWakeLock();
        return ret;
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("com.pelvavia.android.push.pushservice", "Service Stopped.");
        try {
            // Errors in release are caught so that unregistering the receiver and cancelling the
            // alarm still happen.
            release();
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.push.pushservice", e);
        }
        getApplicationContext().unregisterReceiver(mConnectivityChanged);
        // Stop the repeat alarm
        scheduleHeartbeatAlarm(false);
        super.onDestroy();
    }

    /**
     * Null checks let this run twice, once from the thread exception handler and again from
     * onDestroy, without failing.
     */
    private void release() {
        if (mPollingHandler != null) {
            mPollingHandler.removeMessages(MSG_WHAT_POLLING);
            mPollingHandler = null;
        }
        if (mPollingLooper != null) {
            mPollingLooper.quit();
        }
        if (polling != null) {
            polling.quit();
        }
        if (mHeartbeatHandler != null) {
            mHeartbeatHandler.removeMessages(MSG_WHAT_HEARTBEAT);
            mHeartbeatHandler = null;
        }
        if (mHeartbeatLooper != null) {
            mHeartbeatLooper.quit();
        }
        if (heartbeat != null) {
            heartbeat.quit();
        }

        mPollingLooper = null;
        mPollingHandler = null;
        mHeartbeatLooper = null;
        mHeartbeatHandler = null;
        polling = null;
        heartbeat = null;
        // Clearing the wake lock means the next acquireWakeLock creates a new one.
        mWakeLock = null;

        XgcmManager.instance().closePollingConnection();
        NetPollingManager.instance().close();
    }

    private int execStartCommand(Intent intent, int flags, int startId) {
        int pid = android.os.Process.myPid();
        LogUtil.debug("com.pelvavia.android.push.pushservice", "Service started, pid: " + pid);

        // A null intent arrives when the system restarts the sticky service; it does nothing but
        // stay sticky.
        if (intent == null) {
            return START_STICKY; // Default use START_STICKY to restart
        }

        String action = intent.getAction();
        if (StrUtil.isEmpty(action)) {
            return START_STICKY;
        }

        // Intents with any other action are ignored. For an alarm intent with both flags set, the
        // send-location block posts the heartbeat, the keep-alive block is skipped, and when there
        // is no connection the method falls through to post a polling message.
        if (StrUtil.isEqual(action, PushConfig.instance().getServiceAction())) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return START_STICKY;
            }

            // This could be sent by the frontend, binding packageName to app key
            if (extras.containsKey("packageName") && extras.containsKey("appKey")) {
                // Links an app key to its package so NotificationReceived can find the broadcast
                // permission for it.
                XgcmPreference.instance().addAppInfo(extras.getString("appKey"), extras.getString("packageName"));
            }
            if (extras.containsKey(ACTION_EXTRA_LOCATION)) {
                Object object = extras.get(ACTION_EXTRA_LOCATION);
                if (object instanceof Location) {
                    Location location = (Location) object;
                    LogUtil.info("com.pelvavia.android.push.pushservice", "get location from location service:" + location);
                    XgcmPreference.instance().updateLocations(location);
                }
            }
            if (extras.containsKey(ACTION_EXTRA_SEND_LOCATION) && extras.getBoolean(ACTION_EXTRA_SEND_LOCATION)) {
                Message msg = mHeartbeatHandler.obtainMessage();
                msg.what = MSG_WHAT_HEARTBEAT;
                msg.setData(extras);
                mHeartbeatHandler.sendMessage(msg);
                LogUtil.debug("com.pelvavia.android.push.pushservice", "Receive location update tick");
            }
            // The send-location tick above already posted this alarm's heartbeat
            if (extras.containsKey(ACTION_EXTRA_KEY_KEEP_ALIVE) && !extras.getBoolean(ACTION_EXTRA_SEND_LOCATION)
                    && XgcmManager.instance().connected()) {
                // The hearbeat will be performed in handler
                Message msg = mHeartbeatHandler.obtainMessage();
                msg.what = MSG_WHAT_HEARTBEAT;
                msg.setData(extras);
                mHeartbeatHandler.sendMessage(msg);
                LogUtil.debug("com.pelvavia.android.push.pushservice", "Successfully send the hearbeat message");
                // Returning here leaves out the token update and the polling message while the
                // connection is up.
                return START_STICKY;
            }

            if (extras.containsKey("token")) {
                String token = extras.getString("token");
                // The token is recorded before the connection check, so it is stored even when no
                // new poll is started.
                XgcmPreference.instance().tokenInUseNow(token);
            }

            // 避免重复调用start或因断网引起的连接中断而引起的请求
            if (XgcmManager.instance().connected()) {
                LogUtil.debug("com.pelvavia.android.push.pushservice",
                        "Received start service command but we already connected to polling server");
                return START_STICKY;
            }

            // The message will be delivered in handler
            Message msg = mPollingHandler.obtainMessage();
            msg.what = MSG_WHAT_POLLING;
            msg.setData(extras);
            // The extras travel with the message, but PollingHandler reads only its what code.
            mPollingHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    /**
     * Built once and kept across start commands; every acquire in onStartCommand is paired with
     * one release.
     */
    private PowerManager.WakeLock mWakeLock;
    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may stay off.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Push Service");
            }
            mWakeLock.acquire();
        } catch (Exception e) {
        }
    }

    private void releaseWakeLock() {
        try {
            // The isHeld check keeps a release from running when the acquire failed.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    private Notification getForegroundNotification(int id) {
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            notification = builder.build();
        }
        return notification;
    }

    /**
     * Instance field initializers run when the service object is constructed, so these values are
     * ready before onCreate uses them even though they are declared last.
     */
    private final String THREAD_POLLING = "Polling Thread";
    private final String THREAD_HEARTBEAT = "Heartbeat Thread";
    private final int NOTIFICATION_ID = 222;
}
