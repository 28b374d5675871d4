/*
 * Turns each delivered push message map into one system-bar notification, and reports errors and
 * geofence crossings, through the callbacks CoreMsgIntentService invokes. onMessageDelivered asks
 * getNotification to build the notification, then posts it unless silentNotification says
 * otherwise. getNotification reads the "ts" key to choose clearing, sound and vibration, and
 * getPendingIntent turns the "tc" and "tr" keys into extras on the tap intent. Tapping the
 * notification starts this same service class again with PushManager.ACTION_FEEDBACK and the
 * message nid.
 */
package com.pelvavia.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.HashMap;

public class NotificationIntentService extends CoreMsgIntentService {
    public static Long mCounter = 0L;
    protected boolean SHOW_MESSAGE_ON_BAR = true;
    /**
     * Overwritten on every delivery, and set to null when building the notification failed.
     */
    protected Notification notification;
    private static String mMsg = "";

    /**
     * Subclasses override this to keep a message off the bar; the notification is still built and
     * stored in the notification field, just not posted.
     */
    protected boolean silentNotification() {
        // you can judge the custom context and decide if you want to show
        // notification on android bar
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onMessageDelivered(Context context, HashMap<String, String> msgHashMap) {
        notification = getNotification(context, msgHashMap);
        // you can judge the custom content and decide if you want to show
        // notification on android bar
        if (notification != null && !silentNotification()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means each new push replaces the notification already shown instead
            // of adding another.
            notificationManager.notify(1, notification);
        }
    }

    @Override
    protected void onError(Context context, String error) {
        // mMsg is static, so the latest error text is shared by every instance of this service.
        mMsg = "***** onError *****" + error;
        PushManager.sendPushBroadcast(context, PushManager.ACTION_DISPLAY_MESSAGE, mMsg);
        LogUtil.verbose("com.pelvavia.android.notification", mMsg);
    }

    @SuppressLint("NewApi")
    private Notification getNotification(Context context, HashMap<String, String> msgHashMap) {
        Notification notification = null;
        try {
            // The nid is not shown; it only travels into the tap intent built by getPendingIntent.
            String nid = msgHashMap.get("com_pushyun_nid");
            String title = PushConfig.instance().getAppName(context); // the title is the APP name
            String content = msgHashMap.get("body");

            // If msgType exists in message map, use it
            boolean clearable = true;
            // msgType: a last digit of 1 makes the notification ongoing; 1x vibrates,
            // 10x plays sound, anything else uses all defaults
            int defaults = Notification.DEFAULT_ALL;
            // Without "ts", the notification stays clearable with DEFAULT_ALL; a non-numeric value
            // makes Integer.valueOf throw, which the catch below turns into a null result.
            String msgType = msgHashMap.get("ts");
            if (msgType != null) {
                // For "ts" = "101" the switch makes the notification ongoing with sound only; any
                // unlisted value such as "2" keeps it clearable with DEFAULT_ALL.
                int type = Integer.valueOf(msgType);
                switch (type) {
                    case 1:
                        clearable = false;
                        break;
                    case 10:
                        defaults = Notification.DEFAULT_VIBRATE;
                        break;
                    case 11:
                        clearable = false;
                        defaults = Notification.DEFAULT_VIBRATE;
                        break;
                    case 100:
                        defaults = Notification.DEFAULT_SOUND;
                        break;
                    case 101:
                        clearable = false;
                        defaults = Notification.DEFAULT_SOUND;
                        break;
                    case 110:
                        defaults = Notification.DEFAULT_ALL;
                        break;
                    case 111:
                        clearable = false;
                        defaults = Notification.DEFAULT_ALL;
                        break;
                    default:
                        defaults = Notification.DEFAULT_ALL;
                        break;
                }
            }
            // The small icon is the host application's own icon.
            ApplicationInfo info = PushConfig.instance().getAppInfo(getApplicationContext());
            PendingIntent pendingIntent = getPendingIntent(msgHashMap, nid);

            // Before Jelly Bean there is no usable builder, so the flags and defaults are set
            // directly on the object.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification(info.icon, title, System.currentTimeMillis());
                notification.setLatestEventInfo(getApplicationContext(), title, content, pendingIntent);
                // A clearable notification is removed when tapped; an ongoing one gets
                // FLAG_NO_CLEAR so the user cannot swipe it away.
                notification.flags |= clearable ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;
                notification.defaults = defaults;
                notification.contentIntent = pendingIntent;
            } else {
                // setOngoing and setAutoCancel repeat the same clearable choice as the flag logic
                // in the older branch.
                Notification.Builder builder = new Notification.Builder(this);
                builder.setSmallIcon(info.icon)
                .setContentText(content)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setDefaults(defaults)
                .setOngoing(!clearable)
                .setAutoCancel(clearable);
                notification = builder.build();
            }
        } catch (Exception e) {
            // Any failure, including a bad "ts" value or missing app info, is logged and makes the
            // method return null, so nothing is posted.
            LogUtil.error("com.pelvavia.android.push",
                    "Error occured when getNotification() with message map: " + msgHashMap, e);
        }

        return notification;
    }

    private PendingIntent getPendingIntent(HashMap<String, String> msgHashMap, String nid) {
        Intent intent = new Intent(PushManager.ACTION_FEEDBACK); // receiver
        // getClass() resolves to the running subclass, so a tap is delivered back to whichever
        // subclass built the notification.
        intent.setClass(getApplicationContext(), this.getClass());
        intent.putExtra("com_pushyun_nid", nid);
        String hint = msgHashMap.get("tc");
        if (!StrUtil.isEmpty(hint)) {
            // Only the first character selects the extra's value, 1 or 2; other characters set no
            // value but the parameter is still copied.
            char typecode = hint.charAt(0);
            if (typecode == '1') {
                intent.putExtra("operation-hit-message", 1);
            } else if (typecode == '2') {
                intent.putExtra("operation-hit-message", 2);
            }
            // The parameter skips the first two characters, so "1:abc" gives operation-hit-message
            // 1 and parameter "abc".
            intent.putExtra("operation-hit-message-param", hint.substring(2));
        }
        // Check if have rich media include.
        if (msgHashMap.containsKey("tr")){
            String richMediaUrl = msgHashMap.get("tr");
            String url = StrUtil.invokeRegxFindString(richMediaUrl, "http(s)*://\\w+(\\.\\w+){2,}.*");
            if (!StrUtil.isEmpty(url)) {
                intent.putExtra("push-rich-media", url);
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, matching the single notification id used when posting.
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onGeofenceTrigger(PushGeofence geofence, int type, double latitude, double longitude) {
        // Any trigger type other than enter is reported as "leave".
        String typeString = (type == PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER) ? "enter" : "leave";
        String geofenceId = geofence.getId();
        // Longitude is passed before latitude, both narrowed to float; the geofence id is split
        // into two parts by the StrUtil decode helpers.
        PushManager.sendTriggeredGeofenceInBackground(StrUtil.decodeFirst(geofenceId), StrUtil.decodeSecond(geofenceId),
                typeString, (float) longitude, (float) latitude, "", null);
    }
}
