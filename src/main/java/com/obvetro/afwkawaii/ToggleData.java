/*
 * Keeps each placed mobile-data widget button in step with the phone's data setting and flips that
 * setting on tap. An update starts CuteWidgetService and redraws every given id from
 * TelephonyManager.isDataEnabled(). A TOGGLE broadcast inverts the setting and redraws all
 * instances by provider name. Any other broadcast goes round through onUpdate for every placed id.
 * views() builds the button whose tap sends TOGGLE back here, so the whole tap-to-redraw loop
 * stays inside this class.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Widget provider that toggles mobile data on tap and shows the matching icon on its button.
 */
public class ToggleData extends AppWidgetProvider {

	/**
	 * Tap action; views() puts it on the click intent and onReceive matches it exactly, so both
	 * must use this one constant.
	 */
	static final String TOGGLE = "toggleData";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Intent intentService = new Intent(context.getApplicationContext(), CuteWidgetService.class);
		context.startService(intentService);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		for (int awID : appWidgetIds) {
			appWidgetManager.updateAppWidget(awID, views(context, tm.isDataEnabled()));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (TOGGLE.equals(intent.getAction())) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The new state is computed once and drives both the setting and the icon, so the
				// icon shows the requested state without reading the setting back.
				boolean on = !tm.isDataEnabled();
				tm.setDataEnabled(on);

				ComponentName cn = new ComponentName(context, ToggleData.class);
				AppWidgetManager.getInstance(context).updateAppWidget(cn, views(context, on));
			} else {
				// Any other broadcast, such as the service's "Data", redraws every instance.
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ToggleData.class));
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		} catch (Exception e) {
			// Any failure in either branch is only logged, and the superclass still gets the
			// broadcast below.
			Log.e("Error", String.valueOf(e));
		}
		super.onReceive(context, intent);
	}

	/** The button with the icon for the given state and the tap that sends TOGGLE back here. */
	private RemoteViews views(Context context, boolean on) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.datawidget);
		Intent intent = new Intent(context, ToggleData.class);
		intent.setAction(TOGGLE);
		rv.setOnClickPendingIntent(R.id.btData, PendingIntent.getBroadcast(context, 0, intent, 0));
		rv.setImageViewResource(R.id.btData, on ? R.drawable.data_on : R.drawable.data_of);
		return rv;
	}
}
