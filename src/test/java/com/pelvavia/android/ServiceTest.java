/*
 * Tests how the push service reacts to system broadcasts and server ack codes: boot, a removed
 * package, the restart, log-in-again and shutdown codes, the debug broadcast, and error logs sent
 * once Wi-Fi connects. Each test runs against the base class's server and host loop.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelvavia.android.broadcast.PushBroadcastReceiver;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.xgcm.XgcmManager;
import com.pelvavia.android.xgcm.XgcmPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class ServiceTest extends PushTestBase {

	@Test
	public void bootStartsThePushService() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runHost();
		// Boot alone, without init, starts the push service.
		assertTrue(ran(PushService.class));
	}

	@Test
	public void aRemovedPackageLosesItsAppId() throws Exception {
		register();
		// Waits until polling is connected before a second app is added.
		await("polling", () -> XgcmManager.instance().connected());
		XgcmPreference.instance().addAppInfo("other-key", "com.other.app");
		// Robolectric delivers no PACKAGE_REMOVED to manifest receivers: the host's part, as Android does it
		new PushBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
		await("app id dropped", () -> XgcmPreference.instance().getPackageName("other-key") == null);
		// The app's own key keeps its package name.
		assertEquals(app.getPackageName(), XgcmPreference.instance().getPackageName(APP_KEY));
	}

	@Test
	public void ackCodesGoOnRestartLogInAgainOrShutDown() throws Exception {
		String token = register();
		// Code 0 means carry on.
		assertTrue(HttpUtil.processAckCode(0, app));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertFalse(HttpUtil.processAckCode(302, app));
		long restartAt = android.os.SystemClock.elapsedRealtime() + 10000;
		// 302 schedules a restart 10000 ms ahead; the exact match needs SystemClock not to move
		// between the call and this line.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == restartAt));

		PushPreference.instance().setAppToken("stale", false);
		// 104 logs in again, replacing the stale token with the registered one.
		assertFalse(HttpUtil.processAckCode(104, app));
		assertEquals(token, PushPreference.instance().getAppToken());

		assertFalse(HttpUtil.processAckCode(999, app));
		// 999 shuts down: polling is disabled and the broadcast receiver component is switched
		// off.
		assertFalse(XgcmManager.instance().mEnabled);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, PushBroadcastReceiver.class)));
	}

	@Test
	public void theDebugBroadcastIsLogged() throws Exception {
		PushManager.sendPushBroadcast(app, PushManager.ACTION_DISPLAY_MESSAGE, "debug text");
		// runHost delivers the broadcast so that its receiver can write the log.
		runHost();
		assertEquals("debug text", ShadowLog.getLogsForTag("com.pelvavia.android.notification.debug").get(0).msg);
	}

	@Test
	public void errorsAreSentWhenWifiComesUp() throws Exception {
		register();
		await("push service", () -> ran(PushService.class));
		// Logged before Wi-Fi comes up, so only the connectivity broadcast can cause it to be
		// sent.
		LogUtil.error("com.pelvavia.test", "disk full");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// The connectivity change prompts the SDK to send the logged error.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("error log", () -> server.logs(APP_ID).stream().anyMatch(entry -> entry.contains("disk full")));
	}
}
