/*
 * Walks one message through the SDK end to end: init, wait for a token, queue a message on the
 * server, wait for the notification it posts, then fire that notification and wait for the server
 * to list the click. Each await polls its condition until it holds, so the steps depend on running
 * in this order.
 */
package com.pelvavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvavia.android.service.PushService;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: an app embedding the SDK, run by Robolectric against the stand-in push server. The
 * app's part is PushManager.init, as its Application.onCreate calls it; PushTestBase does the
 * host's part, running the services that were started.
 */
public class StartExample extends PushTestBase {

	@Test
	public void start() throws Exception {
		PushManager.init(app);
		await("registration", () -> !PushPreference.instance().getAppToken().isEmpty());
		System.out.println("Registered, token: " + PushPreference.instance().getAppToken());

		// The message is queued only once PushService has run, so its delivery is awaited against
		// a running service.
		await("push service", () -> ran(PushService.class));
		server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "welcome-1").put("body", "Welcome aboard"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await("notification", () -> shadowOf(manager).size() > 0);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
				+ notification.extras.getString(Notification.EXTRA_TEXT));

		// Sending the content intent acts as the user's tap; the test then waits until the server
		// lists a click for APP_ID.
		notification.contentIntent.send();
		await("click", () -> !server.clicks(APP_ID).isEmpty());
		System.out.println("Click recorded on the server: " + server.clicks(APP_ID).get(0));
	}
}
