/*
 * Turns the SDK's intents into calls on the app's own subclass. Each action is matched in turn on
 * the service's worker thread and routed to login, registration, message, feedback, geofence or
 * location handling. runIntentInService addresses an intent to a service by class name. An
 * exception from any handler is logged and dropped, so one bad intent does not stop later ones.
 */
package com.pelvavia.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.richmedia.RichMediaActivity;

import java.util.HashMap;

/**
 * The app's intent service: every intent of the SDK for the app is handled here, and the app
 * extends it to take its registration, messages and geofence events.
 */
public abstract class CoreMsgIntentService extends IntentService {

	public CoreMsgIntentService() {
		super("CoreMsgIntentService");
	}

	/**
	 * Sends the intent to the app's service of that class.
	 */
	public static void runIntentInService(Context context, Intent intent, String className) {
		// setClassName takes the package from the context, so the class must be a service of the
		// app itself.
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		try {
			if (PushManager.ACTION_LOGIN.equals(action)) {
				RegisterManager.login(this, intent.getStringExtra("registration_id"),
						PushConfig.instance().getServiceString());
			} else if (PushManager.ACTION_REGISTERED.equals(action)) {
				String regId = intent.getStringExtra("registration_id");
				// A missing registration id means registration failed: the error extra goes to
				// onError, and the push service is not started.
				if (regId != null) {
					// The push service is started before onRegistered, so the subclass's callback
					// runs with it already started.
					PushManager.startPushService(this);
					onRegistered(this, regId, PushConfig.instance().getServiceString());
				} else {
					onError(this, intent.getStringExtra("error"));
				}
			} else if (PushManager.ACTION_MESSAGE_RECEIVED.equals(action)) {
				HashMap<String, String> message = new HashMap<String, String>();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					for (String key : extras.keySet()) {
						// Every extra becomes a string, so numbers and booleans arrive as their
						// text and a null extra arrives as "null".
						message.put(key, String.valueOf(extras.get(key)));
					}
				}
				onMessageDelivered(this, message);
			} else if (PushManager.ACTION_FEEDBACK.equals(action)) {
				// The read is reported first, and only then is the notification's page opened.
				RegisterManager.notificationRead(intent.getStringExtra("com_pushyun_nid"));
				openFeedback(intent);
			} else if (PushManager.ACTION_LOCATION_GEOFENCE.equals(action)) {
				PushGeofence geofence = new RoundGeofence(intent.getBundleExtra("push-geofence"));
				// A missing trigger type or missing coordinates default to 0.
				onGeofenceTrigger(geofence, intent.getIntExtra("push-geofence-trigger-type", 0),
						intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("long", 0));
			} else if (PushManager.ACTION_LOCATION.equals(action)) {
				Location location = intent.getParcelableExtra("push-location");
				if (location != null) {
					// The location is sent as "latitude,longitude", for example "31.25,121.5";
					// without a location extra nothing is sent.
					PushManager.geoLocation(location.getLatitude() + "," + location.getLongitude(), null);
				}
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "intent: " + intent, e);
		}
	}

	/**
	 * Opens what the tapped notification asks: its rich media page, the hit param as a URL (1) or
	 * as an activity of the app (2), else the app.
	 */
	private void openFeedback(Intent feedback) {
		String richMedia = feedback.getStringExtra("push-rich-media");
		String param = feedback.getStringExtra("operation-hit-message-param");
		int hit = feedback.getIntExtra("operation-hit-message", 0);
		Intent open;
		// Rich media wins over the hit code, and any hit code other than 1 or 2 falls through to
		// the app's launch activity.
		if (richMedia != null) {
			open = new Intent(this, RichMediaActivity.class).putExtra("push-rich-media", richMedia);
		} else if (hit == 1) {
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
		} else if (hit == 2) {
			open = new Intent().setClassName(this, param);
		} else {
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		// Without a launch intent nothing is opened.
		if (open != null) {
			// Needed because a service has no task of its own to start an activity in.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(open);
		}
	}

	/**
	 * The device is registered and the push service started.
	 */
	protected void onRegistered(Context context, String regId, String service) {
	}

	protected abstract void onError(Context context, String error);

	protected abstract void onMessageDelivered(Context context, HashMap<String, String> message);

	protected abstract void onGeofenceTrigger(PushGeofence geofence, int type, double latitude, double longitude);
}
