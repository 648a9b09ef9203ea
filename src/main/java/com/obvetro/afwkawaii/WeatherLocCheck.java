/*
 * Activity that checks that GPS or network location is enabled before refreshing the Weather
 * widgets. onCreate records RESULT_CANCELED, then checkServices probes both providers. If either
 * one is on, updateWidget runs at once. Otherwise a dialog offers to open location settings, which
 * also runs updateWidget, or to cancel. updateWidget runs Weather.onUpdate on every Weather
 * instance, returns RESULT_OK with the widget ID and finishes.
 */
package com.obvetro.afwkawaii;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/** Checks that a location service is enabled before updating the weather widget.
 */
public class WeatherLocCheck extends Activity {

	/** Called when the activity is first created. 
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherloccheck);        
		// The host sees a cancel unless updateWidget later replaces this result with RESULT_OK.
		setResult(RESULT_CANCELED);

		checkServices(this);
	}

	/** Updates the widget for configuration. */
	private void updateWidget(Context context) {
		
		// Falls back to INVALID_APPWIDGET_ID when the extra is absent; the value is echoed back in
		// the result.
		int widgetID = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Get all ids
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, Weather.class));

		if (appWidgetIds.length > 0) {	
			// Calls onUpdate directly on a new Weather instance instead of sending a broadcast,
			// and skips it when no instances exist.
			Weather myWidget = new Weather();
			myWidget.onUpdate(this, appWidgetManager, appWidgetIds);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_OK, resultValue);
		
		finish();
	}
	
	private void checkServices(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false,network_enabled = false;
		// Each provider check has its own try, so a failure for one leaves only its flag false.
		try{
			gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){}
		try{
			network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){}

		if(!gps_enabled && !network_enabled){
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("Location Disabled");
			dialog.setMessage("The Weather Widget requires at least one location service to be enabled in order to get an accurate weather forecast.");
			dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					context.startActivity(myIntent);
					// Runs right after the settings screen is launched, without waiting for the
					// user to enable a provider.
					updateWidget(context);
				}
			});
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					WeatherLocCheck.this.finish();
					WeatherLocCheck.this.setResult(RESULT_CANCELED);
				}
			});
			dialog.show();	    			
		} else {
			updateWidget(context);
		}
		
	}

}
