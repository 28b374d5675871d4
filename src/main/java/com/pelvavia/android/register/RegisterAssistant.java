/*
 * Runs push-server requests one at a time on a background worker and hands each result to a
 * caller-supplied callback on the app's main thread. runRequestInBackground wraps the type code,
 * parameter and callback in a ParamRunnable and queues it on a single-thread executor, so requests
 * run in the order they were submitted. ParamRunnable.run picks the work by type code, calling
 * PushManager, XgcmManager or a plain HTTP GET, and turns any exception into an unknown-ack
 * response. It then sends the response's string form in a Message whose obj is the callback, and
 * mHandler rebuilds a PushResponse from that string on the main looper before calling the
 * callback.
 */
package com.pelvavia.android.register;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.XgcmManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public final class RegisterAssistant {

	/**
	 * Type codes passed to runRequestInBackground; ParamRunnable.run switches on them, and any
	 * other value falls to the default branch, so the callback receives an empty PushResponse.
	 */
	public static final int REGISTER_TAG = 0;
	public static final int REGISTER_USER_VAR = 1;
	public static final int UNREGISTER_TAG = 2;
	public static final int SEND_LOCATION = 3;
	public static final int DOWNLOAD_RICH_MEDIA = 4;
	public static final int GEO_LOCATION = 5;
	public static final int RETRIEVE_GEOFENCE = 6;
	public static final int SEND_TRIGGER_GEOFENCE_EVENT = 7;
	public static final int SET_ALIAS = 8;

	private static RegisterAssistant mInstance = null;
	private static final String MESSAGE_DATA = "data";


	/**
	 * One worker thread, so a slow request delays every request queued after it.
	 */
	private final ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
	/**
	 * register request callback class, please write this class when invoke the function.
	 */
	public interface PushRequestCallBack {
		public void onFinishRequest(PushResponse res);
	}

	private RegisterAssistant() {
	}

	/**
	 * Returns the instance built by the static block when the class loads.
	 */
	public static synchronized RegisterAssistant instance() {
		return mInstance;
	}

	static {
		// Building the instance here also runs mHandler's initializer, which reads
		// PushManager.getApplicationContext(); that context must already be set when this class is
		// first used, or class initialization fails.
		mInstance = new RegisterAssistant();
	}

	/**
	 * run one register request with param in background.
	 */
	public synchronized void runRequestInBackground(int type, Object param,
			PushRequestCallBack callBack) {
		// Returns immediately; the callback runs later on the main thread. A null callback still
		// sends a message, which mHandler ignores.
		mExecutorService.execute(new ParamRunnable(type, param, callBack));
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(
		PushManager.getApplicationContext().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The callback arrives through msg.obj and the result through the bundle, both set
				// at the end of ParamRunnable.run.
				Object object = msg.obj;
				if (object != null) {
					Bundle ab = msg.getData();
					PushRequestCallBack callback = (PushRequestCallBack) object;
					// The callback receives a new PushResponse parsed from the string stored under
					// MESSAGE_DATA, not the object built in run.
					callback.onFinishRequest(new PushResponse(ab
							.getString(MESSAGE_DATA)));
				}
			} catch (Exception e) {
				// Exceptions, including any thrown by the callback itself, are logged here so they
				// do not escape into the main looper.
				LogUtil.error("com.pelvavia.android.register", e);
			}
		}

	};

	/**
	 * run request in a thread should instance Runable object first and start
	 * this thread, run post in this object, you should generate the param
	 * object according to the type.
	 *
	 */
	public class ParamRunnable implements Runnable {

		/**
		 * Request type code, compared against the constants above in run.
		 */
		private int mType;
		private Object mParam;
		private PushRequestCallBack mCallBack;

		public ParamRunnable(int type, Object param, PushRequestCallBack callBack) {
			try {
				mType = type;
				mCallBack = callBack;
				// Any other param type leaves mParam null, so a branch that reads it fails in
				// run() and the callback gets ack 900.
				if (param instanceof JSONObject) {
					mParam = param;
				} else if (param instanceof String) {
					// A String keeps its own value; a JSONObject is stored as is, so
					// JSONObject-only branches can cast it.
					mParam = param.toString();
				}
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.register", e);
			}
		}

		@Override
		public void run() {
			BaseRequest request = null;
			// Stays the result when the type matches no case.
			PushResponse pushResponse = new PushResponse();
			BaseResponse response = null;
			try {
				LogUtil.debug("com.pelvavia.android.push",
					Thread.currentThread().getName() + " start with param " + mParam);

				switch (mType) {
				case REGISTER_TAG:
					pushResponse = PushManager.registerTag(mParam.toString());
					break;
				case REGISTER_USER_VAR:
					// REGISTER_USER_VAR needs a JSONObject param; a String causes a
					// ClassCastException, which is logged, and the callback gets ack 900.
					pushResponse = PushManager.registerUserVar((JSONObject) mParam);
					break;
				case UNREGISTER_TAG:
					pushResponse = PushManager.unregisterTag(mParam.toString());
					break;
				case SEND_LOCATION:
					String token = RegisterManager.getToken();
					pushResponse = XgcmManager.sendLocationsToServer(token,
						mParam.toString());
					break;
				case DOWNLOAD_RICH_MEDIA:
					// For this type the parameter is the complete URL to fetch.
					request = new BaseRequest("GET", mParam.toString());
					response = request.execute();

					if (response != null && response.isStatusOk()) {
						String body = response.body();
						// A 2xx-style response with an empty body still counts as a failure.
						if (!StrUtil.isEmpty(body)) {
							pushResponse = new PushResponse(PushResponse.REQUEST_ACK_SUCCESS, body);
						} else {
							pushResponse = new PushResponse(PushResponse.REQUEST_ACK_FAIL,
								"Server url body is empty.");
						}
					} else {
						pushResponse = new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE);
					}
					break;
				case GEO_LOCATION:
					// For a parameter X the URL is the configured regeocoding URL followed by
					// "?l=X&type=100".
					request = new BaseRequest(
						"GET",
						PushConfig.instance().getRegeocodingUrl() + "?l="
							+ mParam.toString() + "&type=100");
					response = request.execute();

					if (response != null && response.isStatusOk()) {
						pushResponse = new PushResponse(PushResponse.REQUEST_ACK_SUCCESS);
						JSONObject dataJsonObject = response.getJSONData();
						// On success the geocoded data is stored as the latest location before
						// geofences are fetched.
						PushManager
							.setLatestLocation(
								dataJsonObject,
								PushLocationManager.lOCATION_STATUS_SUCCESS);
						pushResponse.setExtra(dataJsonObject);
						// Both branches end by replacing pushResponse with the geofence fetch
						// result, so the callback reports that fetch rather than the geocoding
						// outcome.
						pushResponse = PushManager.retrieveGeofenceFromWeb();
					} else {
						pushResponse = new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE);
						pushResponse = PushManager.retrieveGeofenceFromWeb();
					}
					break;
				case RETRIEVE_GEOFENCE:
					pushResponse = PushManager.retrieveGeofenceFromWeb();
					break;
				case SEND_TRIGGER_GEOFENCE_EVENT:
					pushResponse = PushManager.sendTriggeredGeofence(mParam.toString());
					break;
				case SET_ALIAS:
					pushResponse = PushManager.setAlias(mParam.toString());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.register", "param is: "
								+ mParam + "  type: " + mType + "  pushresponse is: "
								+ pushResponse, e);
				pushResponse = new PushResponse(PushResponse.REQUEST_ACK_UNKNOWN, String.valueOf(e));
			}

			// Built after the try block, so each run sends exactly one message, on success or
			// failure.
			Message msg = new Message();
			Bundle dataBundle = new Bundle();
			dataBundle.putString(MESSAGE_DATA, pushResponse.toString());
			msg.setData(dataBundle);
			msg.obj = mCallBack;
			mHandler.sendMessage(msg);

		}

	}
}
