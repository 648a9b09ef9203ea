/*
 * Lets the user pick which installed app opens contacts for the contacts widget. Every activity
 * that can view the contacts URI is listed with its label and icon. A tap stores that activity's
 * package and class under "conPack" and "conAct", redraws every ToggleContacts widget, and
 * finishes with RESULT_OK carrying the widget id from the launching intent.
 */
package com.obvetro.afwkawaii;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvetro.utils.AppArrayAdapter;

import java.util.List;

public class SettingsContacts extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		// Preset to canceled, so leaving without a pick reports cancellation to the caller.
		this.setResult(RESULT_CANCELED);
		
		chooseDefaultApp();
	}
	
	private void chooseDefaultApp() {
	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		
		Intent i = new Intent();	
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse("content://contacts/people/"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The four arrays are filled in the order of this list, so a list position maps directly
		// to the same index in each array. If no activity matches, the arrays have length zero and
		// the list is empty.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(i, 0);
		final String [] appName = new String[resInfo.size()];
		final String [] appPackage = new String[resInfo.size()];
		final String [] appActivity = new String[resInfo.size()];
		Drawable [] appIcon = new Drawable[resInfo.size()];
		
		if (!resInfo.isEmpty()) {
			for (int o = 0; o < resInfo.size(); o++) {
				appPackage[o] = resInfo.get(o).activityInfo.packageName;
				appActivity[o] = resInfo.get(o).activityInfo.name;
				appName[o] = resInfo.get(o).loadLabel(getPackageManager()).toString();
				appIcon[o] = resInfo.get(o).loadIcon(getPackageManager());
			}
		}
		
		final AppArrayAdapter aa = new AppArrayAdapter(this, R.layout.listitem, appName, appIcon);		
		setListAdapter(aa);
		
		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 
		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view,
		    int position, long id) {
			  
			// Stores the chosen package and activity class for the contacts widget to read.
			editor.putString("conPack", appPackage[position]);
			editor.putString("conAct", appActivity[position]);
			editor.commit();
			
			updateWidget(getApplicationContext());	
		 }
	   });
	}
	
	private void updateWidget(Context context) {
		// Reads the widget id from the launching intent's extras, falling back to
		// INVALID_APPWIDGET_ID if that extra is absent.
		int widgetID = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, ToggleContacts.class));

		if(appWidgetIds.length > 0){
			// Calls onUpdate directly on a new provider instance to redraw every placed
			// ToggleContacts widget, but only if at least one exists.
			new ToggleContacts().onUpdate(this, appWidgetManager, appWidgetIds);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_OK, resultValue);
		finish();
	}
}
