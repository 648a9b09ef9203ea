// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);
	void getSpendPointsResponseFailed(String error);
}
