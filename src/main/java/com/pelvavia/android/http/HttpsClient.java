/*
 * Builds HTTP clients with fixed timeouts.
 */
package com.pelvavia.android.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpsClient {
	/**
	 * Both timeouts are in milliseconds, 30 seconds each, and every call makes a new client.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private HttpsClient() {
	}

	/**
	 * A client for http and https, with connect and read timeouts.
	 */
	public static DefaultHttpClient getDefaultHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);
		return client;
	}
}
