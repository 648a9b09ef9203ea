/*
 * Widget whose button opens a gallery app chosen in a fixed order: first the package stored under
 * galPack, if it still has a launch activity, then four known gallery packages tried one after
 * another. onUpdate applies that choice to each instance. onReceive on TOGGLE computes the same
 * choice and pushes it to all instances, and routes any other action into onUpdate for every
 * current instance id. isPackageExists performs the installed-package lookups for the fallbacks.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.List;

public class ToggleGallery extends AppWidgetProvider {

	static final String TOGGLE = "toggleGallery";
	/**
	 * Set in onReceive; onUpdate reads its own local copy instead.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;

		// Read once before the loop; this local hides the prefs field.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		for (int ii=0; ii<N; ii++) {
			int awID = appWidgetIds[ii];
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.gallerywidget);
			// Here we set the click-one at a time
			Intent i = new Intent();

			String pack = prefs.getString("galPack", null);
			// The stored package wins over every built-in fallback while it can still be launched.
			if (pack != null && context.getPackageManager().getLaunchIntentForPackage(pack) != null) {

				Intent mIntent = new Intent();
				String mainActivity=null;
				// Only the class name of the launch intent is kept; a fresh MAIN/LAUNCHER intent
				// below names it explicitly with NEW_TASK.
				mIntent = context.getPackageManager().getLaunchIntentForPackage(pack);

				if (mIntent != null && mIntent.getComponent() != null) {
					mainActivity = mIntent.getComponent().getClassName();
				}

				i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName(pack, mainActivity));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			else if (isPackageExists(context,"com.google.android.gallery3d")) {
				// Each fallback test is a full scan of installed applications, so with no usable
				// stored package up to four scans run per instance.
				i = new Intent();
				i.setClassName("com.google.android.gallery3d","com.android.gallery3d.app.Gallery");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (isPackageExists(context,"com.android.gallery3d")) {
				i = new Intent();
				i.setClassName("com.android.gallery3d","com.android.gallery3d.app.Gallery");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (isPackageExists(context,"com.cooliris.media")) {
				i = new Intent();
				i.setClassName("com.cooliris.media","com.cooliris.media.Gallery");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (isPackageExists(context,"com.htc.album")) {
				i = new Intent();
				i.setClassName("com.htc.album","com.htc.album.AlbumMain.ActivityMainExtLauncher");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// When there is no usable stored package and none of the four galleries is installed,
			// i is still the bare Intent created at the start of the loop.
			PendingIntent actionGallery = PendingIntent.getActivity(context, 0, i, 0);
			rv.setOnClickPendingIntent(R.id.btGallery, actionGallery);
			AppWidgetManager.getInstance(context).updateAppWidget(awID, rv);
		}
	}

	public void onReceive(Context context, Intent intent) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.gallerywidget);
		try {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.editor = this.prefs.edit();
			// A null action throws here; the catch only logs it and super.onReceive still runs.
			if (intent.getAction().equals(TOGGLE)) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String pack = prefs.getString("galPack", null);
				// Same order as onUpdate: a launchable stored package first, then the four known
				// galleries.
				if (pack != null && context.getPackageManager().getLaunchIntentForPackage(pack) != null) {

					Intent mIntent = new Intent();
					String mainActivity=null;
					mIntent = context.getPackageManager().getLaunchIntentForPackage(pack);

					if (mIntent != null && mIntent.getComponent() != null) {
						mainActivity = mIntent.getComponent().getClassName();
					}

					i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setComponent(new ComponentName(pack, mainActivity));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				else if (isPackageExists(context,"com.google.android.gallery3d")) {
					i = new Intent();
					i.setClassName("com.google.android.gallery3d","com.android.gallery3d.app.Gallery");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (isPackageExists(context,"com.android.gallery3d")) {
					i = new Intent();
					i.setClassName("com.android.gallery3d","com.android.gallery3d.app.Gallery");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (isPackageExists(context,"com.cooliris.media")) {
					i = new Intent();
					i.setClassName("com.cooliris.media","com.cooliris.media.Gallery");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (isPackageExists(context,"com.htc.album")) {
					i = new Intent();
					i.setClassName("com.htc.album","com.htc.album.AlbumMain.ActivityMainExtLauncher");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				PendingIntent actionGallery = PendingIntent.getActivity(context, 0, i, 0);
				rv.setOnClickPendingIntent(R.id.btGallery, actionGallery);
				ComponentName cn = new ComponentName(context, ToggleGallery.class);
				// Updating by provider component applies this tap to every instance at once.
				AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);

			} else {
				Intent intent2 = new Intent(context, ToggleGallery.class);
				intent2.setAction(TOGGLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.btGallery, pendingIntent);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ToggleGallery.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// The redraw comes from onUpdate, which picks the gallery again for each instance.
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
