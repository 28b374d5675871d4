/*
 * Stand-in for the Adobe AIR runtime's FREContext, which is not rebuilt here: the runtime's part
 * hands it the activity, and the status events dispatched to ActionScript are logged.
 */
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public abstract class FREContext {
	public static final String TAG = "FREContext";
	private Activity mActivity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * The runtime's part: the activity the AIR application runs in.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		Log.i(TAG, code + " " + level);
	}
}
