// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
