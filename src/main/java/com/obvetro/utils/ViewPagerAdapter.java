/*
 * Builds the pages of a settings pager, one per entry of the modes_array resource, inflating a
 * layout for each position and wiring its controls to the default SharedPreferences. Each page
 * first reads stored values into its widgets and only then attaches listeners, which write changes
 * back and commit at once through an editor shared by that page's listeners. The boolean keys
 * level1 to level4 decide which controls are enabled. The battery page handles its nine icon radio
 * buttons through helper methods that find them by the names rbNotifB1 to rbNotifB9, and it
 * refreshes any placed Battery widgets after changes.
 */
package com.obvetro.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.afwkawaii.Battery;
import com.obvetro.afwkawaii.R;

@SuppressLint("CutPasteId")
public class ViewPagerAdapter extends PagerAdapter{
	private final Context context;
	Resources res;
	ViewPager pag;
	ImageView iv;
	/**
	 * Static, so every instance reads the array loaded by the most recently constructed adapter;
	 * getCount and getPageTitle both depend on it.
	 */
	private static String[] titles;

	public ViewPagerAdapter(Context context, ViewPager p) {
		this.context=context;
		pag=p;
		res=context.getResources();
		titles = res.getStringArray(R.array.modes_array);
	}
	public String getPageTitle(int position) {
		return titles[position];
	}
	@Override
	public int getCount() {
		return titles.length;
	}
	/**
	 * Removes the page view added by instantiateItem; the object passed in is that view itself.
	 */
	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}
	@Override
	public void finishUpdate(View view) {
	}

	/**
	 * The key object returned by instantiateItem is the page view, so a page matches only when
	 * both are the same view.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view.equals(object));
	}
	/**
	 * Inflates the layout for a position, attaches it to the pager and returns the view as the
	 * page key. Positions 0 to 4 have layouts, and any other position yields an empty View.
	 */
	@Override
	public Object instantiateItem(final View pager, int position) {
		int resId = 0;
		// Placeholder kept when the switch has no case for the position.
		View v=new View(pager.getContext());
		LayoutInflater inflater = (LayoutInflater) pager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Variables to save app settings
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor serves every listener created for this page, and each listener commits right
		// after writing.
		final SharedPreferences.Editor editor = prefs.edit();
		//Get which position we are at
		switch (position){
		case 0: 
			resId = R.layout.setupstart;
			v = inflater.inflate(resId, null, false);
			break;
		case 1: 
			resId = R.layout.setupweather;
			v = inflater.inflate(resId, null, false);

			//Set up radiobuttons and checkboxes to match app settings
			final RadioButton rbCW=(RadioButton)v.findViewById(R.id.rbCW);
			final RadioButton rbFW=(RadioButton)v.findViewById(R.id.rbFW);
			final RadioButton rbMyLoc=(RadioButton)v.findViewById(R.id.rbMyLoc);
			final RadioButton rbZip=(RadioButton)v.findViewById(R.id.rbZip);
			final EditText etZip=(EditText)v.findViewById(R.id.etZip);
			
			//Load app data
			etZip.setText(prefs.getString("zip", null));		
			// With no stored value, c defaults to true, so rbCW starts checked. These setChecked
			// calls run before any listener is attached, so loading writes nothing back.
			final boolean tempCW=prefs.getBoolean("c", true);
			if(tempCW){
				rbCW.setChecked(true);
				rbFW.setChecked(false); }
			else{
				rbCW.setChecked(false);
				rbFW.setChecked(true); }
			if(prefs.getBoolean("loc", true)){
				rbMyLoc.setChecked(true);
				rbZip.setChecked(false); }
			else{
				rbMyLoc.setChecked(false);
				rbZip.setChecked(true); }
			// Each button of a pair unchecks its partner and stores the pair's value only when it
			// becomes checked. The resulting unchecked event on the partner is ignored, so one
			// switch writes once.
			rbCW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						rbFW.setChecked(false);
						editor.putBoolean("c", true);
						editor.commit();}

				}
			});
			rbFW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						rbCW.setChecked(false);
						editor.putBoolean("c", false);
						editor.commit();}

				}
			});
			final CheckBox cbExtendW = (CheckBox) v.findViewById(R.id.cbExtendW);
			if(prefs.getBoolean("extendW", false)==true)
				cbExtendW.setChecked(true);
			else 
				cbExtendW.setChecked(false);

			cbExtendW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)editor.putBoolean("extendW", true);
					else editor.putBoolean("extendW", false);
					editor.commit();
				}
			});
			// Choosing either location source also sets updateW to true alongside loc.
			rbMyLoc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						rbZip.setChecked(false);
						editor.putBoolean("updateW", true);
						editor.putBoolean("loc", true);
						editor.commit();}

				}
			});
			rbZip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						rbMyLoc.setChecked(false);
						editor.putBoolean("updateW", true);
						editor.putBoolean("loc", false);
						editor.commit();}

				}
			});
			//Set our get location button up
			final Button btGetLoc = (Button)v.findViewById(R.id.btGetLoc);
			// Accepts the entry only when it is exactly five characters long: 12345 is stored with
			// updateW set, while 1234 or 123456 triggers a 300 ms vibration and an error toast.
			btGetLoc.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					String zip= String.valueOf(etZip.getText());
					if(zip.length()==5){
						editor.putString("zip",zip);
						editor.putBoolean("updateW", true);
						editor.commit();
						Toast.makeText(context, "Zip code saved!", Toast.LENGTH_SHORT).show();
					}else{
						Vibrator	vibrator	= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(300);
						Toast.makeText(context, "Incorrect zip code!", Toast.LENGTH_SHORT).show();
					}

				}
			});
			// Store the current text of the zip field
			String zip= String.valueOf(etZip.getText());
			editor.putString("zip",zip);
			editor.commit();
			//Lock/Unlock View depending on level
			if(prefs.getBoolean("level4", false)!=true){
				rbZip.setEnabled(false);
				rbMyLoc.setEnabled(false);
				cbExtendW.setEnabled(false);
				btGetLoc.setEnabled(false);
			}else{
				rbZip.setEnabled(true);
				rbMyLoc.setEnabled(true);
				cbExtendW.setEnabled(true);
				btGetLoc.setEnabled(true);
			}
			break;
		case 2: 
			resId = R.layout.setupclock;
			v = inflater.inflate(resId, null, false);
			//Set our check boxes up according to settings
			CheckBox cbAlarm = (CheckBox) v.findViewById(R.id.cbAlarmC);
			if(prefs.getBoolean("alarm", false)==true)
				cbAlarm.setChecked(true);
			else 
				cbAlarm.setChecked(false);

			cbAlarm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)editor.putBoolean("alarm", true);
					else editor.putBoolean("alarm", false);
					editor.commit();
				}
			});
			CheckBox cbNotifyC = (CheckBox) v.findViewById(R.id.cbNotifyC);
			if(prefs.getBoolean("notifyC", false)==true)
				cbNotifyC.setChecked(true);
			else 
				cbNotifyC.setChecked(false);

			cbNotifyC.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)editor.putBoolean("notifyC", true);
					else editor.putBoolean("notifyC", false);
					editor.commit();
				}
			});
			CheckBox cbFace = (CheckBox) v.findViewById(R.id.cbFace);
			if(prefs.getBoolean("face", false)==true)
				cbFace.setChecked(true);
			else 
				cbFace.setChecked(false);

			cbFace.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)editor.putBoolean("face", true);
					else editor.putBoolean("face", false);
					editor.commit();
				}
			});
			CheckBox cbCustomC = (CheckBox) v.findViewById(R.id.cbCustomC);
			if(prefs.getBoolean("customC", false)==true)
				cbCustomC.setChecked(true);
			else 
				cbCustomC.setChecked(false);

			cbCustomC.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)editor.putBoolean("customC", true);
					else editor.putBoolean("customC", false);
					editor.commit();
				}
			});
			
			//Insert each hour layout in this one
		final	LinearLayout llTime = (LinearLayout) v.findViewById(R.id.llTime);
			final LinearLayout llTime2 = (LinearLayout) v.findViewById(R.id.llTime2);
			final LinearLayout llTime3 = (LinearLayout) v.findViewById(R.id.llTime3);
			final LinearLayout llTime4 = (LinearLayout) v.findViewById(R.id.llTime4);
			//Will be used with button click to change each one of the hours
			final OnClickListener onclicklistener = new View.OnClickListener() {
				@Override
				public void onClick(View v){
					Log.d("Click id:",String.valueOf(v.getId()));
					ImageView iv = (ImageView) v.findViewById(R.id.ivBt);
					boolean btOn=prefs.getBoolean("hour"+String.valueOf(v.getId()), true);
					Vibrator	vibrator	= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);

					// A missing key counts as on, matching the default used when the buttons are
					// built, so the first click on an untouched hour turns it off.
					if(btOn){
						editor.putBoolean("hour"+String.valueOf(v.getId()), false);
						editor.commit();
						iv.setImageResource(R.drawable.star_of);
					}else{
						editor.putBoolean("hour"+String.valueOf(v.getId()), true);
						editor.commit();
						iv.setImageResource(R.drawable.star_on);}
				}
			};
			
			LayoutInflater inf=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Creates buttons 1 to 24 and gives each an id equal to its number, so the click
			// listener can map the button to its key.
			for(int i=1;i<25;i++){
				RelativeLayout rlBt = (RelativeLayout) inf.inflate(R.layout.timebutton,null);
				ImageView ivBt=(ImageView)rlBt.findViewById(R.id.ivBt);

				TextView tvBt=(TextView)rlBt.findViewById(R.id.tvBt);
				tvBt.setText(String.valueOf(i));
				rlBt.setId(i);
				rlBt.setOnClickListener(onclicklistener);
				
				if(prefs.getBoolean("hour"+String.valueOf(i), true))ivBt.setImageResource(R.drawable.star_on);
				else ivBt.setImageResource(R.drawable.star_of);

				// Six buttons per row: 1-6 go to llTime, 7-12 to llTime2, 13-18 to llTime3 and
				// 19-24 to llTime4. Hour 14, for example, lands in llTime3.
				if(i<7)llTime.addView(rlBt);
				else if(i<13)llTime2.addView(rlBt);
				else if(i<19)llTime3.addView(rlBt);
				else llTime4.addView(rlBt);
				Log.w("Adding Views", String.valueOf(i)); 

			}
			// level1 enables cbNotifyC and cbFace, and level3 enables cbCustomC; cbAlarm and the
			// hour buttons are not affected.
			boolean level1=prefs.getBoolean("level1", false);
			boolean level3=prefs.getBoolean("level3", false);
			if(level1==false){
				cbNotifyC.setEnabled(false);
				cbFace.setEnabled(false);
			}else{
				cbNotifyC.setEnabled(true);
				cbFace.setEnabled(true);
			}
			if(level3==false){
				cbCustomC.setEnabled(false);
			}else{
				cbCustomC.setEnabled(true);
			}
			break;
		case 3: resId = R.layout.setuptoggle;
		v = inflater.inflate(resId, null, false);
		// Final copy of the page view so the checkbox listener can reach the radio buttons.
		final View vTemp=v;
		//Set our checkbox up to work or not; icons as well		
		CheckBox cbNotifyB = (CheckBox) v.findViewById(R.id.cbBattery);
		if(prefs.getBoolean("notifyB", false)==true)
			cbNotifyB.setChecked(true);
		else 
			cbNotifyB.setChecked(false);
		cbNotifyB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning the box off also cancels the notification with id 2 and disables the
				// icon radios; turning it on enables them again.
				if(isChecked){editor.putBoolean("notifyB", true);
				enableRadios(vTemp, true);
				}
				else {
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(2);
					enableRadios(vTemp, false);
					editor.putBoolean("notifyB", false);
				}
				editor.commit();

				// Refreshes placed Battery widgets by calling onUpdate directly on a new instance,
				// and only when at least one is placed.
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Battery.class));
				if(appWidgetIds.length>0){
					new Battery().onUpdate(context, appWidgetManager, appWidgetIds);
				}
			}
		});
		
		// Loads the radio states and click handlers before the level2 check below, which then sets
		// their enabled state. Without level2, the checkbox and the radios are disabled; with it,
		// both are enabled whatever the checkbox state.
		initRadioButtons(vTemp);
		
		//Lock if level 2 is not there
		if(prefs.getBoolean("level2", false)!=true){
			cbNotifyB.setEnabled(false);
			enableRadios(vTemp, false);
		}else{
			cbNotifyB.setEnabled(true);
			enableRadios(vTemp, true);
		}
		break;
		case 4: resId = R.layout.setupfinish;
		v = inflater.inflate(resId, null, false);
		break;
		}
		((ViewPager) pager).addView(v ,0 );

		// The view was inserted at index 0 of the pager before this return, and the same view
		// serves as the page key.
		return v;

	}
	/**
	 * Clears all nine icon radios and their stored flags, committing after each one; it runs
	 * before a new choice is marked.
	 */
	private void uncheckAll(View v){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		for(int i=1;i<10;i++){
			// Looks up the id by name at runtime, so the layout must define rbNotifB1 through
			// rbNotifB9.
			int resID=context.getResources().getIdentifier("rbNotifB"+String.valueOf(i), "id", context.getPackageName());
			RadioButton rb=(RadioButton)v.findViewById(resID);
			rb.setChecked(false);
			editor.putBoolean("rbNotifB"+String.valueOf(i), false);
			editor.commit();
			
		}
	}
	private void initRadioClick(final View v){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		for(int i=1;i<10;i++){
			// Final copy of the loop index for the click listener, since i keeps changing.
			final int ii=i;
			int resID=context.getResources().getIdentifier("rbNotifB"+String.valueOf(i), "id", context.getPackageName());
			final RadioButton rb=(RadioButton)v.findViewById(resID);
			rb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v2) {
					// The radios are made exclusive by hand: all nine are cleared first, then the
					// clicked one is checked and its index saved. For example, clicking rbNotifB4
					// stores rbNotifB4 as true and notifIcon as 4.
					uncheckAll(v);
					rb.setChecked(true);
					editor.putBoolean("rbNotifB"+String.valueOf(ii), true);
					editor.putInt("notifIcon", ii);
					editor.commit();
					//Update our UI
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Battery.class));
					if(appWidgetIds.length>0){
						new Battery().onUpdate(context, appWidgetManager, appWidgetIds);
					}
					
				}
			});
		}
		
	}
	/**
	 * Checks each radio from its stored flag, unchecked when the flag is absent, then attaches the
	 * click handlers through initRadioClick.
	 */
	private void initRadioButtons(View v){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for(int i=1;i<10;i++){
			int resID=context.getResources().getIdentifier("rbNotifB"+String.valueOf(i), "id", context.getPackageName());
			RadioButton rb=(RadioButton)v.findViewById(resID);
			boolean bool = prefs.getBoolean("rbNotifB"+String.valueOf(i), false);
			rb.setChecked(bool);			
		}
		initRadioClick(v);
	}
	
	/**
	 * Sets the enabled state of all nine icon radios at once.
	 */
	private void enableRadios(View v, boolean b){
		for(int i=1;i<10;i++){
			int resID=context.getResources().getIdentifier("rbNotifB"+String.valueOf(i), "id", context.getPackageName());
			RadioButton rb=(RadioButton)v.findViewById(resID);
			rb.setEnabled(b);			
		}
		
	}
	

	/**
	 * Returns no saved state; pages are rebuilt from preferences whenever they are instantiated.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader c) {
	}

	@Override
	public void startUpdate(View view) {
	}


}
