// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
	void getAwardPointsResponse(String currencyName, int pointTotal);
	void getAwardPointsResponseFailed(String error);
}
