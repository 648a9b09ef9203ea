/*
 * Widget whose button opens the contacts list or, when a package is stored under conPack in the
 * default shared preferences, that app instead. onUpdate resolves the target for each instance,
 * checking that the stored package still has a launch activity, and otherwise falls back to
 * viewing contacts. onReceive on TOGGLE pushes a class-name target built from conPack and conAct
 * to all instances, and routes any other action into onUpdate for every current instance id.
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
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;

public class ToggleContacts extends AppWidgetProvider {

	static final String TOGGLE = "toggleContacts";
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Loaded before the loop because each instance's target depends on conPack.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int awID = appWidgetIds[i];
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.contactswidget);
			// Here we set the click-one at a time
			Intent con = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
			// NEW_TASK is set on both forms of the intent so the activity opens in its own task.
			con.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// A stored package replaces the contacts view with that app's launcher activity, while
			// it still has one.
			String pack = this.prefs.getString("conPack", null);
			if (pack != null && context.getPackageManager().getLaunchIntentForPackage(pack) != null) {

				Intent mIntent = new Intent();
				String mainActivity=null;
				// Only the class name of the package's launch intent is kept; the intent is
				// rebuilt below as an explicit MAIN/LAUNCHER one naming that class.
				mIntent = context.getPackageManager().getLaunchIntentForPackage(pack);

				if (mIntent != null && mIntent.getComponent() != null) {
					mainActivity = mIntent.getComponent().getClassName();
				}
				con = new Intent(Intent.ACTION_MAIN);
				con.addCategory(Intent.CATEGORY_LAUNCHER);
				con.setComponent(new ComponentName(pack, mainActivity));
				con.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// An equal intent with request code 0 returns one shared PendingIntent for all
			// instances.
			PendingIntent actionContacts = PendingIntent.getActivity(context, 0, con, 0);
			rv.setOnClickPendingIntent(R.id.btContacts, actionContacts);

			AppWidgetManager.getInstance(context).updateAppWidget(awID, rv);
		}
	}

	public void onReceive(Context context, Intent intent) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.contactswidget);
		try {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.editor = this.prefs.edit();
			// A null action throws here; the catch only logs it and super.onReceive still runs.
			if (intent.getAction().equals(TOGGLE)) {
				Intent con = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
				// A stored conPack switches to an explicit component named by conPack and conAct,
				// without onUpdate's launch check, so conAct is expected to be stored alongside
				// conPack.
				if(this.prefs.getString("conPack", null)!=null){
					con = new Intent();
					con.setClassName(this.prefs.getString("conPack", null),this.prefs.getString("conAct", null));
				}
				PendingIntent actionContacts = PendingIntent.getActivity(context, 0, con, 0);
				rv.setOnClickPendingIntent(R.id.btContacts, actionContacts);
				ComponentName cn = new ComponentName(context, ToggleContacts.class);
				// Updating by provider component applies this tap to every instance at once.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

			} else {
				Intent intent2 = new Intent(context, ToggleContacts.class);
				intent2.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.btContacts, pendingIntent);


				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleContacts.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// The redraw comes from onUpdate, which rebuilds the target for each instance.
				onUpdate(context, appWidgetManager, appWidgetIds);

			}
		}
		catch (Exception e) {
			Log.e("Error", String.valueOf(e));
		}
		// Lets AppWidgetProvider dispatch the standard widget actions after the handling above.
		super.onReceive(context, intent);
	}
}
