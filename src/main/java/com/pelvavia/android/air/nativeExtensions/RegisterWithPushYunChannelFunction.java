/*
 * ActionScript-callable function that reads a channel name from its first argument and subscribes
 * the device to it through PushManager.registerTag. It always returns null.
 */
package com.pelvavia.android.air.nativeExtensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.pelvavia.android.PushManager;

public class RegisterWithPushYunChannelFunction implements FREFunction{
	private static final String TAG = "c2dmRegister";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String channel;
		// When there are no arguments, nothing is registered and only an error is logged.
		if(args == null || args.length == 0) {
			Log.e(TAG, "no email adress provided. Cannot register the device.");
		} else {
			try {
				channel = args[0].getAsString();
			} catch (Exception actionScriptError) {
				Log.e(TAG, "Wrong object passed for email adress. " +
						"Object expected : String. Cannot register the device.");
				return null;
			}

			PushManager.registerTag(channel);
		}
		return null;
	}
}
