/*
 * Checks the glue for other runtimes and push channels: the mipush path on a device that reports
 * the matching maker, the Unity and AIR bridges through their intent services, and the GCM
 * registration intent. Each bridge test points the configuration at its intent service by
 * rewriting the manifest meta-data and running PushConfig.init again. What reaches Unity and AIR
 * is observed through the log lines their classes write.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.pelvavia.android.air.AirNotificationHandService;
import com.pelvavia.android.air.nativeExtensions.C2DMExtension;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.unity.PushYunProxy;
import com.pelvavia.android.unity.UnityApplication;
import com.pelvavia.android.unity.UnityNotificationHandService;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

public class GlueTest extends PushTestBase {

	private boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	private void useIntentService(Class<?> service) throws Exception {
		meta().putString(PushConfig.META_INTENT_SERVICE, service.getName());
		// init re-reads the meta-data, so the new intent service path takes effect only after this
		// call.
		PushConfig.instance().init(app);
	}

	@Test
	public void miPushRegistersLogsInAndDeliversItsMessages() throws Exception {
		// isMiPushService also needs both mipush keys, so the test meta-data must carry them for
		// the "mipush" assertion below to hold.
		ShadowBuild.setManufacturer("Xiaomi");
		register();
		JSONObject registration = server.device(APP_ID).registration;
		assertEquals("mipush", registration.getString("service"));
		assertTrue(registration.getString("regId").startsWith("demo-mipush-app."));

		// A broadcast on the mipush receiver's action, carrying a JSON payload, a description and
		// a pass-through flag of 1; the description is expected as the notification text.
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_CONTENT, "{\"com_pushyun_nid\":\"m1\"}")
				.putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "From MiPush").putExtra(PushMessageReceiver.EXTRA_PASS_THROUGH, 1));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await("notification", () -> shadowOf(manager).size() == 1);
		// The notification is read by id 1, so it is expected to be posted under that id.
		assertEquals("From MiPush", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	@Config(application = UnityApplication.class)
	public void unityGetsTheMessageOnceItsListenerIsSet() throws Exception {
		useIntentService(UnityNotificationHandService.class);
		await("registration", () -> server.device(APP_ID) != null && ran(PushService.class));
		server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "u1").put("body", "Level up"));
		await("delivery", () -> server.queued(APP_KEY) == 0 && ran(PushService.class)
				&& started.stream().anyMatch(i -> PushManager.ACTION_MESSAGE_RECEIVED.equals(i.getAction())));
		// Before a listener name is set, the message is expected to be held back, so nothing
		// reaches Unity.
		assertFalse(logged(UnityPlayer.TAG, "Level up"));

		// Setting the listener is expected to flush both the held message and the registration to
		// the named object, as Game.onPushNotificationsReceived and Game.onPushRegistered.
		PushYunProxy.instance().setListenerName("Game");
		assertTrue(logged(UnityPlayer.TAG, "Game.onPushNotificationsReceived({"));
		assertTrue(logged(UnityPlayer.TAG, "Level up"));
		assertTrue(logged(UnityPlayer.TAG, "Game.onPushRegistered(" + server.device(APP_ID).token + ")"));
	}

	@Test
	public void airRegistersThroughItsFunctionsAndDispatchesMessages() throws Exception {
		useIntentService(AirNotificationHandService.class);
		FREContext context = new C2DMExtension().createContext(null);
		context.setActivity(Robolectric.setupActivity(Activity.class));
		context.getFunctions().get("c2dmRegister").call(context, null);
		await("registration", () -> server.device(APP_ID) != null);
		// Arguments arrive as FREObject values, and the tag is passed as the first one.
		context.getFunctions().get("registerWithPushYunChannel").call(context, new FREObject[] { FREObject.newObject("news") });
		assertTrue(server.device(APP_ID).tags.contains("news"));

		server.queueMessage(APP_KEY, new JSONObject().put("com_pushyun_nid", "a1").put("body", "Hi AIR"));
		// The status event is logged under FREContext.TAG with code COMING_FROM_NOTIFICATION, and
		// the message body is expected in a log line under the same tag.
		await("status event", () -> logged(FREContext.TAG, "COMING_FROM_NOTIFICATION"));
		assertTrue(logged(FREContext.TAG, "Hi AIR"));
	}

	@Test
	public void gcmRegistrationGoesToTheGoogleServicesPackage() throws Exception {
		RegisterManager.registToGCM(app);
		// registToGCM starts a service instead of calling one, so the intent is taken from the
		// queue of started services.
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(PushManager.ACTION_GOOGLE_REGISTRATION, sent.getAction());
		assertEquals("com.google.android.gsf", sent.getPackage());
		assertEquals("demo-gcm-project", sent.getStringExtra("sender"));
		// Even with a GCM project id configured, gcmEnabled is expected to be false in this setup.
		assertFalse(RegisterManager.gcmEnabled(app));
	}
}
