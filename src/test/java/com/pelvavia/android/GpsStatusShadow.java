/*
 * Replaces LocationManager's GpsStatus listener calls under Robolectric with a plain set, so the
 * SDK can register and unregister listeners and a test can later check that none remain.
 */
package com.pelvavia.android;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: Android keeps GpsStatus listeners for apps targeting below 31, as this one
 * does; Robolectric refuses them on every app above SDK 30.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
	final Set<GpsStatus.Listener> listeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		// Always reports success, so the caller treats the listener as registered.
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}
}
