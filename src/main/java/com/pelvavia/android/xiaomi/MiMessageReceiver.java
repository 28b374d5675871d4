/*
 * Receives MiPush callbacks and turns them into intents run through CoreMsgIntentService against
 * the intent service path from PushConfig. A data message becomes a message-received intent
 * carrying every field of its JSON content, and a non-passthrough message is sent a second time as
 * feedback. Every command result is logged, but only a successful register also produces an
 * intent, a login carrying the registration id.
 */
package com.pelvavia.android.xiaomi;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MiMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        LogUtil.debug("com.pelvavia.android.xiaomi", "onReceiveMessage is called. " + message.toString());

        try {
            // The content must be a JSON object; otherwise the exception is caught, logged, and
            // nothing is dispatched.
            JSONObject messageContent = new JSONObject(message.getContent());
            String nid = "";

            Intent intent = new Intent();
            intent.setAction(PushManager.ACTION_MESSAGE_RECEIVED);
            intent.putExtra("body", message.getDescription());

            String key = null;
            Iterator<String> itr = messageContent.keys();
            
            // Each top-level field becomes a string extra under its own key, added after "body",
            // so a field named "body" overwrites the description.
            while(itr.hasNext()) {
                key = itr.next();
                intent.putExtra(key, messageContent.getString(key));
            }
            intent.putExtra("notification_passthrough", message.getPassThrough());

            CoreMsgIntentService.runIntentInService(context.getApplicationContext(), intent,
                    PushConfig.instance().getAppIntentServicePath());
            
            // The same Intent is reused, so the feedback keeps every message extra with only
            // action and nid changed. If "com_pushyun_nid" is missing, getString throws after the
            // received intent was already dispatched, so only the feedback is lost.
            if (message.getPassThrough() != 1) {
                nid = messageContent.getString("com_pushyun_nid");
                intent.setAction(PushManager.ACTION_FEEDBACK);
                intent.putExtra("com_pushyun_nid", nid);
                CoreMsgIntentService.runIntentInService(context.getApplicationContext(), intent,
                        PushConfig.instance().getAppIntentServicePath());
            }
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.xiaomi", "onReceiveMessage from MiPush", e);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtil.debug("com.pelvavia.android.xiaomi", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        String log = "";

        // Commands are matched against string literals or MiPushClient constants for topics;
        // anything unmatched is logged as "unknown".
        if ("register".equals(command)) {
            log = getLogString("register", message);
            
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                // The first command argument is taken as the registration id, and the reason rides
                // along as the "error" extra.
                String registerId = message.getCommandArguments().get(0);
                Intent intent = new Intent(PushManager.ACTION_LOGIN);
                intent.putExtra("registration_id", registerId);
                intent.putExtra("error", message.getReason());
                CoreMsgIntentService.runIntentInService(context.getApplicationContext(), intent,
                        PushConfig.instance().getAppIntentServicePath());
            }
        } else if ("set-alias".equals(command)) {
            log = getLogString("set alias", message);

        } else if ("unset-alias".equals(command)) {
            log = getLogString("unset alias", message);

        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            log = getLogString("subscribe topic", message);

        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            log = getLogString("unsubscribe topic", message);

        } else if ("accept-time".equals(command)) {
            log = getLogString("accept time", message);

        } else {
            log = getLogString("unknown", message);
        }

        LogUtil.info("com.pelvavia.android.xiaomi", log);
    }

    private String getLogString(String action, MiPushCommandMessage message) {
        String log = "";
        String cmdArg1 = null;
        String cmdArg2 = null;
        List<String> arguList = message.getCommandArguments();
        
        // Missing arguments stay null and print as "null"; for example, action "set alias" with
        // arguments ["a"] and success gives "set alias success with param:a ,null".
        if (arguList != null && arguList.size() > 0) {
            cmdArg1 = arguList.get(0);
        } 
        if (arguList != null && arguList.size() > 1) {
            cmdArg2 = arguList.get(1);
        } 
        if (message.getResultCode() == ErrorCode.SUCCESS) {
            log = action + " success with param:" + cmdArg1 + " ," + cmdArg2;
        } else {
            log = action + "failed with param:" + cmdArg1 + " ," + cmdArg2 + ". code:"
                    + message.getResultCode() + ",reason:" + message.getReason();
        }

        return log;
    }
}
