package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Widget provider that toggles mobile data on tap and shows the matching icon on its button.
 */
public class ToggleData extends AppWidgetProvider {

	SharedPreferences prefs;
	static final String TOGGLE = "toggleData";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Intent intentService = new Intent(context.getApplicationContext(), CuteWidgetService.class);
		context.startService(intentService);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		for (int awID : appWidgetIds) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.datawidget);

			Intent intent = new Intent(context, ToggleData.class);
			intent.setAction(TOGGLE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.btData, pendingIntent);

			dataIcon(rv, tm.isDataEnabled());
			appWidgetManager.updateAppWidget(awID, rv);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (TOGGLE.equals(intent.getAction())) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				boolean on = !tm.isDataEnabled();
				tm.setDataEnabled(on);

				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.datawidget);
				dataIcon(rv, on);
				Intent tap = new Intent(context, ToggleData.class);
				tap.setAction(TOGGLE);
				rv.setOnClickPendingIntent(R.id.btData, PendingIntent.getBroadcast(context, 0, tap, 0));
				ComponentName cn = new ComponentName(context, ToggleData.class);
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
			} else {
				// Any other broadcast, such as the service's "Data", redraws every instance.
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ToggleData.class));
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		} catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}
		super.onReceive(context, intent);
	}

	private void dataIcon(RemoteViews rv, boolean on) {
		// Both themes use the same images, as in the sibling toggles.
		int theme = prefs.getInt("themeToggle", 1);
		if (theme == 1) {
			rv.setImageViewResource(R.id.btData, on ? R.drawable.data_on : R.drawable.data_of);
		} else {
			rv.setImageViewResource(R.id.btData, on ? R.drawable.data_on : R.drawable.data_of);
		}
	}
}
