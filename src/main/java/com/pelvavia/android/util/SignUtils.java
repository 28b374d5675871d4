/*
 * Produces request signatures by hashing the parameter string. It relies on TreeMap to give a key
 * order that does not depend on the order of insertion.
 */
package com.pelvavia.android.util;

import com.pelvavia.android.register.RegisterManager;

import java.util.TreeMap;

public final class SignUtils {
	private SignUtils() {
	}

	/**
	 * The MD5 of the parameters in key order, as they are sent.
	 */
	public static String generateSignature(TreeMap<String, String> params) {
		return RegisterManager.Md5(HttpUtil.getParamsString(params));
	}
}
