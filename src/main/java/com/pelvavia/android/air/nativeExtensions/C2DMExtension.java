/*
 * Gives the AIR runtime a context whose functions map three names to the register, tag-register
 * and tag-unregister functions. The context is also stored in a static field so other code can
 * reach it, and dispose clears that field.
 */
package com.pelvavia.android.air.nativeExtensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension the AIR runtime loads. Its context is kept for AirNotificationHandService.
 */
public class C2DMExtension implements FREExtension {
	public static FREContext context;

	@Override
	public FREContext createContext(String contextType) {
		// Each call replaces the stored context, so only the last one created can be reached.
		context = new FREContext() {
			@Override
			public Map<String, FREFunction> getFunctions() {
				Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
				functions.put("c2dmRegister", new C2DMRegisterFunction());
				functions.put("registerWithPushYunChannel", new RegisterWithPushYunChannelFunction());
				functions.put("unregisterFromPushYunChannel", new UnregisterFromPushYunChannelFunction());
				return functions;
			}

			@Override
			public void dispose() {
			}
		};
		return context;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
		context = null;
	}
}
