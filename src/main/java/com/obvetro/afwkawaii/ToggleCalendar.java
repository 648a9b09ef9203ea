/*
 * Draws a home-screen widget with today's short month, weekday and day number in the default
 * locale, plus a tap that opens a calendar app, and keeps it current with a repeating alarm.
 * onEnabled and onUpdate register an RTC alarm for the next local midnight that repeats daily. The
 * alarm broadcasts the action "Date", which onReceive sends down its non-TOGGLE branch into
 * onUpdate, so each midnight redraws every instance and registers the alarm again. onDisabled
 * cancels it through the matching PendingIntent from alarmIntent, and the TOGGLE branch only swaps
 * the tap target on all instances.
 */
package com.obvetro.afwkawaii;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi") public class ToggleCalendar extends AppWidgetProvider {

	static final String TOGGLE = "toggleContacts";
	/**
	 * Reloaded from the default shared preferences at the start of each onReceive.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	String month,day,date;

	/**
	 * Registers the midnight alarm when the first instance of this widget is placed.
	 */
	public void onEnabled (Context context) {
		dateAlarm(context);
		super.onEnabled(context);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Runs after onReceive's own redraw, so the alarm that redraw set is cancelled too.
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		dateAlarm(context);
		final int N = appWidgetIds.length;
		for (int ii=0; ii<N; ii++) {
			int awID = appWidgetIds[ii];
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.calendarwidget);
			// Here we set the click-one at a time
			Locale loc = Locale.getDefault();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			// Short names come from the default locale and are upper-cased below, so in an English
			// locale March draws as MAR.
			String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, loc);
			String day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc);
			// DAY_OF_MONTH gives no leading zero: the 3rd draws as 3, not 03.
			String date = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			rv.setTextViewText(R.id.tvMonth, month.toUpperCase());
			rv.setTextViewText(R.id.tvDate, date);
			rv.setTextViewText(R.id.tvDay, day.toUpperCase());
			Intent i = new Intent();
			ComponentName comname = new ComponentName("com.android.calendar","com.android.calendar.LaunchActivity");
			// The intent gets an explicit component here only when the Google calendar package is
			// installed, pairing that package with the com.android.calendar activity class.
			if(isPackageExists(context,"com.google.android.calendar")){
				comname = new ComponentName("com.google.android.calendar","com.android.calendar.LaunchActivity");
				i.setComponent(comname);
			}
			// On API 14 and above the intent is replaced wholesale, so the component chosen above
			// only reaches the tap on older releases; the new intent views the calendar provider's
			// time path at the current epoch milliseconds.
			if(Build.VERSION.SDK_INT >= 14) {
				// Get today's date
				Calendar cal = new GregorianCalendar();
				cal.setTime(new Date());
				long time = cal.getTime().getTime();

				Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
				builder.appendPath("time");
				builder.appendPath(Long.toString(time));
				i = new Intent(Intent.ACTION_VIEW,builder.build());
			}


			// Request code 0 and no flags: an equal intent returns the same PendingIntent, so
			// every instance's button shares one.
			PendingIntent actionCalendar = PendingIntent.getActivity(context, 0, i, 0);
			rv.setOnClickPendingIntent(R.id.btCalendar, actionCalendar);


			appWidgetManager.updateAppWidget(awID, rv);
		}
	}

	public void onReceive(Context context, Intent intent) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.calendarwidget);

		try {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.editor = this.prefs.edit();


			// A null action throws here; the catch only logs it and super.onReceive still runs.
			if (intent.getAction().equals(TOGGLE)) {

				Intent i = new Intent();
				ComponentName comname = new ComponentName("com.android.calendar","com.android.calendar.LaunchActivity");
				if(isPackageExists(context,"com.google.android.calendar")){
					comname = new ComponentName("com.google.android.calendar","com.android.calendar.LaunchActivity");
				}

				// This branch always sets a component, using com.android.calendar's LaunchActivity
				// unless the Google calendar package is installed.
				i.setComponent(comname);

				PendingIntent actionCalendar = PendingIntent.getActivity(context, 0, i, 0);
				rv.setOnClickPendingIntent(R.id.btCalendar, actionCalendar);

				ComponentName cn = new ComponentName(context, ToggleCalendar.class);
				// Updating by provider component applies this view to every instance at once.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

			} else {
				// Any other action, including the midnight "Date" alarm, lands here; the redraw
				// itself comes from the onUpdate call below with the ids of all current instances.
				Intent intent2 = new Intent(context, ToggleCalendar.class);
				intent2.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.btCalendar, pendingIntent);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleCalendar.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
		catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}
		// Lets AppWidgetProvider dispatch the framework's own actions, such as enable, disable and
		// update, to the matching callbacks after the handling above.
		super.onReceive(context, intent);
	}


	//===============================
	// Alarm Settings
	//===============================
	private void dateAlarm(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Moves to 00:00:00 of tomorrow: HOUR 0 with AM_PM 0 is midnight, then one day is added,
		// so at 15:40 on the 3rd the first trigger is 00:00 on the 4th; milliseconds are left as
		// they were.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.AM_PM, 0);
		calendar.add(Calendar.DATE, 1);

		// RTC does not wake the device, so a trigger due while asleep fires at the next wake.
		// Registering again with an equal PendingIntent replaces the earlier alarm, so repeated
		// dateAlarm calls keep just one.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cols: alaram_type, trigger_milis, interval_milis, pending_intent.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent(context));
	}

	/**
	 * Builds the same broadcast each time (this class, action "Date", request code 0), so the
	 * PendingIntent given to setRepeating and the one given to cancel match.
	 */
	private PendingIntent alarmIntent(Context context) {
		Intent intent = new Intent(context, ToggleCalendar.class);
		intent.setAction("Date");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		return pendingIntent;
	}

	/**
	 * Scans every installed application and stops at the first whose package name equals
	 * targetPackage; returns false when none matches.
	 */
	public boolean isPackageExists(Context context,String targetPackage){
		boolean res = false;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(targetPackage)) {
				res = true;
				break;
			}
		}
		return res;
	}

}
