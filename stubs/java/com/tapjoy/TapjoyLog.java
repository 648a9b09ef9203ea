// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
package com.tapjoy;

public class TapjoyLog {
	static boolean logging;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}
}
