/*
 * Widget whose button opens the still-image camera activity. onUpdate gives each instance that
 * tap. onReceive pushes the same tap to all instances on the TOGGLE action and routes any other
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
import android.util.Log;
import android.widget.RemoteViews;

public class ToggleCamera extends AppWidgetProvider {

	static final String TOGGLE = "toggleCamera";
	/**
	 * Set at the start of each onReceive; cameraOn reads it, so an onReceive has to run first.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d("updtate","toggleCamera");
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int awID = appWidgetIds[i];
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.camerawidget);
			// Here we set the click-one at a time
			Intent cam = new Intent("android.media.action.STILL_IMAGE_CAMERA");
			// An equal intent with request code 0 returns one shared PendingIntent for all
			// instances.
			PendingIntent actionCamera = PendingIntent.getActivity(context, 0, cam, 0);
			rv.setOnClickPendingIntent(R.id.btCamera, actionCamera);
			appWidgetManager.updateAppWidget(awID, rv);
		}
	}

	public void onReceive(Context context, Intent intent) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.camerawidget);
		try {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.editor = this.prefs.edit();
			// A null action throws here; the catch only logs it and super.onReceive still runs.
			if (intent.getAction().equals(TOGGLE)) {
				Intent cam = new Intent("android.media.action.STILL_IMAGE_CAMERA");
				PendingIntent actionCamera = PendingIntent.getActivity(context, 0, cam, 0);
				rv.setOnClickPendingIntent(R.id.btCamera, actionCamera);

				ComponentName cn = new ComponentName(context, ToggleCamera.class);
				// Updating by provider component applies this tap to every instance at once.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
			}

			else {
				Intent intent2 = new Intent(context, ToggleCamera.class);
				intent2.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.btCamera, pendingIntent);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleCamera.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// The redraw comes from onUpdate, which builds its own views for each instance.
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
		catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}
		// Lets AppWidgetProvider dispatch the standard widget actions after the handling above.
		super.onReceive(context, intent);
	}


	/**
	 * Reads themeToggle (default 1) from prefs, so prefs must already be loaded by onReceive or
	 * this throws a NullPointerException; either theme value sets the same camera drawable.
	 */
	private void cameraOn(RemoteViews rv) {
		int theme = this.prefs.getInt("themeToggle", 1);
		if (theme == 1)
			rv.setImageViewResource(R.id.btCamera, R.drawable.camera);
		else
			rv.setImageViewResource(R.id.btCamera, R.drawable.camera);
	}

}
