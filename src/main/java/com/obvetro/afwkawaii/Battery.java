/*
 * Home-screen widget that shows a battery level, read from the "level" preference, as text and as
 * one of seven drawable steps; tapping the image opens the system battery usage screen. Each
 * onUpdate redraws every placed Battery widget, not only the ids passed in. It also posts or
 * removes an ongoing status notification according to the "notifyB" preference. Both onEnabled and
 * onUpdate start CuteWidgetService.
 */
package com.obvetro.afwkawaii;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class Battery extends AppWidgetProvider { 

	public static String BATTERY_WIDGET_UPDATE = "com.obvetro.afwgkawaii.AFW_BATTERY_UPDATE";
	public static String ACTION_UP = "up";
	
	@Override
 	public void onEnabled(Context context) {
 		super.onEnabled(context);
    	Intent intent = new Intent(context.getApplicationContext(), CuteWidgetService.class);
	    context.startService(intent);

 	}

 	@Override
 	public void onDisabled(Context context) {
 		super.onDisabled(context);

 	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// updateBatteryWidget looks up the ids itself and ignores appWidgetIds, so a direct call
		// with any non-empty array refreshes all Battery widgets.
		updateBatteryWidget(context);
    	Intent intent = new Intent(context.getApplicationContext(), CuteWidgetService.class);
  	    context.startService(intent);
	}

	 /**
	  * For each placed widget it builds new RemoteViews, reads the level (default 0), refreshes
	  * the notification, and sets the text, image and click target before pushing the views. The
	  * level and the notification are the same on every pass.
	  */
	 private void updateBatteryWidget(Context context){
		 
		 AppWidgetManager manager = AppWidgetManager.getInstance(context);

		 ComponentName cn = new ComponentName(context, Battery.class);
		 int[] ids = manager.getAppWidgetIds(cn);

		 for (int i = 0; i < ids.length; i++) {
		 
	
		 RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.batterywidget);
		 
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 int level = prefs.getInt("level",0);
		 notificationB(context, level);
		 
		 views.setTextViewText(R.id.tvBatteryLvl, String.valueOf(level));
		 setBackground(views,level);
		 
         Intent intent = new Intent(Intent.ACTION_MAIN); 
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         // Explicit component for the Settings app's power usage screen. FLAG_ACTIVITY_NEW_TASK is
         // set because the launch starts from outside any activity.
         ComponentName cnBat = new ComponentName("com.android.settings","com.android.settings.fuelgauge.PowerUsageSummary");
         intent.setComponent(cnBat);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // Request code 0 with an identical intent means every widget gets the same PendingIntent.
         PendingIntent pi = PendingIntent.getActivity(context, 0,intent, 0);
          
         views.setOnClickPendingIntent(R.id.ivJoint, pi);
         
		 manager.updateAppWidget(ids[i], views);
		 }
		 }
	/**
	 * Picks the image by strictly-greater thresholds, checked from the top: 91 and up gives
	 * bat_100, 76 to 90 bat_90, 61 to 75 bat_80, 46 to 60 bat_60, 31 to 45 bat_40, 16 to 30
	 * bat_20, and 1 to 15 bat10. For example, 75 gets bat_80. At 0 or below no image is set, so
	 * the layout's default stays.
	 */
	private void setBackground(RemoteViews view, int level){
		
		if(level > 90){	
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_100);
		}
		else if(level > 75){
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_90);
		}
		else if(level > 60){
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_80);
		}
		else if(level > 45){
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_60);
		}
		else if(level > 30){
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_40);
		}
		else if(level > 15){
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat_20);
		}
		else if(level > 0){	
		 view.setImageViewResource(R.id.ivJoint, R.drawable.bat10);		             
		}
		
	}
	
	/**
	 * When "notifyB" is true, it posts a notification whose small icon is a drawable looked up by
	 * name. The name is a prefix chosen by "notifIcon" (default 1, cases 1 to 9) followed by the
	 * level, so style 2 at 57 looks for zf57. getIdentifier returns 0 when no drawable has that
	 * name. When "notifyB" is false, notification 2 is cancelled.
	 */
	private void notificationB(Context context, int level){
 	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
 	    boolean notify = prefs.getBoolean("notifyB", false);
 		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 		if(notify){
			int notifB = prefs.getInt("notifIcon", 1);
 		    Notification notification = null;
 	    	
 	    	switch(notifB){
 	    	case 1:
 			int resID = context.getResources().getIdentifier("zcat"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 2:
 	 		int resID2 = context.getResources().getIdentifier("zf"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID2,
 					"",
 					System.currentTimeMillis());
 			break;
 			
 	    	case 3:		            
 	 		int resID3 = context.getResources().getIdentifier("zff"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID3,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 4:
 	 		int resID4 = context.getResources().getIdentifier("zs"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID4,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 5:
 	 		int resID5 = context.getResources().getIdentifier("zc"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID5,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 6:
 	 		int resID6 = context.getResources().getIdentifier("zcc"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID6,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 7:
 	    		
 	 		int resID7 = context.getResources().getIdentifier("zh"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID7,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 8:
 	 		int resID8 = context.getResources().getIdentifier("zpaw"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID8,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	case 9:
 	 		int resID9 = context.getResources().getIdentifier("zb"+level, "drawable", context.getPackageName());
 		    notification = new Notification(resID9,
 					"",
 					System.currentTimeMillis());
 			break;
 	    	    }

		            Intent intent = new Intent(Intent.ACTION_MAIN); 
		            intent.addCategory(Intent.CATEGORY_LAUNCHER);


		            ComponentName cnBat = new ComponentName("com.android.settings","com.android.settings.fuelgauge.PowerUsageSummary");

		            intent.setComponent(cnBat);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			
 		                 PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 2);
 		                 // FLAG_ONGOING_EVENT keeps the notification from being cleared by the
 		                 // user. Id 2 is reused on every update, so each post replaces the
 		                 // previous one instead of adding another.
 		                 notification.flags = Notification.FLAG_ONGOING_EVENT;
             		    notification.setLatestEventInfo(context, "Battery Level - "+level+"%",
             		    		"See what's using your battery!"
             		                         ,
             		                        contentIntent);
             		 mNotificationManager.notify(2, notification);
             		
 	    	} else if(!notify){
 	        	// Any exception from cancel is caught and discarded.
 	        	try{
 	    		mNotificationManager.cancel(2);
 	        	}catch(Exception e){
 	        		
 	        	}
 	    	}
	}
}
