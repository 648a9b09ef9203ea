/*
 * Widget that cycles the system screen brightness through 25, 100, 175 and 250, one step per tap.
 * onUpdate reads the current brightness, picks the matching image, and stores in the "br"
 * preference the step the next tap should apply. A tap broadcasts ACTION_1 back to this provider;
 * onReceive writes that level, launches BrightnessFake, and then redraws every Brightness widget.
 * Until onUpdate has stored a step, "br" defaults to 1, the 25 step.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

public class Brightness extends AppWidgetProvider { 

	/**
	 * Action of the click broadcast the widget sends to itself; onReceive changes brightness only
	 * for an intent carrying exactly this string.
	 */
	final static String ACTION_1 = "1";
	final static String ACTION_2 = "2";
	final static String ACTION_3 = "3";
	final static String ACTION_4 = "4";

	/**
	 * Shared by onReceive and setBrightnessBgr, each of which reassigns both before use.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int awID = appWidgetIds[i];		 
			 
	        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.brightnesswidget);

            // screenBrightness falls back to 100 when the setting is missing, which selects
            // bright_03 and a next step of 175.
            int bri = screenBrightness(context);
            setBrightnessBgr(context, v, bri);
            
			// The same action and request code 0 are used for every widget id, so all widgets
			// share one broadcast PendingIntent.
			Intent intent = new Intent(context, Brightness.class);
			intent.setAction(ACTION_1);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			v.setOnClickPendingIntent(R.id.ivBrightness, pendingIntent);
			appWidgetManager.updateAppWidget(awID, v);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);

	}

	/**
	 * For ACTION_1 it applies the level stored in "br" and passes the step to BrightnessFake in
	 * the "bright" extra; a "br" outside 1 to 4 changes nothing. Every intent, whatever its
	 * action, then triggers a full redraw, which reads the new brightness and moves "br" to the
	 * next step. A null action throws inside the try and is only logged. super.onReceive runs
	 * afterwards in every case and dispatches the standard widget broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		try{
				if(intent.getAction().equals(ACTION_1)){

					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();
					int br = prefs.getInt("br", 1);
						
						if(br==1){
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 25);
						Intent i = new Intent(context, BrightnessFake.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra("bright", 1);
				        context.startActivity(i);
							
						} else if(br==2){
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
						Intent i = new Intent(context, BrightnessFake.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra("bright", 2);
				        context.startActivity(i);
							
						} else if(br==3){
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 175);
						Intent i = new Intent(context, BrightnessFake.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra("bright", 3);
				        context.startActivity(i);
							
						} else if(br==4){
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
						Intent i = new Intent(context, BrightnessFake.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra("bright", 4);
				        context.startActivity(i);
							
						}
					}
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Brightness.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				onUpdate(context, appWidgetManager, appWidgetIds);

		} catch (Exception e){
			Log.e("Error", String.valueOf(e));
		}
		super.onReceive(context, intent);
	}
	
    private int screenBrightness(Context context) {
    	int i = 100;
		try {
		     i = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		    e.printStackTrace();
		}
		return i;
	}
    
    /**
     * Chooses the image and the next step from the current brightness, so taps go round a cycle. 1
     * to 25 stores 2 (next 100), 26 to 100 stores 3 (next 175), 101 to 175 stores 4 (next 250),
     * and above 175 stores 1 (next 25). For example, 175 falls in the 101 to 175 band, so the next
     * tap sets 250. At 0 or below nothing is stored and the previous step stays.
     */
    private void setBrightnessBgr(Context context, RemoteViews views, int brightness){
		
		    prefs = PreferenceManager.getDefaultSharedPreferences(context);
			editor = prefs.edit();
    	
			if(brightness > 175){
			 views.setImageViewResource(R.id.ivBrightness, R.drawable.bright_01);
			 editor.putInt("br", 1);
			} 
			else if(brightness > 100){
			 views.setImageViewResource(R.id.ivBrightness, R.drawable.bright_02);
			 editor.putInt("br", 4);
			}
			else if(brightness > 25){
			 views.setImageViewResource(R.id.ivBrightness, R.drawable.bright_03);
			 editor.putInt("br", 3);
			}
			else if(brightness > 0){
			 views.setImageViewResource(R.id.ivBrightness, R.drawable.bright_04);		             
			 editor.putInt("br", 2);
			}
			
			editor.commit();
	}
}
