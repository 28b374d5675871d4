/*
 * Wraps a push reply as a JSON object with an integer "ack" code, a "message" string and an
 * optional "extra" object. Constructors fill it from raw JSON text, from an HTTP BaseResponse, or
 * from a code with or without text. The getters read it back with fallbacks: a missing ack reads
 * as REQUEST_ACK_NETWORK_ISSUE, a missing message as "No Message" and a missing extra as an empty
 * object. toString yields the JSON text, which the String constructor can parse back.
 */
package com.pelvavia.android.common;

import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResponse {

    public static final int REQUEST_ACK_SUCCESS = 0;

    public static final int REQUEST_ACK_FAIL = 1;

    public static final int REQUEST_ACK_NETWORK_ISSUE = 2;

    // 请求参数错误
    public static final int REQUEST_ACK_ERROR_PARAM = 401;
    // 参数格式错误
    public static final int REQUEST_ACK_PARAM_ILLEAGLE_LETTER = 402;
    public static final int REQUEST_ACK_ILLEGAL = 300;
    public static final int REQUEST_ACK_UNKNOWN = 900;

    private JSONObject mObject;

    public static final String ACK = "ack";
    public static final String MESSAGE = "message";
    public static final String EXTRA = "extra";

    public PushResponse() {
        mObject = new JSONObject();
    }

    public PushResponse(String object) {
        // The empty object is set first, so text that fails to parse still leaves a usable object
        // whose getters return their fallbacks.
        mObject = new JSONObject();
        try {
            mObject = new JSONObject(object);
        } catch (JSONException e) {
            // unlikely
        }
    }

    public PushResponse(BaseResponse response) {
        mObject = new JSONObject();
        try {
            // A null response, such as the one BaseRequest.execute returns after an IOException,
            // becomes REQUEST_ACK_NETWORK_ISSUE, and a non-OK response keeps its own status as the
            // ack. A successful response gets no message, so getMessage then returns "No Message".
            if (response == null || !response.isStatusOk()) {
                mObject.put(ACK, response == null ? REQUEST_ACK_NETWORK_ISSUE : response.status());
                mObject.put(MESSAGE, "Failed");
            }
            else {
                mObject.put(ACK, REQUEST_ACK_SUCCESS);
            }
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.push", e);
        }
    }

    public PushResponse(int ack, String message) {
        mObject = new JSONObject();
        try {
            mObject.put(ACK, ack);
            mObject.put(MESSAGE, message);
        } catch (JSONException e) {
            // Impossible
        }
    }

    public PushResponse(int ack) {
        mObject = new JSONObject();
        String message = "";
        // Only four codes get fixed text; any other code, such as REQUEST_ACK_FAIL or
        // REQUEST_ACK_UNKNOWN, is stored with an empty message.
        switch (ack) {
            case REQUEST_ACK_SUCCESS:
                message = "ok";
                break;
            case REQUEST_ACK_ERROR_PARAM:
                message = "Params error, please check them carefully.";
                break;
            case REQUEST_ACK_ILLEGAL:
                message = "Your device has not registered to A2DM or CMS.";
                break;
            case REQUEST_ACK_PARAM_ILLEAGLE_LETTER:
                message = "The string param only contains number, letter and chinese.";
                break;
            default:
                break;
        }
        try {
            mObject.put(ACK, ack);
            mObject.put(MESSAGE, message);
        } catch (JSONException e) {
            // Impossible
        }
    }

    public void setExtra(JSONObject object) {
        try {
            // JSONObject.put removes the key when the value is null, so passing null clears any
            // earlier extra.
            mObject.put(EXTRA, object);
        } catch (JSONException e) {
            // Impossible
        }
    }

    public int getAckCode() {
        try {
            // A missing or non-integer ack reads as REQUEST_ACK_NETWORK_ISSUE.
            return mObject.getInt(ACK);
        } catch (JSONException e) {
            return REQUEST_ACK_NETWORK_ISSUE;
        }
    }

    public String getMessage() {
        try {
            return mObject.getString(MESSAGE);
        } catch (JSONException e) {
            return "No Message";
        }
    }

    public JSONObject getExtra() {
        try {
            return mObject.getJSONObject(EXTRA);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return mObject.toString();
    }

}
