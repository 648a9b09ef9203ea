/*
 * Runs a screen where the user opens the Tapjoy offer wall, earns or is awarded points, and
 * unlocks up to four levels as the point total crosses thresholds. Unlock flags and the last
 * daily-bonus date are kept in the default shared preferences. Each Tapjoy notifier callback only
 * writes pending state into fields (displayText, update_text, point_total, adView,
 * update_display_ad) and posts mUpdateResults to mHandler. updateResultsInUi then applies that
 * state to the views and reruns unlockOptions. Points are requested in onCreate and again in
 * onResume, so getUpdatePoints drives most refreshes.
 */
package com.obvetro.afwkawaii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.utils.ViewPagerAdapterOffers;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Offers extends Activity implements View.OnClickListener, TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyDisplayAdNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier, TapjoyVideoNotifier {

	TextView pointsTextView;
	String currency_name;
	Resources res;
	/**
	 * Text waiting to be shown in pointsTextView; it is written by the callbacks and applied only
	 * when update_text is set.
	 */
	String displayText = "";
	boolean update_text = false;
	/**
	 * Set by earnedTapPoints so that the next getUpdatePoints appends the total to the "you got"
	 * line instead of replacing it.
	 */
	boolean earnedPoints = false;
	boolean update_display_ad = false;
	Context context;
	/**
	 * Last total from getUpdatePoints; updateResultsInUi passes it to unlockOptions on every post.
	 */
	int point_total;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	LinearLayout adLinearLayout;
	View adView;
	ImageView ivLevel1, ivLevel2, ivLevel3, ivLevel4;
	TextView tvLevel1, tvLevel2, tvLevel3, tvLevel4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.offers);
        
        // prefs and editor must exist before anything reads unlock flags or the bonus date.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		addViewPager();
        
        // res is set before the Tapjoy requests below, because every callback formats its text
        // from these resources.
        res = getResources();
        
        context = getApplicationContext();
		
		// Let's display the offers when the button is clicked
		Button getPoints = (Button) findViewById(R.id.btTapjoy);
		getPoints.setOnClickListener(this);
		
		pointsTextView = (TextView) this.findViewById(R.id.tvPoints);
		
		// For debugging only: lets you see the log messages in LogCat
		TapjoyLog.enableLogging(false);
		
		// Tapjoy Connect App ID and Secret Key
		String tapjoyConnectAppID = "YOUR_TAPJOY_APP_ID";
		String tapjoyConnectSecretKey = "YOUR_TAPJOY_SECRET_KEY";
		TapjoyConnect.requestTapjoyConnect(this, tapjoyConnectAppID, tapjoyConnectSecretKey);
		// Registers for earned-point events; the getTapPoints result arrives later through
		// getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		
		// This is the only place adLinearLayout is assigned; getDisplayAdResponse measures it and
		// updateResultsInUi fills it.
		adLinearLayout = (LinearLayout) this.findViewById(R.id.AdLinearLayout);
		
	}

	@Override
	public void onClick(View v) {
		// Onclick handler
		
		if(v instanceof Button)
		{
		  switch(((Button)v).getId())
		  {
		    case R.id.btTapjoy:
		      
		    	// The offer wall opens on every click; only the bonus below is limited to once per
		    	// date.
		    	TapjoyConnect.getTapjoyConnectInstance().showOffers();
		    	
		    	// award a daily bonus once per calendar day
		    	SimpleDateFormat sdf2 = new SimpleDateFormat ("yyyyMMdd");
				// The "yyyyMMdd" format gives an eight-digit day key that is compared with the
				// stored "oldDate", which defaults to "0" on first run, so the first click of each
				// new day awards 20 points.
				String currentDateandTime2 = sdf2.format(new Date ());
				String oldDate2 = prefs.getString("oldDate", "0");
				if (!currentDateandTime2.equalsIgnoreCase(oldDate2)) {
					// The date is committed before the award request, so later clicks on the same
					// day skip the award; the result comes back through getAwardPointsResponse or
					// getAwardPointsResponseFailed.
					editor.putString("oldDate", currentDateandTime2);
					editor.commit();
					TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(20, this);
				}
		    	
			  break;
		  }
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
	    // Back starts AFWKawaii and finishes this activity, instead of only closing it.
	    Intent intent = new Intent( this, AFWKawaii.class);
	    startActivity(intent);
	    finish();
	    super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	protected void onResume() {
		// request Tap Points view
		// getUpdatePoints callback method will be invoked
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Thresholds of 1000, 2000, 3000 and 4500 points map to levels 1 to 4. "ulevel" records the
	 * highest level already announced, so each dialog appears once. Branches are tested from the
	 * highest down and only one runs; it sets every lower flag too. For example, with 3200 points
	 * and ulevel 1, the first test fails and the second passes. That sets level1 to level3,
	 * reports 4500 - 3200 = 1300 more needed for level 4, and stores ulevel 3.
	 */
	private void unlockOptions(int points) {
		
		int level = prefs.getInt("ulevel", 0);
		
		if (points >= 4500 && level < 4) {

			editor.putBoolean("level4",true);
			editor.putBoolean("level3",true);
			editor.putBoolean("level2",true);
			editor.putBoolean("level1",true);
			if (level < 4) {
				showDialog(res.getString(R.string.youunlocked) + "\n" + res.getString(R.string.level4), res.getString(R.string.thankyou));
				editor.putInt("ulevel", 4);
			}
			
		} else if (points >= 3000 && level < 3) {
			
			editor.putBoolean("level3",true);
			editor.putBoolean("level2",true);
			editor.putBoolean("level1",true);
			
			int more = 4500 - point_total;
			String mes = String.format(res.getString(R.string.youneed), more);
			if (level < 3) {
				showDialog(res.getString(R.string.youunlocked) + "\n" + res.getString(R.string.level3), mes + "\n" + res.getString(R.string.level4));
				editor.putInt("ulevel", 3);
			}
			
		} else if (points >= 2000 && level < 2) {
			
			editor.putBoolean("level2",true);
			editor.putBoolean("level1",true);
			
			int more = 3000 - point_total;
			String mes = String.format(res.getString(R.string.youneed), more);
			if (level < 2) {
				showDialog(res.getString(R.string.youunlocked) + "\n" + res.getString(R.string.level2), mes + "\n" + res.getString(R.string.level3));
				editor.putInt("ulevel", 2);
			}
			
		} else if (points >= 1000 && level < 1) {
			
			editor.putBoolean("level1",true);
			
			int more = 2000 - point_total;
			String mes = String.format(res.getString(R.string.youneed), more);
			if (level < 1) {
				showDialog(res.getString(R.string.youunlocked) + "\n" + res.getString(R.string.level1), mes + "\n" + res.getString(R.string.level2));
				editor.putInt("ulevel", 1);
			}
			
		}
		
		// Commits before the views below reread the flags from prefs.
		editor.commit();
		
		// Views are looked up and marked on every call; they only ever switch to the unlocked
		// state. Any exception is logged rather than propagated.
		try {
			
			ivLevel1 = (ImageView) findViewById(R.id.ivLevel1);
			ivLevel2 = (ImageView) findViewById(R.id.ivLevel2);
			ivLevel3 = (ImageView) findViewById(R.id.ivLevel3);
			ivLevel4 = (ImageView) findViewById(R.id.ivLevel4);
			
			tvLevel1 = (TextView) findViewById(R.id.tvLevel1);
			tvLevel2 = (TextView) findViewById(R.id.tvLevel2);
			tvLevel3 = (TextView) findViewById(R.id.tvLevel3);
			tvLevel4 = (TextView) findViewById(R.id.tvLevel4);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if (prefs.getBoolean("level1", false)) {
				tvLevel1.setText(res.getString(R.string.unlocked));
				tvLevel1.setTextColor(Color.WHITE);
				
				ivLevel1.setImageResource(R.drawable.heart_on);
			}
			
			if (prefs.getBoolean("level2", false)) {
				tvLevel2.setText(res.getString(R.string.unlocked));
				tvLevel2.setTextColor(Color.WHITE);
				
				ivLevel2.setImageResource(R.drawable.heart_on);
			}
			
			if (prefs.getBoolean("level3", false)) {
				tvLevel3.setText(res.getString(R.string.unlocked));
				tvLevel3.setTextColor(Color.WHITE);
				
				ivLevel3.setImageResource(R.drawable.heart_on);
			}
			
			if (prefs.getBoolean("level4", false)) {
				tvLevel4.setText(res.getString(R.string.unlocked));
				tvLevel4.setTextColor(Color.WHITE);
				
				ivLevel4.setImageResource(R.drawable.heart_on);
			}
			
		} catch (Exception e) {
			Log.e("Unlock", String.valueOf(e));
		}
	}
	
	/**
	 * Shows a Congratulations dialog with both messages separated by a blank line; its single OK
	 * button only dismisses it.
	 */
	private void showDialog(String message, String message2) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(res.getString(R.string.congratulations));
		alertDialog.setMessage(message + "\n\n" + message2);
		alertDialog.setButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				
			}
		});
		alertDialog.setIcon(R.drawable.ic_action_search);
		alertDialog.show();
	}
	
	private void addViewPager() {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager2);
		ViewPagerAdapterOffers adapter = new ViewPagerAdapterOffers(this, pager);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator2);
		// The adapter is set before the indicator is bound, because the indicator reads the
		// pager's adapter.
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setFooterColor(Color.parseColor("#660033"));
		indicator.setCurrentItem(0);
	}
	
	
	/**
	 * Created along with the activity, so the runnables posted to it run on the thread that
	 * created the activity.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Each flag is cleared after use, so repeated posts do not redo ad or text work. unlockOptions
	 * still runs on every post.
	 */
	private void updateResultsInUi()
	{
		// Back in the UI thread -- update our UI elements
		
		if (update_display_ad) {
			// Replaces any previous ad view with the newest one delivered by getDisplayAdResponse.
			adLinearLayout.removeAllViews();
			adLinearLayout.addView(adView);
			update_display_ad = false;
		}
		
		if (pointsTextView != null && update_text)
		{
			pointsTextView.setText(displayText);
			update_text = false;
		}
		
		try {
			unlockOptions(point_total);
		} catch (Exception e) {
			Log.e("Unlock", String.valueOf(e));
		}
		
	}
	

	/////////////////////////////////////////////////////////////////////
	//Set up Earned Tap Points Notifier
	/**
	 * This is called when Tap Points are earned
	 *
	 * @param amount
	 */
	@Override
	public void earnedTapPoints(int amount)
	{
		// called when the user has completed an action and earned Tap Points -- amount is the number of points earned
		earnedPoints = true;
		update_text = true;
		// Text is set first and the total line is appended when getUpdatePoints follows, because
		// earnedPoints is now true.
		displayText = String.format(res.getString(R.string.yougot), amount);
		mHandler.post(mUpdateResults);
	}

	/////////////////////////////////////////////////////////////////////
	//Set up Currency Notifier
	/**
	 * Called from getUpdatePoints() after grabbing Tap Points
	 *
	 * @param currencyName
	 * @param pointTotal
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		currency_name = currencyName;
		point_total = pointTotal;
		update_text = true;
		if (earnedPoints) {
			// For example, earning 20 and then receiving a total of 1020 leaves two lines: the
			// earned message and the total.
			displayText += "\n" + String.format(res.getString(R.string.youhave), pointTotal);
			earnedPoints = false;
		} else {
			displayText = String.format(res.getString(R.string.youhave), pointTotal);
		}
		mHandler.post(mUpdateResults);
	}

	/**
	 * Called from getUpdatePoints() when failing to get Tap Points
	 *
	 * @param error message
	 */
	@Override
	public void getUpdatePointsFailed(String error)
	{
		update_text = true;
		// Shows the server error message; point_total keeps its previous value, so unlockOptions
		// rechecks the old total.
		displayText = res.getString(R.string.servererror);
		mHandler.post(mUpdateResults);
	}

	/////////////////////////////////////////////////////////////////////
	//Set up Spend Tap Points Notifier
	/**
	 * Called from spendTapPoints() after spending Tap Points
	 *
	 * @param currencyName
	 * @param pointTotal
	 */
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		update_text = true;
		// Built from literal English text rather than from string resources.
		displayText = "You have " + pointTotal + " " + currencyName + "";
		mHandler.post(mUpdateResults);
	}

	/**
	 * Called from spendTapPoints() on failure to spend Tap Points
	 *
	 * @param error message
	 */
	@Override
	public void getSpendPointsResponseFailed(String error)
	{
		update_text = true;
		displayText = "Spend Tap Points: " + error;
	}

	/////////////////////////////////////////////////////////////////////
	//Set up Display Ad Notifier
	/**
	 * Called when Display Ad is available
	 */
	@Override
	public void getDisplayAdResponse(View view)
	{
		adView = view;

		// Scales the ad to the container's measured width without enlarging it, and keeps its
		// aspect ratio. A 320x50 ad in a 240-pixel container becomes 240 x (240*50/320) = 240x37
		// after integer truncation. In a 480-pixel container, the width is clamped to 320 and the
		// height stays 50.
		int ad_width = adView.getLayoutParams().width;
		int ad_height = adView.getLayoutParams().height;

		int new_ad_width = adLinearLayout.getMeasuredWidth();
		if (new_ad_width > ad_width) {
			new_ad_width = ad_width;
		}
		int new_ad_height = (new_ad_width * ad_height)/ad_width;

		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(new_ad_width, new_ad_height);
		adView.setLayoutParams(layout);

		update_display_ad = true;
		mHandler.post(mUpdateResults);
	}

	/**
	 * Called when Display Ad fails to load
	 *
	 * @param error message
	 */
	@Override
	public void getDisplayAdResponseFailed(String error)
	{
		
	}


	/////////////////////////////////////////////////////////////////////
	//Set up Award Tap Points Notifier
	/**
	 * Called from awardTapPoints() after earning Tap Points
	 *
	 * @param currencyName
	 * @param pointTotal
	 */
	@Override
	public void getAwardPointsResponse(String currencyName, int pointTotal)
	{
		update_text = true;
		// Shows the currency name and new total as "name: total" after the daily bonus award.
		displayText = currencyName + ": " + pointTotal;
		mHandler.post(mUpdateResults);
	}

	/**
	 * Called from awardTapPoints() on failure to earn Tap Points
	 *
	 * @param error message
	 */
	@Override
	public void getAwardPointsResponseFailed(String error)
	{
		update_text = true;
		displayText = res.getString(R.string.servererror);
		mHandler.post(mUpdateResults);
	}

	/////////////////////////////////////////////////////////////////////
	//Video Notifier
	public void videoStart()
	{
	}

	public void videoComplete()
	{
	}

	public void videoError(int statusCode)
	{
		// Codes 1 to 3 choose a message. Any other code leaves displayText unchanged, but
		// update_text is still set, so the current text is reapplied.
		switch (statusCode)
		{
		case 1:
			// Storage media error during caching of video
			displayText = "VIDEO ERROR: No SD card or external media storage mounted on device";
			break;
		case 2:
			// Network error while retrieving video info
			displayText = "VIDEO ERROR: Network error on init videos";
			break;
		case 3:
			// Error playing video
			displayText = "VIDEO ERROR: Error playing video";
			break;
		default:
			break;
		}
		
		update_text = true;
		mHandler.post(mUpdateResults);
	}

}
