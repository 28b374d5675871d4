/*
 * Unit checks of SDK rules that need no server: response codes, string keys and joins, query
 * strings, geofence margins, builder checks and stored forms, location distance, and the polling
 * client's chunked reading against a hand-written socket peer. The class runs under Robolectric
 * for the Android classes but without PushTestBase, so both polling blocks share
 * NetPollingManager's singleton.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.location.PushGeofencePreference;
import com.pelvavia.android.location.PushLocation;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.NetPollingManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void pushResponseCodesAndDefaults() throws Exception {
		assertTrue(new PushResponse(402).getMessage().contains("only contains"));
		// A code with no known message gives an empty string.
		assertEquals("", new PushResponse(900).getMessage());
		PushResponse garbage = new PushResponse("not json");
		// Text that is not JSON falls back to ack code 2 and No Message.
		assertEquals(2, garbage.getAckCode());
		assertEquals("No Message", garbage.getMessage());
		assertEquals(2, new PushResponse((BaseResponse) null).getAckCode());
		assertEquals(401, new PushResponse(new PushResponse(401).toString()).getAckCode());
		PushResponse extra = new PushResponse(0);
		extra.setExtra(new JSONObject().put("k", "v"));
		assertEquals("v", extra.getExtra().getString("k"));
		extra.setExtra(null);
		assertEquals(0, extra.getExtra().length());
	}

	@Test
	public void strUtilKeysAndJoins() {
		// codeKey joins the parts so that each decode call returns one of them unchanged.
		String webId = StrUtil.codeKey("t1", "f1", "Office");
		assertEquals("t1", StrUtil.decodeFirst(webId));
		assertEquals("f1", StrUtil.decodeSecond(webId));
		assertEquals("Office", StrUtil.decodeThird(webId));
		String stored = StrUtil.codeKey(webId, "com.example.app");
		// decodeBefore and decodeAfter split a two-part key when given its other half.
		assertEquals(webId, StrUtil.decodeBefore(stored, "com.example.app"));
		assertEquals("com.example.app", StrUtil.decodeAfter(stored, webId));
		assertEquals(2, StrUtil.getJsonArrayFromString("a,b").length());
		// An empty string splits into no parts, not into one empty part.
		assertEquals(0, StrUtil.spliteString("", ",").size());
		// Letters, including CJK ones, digits and commas pass; a space does not.
		assertTrue(StrUtil.valideStringOnlyHasLNCC("新闻,news1"));
		assertFalse(StrUtil.valideStringOnlyHasLNCC("a b"));
		// Formats in UTC with milliseconds and a Z suffix.
		assertEquals("1970-01-01T00:00:00.000Z", StrUtil.getTimeStringISO8601(new Date(0)));
		// Returns only the matched URL, without the text before it.
		assertEquals("http://a.b.c/d", StrUtil.invokeRegxFindString("see http://a.b.c/d", "http(s)*://\\w+(\\.\\w+){2,}.*"));
	}

	@Test
	public void queriesAndSignedParameters() throws Exception {
		assertEquals("", HttpUtil.generateQuery(new JSONObject()));
		assertEquals("a=1&b=2", HttpUtil.generateQuery(new JSONObject().put("a", "1").put("b", 2)));
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		// A TreeMap orders its keys, so a comes before b whatever the insertion order.
		assertEquals("a=1&b=2", HttpUtil.getParamsString(params));
	}

	private static PushGeofence fence(String id, long expiration, int type) {
		return fence(id, expiration, type, PushGeofence.PUSH_GEOFENCE_TRIGGER_FREQUENCY_EVERY);
	}

	private static PushGeofence fence(String id, long expiration, int type, int frequency) {
		return new PushGeofence.Builder().setId(id).setOriginLocation(0, 0).setRadius(200)
				.setExpirationDuration(expiration).setTransitionType(type).setFrequency(frequency).build();
	}

	@Test
	public void roundGeofenceMarginsAndStoredForm() {
		PushGeofence fence = fence("f", -1, 3);
		// 0.00198 degrees of latitude is about 0.00198 × 111319.49 ≈ 220 m from the centre;
		// 0.00153 gives about 170 m.
		PushLocation at220 = new PushLocation(0.00198, 0);
		PushLocation at170 = new PushLocation(0.00153, 0);
		// Before any trigger is set, 220 m is outside and 170 m inside the 200 m fence.
		assertFalse(fence.hasLocation(at220));
		assertTrue(fence.hasLocation(at170));
		fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER;
		// After an enter, the fence still counts 220 m as inside, so a fix just past the edge does
		// not exit at once.
		assertTrue(fence.hasLocation(at220));
		fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT;
		// After an exit, 170 m counts as outside, so entering again takes a fix well inside the
		// radius.
		assertFalse(fence.hasLocation(at170));

		PushGeofence back = new RoundGeofence().initWithStroeInfo("f", fence.getStoreString());
		assertEquals(200, back.getRadius(), 0);
		// The stored form keeps the radius and the last trigger type.
		assertEquals(PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT, back.haveTriggerType);
		// A stored form without the fence fields is refused with null.
		assertNull(new RoundGeofence().initWithStroeInfo("f", "{}"));
		PushGeofence noExtras = new PushGeofence.Builder().setId("f").setOriginLocation(0, 0).setRadius(200)
				.setExpirationDuration(-1).setTransitionType(3).setFrequency(11).setExtra(null).build();
		// A null extra still stores and restores the frequency.
		assertEquals(11, new RoundGeofence().initWithStroeInfo("f", noExtras.getStoreString()).getFrequency());
	}

	@Test
	public void storedGeofencesBelongToTheirOwnPackage() {
		PushGeofencePreference store = PushGeofencePreference.instance();
		store.init(RuntimeEnvironment.getApplication());
		store.addPackageName("com.example.app");
		// com.example is a prefix of com.example.app, so this checks that fences are told apart by
		// the whole package name.
		store.storeGeofence(fence("f1", -1, 3), "com.example", StrUtil.codeKey("f1", "com.example"));
		store.storeGeofence(fence("f2", -1, 3), "com.example.app", StrUtil.codeKey("f2", "com.example.app"));
		HashMap<String, PushGeofence> fences = store.retriveData();
		assertEquals("f1", fences.get(StrUtil.codeKey("f1", "com.example")).getId());
		assertEquals("f2", fences.get(StrUtil.codeKey("f2", "com.example.app")).getId());
		// Only f1 counts for com.example; f2, stored under the longer name, is not matched by
		// prefix.
		assertEquals(1, store.getGeofenceCount("com.example"));
	}

	@Test
	public void builderRefusesWhatIsMissingOrIllegal() {
		// Each row breaks one rule: empty id, zero expiration, transition 0, transition 4,
		// frequency 0, frequency 14.
		for (Object[] bad : new Object[][] { { "", -1L, 1, 12 }, { "f", 0L, 1, 12 }, { "f", -1L, 0, 12 }, { "f", -1L, 4, 12 },
				{ "f", -1L, 1, 0 }, { "f", -1L, 1, 14 } }) {
			try {
				fence((String) bad[0], (Long) bad[1], (Integer) bad[2], (Integer) bad[3]);
				fail("built " + bad[0] + " " + bad[1] + " " + bad[2] + " " + bad[3]);
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
		// Expiration is in ms: a fence built with 1000 is valid at creation and no longer valid
		// 1000 ms later.
		assertTrue(fence("f", 1000, 2).isValid(new Date()));
		assertFalse(fence("f", 1000, 2).isValid(new Date(System.currentTimeMillis() + 1000)));
	}

	@Test
	public void pushLocationDistanceAndStoredForm() {
		// Points one degree apart on a sphere of radius 6378137 m: 2π × 6378137 / 360 ≈ 111319.49
		// m.
		assertEquals(111319.49, PushLocation.distanceBetween(0, 0, 1, 0), 0.01);
		PushLocation location = new PushLocation(31.2, 121.5);
		PushLocation back = PushLocation.initLocationWithString(location.getStoredString());
		assertTrue(location.isSame(back));
		// Compared in whole seconds, the precision this check relies on.
		assertEquals(location.getCreateDate().getTime() / 1000, back.getCreateDate().getTime() / 1000);
		// A stored string without location fields gives null.
		assertNull(PushLocation.initLocationWithString("{}"));
	}

	/** A polling server that answers the request with the chunks given, closes its output and reads the ack. */
	private static Thread peer(ServerSocket listener, String chunks, AtomicInteger ack) {
		Thread peer = new Thread(() -> {
			try (Socket socket = listener.accept()) {
				InputStream in = socket.getInputStream();
				// Reads byte by byte until a newline with nothing else waiting, which takes the
				// whole request if it has already arrived.
				while (!new String(in.readNBytes(1), StandardCharsets.UTF_8).equals("\n") || in.available() > 0) {
					// the request
				}
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + chunks)
						.getBytes(StandardCharsets.UTF_8));
				// Closing the output lets the client see end of stream after the last chunk.
				socket.shutdownOutput();
				// The client's one-byte ack, or -1 if the client closes first.
				ack.set(in.read());
			} catch (Exception e) {
				ack.set(-2);
			}
		});
		peer.start();
		return peer;
	}

	@Test
	public void pollingReadsChunksSkipsBadOnesAndAcks() throws Exception {
		List<JSONObject> received = new ArrayList<JSONObject>();
		AtomicInteger ack = new AtomicInteger();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The JSON contains a CRLF, so the client must go by the chunk length, 21 bytes or hex
			// 15, rather than by lines.
			String chunk = "{\"ack\":0,\r\n\"msgs\":[]}";
			// First a 4-byte chunk of invalid JSON, which must be skipped, then the real chunk and
			// the zero-length terminator.
			Thread peer = peer(listener, "4\r\noops\r\n" + Integer.toHexString(chunk.length()) + "\r\n" + chunk + "\r\n0\r\n\r\n", ack);
			NetPollingManager polling = NetPollingManager.instance();
			polling.registerNotificationListener(json -> received.add(json));
			assertTrue(polling.connect("127.0.0.1:" + listener.getLocalPort()));
			// Blocks until the response ends; the peer thread then reads the ack.
			polling.poll("/?appKeys=k");
			peer.join(5000);
			polling.close();
		}
		assertEquals(1, received.size());
		assertEquals(0, received.get(0).getJSONArray("msgs").length());
		// The ack byte is the character 1.
		assertEquals('1', ack.get());

		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Announces 0x40 = 64 bytes, sends 9, then closes.
			peer(listener, "40\r\n{\"ack\":0,", ack);
			NetPollingManager polling = NetPollingManager.instance();
			assertTrue(polling.connect("127.0.0.1:" + listener.getLocalPort()));
			// Runs on another thread so that a hang shows up as a timeout instead of stalling the
			// test.
			CompletableFuture<Void> poll = CompletableFuture.runAsync(() -> {
				try {
					polling.poll("/?appKeys=k");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			try {
				poll.get(10, TimeUnit.SECONDS);
				// Returning normally counts as a failure; an IOException must surface.
				fail("polled past a connection closed inside a chunk");
			} catch (ExecutionException expected) {
				polling.close();
			}
		}
	}
}
