/*
 * Long-running service that, while alive, holds runtime receivers for battery, Bluetooth state,
 * ringer mode, Wi-Fi state and date-change broadcasts. Battery broadcasts are turned into a
 * percentage that is saved to shared preferences, drawn on every Battery widget instance and, if
 * enabled, shown as an ongoing notification. The other broadcasts are re-sent as explicit
 * broadcasts with short action names to the matching toggle widget classes. Receivers are
 * registered in onCreate and removed in onDestroy.
 */
package com.obvetro.afwkawaii;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class CuteWidgetService extends Service {


	private static final String LOGNAME = "BatteryWidgetUpdateService";
	/**
	 * Last battery percentage and temperature, kept between broadcasts; level starts at 0 and
	 * keeps its previous value when a broadcast lacks a valid level or scale.
	 */
	private int level;
	private int temp;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	    // START_STICKY asks the system to recreate the service after it is killed, which reruns
	    // onCreate and so registers the receivers again.
	    return START_STICKY;
	}

	/**
	 * This method is not reached through onStartCommand, because that override does not call the
	 * superclass version that forwards here.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		
	}
	
	@Override
	public void onCreate() {
		
		registerListeners();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Cute Widget Pack", "Service Killed");
		// Must unregister exactly the receivers registered in registerListeners.
		// unregisterReceiver throws for one never registered.
		unregisterReceiver(batteryLevelReceiver);
		unregisterReceiver(wifiReceiver);
		unregisterReceiver(soundReceiver);
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(dateReceiver);
	}
	
	private void registerListeners() {
		
		Log.d("Cute Widget Pack", "Starting Service");
		
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
		// after registering and fills the widgets without waiting for a change.
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);

		IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, bluetoothFilter);
		
		IntentFilter soundFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(soundReceiver, soundFilter);
		
		// Equivalent to passing the action to the constructor.
		IntentFilter wifiFilter = new IntentFilter ();
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, wifiFilter);
		
		IntentFilter dateFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		registerReceiver(dateReceiver, dateFilter);
		
	}
	
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		int rawlevel = intent.getIntExtra("level", -1);
		int scale = intent.getIntExtra("scale", -1);
		
		// EXTRA_TEMPERATURE is in tenths of a degree Celsius, and is -1 when absent.
		temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		
		// Integer percent: raw 57 of scale 100 gives 57, and raw 3 of scale 4 gives 75. The guard
		// avoids dividing by a missing or zero scale.
		if(rawlevel >= 0 && scale > 0) {
		level = rawlevel*100/scale;
		}
		
		updateBatteryWidget(context);
		}
		};
		
		BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Forwards the change as an explicit broadcast to ToggleBlue with action "Blue".
				if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					Intent i = new Intent(context, ToggleBlue.class);
					i.setAction("Blue");
					context.sendBroadcast(i);
				}
				
				
				
				}
				};
							
		BroadcastReceiver soundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

					
					// No action check is done here; the filter holds only
					// RINGER_MODE_CHANGED_ACTION, and the change is forwarded to ToggleSound as
					// "Sound".
					Intent i = new Intent(context, ToggleSound.class);
					i.setAction("Sound");
					context.sendBroadcast(i);
					
				}
				};	

		BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

					
					// A Wi-Fi state change is forwarded to both ToggleWifi ("Wifi") and ToggleData
					// ("Data").
					Intent i = new Intent(context, ToggleWifi.class);
					i.setAction("Wifi");
					context.sendBroadcast(i);
					
					
					Intent dataIntent = new Intent(context, ToggleData.class);
					dataIntent.setAction("Data");
					context.sendBroadcast(dataIntent);
			
				}
				};		
				
		private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
				  @Override
				  public void onReceive(Context context, Intent intent) {
				    // Forwards the date change to ToggleCalendar with action "Date".
				    if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
							Intent i = new Intent(context, ToggleCalendar.class);
							i.setAction("Date");
							context.sendBroadcast(i);
				    }
				  }
				};
				
		private void updateBatteryWidget(Context context) {
		     /*
		        Get token IDs that belong to widgets that are instantiated via
		        the Battery AppWidgetProvider implementation
		      */
		      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		      // Only instances of the Battery provider are updated. With none placed, the loop
		      // below does nothing, so no notification is posted or cancelled either.
		      int[] manyWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, Battery.class));

		      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		      SharedPreferences.Editor editor = prefs.edit();
		      // Stores the latest values under "level" and "temperature" for other readers, also
		      // before the first Battery widget is placed.
		      editor.putInt("level", level);
		      editor.putInt("temperature", temp);
		      editor.commit();

		      for(int i=0; i < manyWidgetIDs.length; i++) {
		    	  
		    	    RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.batterywidget);

		    	    // Called once per widget instance; because the notification id is fixed, the
		    	    // repeats replace the same notification.
		    	    notificationB(getApplicationContext(), level);
		    	    
		    	    views.setTextViewText(R.id.tvBatteryLvl, String.valueOf(level));
			    	
    		    	setBackground(views, level);

		    	    Intent intent2 = new Intent(Intent.ACTION_MAIN);
		    		intent2.addCategory(Intent.CATEGORY_LAUNCHER);
		    		// Tapping the battery image opens the system battery-usage settings screen;
		    		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
		    		// context.
		    		ComponentName cnBat = new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
		    		intent2.setComponent(cnBat);
		    		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent2, 0);
		    		
		    		views.setOnClickPendingIntent(R.id.ivJoint, pi);
		    	    
			    	
		        // Push the views to the widget
		        AppWidgetManager manager = AppWidgetManager.getInstance(this);
		        manager.updateAppWidget(manyWidgetIDs[i], views);
		      }
		    }
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	// Picks the battery image for the given level
	private void setBackground(RemoteViews views, int level) {
		
		// Thresholds are strict: 91–100 shows bat_100, 80 shows bat_90, 16 shows bat_20 and 1
		// shows bat10. A level of 0 or below sets no image, leaving the layout's own.
		if (level > 90)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_100);
		else if (level > 75)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_90);
		else if (level > 60)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_80);
		else if (level > 45)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_60);
		else if (level > 30)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_40);
		else if (level > 15)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat_20);
		else if (level > 0)
			views.setImageViewResource(R.id.ivJoint, R.drawable.bat10);
		
	}

	private void notificationB(Context context, int level){
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean notify = prefs.getBoolean("notifyB", false);
		
		int resID;
		Notification notification = null;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		if (notify){
			
			// notifIcon 1–9 picks a drawable-name prefix and appends the level; for example, style
			// 1 at 57% looks up "zcat57". getIdentifier gives 0 when no such drawable exists.
			int notifB = prefs.getInt("notifIcon", 1);
			
			switch (notifB){
			
			case 1: 
				
				 resID = context.getResources().getIdentifier("zcat"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 2: 
					resID = context.getResources().getIdentifier("zf"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 3: 
				resID = context.getResources().getIdentifier("zff"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 4: 
				resID = context.getResources().getIdentifier("zs"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 5: 
				resID = context.getResources().getIdentifier("zc"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 6: 
				resID = context.getResources().getIdentifier("zcc"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 7: 
				resID = context.getResources().getIdentifier("zh"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 8: 
				resID = context.getResources().getIdentifier("zpaw"+ level , "drawable", context.getPackageName());
				 notification = new Notification(resID, "", System.currentTimeMillis());
				break;
			case 9: 
				resID = context.getResources().getIdentifier("zb"+ level , "drawable", context.getPackageName());
				notification = new Notification(resID, "", System.currentTimeMillis());
				break;
		
			default: 
				break;
			}
			
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cnBat = new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
			intent.setComponent(cnBat);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			// An ongoing notification cannot be swiped away by the user.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			// The title reads, for example, "Battery Level - 57%"; tapping opens the same
			// battery-usage screen as the widget.
			notification.setLatestEventInfo(context, "Battery Level - " + level + "%", "See what's using your battery!", contentIntent);
						

			// The fixed id 2 makes each post replace the previous one and lets the branch below
			// cancel it.
			mNotificationManager.notify(2, notification);
		} else if (!notify){
			try{
			// With notifyB off, the next battery update removes any previously posted battery
			// notification.
			mNotificationManager.cancel(2);
			} catch(Exception e){
				
			}
		}
	}

	}
