/*
 * Widget that flips the system auto-rotate setting and shows an icon for its state. The state is
 * ACCELEROMETER_ROTATION in Settings.System, read through rotateStatus. onUpdate draws each
 * instance from it with a tap that broadcasts TOGGLE back to this class. onReceive on TOGGLE
 * writes the opposite value, picks the icon and pushes it to all instances, and routes any other
 * action into onUpdate for every current instance id.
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

public class ToggleRotate extends AppWidgetProvider { 
	
	   static final String TOGGLE = "toggleRotate";
	   /**
	    * Set in onReceive and in onUpdate before rotateOn or rotateOff read themeToggle from it.
	    */
	   SharedPreferences prefs;
	   SharedPreferences.Editor editor;

	   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 
	      super.onUpdate(context, appWidgetManager, appWidgetIds);
	      Log.d("updtate","toggleRotate");
	      final int N = appWidgetIds.length; 
	      for (int i=0; i<N; i++) { 
	         int awID = appWidgetIds[i]; 
	         RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rotatewidget);
	         // Here we set the click-one at a time
	         Intent intent = new Intent(context, ToggleRotate.class);
	         intent.setAction(TOGGLE);
	         // The same intent with request code 0 on every pass, so all instances share one
	         // broadcast PendingIntent.
	         PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent, 0);
	         rv.setOnClickPendingIntent(R.id.btRotate, pendingIntent);
	       	// rotateOn and rotateOff read prefs, so it must be set before they run.
	       	this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        // Status 1 (auto-rotate on) draws rot_of; 0, or 100 when the setting is missing, draws
	        // rot_on.
	        if (rotateStatus(context)==1) 
	        	rotateOff(rv); 
	        else 
	        	rotateOn(rv);
	         appWidgetManager.updateAppWidget(awID, rv);
	      }
	   } 

	   public void onReceive(Context context, Intent intent) { 
	      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rotatewidget);
	      try {
	       	this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        this.editor = this.prefs.edit();
	         // A null action throws here; the catch only logs it and super.onReceive still runs.
	         if (intent.getAction().equals(TOGGLE)) { 
	            int status = rotateStatus(context);
	            // Writes the opposite of the current value: 0 becomes 1 and shows rot_of, as
	            // onUpdate draws for 1, while 1 or 100 becomes 0 and shows rot_on; if a write
	            // throws, the catch logs it and no instance is redrawn.
	            if (status==0){
	                Settings.System.putInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 1);
	               rotateOff(rv); 
	            }else { 
	                Settings.System.putInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
	               rotateOn(rv);
	            } 

	            Intent intent2 = new Intent(context, ToggleRotate.class);
	            intent2.setAction(TOGGLE);
	            rv.setOnClickPendingIntent(R.id.btRotate, PendingIntent.getBroadcast(context,0, intent2, 0));
	            ComponentName cn = new ComponentName(context, ToggleRotate.class);
	            // The icon chosen above and the same tap as onUpdate's go to all instances.
	            AppWidgetManager.getInstance(context).updateAppWidget(cn, rv); 
	         } else {
				Intent intent2 = new Intent(context, ToggleRotate.class);
				intent2.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.btRotate, pendingIntent);


				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleRotate.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// The redraw comes from onUpdate, which reads the setting again for each instance.
				onUpdate(context, appWidgetManager, appWidgetIds);

	            
	         } 
	      }
	      catch (Exception e) {
	         Log.e("Error", String.valueOf(e));
	      } 
	      // Lets AppWidgetProvider dispatch the standard widget actions after the handling above.
	      super.onReceive( context, intent);
	   } 

	   /**
	    * Returns the raw setting, normally 0 or 1, or 100 when the setting does not exist; that
	    * exception's stack trace is printed and not rethrown.
	    */
	   private int rotateStatus(Context context) {
		int s=0;
		try {
			s = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
    	} catch (Settings.SettingNotFoundException e) {
    	    e.printStackTrace();
    		s=100;
    	}
		return s;
	}

	   
	   private void rotateOn(RemoteViews rv) { 
	       // themeToggle defaults to 1, and both branches set rot_on, the icon drawn whenever the
	       // setting reads anything but 1.
	       int theme = prefs.getInt("themeToggle", 1);
	       if(theme == 1)
	    	   rv.setImageViewResource(R.id.btRotate, R.drawable.rot_on);
	        else
	        	 rv.setImageViewResource(R.id.btRotate, R.drawable.rot_on);
	   }
	   
	   /**
	    * As in rotateOn, the theme value leaves the drawable unchanged.
	    */
	   private void rotateOff(RemoteViews rv) {
	       // This icon is drawn while the setting reads 1 and right after a tap turns it from 0 to
	       // 1.
	       int theme = prefs.getInt("themeToggle", 1);
	       if(theme == 1)
	    	   rv.setImageViewResource(R.id.btRotate, R.drawable.rot_of);
	        else
	        	 rv.setImageViewResource(R.id.btRotate, R.drawable.rot_of);
	   }



}
