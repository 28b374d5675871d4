/*
 * Routes system and push broadcasts by their action string. Boot, user-present and
 * package-replaced events start the push service. Connectivity changes report the network state to
 * XgcmManager; when the device is connected, they also restart the service and location tracking.
 * Message and geofence intents go to the app's configured intent service, display intents are only
 * logged, and package removal restarts the service with the removed package's name. Every
 * exception is caught and logged, so onReceive never throws.
 */
package com.pelvavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.http.NetworkStatus;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.XgcmManager;

/*
 *  Check 'AndroidMainfest.xml' to find register info for this receiver
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    private final String RECEIVER_BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED;
    private final String RECEIVER_USER_PRESENT = Intent.ACTION_USER_PRESENT;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (StrUtil.isEqual(action, RECEIVER_BOOT_COMPLETED)
                    || StrUtil.isEqual(action, RECEIVER_USER_PRESENT)
                    || StrUtil.isEqual(action, Intent.ACTION_PACKAGE_REPLACED)) {
                LogUtil.debug("com.pelvavia.android.notification", "Receiver RECEIVER_USER_PRESENT");

                // The context is only stored when none exists yet, so a broadcast at boot seeds
                // PushManager before the service starts, and an existing context is kept.
                if (PushManager.getApplicationContext() == null) {
                    PushManager.setApplicationContext(context);
                }
                PushManager.startPushService(context);
            } else if (StrUtil.isEqual(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.debug("com.pelvavia.android.notification", "Receiver CONNECTIVITY_ACTION");
                // Connectivity broadcasts arrive for both gaining and losing the network. Only a
                // connected state starts the service and location updates; a lost network only
                // notifies XgcmManager.
                if (NetworkStatus.isConnected(context))
                {
                    //通知XG C2DM网络状态
                    XgcmManager.instance().networkOn();
                    PushManager.startPushService(context);
                    PushLocationManager.init(context).start();
                } else {
                    //通知XG C2DM网络状态
                    XgcmManager.instance().networkOff();
                }
            } else if (StrUtil.isEqual(action, PushManager.ACTION_MESSAGE_RECEIVED) ||
                    StrUtil.isEqual(action, PushManager.ACTION_LOCATION_GEOFENCE)) {
                LogUtil.info("com.pelvavia.android.notification", "Receiver received new message from pelvavia:" + action);
                // The target service class comes from PushConfig, and the received intent is
                // passed along so its action and extras reach that handler.
                String intentServiceName = PushConfig.instance().getAppIntentServicePath();
                CoreMsgIntentService.runIntentInService(context, intent, intentServiceName);
            } else if (StrUtil.isEqual(action, PushManager.ACTION_DISPLAY_MESSAGE)) {
                // Only a non-empty content extra is logged; otherwise the display action does
                // nothing.
                String msg = intent.getStringExtra("content");
                if (!StrUtil.isEmpty(msg)) {
                    LogUtil.debug("com.pelvavia.android.notification.debug", msg);
                }
            } else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                LogUtil.info("com.pelvavia.android.push", "receive package removed intent: "
                        + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                // EXTRA_REPLACING is true when the removal is part of an update, so the service
                // restarts with no package name.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // package upgrading, restart service
                    PushManager.startPushService(context, null);
                } else {
                    // For a real removal, the package name is the scheme-specific part of the data
                    // URI; for example, package:com.example.app gives com.example.app, and a
                    // missing URI gives null.
                    Uri uri = intent.getData();
                    String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
                    PushManager.startPushService(context,packageName);
                }
            }
        } catch (Exception e) {
            // Catching every exception keeps a failing branch, such as a service start error, from
            // escaping onReceive and crashing the process.
            LogUtil.error("com.pelvavia.android.unhandled", e);
        }
    }

}
