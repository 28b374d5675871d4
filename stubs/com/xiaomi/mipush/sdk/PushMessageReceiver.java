/*
 * Stand-in for the MiPush SDK's PushMessageReceiver: the app's receiver (declared for ACTION)
 * gets what the service delivers and hands it on as a command result or a message.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_ARGUMENTS = "arguments";
	public static final String EXTRA_RESULT_CODE = "result_code";
	public static final String EXTRA_REASON = "reason";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_PASS_THROUGH = "pass_through";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(EXTRA_COMMAND)) {
			onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
					intent.getStringArrayListExtra(EXTRA_ARGUMENTS), intent.getLongExtra(EXTRA_RESULT_CODE, 0),
					intent.getStringExtra(EXTRA_REASON)));
		} else {
			// Every message goes to onReceiveMessage here, whatever its pass-through flag, whereas
			// the real receiver also has callbacks for pass-through messages and for
			// notifications.
			onReceiveMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT),
					intent.getStringExtra(EXTRA_DESCRIPTION), intent.getIntExtra(EXTRA_PASS_THROUGH, 0)));
		}
	}

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
