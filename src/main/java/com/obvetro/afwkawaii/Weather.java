package com.obvetro.afwkawaii;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Weather widget. Every update is handed to WeatherWidgetService with the ids to draw; the tap
 * that the service binds is an update carrying "pop", which also opens the extended forecast
 * when "extendW" is on.
 */
public class Weather extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Intent intent = new Intent(context.getApplicationContext(), WeatherWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("pop", false)
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extendW", false)) {
			Intent extended = new Intent(context, WeatherExtended.class);
			extended.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(extended);
		}
		super.onReceive(context, intent);
	}
}
