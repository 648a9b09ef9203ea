/*
 * Home-screen clock widget that, once placed, arms an hourly repeating wall-clock alarm whose
 * broadcast comes back to this same provider with action "start". onEnabled and every onUpdate arm
 * or re-arm that alarm, and onDisabled cancels it. Each "start" broadcast runs alarmHandler,
 * which, according to shared preferences, plays a meow, vibrates and swaps in a random face image
 * before the views are pushed to every widget instance. onUpdate also wires a tap on the widget to
 * whichever known alarm-clock app is installed. The prefs and remoteView fields are reassigned at
 * the start of each callback, so alarmHandler and changeFace rely on their caller having loaded
 * them first.
 */
package com.obvetro.afwkawaii;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Random;

public class Clock extends AppWidgetProvider{

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	RemoteViews remoteView;
	/**
	 * Action strings put on the widget's own broadcasts; START_ALARM marks the hourly alarm that
	 * onReceive routes to alarmHandler.
	 */
	final static String STOP_ALARM = "stop";
	final static String START_ALARM = "start";
	boolean firstrun;
	boolean four20 = false;
	boolean changeit = false;
	
	// creates PendingIntent object
    private PendingIntent startUpdateIntent(Context context) {
	    // Every call builds the same target, action, request code 0 and flags, so the system hands
	    // back an equivalent PendingIntent; this lets setRepeating replace the previous alarm and
	    // lets onDisabled's cancel match it.
	    Intent intent = new Intent(context, Clock.class);
	    intent.setAction(START_ALARM);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    return pendingIntent;
	}
	
    // creates PendingIntent object
	private PendingIntent stopUpdateIntent(Context context) {
		
	    // The different action makes this a distinct PendingIntent from startUpdateIntent, even
	    // though both use request code 0.
	    Intent intent = new Intent(context, Clock.class);
	    intent.setAction(STOP_ALARM);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    return pendingIntent;
	}
	
	
	// Called on first instance of home screen widget
	public void onEnabled(Context context) {
		
		// Runs when the first instance is added, arming the hourly alarm before any "start"
		// broadcast can arrive.
		remoteView = new RemoteViews(context.getPackageName(), R.layout.clockwidget);
		setMyAlarm(context);
		super.onEnabled(context);
		
	}

	// Sets the app widget timer
	private void setMyAlarm(Context context) {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isCustom = prefs.getBoolean("customC", true);
		
		// gets the current time set it to set the time, plus 1 hour
		Calendar cal = Calendar.getInstance();
		// HOUR_OF_DAY is 0–23, so hour is 1–24; at 23:xx it becomes 24, which the default lenient
		// Calendar rolls into 00 of the next day.
		int hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
		
		if (hour == 25)
			hour = 0;
		
		int minuteStart = prefs.getInt("minuteStart", 0);
		// Example: at 14:37 with minuteStart 15, the first trigger is 15:15:00; MILLISECOND is not
		// cleared, so the trigger keeps the current millisecond offset.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minuteStart);
		cal.set(Calendar.SECOND, 0);

		// Service that handles the timer calls, starts the app
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager replaces any existing alarm for an equivalent PendingIntent, so the
		// repeated calls from onUpdate and onEnabled leave one hourly alarm rather than stacking
		// several.
		long start = cal.getTimeInMillis();	
		
		Log.d(START_ALARM, String.valueOf(hour));
		

		// If time is earlier than now.. then push it one hour later
		if (cal.getTimeInMillis() < System.currentTimeMillis())
			start = start + AlarmManager.INTERVAL_HOUR;
		
		// RTC_WAKEUP fires on wall-clock time and wakes the device.
		am.setRepeating(AlarmManager.RTC_WAKEUP, start, AlarmManager.INTERVAL_HOUR, startUpdateIntent(context));
	}
	
	public void onDisabled(Context context) {
		super.onDisabled(context);
		four20 = false;
		// If the last instance of the app is removed/widget deleted.. turn off the timer service
		Log.d("clock", "Widget Provider disabled. Turning off timer");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // The PendingIntent rebuilt here is equivalent to the one scheduled, which is what makes
	    // the cancel match the running alarm.
	    alarmManager.cancel(startUpdateIntent(context));
	}
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// clockTheme defaults to 1. Only theme 1 passes the views through changeFace, which still
		// applies its own face and custom-hour checks.
		int theme = prefs.getInt("clockTheme", 1);
		
		if (theme == 1) {
			remoteView = new RemoteViews(context.getPackageName(), R.layout.clockwidget);
		    changeFace(context, remoteView);
		} // android theme
		else {
			remoteView = new RemoteViews(context.getPackageName(), R.layout.clockwidget);
		}
		
			
		super.onUpdate(context, appWidgetManager, appWidgetIds);
       
        // Go through the ids.. for every instance of this widget update
        for (int i = 0; i< appWidgetIds.length; i++){

            final int awID = appWidgetIds[i];
            
    		PackageManager packageManager = context.getPackageManager();
    		Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN);
    		alarmClockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		
    		
    		//Different alarm clock implementations, there is no standard.
    		String[][] clockImpls = new String[][]{
    		        {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
    		        {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
    		        {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
    		        {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
    		    	{ "Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"}
    		};
    		boolean foundClockImpl = false;
    		
    		// The loop does not stop at a match, so when several listed apps are installed the
    		// last one in the table wins; a missing app throws NameNotFoundException and is simply
    		// skipped.
    		for(int u=0; u<clockImpls.length; u++) {
    		    String packageName = clockImpls[u][1];
    		    String className = clockImpls[u][2];
    		    try {
    		        ComponentName cn = new ComponentName(packageName, className);
    		        packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
    		        alarmClockIntent.setComponent(cn);
    		        foundClockImpl = true;
    		    } catch (PackageManager.NameNotFoundException e) {}
    		}

    		// Without a match, no click handler is set on ac1.
    		if(foundClockImpl) {
    			
    			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmClockIntent, 0);
    			remoteView.setOnClickPendingIntent(R.id.ac1, pendingIntent);					
    		}
        
			// Called once per widget id; each call replaces the same alarm rather than adding
			// another.
			setMyAlarm(context);
            // Every id receives the same remoteView built before the loop.
            appWidgetManager.updateAppWidget(awID, remoteView);
            
        }
	}

	 @Override
	    public void onReceive(Context context, Intent intent) {
		 try {
	 		prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A fresh RemoteViews is made for each broadcast; alarmHandler draws into it through
			// the remoteView field.
			remoteView = new RemoteViews(context.getPackageName(), R.layout.clockwidget);
			// A null action throws here; the catch below logs it, and the refresh after the try
			// block still runs.
			if (intent.getAction().equals(START_ALARM)){
	        	
	        	alarmHandler(context);
	        	
			}
			//update the view
			ComponentName cn = new ComponentName(context, Clock.class);
	 		AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(context);
			// Pushing through the ComponentName updates every instance of this provider at once.
			appWidgetMan.updateAppWidget(cn, remoteView);
		 } catch (Exception e){
			 Log.e("Error", String.valueOf(e));
		 }
		 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Clock.class.getName());
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
	    // onUpdate rebuilds remoteView and pushes it to each id after the try block's push. For a
	    // standard widget update broadcast, super.onReceive then calls onUpdate a second time.
	    onUpdate(context, appWidgetManager, appWidgetIds);
	         
		super.onReceive(context, intent);
	}
	 
	 /**
	  * Uses the same probe as onUpdate, where the last installed match wins, but returns null
	  * instead of a bare launcher intent when none of the listed apps exist.
	  */
	 private Intent findAlarmIntent(Context context){
		PackageManager packageManager = context.getPackageManager();
 		Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN);
 		alarmClockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
 		
 		
 		//Different alarm clock implementations, there is no standard.
 		String[][] clockImpls = new String[][]{
 		        {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
 		        {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
 		        {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
 		        {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
 		    	{ "Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"}
 		};
 		boolean foundClockImpl = false;
 		
 		for(int u=0; u<clockImpls.length; u++) {
 		    String packageName = clockImpls[u][1];
 		    String className = clockImpls[u][2];
 		    try {
 		        ComponentName cn = new ComponentName(packageName, className);
 		        packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
 		        alarmClockIntent.setComponent(cn);
 		        foundClockImpl = true;
 		    } catch (PackageManager.NameNotFoundException e) {}
 		}
 		if (!foundClockImpl)
 			alarmClockIntent = null;
		
		return alarmClockIntent;
	 }
	 
	/**
	 * Relies on prefs already being loaded, which onReceive does first. With "customC" on, only
	 * hours whose "hour1".."hour24" flag is true act (the clock page's star 24 is midnight); a
	 * missing flag counts as on.
	 */
	public void alarmHandler(Context context){

		// Set on every alarm; onDisabled resets it to false.
		four20 = true;
		
		 Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		boolean vibrate = prefs.getBoolean("alarm", false);
		boolean sound = prefs.getBoolean("notifyC", false);
		boolean face = prefs.getBoolean("face", false);
		
		boolean custom = prefs.getBoolean("customC", false);
		
		
		if (custom){
			// Maps HOUR_OF_DAY 0–23 onto 1–24: 0 gives (0+23)%24+1 = 24, and 13 gives 36%24+1 =
			// 13.
			int currentH = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24 + 1;
			boolean on = prefs.getBoolean("hour" + String.valueOf(currentH), true);
			
			if (on){
				// In custom-hours mode the meow goes through SoundPool on the alarm stream, while
				// the non-custom branch below uses MediaPlayer on the music stream at half volume.
				if (sound){
					
						meowOnAlarmStream(context);
				}
				
				// Vibrates for 500 ms.
				if (vibrate)
					v.vibrate(500);
				
				if (face){
					// changeFace repeats the same custom-hour and face checks itself.
					changeFace(context, remoteView);	
				}
			}
		} else {
			if (sound){
				meowOnMusicStream(context);
			}
			if (vibrate)
				v.vibrate(500);
			
			if (face){
				changeFace(context, remoteView);
			}
		}
	}
	
	// Changes the face animation
	private void changeFace(Context context, RemoteViews rv){
		
		// Reads its own flags, so onUpdate can call it for theme 1 without checking them first.
		boolean custom = prefs.getBoolean("customC", false);
		boolean face = prefs.getBoolean("face", false);
		
		// if wanna only use certain hours - figure out what hour we're in and use the ones
		// that are true
		if (custom) {
			int currentH = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24 + 1;
			boolean on = prefs.getBoolean("hour" + String.valueOf(currentH), true);
			
			if (on) {
			    if (face) { 
			    	if (on){
			    	
				    	Random rand = new Random();
							
						// nextInt(14) yields 0–13, which is looked up by name as face_0 to
						// face_13; getIdentifier returns 0 when no such drawable exists.
						int r = rand.nextInt(14);
						int resID = context.getResources().getIdentifier("face_"+ String.valueOf(r) , "drawable", context.getPackageName());
	
							rv.setImageViewResource(R.id.ivFace, resID);
			    	}
						
						
				    } 
			}
		}
		else {
		    
		    if (face) { 
		    	Random rand = new Random();
					
				int r = rand.nextInt(14);
				int resID = context.getResources().getIdentifier("face_"+ String.valueOf(r) , "drawable", context.getPackageName());

					rv.setImageViewResource(R.id.ivFace, resID);
		    } 
				
		}
	     
	}
	
	// Plays cat sound
	public void meowOnAlarmStream(Context context){
		
	
		// Allows up to 10 simultaneous streams and plays on the alarm stream, so playback follows
		// the alarm volume rather than the media volume.
		SoundPool spool = new SoundPool(10, AudioManager.STREAM_ALARM, 0); 
		spool.load(context, R.raw.meow, 1);
		// play once the sample has finished loading
		spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
		    @Override
		    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
		    {
		    	 // Plays at full left and right volume, priority 1, loop 0 (once) and normal rate
		    	 // 1.0.
		    	 soundPool.play(sampleId, 1, 1, 1, 0, 1.0f); 
		    }
		});
		
		
	}
	
	public void meowOnMusicStream(Context context){
		
	    
		 // MediaPlayer.create returns an already prepared player, so start can follow without
		 // calling prepare.
		 MediaPlayer mp = MediaPlayer.create(context, R.raw.meow);
		 mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 // Sets half volume on both channels.
		 mp.setVolume(0.5f, 0.5f);
		 mp.start();
		 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			 public void onCompletion(MediaPlayer player) {
				 // Frees the player once playback finishes.
				 player.release();
			 }
		 });
		
		
	}
}
