/*
 * Checks that init registers the device and starts the push and notification services, that a
 * second init reuses the stored token and UDID, and which manifest permissions registration needs.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.service.NotificationIntentService;
import com.pelvavia.android.service.PushService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class RegisterTest extends PushTestBase {

	@Test
	public void initRegistersTheDeviceAndStartsThePushService() throws Exception {
		String token = register();
		assertEquals(server.device(APP_ID).token, token);
		assertEquals("tps", server.device(APP_ID).registration.getString("service"));
		await("push service", () -> ran(PushService.class));
		assertTrue(ran(NotificationIntentService.class));

		// Cleared so that the checks below see only what the second init started.
		started.clear();
		ReflectionHelpers.setStaticField(RegisterManager.class, "XGCM_UDID", ""); // a new process
		PushManager.init(app);
		runHost();
		assertTrue(ran(PushService.class));
		assertEquals(token, PushPreference.instance().getAppToken());
		// After the reset, the UDID equals the stored one.
		assertEquals(PushPreference.instance().getUdid(), RegisterManager.getUdid());
	}

	@Test
	public void theManifestNeedsEveryPermission() throws Exception {
		assertTrue(RegisterManager.xgcmEnabled(app));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[] { "android.permission.INTERNET" };
		// Requesting INTERNET alone is not enough.
		assertFalse(RegisterManager.xgcmEnabled(app));
	}
}
