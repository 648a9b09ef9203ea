// Stand-in for the DirectTap ad SDK, which cannot be had here: only the members that this app calls.
// No ads are served: start() does nothing, the icon is an empty view, and the finish screen just
// finishes the activity that it was made with, as the exit screen would once closed.
package com.directtap;

import android.app.Activity;

public class DirectTap {

	public static class Starter {
		public Starter(Activity activity, String appId) {
		}

		public Starter setIconSize(int size) {
			return this;
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public Starter setFullScreenOrientation(int orientation) {
			return this;
		}

		public void start() {
		}
	}

	public static class Icon {
		private final Activity activity;

		public Icon(Activity activity) {
			this.activity = activity;
		}

		public DirectTapIcon build() {
			return new DirectTapIcon(activity);
		}
	}

	public static class FinishScreen {
		private final Activity activity;

		public FinishScreen(Activity activity) {
			this.activity = activity;
		}

		public FinishScreen setNoWait(boolean noWait) {
			return this;
		}

		public void show() {
			activity.finish();
		}
	}
}
