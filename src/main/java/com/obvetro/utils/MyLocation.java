/*
 * Gets one location fix for a caller. getLocation registers a listener on each enabled provider,
 * GPS and network, and posts a fallback that runs after TIMEOUT, 20 seconds. Either a live fix or
 * the fallback's pick goes through deliver. Its done flag hands a result over at most once, and it
 * cancels the other path. done is never reset, so an instance delivers only once in its life. The
 * Handler binds to the looper of the thread that builds the object.
 */
package com.obvetro.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Asks the enabled GPS and network providers for a fix and hands the first one to the result.
 * When none comes within TIMEOUT, the newest last-known location (or null) is handed on instead.
 */
public class MyLocation {
	static final long TIMEOUT = 20000;

	LocationManager lm;
	LocationResult locationResult;
	final Handler handler = new Handler();
	boolean done = false;

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (lm.isProviderEnabled(provider)) {
				lm.requestLocationUpdates(provider, 0, 0, listener);
			}
		}
		handler.postDelayed(getLastLocation, TIMEOUT);
	}

	private void deliver(Location location) {
		if (done) return;
		done = true;
		handler.removeCallbacks(getLastLocation);
		lm.removeUpdates(listener);
		locationResult.gotLocation(location);
	}

	final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	final Runnable getLastLocation = new Runnable() {
		public void run() {
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Network wins when GPS has no fix or when its timestamp is newer; if both are null,
			// null is delivered.
			if (gps == null || (net != null && net.getTime() > gps.getTime())) {
				gps = net;
			}
			deliver(gps);
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
