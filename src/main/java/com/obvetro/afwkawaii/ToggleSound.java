package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Widget provider for the sound toggle. A tap switches the ringer between normal and vibrate, and
 * the button icon follows the current ringer mode.
 */
public class ToggleSound extends AppWidgetProvider {
	
	/**
	 * Assigned from the default preferences in onUpdate and onReceive. soundOn and soundOff read
	 * it, so it must be assigned before they are called.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * The action of the click intent, which onReceive matches against this value.
	 */
	static final String TOGGLE = "toggleSound";

	int count;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// intent for the widget service
		Intent intentService = new Intent(context.getApplicationContext(),CuteWidgetService.class);

		// start service
		context.startService(intentService);

		final int N = appWidgetIds.length; 
		for (int i=0; i<N; i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.soundwidget);  
			int awID = appWidgetIds[i]; 

			Intent intent = new Intent(context, ToggleSound.class);
			intent.setAction(TOGGLE);

			// Every instance and every call builds an equal intent with request code 0, so all
			// instances share one PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.btSound, pendingIntent);

			// Must be assigned before soundOn/soundOff, which read "themeToggle" from it.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
					
			// display toggle state icons
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Any mode other than normal, whether vibrate or silent, shows the off icon.
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { 
				soundOn(rv);
	        } else {
	        	soundOff(rv);
	        }
			
			appWidgetManager.updateAppWidget(awID, rv); 
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {  
		RemoteViews rv = new RemoteViews(context.getPackageName(),  R.layout.soundwidget);  
		
		try {
	         prefs = PreferenceManager.getDefaultSharedPreferences(context);
	         editor = prefs.edit();

				// we check for an action with it's matching string
				String action = intent.getAction(); 
				// A null action throws here. The catch below logs it, and nothing is redrawn.
				if (action.equals(TOGGLE)) {

					AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					// Normal switches to vibrate. Both vibrate and silent switch to normal.
					if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {  					

						// turn sound off
						// display toggle state icons
						soundOff(rv);

						// switch to vibrate mode
				        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				        // The short buzz confirms the switch to vibrate.
				        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				        // Vibrate for 200 milliseconds
				        v.vibrate(200);
				        
	            }
	            else {				
	            	
					// turn sound on
					// display toggle state icons
					soundOn(rv);

					// set volume to maximum
			        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			        // Ring volume is set to the stream maximum, not to any earlier level.
			        // FLAG_PLAY_SOUND plays a tone at the new volume.
			        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			        audioManager.setStreamVolume(AudioManager.STREAM_RING, max, AudioManager.FLAG_PLAY_SOUND);	  
			        
	            }

				// call update, with the same tap as onUpdate's
				rv.setOnClickPendingIntent(R.id.btSound, PendingIntent.getBroadcast(context, 0, new Intent(context, ToggleSound.class).setAction(TOGGLE), 0));
				ComponentName cn = new ComponentName(context, ToggleSound.class);
				// Pushes these views to every instance of this provider at once.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
				
			} else {

				// if intent was not sent then just reinitialize
				Intent toggleIntent = new Intent(context, ToggleSound.class);
				toggleIntent.setAction(TOGGLE);

				// declare the pending intents in the widget
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, 0);
				rv.setOnClickPendingIntent(R.id.btSound, pendingIntent);

				// call the update to show new settings
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleSound.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);  

				// Any other broadcast redraws all instances through onUpdate, which also starts
				// CuteWidgetService.
				onUpdate(context, appWidgetManager, appWidgetIds);

			}  	

		} catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}

		// Runs after the handling above. For update broadcasts, the base class calls onUpdate
		// again.
		super.onReceive(context, intent);  
	}  

	/**
	 * Reads "themeToggle" (default 1) from prefs, so prefs must already be set.
	 */
	private void soundOn(RemoteViews rv) {
		
		// Check which theme to display
		int theme = prefs.getInt("themeToggle", 1);	
		if (theme == 1) {
			rv.setImageViewResource(R.id.btSound, R.drawable.sound_on);
		}
		else {
			rv.setImageViewResource(R.id.btSound, R.drawable.sound_on);
		}
	}

	private void soundOff(RemoteViews rv) {
		
		// Check which theme to display
		int theme = prefs.getInt("themeToggle", 1);	
		if (theme == 1) {  					
	    	// turn sound off
			rv.setImageViewResource(R.id.btSound, R.drawable.sound_of);
		}
		else {
			rv.setImageViewResource(R.id.btSound, R.drawable.sound_of);
		}
	}

}
