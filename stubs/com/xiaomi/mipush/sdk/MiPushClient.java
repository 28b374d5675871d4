/*
 * Stand-in for the MiPush SDK's MiPushClient, with no MiPush service behind it: each command is
 * answered as the service would, later, through the app's PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SET_ALIAS = "set-alias";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

	/**
	 * Answers with a registration id made from the app id and the device.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		answer(context, COMMAND_REGISTER, appId + "." + device);
	}

	public static void setAlias(Context context, String alias, String category) {
		answer(context, COMMAND_SET_ALIAS, alias);
	}

	private static void answer(Context context, String command, String argument) {
		Logger.log(command + " " + argument);
		// Every command reports ErrorCode.SUCCESS with no reason here, whereas the real service
		// can answer a command with a failing result code and a reason.
		Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_COMMAND, command)
				.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, (long) ErrorCode.SUCCESS)
				.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS,
						new ArrayList<String>(Arrays.asList(argument)));
		context.sendBroadcast(intent);
	}
}
