/*
 * Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value; the runtime's part makes
 * one from a string.
 */
package com.adobe.fre;

public class FREObject {
	private final Object mValue;

	private FREObject(Object value) {
		mValue = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public String getAsString() {
		// AIR's getAsString throws FRETypeMismatchException for a non-string value; this stub
		// throws IllegalStateException instead.
		if (!(mValue instanceof String)) {
			throw new IllegalStateException("not a String: " + mValue);
		}
		return (String) mValue;
	}
}
