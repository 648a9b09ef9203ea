// Stand-in for the Tapjoy offer-wall SDK, which cannot be had here: only the members that this app calls.
// Its points unlock the paid levels, so it answers unpaid: the balance is 0 until a test sets it, there is
// no offer wall to show, and awarding points fails, as there is no offer server.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance;
	private int tapPoints;
	TapjoyEarnedPointsNotifier earnedPointsNotifier;

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", tapPoints);
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		notifier.getAwardPointsResponseFailed("No offer server");
	}

	public void showOffers() {
	}

	/** For tests only: the balance that the offer server would hold. */
	public void setTapPoints(int points) {
		tapPoints = points;
	}
}
