/*
 * Checks PushManager's account calls against the test server: tags, user variables, alias,
 * locations and app version. Every check except the first tag call runs after register(). Ack code
 * 0 means success, and each rejected case below expects its own code.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvavia.android.common.PushResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends PushTestBase {

	@Test
	public void tagsChangeOnTheServerOnceRegistered() throws Exception {
		// Before register() there is no token, and the call is expected to fail with 300.
		assertEquals(300, PushManager.registerTag("early").getAckCode());
		register();
		assertEquals(0, PushManager.registerTags(Arrays.asList("news", "sport")).getAckCode());
		assertEquals(0, PushManager.unregisterTag("news").getAckCode());
		assertEquals(Collections.singleton("sport"), server.device(APP_ID).tags);
		// A tag containing ";" is expected to be refused with 402.
		assertEquals(402, PushManager.unregisterTags(Arrays.asList("a;b")).getAckCode());
		AtomicReference<PushResponse> answer = new AtomicReference<PushResponse>();
		// A null tag sent in the background is expected to come back through the callback as
		// REQUEST_ACK_UNKNOWN instead of throwing.
		PushManager.registerTagInBackground(null, answer::set);
		await("failed tag", () -> answer.get() != null);
		assertEquals(PushResponse.REQUEST_ACK_UNKNOWN, answer.get().getAckCode());
	}

	@Test
	public void userVarsReachTheServerAndAreKept() throws Exception {
		register();
		assertEquals(0, PushManager.registerUserVar(Collections.singletonMap("level", "3")).getAckCode());
		assertEquals("3", server.device(APP_ID).userVars.getString("level"));
		String kept = app.getSharedPreferences("com.pelvavia.android.push.preference", 0).getString("user-vars", "");
		assertEquals("3", new JSONObject(kept).getString("level"));
		// An empty object of user variables is expected to give 401.
		assertEquals(401, PushManager.registerUserVar(new JSONObject()).getAckCode());
	}

	@Test
	public void aliasIsSetInTheBackground() throws Exception {
		register();
		AtomicReference<PushResponse> answer = new AtomicReference<PushResponse>();
		PushManager.setAliasInBackground("alice", answer::set);
		await("alias", () -> answer.get() != null);
		assertEquals(0, answer.get().getAckCode());
		assertEquals("alice", server.device(APP_ID).alias);
	}

	@Test
	public void locationsAreSentInTheBackground() throws Exception {
		register();
		AtomicReference<PushResponse> answer = new AtomicReference<PushResponse>();
		assertTrue(PushManager.sendLocationToServerInBackground("121.5", "31.25", answer::set));
		await("location", () -> answer.get() != null);
		assertEquals(0, answer.get().getAckCode());
		assertEquals(121.5, server.device(APP_ID).locations.get(0).getDouble("lng"), 0);
		// Coordinates that are not numbers make the call return false at once.
		assertFalse(PushManager.sendLocationToServerInBackground("abc", "31.25", null));
	}

	@Test
	public void aNewAppVersionLogsInAgain() throws Exception {
		register();
		// A version of "3" is expected to be refused, while "1.2" is accepted and makes the SDK
		// log in again with it.
		assertFalse(PushManager.setPushAppVersion("3"));
		assertTrue(PushManager.setPushAppVersion("1.2"));
		await("login with 1.2", () -> "1.2".equals(server.device(APP_ID).registration.optString("appVersion")));
	}
}
