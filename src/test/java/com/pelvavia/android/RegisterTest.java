package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvavia.android.service.NotificationIntentService;
import com.pelvavia.android.service.PushService;

import org.junit.Test;

public class RegisterTest extends PushTestBase {

	@Test
	public void initRegistersTheDeviceAndStartsThePushService() throws Exception {
		String token = register();
		assertEquals(server.device(APP_ID).token, token);
		assertEquals("tps", server.device(APP_ID).registration.getString("service"));
		await("push service", () -> ran(PushService.class));
		assertTrue(ran(NotificationIntentService.class));

		started.clear();
		PushManager.init(app);
		runHost();
		assertTrue(ran(PushService.class));
		assertEquals(token, PushPreference.instance().getAppToken());
	}
}
