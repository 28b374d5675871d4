/*
 * ActionScript-callable function that starts push setup by handing the host activity's application
 * context to PushManager.init. It always returns null.
 */
package com.pelvavia.android.air.nativeExtensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.pelvavia.android.PushManager;

public class C2DMRegisterFunction implements FREFunction {
	private static String TAG="c2dmRegister";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Failures, including a missing activity, are logged and swallowed, so the caller gets no
		// success signal.
		try {
			PushManager.init(context.getActivity().getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG, "Error when init pelvavia, "+e.getMessage());
		}
		return null;
	}

}
