/*
 * Drives a home-screen widget whose single button turns the Bluetooth adapter on or off. onUpdate
 * starts CuteWidgetService, then for each widget id builds the layout, binds the button to a
 * TOGGLE broadcast sent back to this class, and picks the on or off image from the adapter's
 * current state. onReceive flips the adapter when it gets TOGGLE and pushes the new image to every
 * instance; any other action runs a full onUpdate. Both paths assign prefs before blueOn or
 * blueOff read it.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class ToggleBlue extends AppWidgetProvider{

	/**
	 * Action string that marks a button click, so onReceive can tell it apart from other
	 * broadcasts.
	 */
	static final String TOGGLE = "toggleBlue";
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
		
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Intent intentService = new Intent(context.getApplicationContext(), CuteWidgetService.class);
        context.startService(intentService);
     
		Log.d("updtate","toggleBlue");
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) {
			int awID = appWidgetIds[i];

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluewidget);
			Intent intent = new Intent(context, ToggleBlue.class);
			intent.setAction(TOGGLE);
			// Request code 0 and an identical intent give every widget instance the same
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			rv.setOnClickPendingIntent(R.id.btBlue, pendingIntent);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// A device with no Bluetooth adapter (a null adapter) shows the off image.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				blueOn(rv);
			} else {
				blueOff(rv);
			}
			
			appWidgetManager.updateAppWidget(awID, rv);

		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluewidget);

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			editor = prefs.edit();

			if (intent.getAction().equals(TOGGLE)) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// The image follows the requested change right away rather than waiting for the
				// adapter to finish switching.
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
					blueOn(rv);
				} else {
					mBluetoothAdapter.disable();
					blueOff(rv);
				}
                // The new RemoteViews replaces the whole widget view, so the click intent must be
                // attached again or the button would stop responding.
                rv.setOnClickPendingIntent(R.id.btBlue, PendingIntent.getBroadcast(context, 0, new Intent(context, ToggleBlue.class).setAction(TOGGLE), 0));
                ComponentName cn = new ComponentName(context, ToggleBlue.class);
                // Updating by ComponentName pushes the same view to every placed instance of this
                // widget.
                AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
			}
			else {

				Intent i = new Intent(context, ToggleBlue.class);
				i.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);

				// Clicking the button sends the toggle broadcast
				rv.setOnClickPendingIntent(R.id.btBlue, pendingIntent);
		        // Looks up all placed instances and redraws them through onUpdate, which also
		        // restarts the service.
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleBlue.class.getName());
	            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
	            onUpdate(context, appWidgetManager, appWidgetIds);
			}


		} catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}
		// Passes the broadcast on so that standard widget actions reach their matching callbacks.
		super.onReceive(context, intent);  
	}
	
	/**
	 * Sets the on image; prefs must already be assigned, as onUpdate and onReceive do before
	 * calling this.
	 */
	private void blueOn(RemoteViews rv) {
		final int theme = prefs.getInt("themeToggle", 1);
		if (theme == 1) {			
			rv.setImageViewResource(R.id.btBlue, R.drawable.bluet_on);
		} else {
			rv.setImageViewResource(R.id.btBlue, R.drawable.bluet_on);
		}
	}
	
	/**
	 * Sets the off image; it has the same prefs requirement as blueOn.
	 */
	private void blueOff(RemoteViews rv) {
		final int theme = prefs.getInt("themeToggle", 1);
		if (theme == 1) {			
			rv.setImageViewResource(R.id.btBlue, R.drawable.bluet_of);
		} else {
			rv.setImageViewResource(R.id.btBlue, R.drawable.bluet_of);
		}
	}
}
