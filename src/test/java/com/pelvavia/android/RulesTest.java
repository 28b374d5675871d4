package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.location.PushLocation;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.NetPollingManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void pushResponseCodesAndDefaults() throws Exception {
		assertTrue(new PushResponse(402).getMessage().contains("only contains"));
		assertEquals("", new PushResponse(900).getMessage());
		PushResponse garbage = new PushResponse("not json");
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
		String webId = StrUtil.codeKey("t1", "f1", "Office");
		assertEquals("t1", StrUtil.decodeA(webId));
		assertEquals("f1", StrUtil.decodeB(webId));
		assertEquals("Office", StrUtil.decodeC(webId));
		String stored = StrUtil.codeKey(webId, "com.example.app");
		assertEquals(webId, StrUtil.decodeA(stored, "com.example.app"));
		assertEquals("com.example.app", StrUtil.decodeB(stored, webId));
		assertEquals(2, StrUtil.getJsonArrayFromString("a,b").length());
		assertEquals(0, StrUtil.spliteString("", ",").size());
		assertTrue(StrUtil.valideStringOnlyHasLNCC("新闻,news1"));
		assertFalse(StrUtil.valideStringOnlyHasLNCC("a b"));
		assertEquals("1970-01-01T00:00:00.000Z", StrUtil.getTimeStringIOS8061(new Date(0)));
		assertEquals("http://a.b.c/d", StrUtil.invokeRegxFindString("see http://a.b.c/d", "http(s)*://\\w+(\\.\\w+){2,}.*"));
	}

	@Test
	public void queriesAndSignedParameters() throws Exception {
		assertEquals("", HttpUtil.generateQuery(new JSONObject()));
		assertEquals("a=1&b=2", HttpUtil.generateQuery(new JSONObject().put("a", "1").put("b", 2)));
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		assertEquals("a=1&b=2", HttpUtil.getParamsString(params));
	}

	private static PushGeofence fence(String id, long expiration, int type) {
		return new PushGeofence.Builder().setId(id).setOriginLocation(0, 0).setRadius(200)
				.setExpirationDuration(expiration).setTransitionType(type).build();
	}

	@Test
	public void roundGeofenceMarginsAndStoredForm() {
		PushGeofence fence = fence("f", -1, 3);
		PushLocation at220 = new PushLocation(0.00198, 0);
		PushLocation at170 = new PushLocation(0.00153, 0);
		assertFalse(fence.hasLocation(at220));
		assertTrue(fence.hasLocation(at170));
		fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER;
		assertTrue(fence.hasLocation(at220));
		fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT;
		assertFalse(fence.hasLocation(at170));

		PushGeofence back = new RoundGeofence().initWithStroeInfo("f", fence.getStoreString());
		assertEquals(200, back.getRadius(), 0);
		assertEquals(PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT, back.haveTriggerType);
		assertNull(new RoundGeofence().initWithStroeInfo("f", "{}"));
	}

	@Test
	public void builderRefusesWhatIsMissingOrIllegal() {
		for (Object[] bad : new Object[][] { { "", -1L, 1 }, { "f", 0L, 1 }, { "f", -1L, 0 }, { "f", -1L, 4 } }) {
			try {
				fence((String) bad[0], (Long) bad[1], (Integer) bad[2]);
				fail("built " + bad[0] + " " + bad[1] + " " + bad[2]);
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
		assertTrue(fence("f", 1000, 2).isValid(new Date()));
		assertFalse(fence("f", 1000, 2).isValid(new Date(System.currentTimeMillis() + 1000)));
	}

	@Test
	public void pushLocationDistanceAndStoredForm() {
		assertEquals(111319.49, PushLocation.distanceBetween(0, 0, 1, 0), 0.01);
		PushLocation location = new PushLocation(31.2, 121.5);
		PushLocation back = PushLocation.initLocationWithString(location.getStoredString());
		assertTrue(location.isSame(back));
		assertEquals(location.getCreateDate().getTime() / 1000, back.getCreateDate().getTime() / 1000);
		assertNull(PushLocation.initLocationWithString("{}"));
	}

	@Test
	public void pollingReadsChunksSkipsBadOnesAndAcks() throws Exception {
		List<JSONObject> received = new ArrayList<JSONObject>();
		AtomicInteger ack = new AtomicInteger();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					InputStream in = socket.getInputStream();
					while (!new String(in.readNBytes(1), StandardCharsets.UTF_8).equals("\n") || in.available() > 0) {
						// the request
					}
					String json = "{\"ack\":0,\r\n\"msgs\":[]}";
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\noops\r\n"
							+ Integer.toHexString(json.length()) + "\r\n" + json + "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					ack.set(in.read());
				} catch (Exception e) {
					ack.set(-2);
				}
			});
			peer.start();
			NetPollingManager polling = NetPollingManager.instance();
			polling.registerNotificationListener(json -> received.add(json));
			assertTrue(polling.connect("127.0.0.1:" + listener.getLocalPort()));
			polling.poll("/?appKeys=k");
			peer.join(5000);
			polling.close();
		}
		assertEquals(1, received.size());
		assertEquals(0, received.get(0).getJSONArray("msgs").length());
		assertEquals('1', ack.get());
	}
}
