/*
 * Checks how queued server messages become notifications, taps and heartbeats. deliver registers,
 * waits for the push service, queues the messages and pumps the host until the server has handed
 * all of them over and one notification is posted. The tests then inspect that notification, the
 * started services and the server's counters.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvavia.android.richmedia.RichMediaActivity;
import com.pelvavia.android.service.NotificationIntentService;
import com.pelvavia.android.service.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageTest extends PushTestBase {

	/** Registers, queues the messages on the server and runs until the device acked them all. */
	private Notification deliver(JSONObject... messages) throws Exception {
		register();
		await("push service", () -> ran(PushService.class));
		for (JSONObject message : messages) {
			server.queueMessage(APP_KEY, message);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both conditions must hold: an empty queue alone could come before the notification is
		// posted, and a count of exactly one shows that duplicates were dropped.
		await("notification", () -> server.queued(APP_KEY) == 0 && shadowOf(manager).size() == 1);
		// One more pass runs any services started while the last message was handled.
		runHost();
		// The notification is expected under id 1.
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void aQueuedMessageIsPostedOnceAsANotification() throws Exception {
		// The message without an id and the repeat of n1 must both be skipped, leaving only the
		// first n1.
		Notification notification = deliver(new JSONObject().put("body", "No id"),
				new JSONObject().put("com_pushyun_nid", "n1").put("body", "Hello").put("ts", "1"),
				new JSONObject().put("com_pushyun_nid", "n1").put("body", "Hello again"));
		assertEquals("Pelvavia Push", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		// Masking with FLAG_ONGOING_EVENT checks that single bit, whatever other flags are set.
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
		long received = started.stream().filter(i -> PushManager.ACTION_MESSAGE_RECEIVED.equals(i.getAction())).count();
		assertEquals(1, received);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		int heartbeats = server.heartbeats();
		// Fires the alarm that repeats every 5 * 60 * 1000 = 300000 ms directly, through its
		// PendingIntent.
		shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> alarm.interval == 5 * 60 * 1000).findFirst().get().operation.send();
		await("heartbeat", () -> server.heartbeats() > heartbeats);
		// Waits a little longer so that a second, duplicate heartbeat would show up in the count.
		Thread.sleep(300);
		assertEquals(heartbeats + 1, server.heartbeats());
	}

	@Test
	public void aMessageOfAnUnknownTypeIsNotPosted() throws Exception {
		// An nid is present, so only the unknown ts type can keep this message from being posted.
		Intent message = new Intent(PushManager.ACTION_MESSAGE_RECEIVED).putExtra("com_pushyun_nid", "n3").putExtra("ts", "loud");
		Robolectric.buildIntentService(NotificationIntentService.class, message).create().handleIntent();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void theTapIsRecordedAndOpensTheRichMediaPage() throws Exception {
		// The tr text holds a URL after a leading word.
		Notification notification = deliver(new JSONObject().put("com_pushyun_nid", "n2").put("body", "Look")
				.put("tr", "see http://127.0.0.1.example/page"));
		notification.contentIntent.send();
		await("click", () -> server.clicks(APP_ID).size() == 1);
		assertEquals("n2", server.clicks(APP_ID).get(0).getString("messageNid"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RichMediaActivity.class.getName(), opened.getComponent().getClassName());
		// The activity receives the URL alone, cut out of the tr text.
		assertEquals("http://127.0.0.1.example/page", opened.getStringExtra("push-rich-media"));
	}
}
