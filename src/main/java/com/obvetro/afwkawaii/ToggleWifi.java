/*
 * Home-screen widget provider that switches Wi-Fi on or off when tapped and shows an icon for the
 * current radio state. onUpdate starts CuteWidgetService, then for each widget ID builds the
 * wifiwidget layout, attaches a broadcast back to this class with action TOGGLE, and draws the
 * icon through wifiOn or wifiOff. onReceive handles TOGGLE by reading isWifiEnabled, requesting
 * the opposite state and pushing the new icon to every instance. Any other action rebuilds all
 * instances through onUpdate. wifiOn and wifiOff read the prefs field, so both entry points assign
 * it before calling them.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class ToggleWifi extends AppWidgetProvider {
	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * The action of the click intent; other actions fall through to the redraw branch.
	 */
	static final String TOGGLE = "toggleWifi";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// intent for the widget service
		Intent intentService = new Intent(context.getApplicationContext(),CuteWidgetService.class);

		// start service
		context.startService(intentService);

		final int N = appWidgetIds.length; 
		for (int i=0; i<N; i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifiwidget);  
			int awID = appWidgetIds[i]; 

			Intent intent = new Intent(context, ToggleWifi.class);
			intent.setAction(TOGGLE);

			// Request code 0 with the same component and action gives one PendingIntent shared by
			// all instances, since a tap toggles the device-wide radio rather than anything per
			// widget.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.btWifi, pendingIntent);

			// Must be assigned before wifiOn or wifiOff, which read prefs.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
					
			// display toggle state icons
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi.isWifiEnabled()) { 
				wifiOn(rv);
	        } else {
	        	wifiOff(rv);
	        }
			
			appWidgetManager.updateAppWidget(awID, rv); 
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {  
		RemoteViews rv = new RemoteViews(context.getPackageName(),  R.layout.wifiwidget);  
		
		try {
	         prefs = PreferenceManager.getDefaultSharedPreferences(context);
	         editor = prefs.edit();

				// we check for an action with it's matching string
				String action = intent.getAction(); 
				if (action.equals(TOGGLE)) {

					WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					// The current state is read just before it is flipped, so each tap inverts
					// whatever the radio reports now.
					if (wifi.isWifiEnabled()) {    					
						wifi.setWifiEnabled(false);
						// The icon shows the requested state at once, before the radio finishes
						// switching.
						wifiOff(rv);
	                }
	                else {				
	                	wifi.setWifiEnabled(true);
	                	wifiOn(rv);
	                }       
										
					// call update, with the same tap as onUpdate's
					rv.setOnClickPendingIntent(R.id.btWifi, PendingIntent.getBroadcast(context, 0, new Intent(context, ToggleWifi.class).setAction(TOGGLE), 0));
					ComponentName cn = new ComponentName(context, ToggleWifi.class);
					// updateAppWidget with a ComponentName replaces the views of every instance,
					// so the click intent set above is needed or taps would stop working.
					AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

				} else {

					// if intent was not sent then just reinitialize
					Intent toggleIntent = new Intent(context, ToggleWifi.class);
					toggleIntent.setAction(TOGGLE);

					// declare the pending intents in the widget
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, 0);
					rv.setOnClickPendingIntent(R.id.btWifi, pendingIntent);

					// call the update to show new settings
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleWifi.class.getName());
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);  

					// If no instances exist, the array is empty and onUpdate's loop draws nothing.
					onUpdate(context, appWidgetManager, appWidgetIds);

				}  	

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so super.onReceive below still runs.
			Log.e("Error", String.valueOf(e));
		}

		super.onReceive(context, intent);  
	}  

	private void wifiOn(RemoteViews rv) {
		
		// Check which theme to display
		int theme = prefs.getInt("themeToggle", 1);	
		// The key "themeToggle" defaults to 1 when unset.
		if (theme == 1) {
			rv.setImageViewResource(R.id.btWifi, R.drawable.wifi_on);
		}
		else {
			rv.setImageViewResource(R.id.btWifi, R.drawable.wifi_on);
		}
	}

	private void wifiOff(RemoteViews rv) {
		
		// Check which theme to display
		int theme = prefs.getInt("themeToggle", 1);	
		if (theme == 1) {  					
	    	// turn wifi off
			rv.setImageViewResource(R.id.btWifi, R.drawable.wifi_of);
		}
		else {
			rv.setImageViewResource(R.id.btWifi, R.drawable.wifi_of);
		}
	}

}
