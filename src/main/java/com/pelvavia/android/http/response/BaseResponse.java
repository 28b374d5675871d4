/*
 * Reads a response's status and its whole body, as UTF-8 text, at construction. The entity's
 * stream is therefore consumed once, and later calls reuse the stored string.
 */
package com.pelvavia.android.http.response;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status and the body of a response, read once.
 */
public class BaseResponse {
	private final int mStatus;
	private final String mBody;

	public BaseResponse(HttpResponse response) throws IOException {
		mStatus = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// A response without an entity gets an empty body, for which getJSONData returns null.
		mBody = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	public int status() {
		return mStatus;
	}

	public boolean isStatusOk() {
		return mStatus == 200;
	}

	public String body() {
		return mBody;
	}

	/**
	 * The body as a JSON object, null when it is not one.
	 */
	public JSONObject getJSONData() {
		try {
			return new JSONObject(mBody);
		} catch (JSONException e) {
			return null;
		}
	}
}
