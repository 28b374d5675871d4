/*
 * Drives the SDK's location features end to end. Fixes are broadcast into the bound location
 * service, and runHost and await pump the looper and the started services. The assertions then
 * read the server's recorded geofence events, stored preferences, sent broadcasts and listener
 * callbacks. Geofence tests first let registration fetch a trigger from the server, then land
 * fixes on its fence centre.
 */
package com.pelvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.service.PushLocationService;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.XgcmPreference;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationTest extends PushTestBase {

	/** The host's part: a location fix, as PushLocationService's single update delivers it. */
	private void fix(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current time, as a fresh fix would be.
		location.setTime(System.currentTimeMillis());
		// The location rides in the KEY_LOCATION_CHANGED extra, where Android's broadcast location
		// updates put it; runHost then lets the receiver and any service it starts handle it.
		app.sendBroadcast(new Intent("com.pelvavia.android.location").putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
		runHost();
	}

	private static JSONArray trigger(String id) throws Exception {
		// One circular fence f1 named Office, radius 300 around 31.2,121.5, inside a trigger that
		// fires on every enter.
		JSONObject fence = new JSONObject().put("id", "f1").put("name", "Office").put("circle",
				new JSONObject().put("center", new JSONObject().put("lat", 31.2).put("lng", 121.5)).put("radius", 300));
		return new JSONArray().put(new JSONObject().put("id", id).put("geoFences", new JSONArray().put(fence))
				.put("trigger", new JSONObject().put("frequency", "always").put("event", "enter")));
	}

	@Test
	public void aFixInsideAFenceSendsItsEventAndAFailedOneIsResent() throws Exception {
		meta().putBoolean(PushConfig.META_LOCATION_ENABLE, true);
		server.setGeofences(APP_ID, trigger("t1"));
		AtomicReference<String[]> fences = new AtomicReference<String[]>();
		PushLocationManager.init(app).registerOnLocationChangedListener((location, ids, distances) -> fences.set(ids));
		register();
		// Registration fetches the trigger and stores its fence; a non-empty package name in the
		// geofence preferences shows the fence was added.
		await("fence added", () -> !app.getSharedPreferences("com.pelvavia.android.push.geofence", 0).getString("push-package-name", "").isEmpty());

		// With the trigger gone from the server, the event about to fire cannot be delivered, so
		// it must end up among the failed requests.
		server.setGeofences(APP_ID, new JSONArray());
		fix(31.2, 121.5);
		await("cached event", () -> !PushPreference.instance().getFailedRequest().isEmpty());
		// The listener's fence ids begin with the fence name.
		assertTrue(fences.get()[0].startsWith("Office"));
		assertEquals(0, server.geofenceEvents("t1").size());

		server.setGeofences(APP_ID, trigger("t1"));
		// Once the trigger is back, resending the cached request delivers it as the first event.
		PushManager.sendCachedFailedRequestInBackground();
		await("resent event", () -> server.geofenceEvents("t1").size() == 1);
		JSONObject event = server.geofenceEvents("t1").get(0);
		assertEquals("enter", event.getString("type"));
		assertEquals("f1", event.getString("geoFenceId"));
		// Longitude comes first: a fix at 31.2,121.5 is reported as 121.5,31.2.
		assertEquals("121.5,31.2", event.getString("location"));

		PushManager.sendTriggeredGeofenceInBackground("t1", "f1", "leave", 121.5f, 31.2f, "", null);
		await("sent event", () -> server.geofenceEvents("t1").size() == 2);
		assertEquals("121.5,31.2", server.geofenceEvents("t1").get(1).getString("location"));
	}

	@Test
	public void anExpiredFenceFiresNothingAndAnUnknownOneIsNotRemoved() throws Exception {
		PushLocationManager manager = PushLocationManager.init(app);
		AtomicInteger removed = new AtomicInteger();
		// Only the last status is kept, so the value read below belongs to the unknown id.
		manager.registerOnRemoveGeofenceListener((status, id) -> removed.set(status));
		manager.removePushGeofence(Collections.singletonList("unknown"));
		runHost();
		// An id that was never added yields status 1004.
		assertEquals(1004, removed.get());

		// An expiration of 1 ms, together with the 10 ms sleep below, leaves the fence expired by
		// the time the fix lands on its centre.
		manager.addPushGeofence(Collections.singletonList(new PushGeofence.Builder().setId(StrUtil.codeKey("t2", "f2", "Old"))
				.setOriginLocation(31.2, 121.5).setRadius(300).setExpirationDuration(1).setTransitionType(3).setFrequency(12).build()));
		runHost();
		Thread.sleep(10);
		fix(31.2, 121.5);
		// No geofence broadcast at all, even though the fix sits on the fence's origin.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> PushManager.ACTION_LOCATION_GEOFENCE.equals(i.getAction())));
	}

	@Test
	public void theLocationServiceLetsGoOfItsListenersWhenDestroyed() throws Exception {
		// Taken out of services so that stopAll does not destroy it a second time.
		services.remove(PushLocationService.class.getName()).destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(wrapper -> wrapper.broadcastReceiver.getClass().getName().startsWith(PushLocationService.class.getName())));
		// The cast holds only while GpsStatusShadow is the shadow in use for LocationManager.
		assertTrue(((GpsStatusShadow) Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE))).listeners.isEmpty());
	}

	@Test
	public void aFixReachesThePushServiceAndTheApp() throws Exception {
		register();
		fix(30.5, 114.3);
		// One fix gives exactly one stored location for the push service.
		await("location at the push service", () -> XgcmPreference.instance().getLocations().length() == 1);
		assertEquals(30.5, XgcmPreference.instance().getLocations().getJSONObject(0).getDouble("lat"), 0);
		await("latest location from the app's LOCATION", () -> PushManager.getLatestLocation().has("result"));
		// The address carries the fix's coordinates, latitude first.
		assertEquals("near 30.5,114.3", PushManager.getLatestLocation().getJSONObject("result").getString("address"));
	}

	@Test
	public void geoLocationStoresTheLatestPlaceUnlessBothProvidersAreOff() throws Exception {
		register();
		AtomicReference<PushResponse> answer = new AtomicReference<PushResponse>();
		PushManager.geoLocation("31.2,121.5", answer::set);
		await("geo location", () -> answer.get() != null);
		JSONObject latest = PushManager.getLatestLocation();
		assertEquals(0, latest.getInt("status"));
		assertEquals("near 31.2,121.5", latest.getJSONObject("result").getString("address"));

		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the stored place no longer counts: the status turns from 0 to
		// 2.
		assertEquals(2, PushManager.getLatestLocation().getInt("status"));
	}

	@Test
	public void enableGpsProviderAsksWhenGpsIsOff() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// setupActivity takes the activity through its resume step so that it can host the dialog.
		PushManager.enableGpsProvider(Robolectric.setupActivity(Activity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("GPS is not enabled", shadowOf(dialog).getTitle());
	}
}
