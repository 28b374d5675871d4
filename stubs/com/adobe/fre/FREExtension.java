/*
 * Stand-in for the Adobe AIR runtime's FREExtension: the class the runtime loads.
 */
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String contextType);

	void initialize();

	void dispose();
}
