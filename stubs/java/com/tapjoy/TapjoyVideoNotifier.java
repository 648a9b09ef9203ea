// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
package com.tapjoy;

public interface TapjoyVideoNotifier {
	void videoStart();
	void videoComplete();
	void videoError(int statusCode);
}
