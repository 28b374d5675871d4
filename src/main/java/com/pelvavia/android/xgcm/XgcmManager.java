/*
 * Runs the long-polling loop. pollMessage repeatedly calls connect, which gets polling server
 * addresses from a connector service and cycles through them with a failure counter. It then sends
 * a signed poll request through the shared NetPollingManager and closes the connection when each
 * poll ends. The volatile flags mNetworkOn, mEnabled and mConnected are shared across threads:
 * networkOff or clearing mEnabled stops both loops, and heartbeatMessage writes only while
 * mConnected is set. Also posts stored locations and removes the app id of a removed package.
 */
package com.pelvavia.android.xgcm;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.util.HttpParams;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.SignUtils;
import com.pelvavia.android.util.StrUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XgcmManager {
	private final int MAX_CONNECT_RETRY_COUNT = 5;

	private static XgcmManager mInstance = null;
	private final String HEARTBEAT_VALUE = "0";
	/**
	 * Wait after each failed connect attempt before the next one.
	 */
	private final int POLL_CONNECT_SLEEP = 60 * 1000; // 1 minute

	private volatile boolean mIsPolling = false;
	private volatile boolean mNetworkOn = true;
	private volatile boolean mConnected = false;
	public volatile boolean mEnabled = true;
	private URL mPollingURL = null;
	private List<String> mAddressList = null;
	private int mHaveConnectCount = 0;
	/**
	 * The same socket holder is shared by the polling loop and the heartbeat writer.
	 */
	private final NetPollingManager mPolling = NetPollingManager.instance();
	
	private XgcmManager() {
	}

	public synchronized static XgcmManager instance() {
		if (mInstance == null) {
			mInstance = new XgcmManager();
		}
		return mInstance;
	}

	/**
	 * Blocks the calling thread until the network is off or the manager is disabled. Each pass
	 * connects, polls until the server ends the response, waits 10 seconds, and then always closes
	 * the connection, so the next pass reconnects.
	 */
	public void pollMessage() {
		while (mNetworkOn && mEnabled) {
			mIsPolling = true;
			String apiParams = null;
			try {
				connect();
				if (mConnected) {
					apiParams = HttpUtil.getParamsString(getPollingParams());
					mPolling.poll(mPollingURL.getPath() + "/?" + apiParams);
					// Reached only when poll returned normally; an exception skips the wait and
					// goes straight to closing.
					Thread.sleep(10 * 1000);
				}
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.push.pushservice.xgcm", "error with url:" +
						(mPollingURL == null ? null : mPollingURL.getPath()) + "/?" + apiParams + " and mConnected:" + mConnected, e);
			}

			closePollingConnection();
		}
		mIsPolling = false;
	}

	/**
	 * The heartbeat is a single "0" written over the poll socket; a failed write closes the
	 * connection, so the polling loop reconnects.
	 */
	public void heartbeatMessage() {
		if (mConnected) {
			try {
				mPolling.write(HEARTBEAT_VALUE);
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.push.pushservice", e);
				closePollingConnection();
			}
		} else {
			LogUtil.warn("com.pelvavia.android.push.pushservice.net",
					"Send heartbeat while not connecting the polling server.");
		}
	}

	/**
	 * Starting with an empty connector makes nextPollingServerURL fetch a fresh address list on
	 * the first attempt. Each thrown failure increments mHaveConnectCount, which selects the next
	 * address and eventually triggers a refetch.
	 */
	public void connect() throws InterruptedException {
		String connector = "";

		// loop until connect to a polling server
		while (mNetworkOn && !mConnected && mEnabled) {
			try {
				connector = nextPollingServerURL(connector);

				if (connector != null) {
					mPollingURL = new URL(connector);

					// mConnected takes connect's return value, so a false return leads to the wait
					// below without counting an attempt.
					mConnected = mPolling.connect(mPollingURL.getHost() + ":"
							+ mPollingURL.getPort());
				}
			} catch (NetPollingManager.ConnectionBrokenException e) {
				mConnected = false;
				mHaveConnectCount++;

				LogUtil.error("com.pelvavia.android.push.pushservice.xgcm", e);
			} catch (Exception e) {
				mConnected = false;
				mHaveConnectCount++;

				LogUtil.error("com.pelvavia.android.push.pushservice.xgcm", e);
			}

			if (!mConnected) {
				Thread.sleep(POLL_CONNECT_SLEEP);

				LogUtil.error("com.pelvavia.android.push.pushservice.xgcm", "Connect to polling server: " + connector
						+ " failed!");
			}
		}
	}

	public void closePollingConnection() {
		mPolling.close();

		mConnected = false;
	}

	public boolean isPolling() {
		return mIsPolling;
	}

	public void networkOn() {
		mNetworkOn = true;
	}
	public boolean isNetworkOn(){
		return mNetworkOn;
	}
	public void networkOff() {
		mNetworkOn = false;
	}

	public boolean connected() {
		return mConnected;
	}

	public JSONObject getLocationParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("appIds",  XgcmPreference.instance()
					.getAppIds());
			object.put("locations",  XgcmPreference.instance().getLocations());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * Stored locations are cleared only on an OK status; on failure they remain for a later send.
	 */
	public static PushResponse sendLocationsToServer(String token, String param) {
		try {
			BaseRequest request = new BaseRequest("POST",
					HttpParams.getLocationUrl(token), param);
			request.setAuth("androidsdk2.0", "YOUR_API_KEY");
			BaseResponse response = request.execute();
			if (response == null || !response.isStatusOk()) {
				LogUtil.info("com.pelvavia.android.location",
						"Failed send location to server:" + (response == null ? null : response.status()));
				return new PushResponse(PushResponse.REQUEST_ACK_NETWORK_ISSUE,
						"location response is null or the status is not 200.");
			} else {
				LogUtil.info("com.pelvavia.android.location",
						"Successfully send location to server.");
				XgcmPreference.instance().clearLocations();
				return new PushResponse(PushResponse.REQUEST_ACK_SUCCESS);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
			return new PushResponse(PushResponse.REQUEST_ACK_UNKNOWN,
					"exception may be throwed, please check the logcat.");
		}
	}

	/**
	 * The TreeMap keeps keys sorted (apiKey, apiVersion, appKeys, token), so the signature is
	 * generated over them in that order; "sign" is added only after it is computed.
	 */
	private TreeMap<String, String> getPollingParams() {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("token",  XgcmPreference.instance().getToken());
		params.put("apiVersion", RegisterManager.getApiVersion());
		params.put("apiKey", RegisterManager.getApiKey());
		params.put("appKeys", StrUtil.getStringFromJSONArray( XgcmPreference
				.instance().getAppIds()));
		params.put("sign", SignUtils.generateSignature(params));
		return params;
	}

	private JSONObject getConnectorParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("appIds", StrUtil
					.getStringFromJSONArray(XgcmPreference.instance()
							.getAppIds()));
			object.put("token",  XgcmPreference.instance().getToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	// only remove one appkey(or other key) according tho package name
	public void handleRemovePackage(String pkgName) {
		// Changes only the locally stored app ids; errors are logged, never thrown.
		try {
			// first, update local settings
			String appkey =  XgcmPreference.instance().getAppId(pkgName);
			// remove the specify appkeys
			if (!StrUtil.isEmpty(appkey)) {
				 XgcmPreference.instance().removeAppId(appkey);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);
		}
	}

	/**
	 * Refetches the address list when no connector was tried yet or the failure count exceeds list
	 * size times five; then it picks the address at count modulo list size. Example: with 3
	 * addresses, failures 0, 1, 2 and 3 pick indexes 0, 1, 2 and 0. After 16 failures all three
	 * are reported as unavailable and the count resets to 0.
	 */
	private String nextPollingServerURL(String url) throws JSONException,
			InterruptedException {
		String addressCandidate = null;

		// A null list counts as one address, giving a limit of 5.
		int maxConnectCount = (mAddressList == null ? 1 : mAddressList.size())
				* MAX_CONNECT_RETRY_COUNT;

		// connect to server and get connectors (connector is differrent from
		// push server)
		if (mHaveConnectCount > maxConnectCount || StrUtil.isEmpty(url)) {
			JSONObject params = getConnectorParams();
			if (mHaveConnectCount > maxConnectCount) {

				String unavailableAddresses = mAddressList.get(0);

				for (int i = 1; i < mAddressList.size(); i++) {
					unavailableAddresses += ","
							+ mAddressList.get(i);
				}

				// report unavailable servers and try again
				params.put("unavaiAddrs", unavailableAddresses);

				mHaveConnectCount = 0;
			}

			mAddressList = retrieveConnector(HttpUtil.generateQuery(params));
	
		}

		addressCandidate = (mAddressList == null) ? null : mAddressList
				.get(mHaveConnectCount % mAddressList.size());
		return addressCandidate;
	}

	private List<String> retrieveConnector(String params)
			throws JSONException, InterruptedException {
		if (StrUtil.isEmpty(params)) {
			return null;
		}
		List<String> addressesStrings = new ArrayList<String>();
		BaseRequest request = new BaseRequest("GET", HttpParams
				.getConnectorsUrl() + "?" + params, null);
		request.setAuth("androidsdk2.0", "YOUR_API_KEY");
		BaseResponse response = request.execute();
		if (response == null || !response.isStatusOk()) {
			HttpUtil.processAckCode(response == null ? 0 : response.status(), XgcmPreference.instance()
					.getApplicationContext());
			LogUtil
					.error(
							"com.pelvavia.android.push.pushservice.net",
							"response is null or status is not ok"
									+ " when retrieveConnector() and the param is: "
									+ params);
			return null;
		}

		JSONObject addressesJsonObject = response.getJSONData();
		int ack = 0;
		if (addressesJsonObject.has("ack")) {
			ack = addressesJsonObject.getInt("ack");
		}

		if (HttpUtil.processAckCode(ack, XgcmPreference.instance()
				.getApplicationContext())) {
			// there is no error, retrieve data
			JSONArray addressJsonArray = addressesJsonObject
					.getJSONArray("addrs");
			for (int i = 0; addressJsonArray != null
					&& i < addressJsonArray.length(); i++) {
				if (!StrUtil.isEmpty(addressJsonArray.getString(i))) {
					// The scheme prefix lets connect parse each address as a URL to get its host
					// and port.
					addressesStrings.add("http://"
							+ addressJsonArray.getString(i));
				}
			}

			if (addressesStrings.size() < 1) {
				return null;
			}
			return addressesStrings;
		}

		return null;
	}
}
