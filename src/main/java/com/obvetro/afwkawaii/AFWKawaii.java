/*
 * Main screen of the widget app. On creation it resets the shared "exit" preference, builds the
 * titled pager and the button row, starts the Tapjoy and DirectTap SDKs and CuteWidgetService, and
 * puts a DirectTap icon into the llEx layout. The Refresh button runs UpdateWidgets, which calls
 * onUpdate on every placed widget of each provider type off the UI thread and then shows a toast.
 * Display ad views arrive through the TapjoyDisplayAdNotifier callbacks. They are scaled to the
 * llAds container and handed to the UI thread through mHandler and the update_display_ad flag.
 * What Back and the banner do is decided when the event happens, from the "level3" preference and
 * from which packages are installed.
 */
package com.obvetro.afwkawaii;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvetro.utils.ViewPagerAdapter;
import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyLog;
import com.viewpagerindicator.TitlePageIndicator;

public class AFWKawaii extends Activity implements TapjoyDisplayAdNotifier {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	LinearLayout adLinearLayout;
	/**
	 * Latest display ad view from getDisplayAdResponse; it appears on screen only when
	 * updateResultsInUi runs with update_display_ad set.
	 */
	View adView;
	/**
	 * Set by the ad callback and cleared by updateResultsInUi, so a posted runnable that finds it
	 * false does nothing.
	 */
	boolean update_display_ad = false;
	/**
	 * Created along with the activity on the main thread, so it is bound to the main looper and
	 * its posts run where views may be changed.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Posted by getDisplayAdResponse so that the view swap happens on the UI thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
	    public void run() {
	        updateResultsInUi();
	    }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Writes "exit" as false on every creation, undoing the true that BrightnessFake commits
		// before it closes; commit writes synchronously.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        editor.putBoolean("exit", false);
        editor.commit();



		// Both helpers look up views from the main layout, so they must run after setContentView.
		addViewPager();
		addButtons();
		
		TapjoyLog.enableLogging(false);
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");

    	// Starts CuteWidgetService each time this screen is created; the Battery provider starts
    	// the same service from its own callbacks.
    	Intent intent = new Intent(getApplicationContext(), CuteWidgetService.class);
  	    startService(intent);
  	  // The Starter is configured with icon size 60, test mode off and a portrait full screen
  	  // before the icon is built and added to llEx.
  	  LinearLayout llEx= (LinearLayout) findViewById(R.id.llEx);
    	new DirectTap.Starter(this,
    			"YOUR_DIRECTTAP_APP_ID")
    			.setIconSize(60)
    			.setTestMode(false)
    			.setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    			.start();
  		DirectTapIcon icon = new DirectTap.Icon(this).build();  		
	  	llEx.addView(icon);
	}
	
  	/**
  	 * Back never reaches the default handler: while "level3" is false (its default) it shows the
  	 * DirectTap finish screen without waiting, and only once it is true does the activity finish.
  	 */
  	public void onBackPressed() {

       
		if(!prefs.getBoolean("level3", false)){
  		    	new DirectTap.FinishScreen(this)
  		    	.setNoWait(true)
  		    	.show();
		}
  		else{
	       AFWKawaii.this.finish();
		}
    }
  	
	/**
	 * Shows btBanner, which opens the store page of com.obvetro.cuteplanet, only when neither
	 * com.obvetro.cuteplanet nor com.obvetro.cuteplanetu is installed; otherwise the button is
	 * hidden and takes no layout space.
	 */
	private void addBanner() {
		Button btBanner = (Button) findViewById(R.id.btBanner);
		
		if (!isPackageExists("com.obvetro.cuteplanet")&&!isPackageExists("com.obvetro.cuteplanetu")) {
            btBanner.setVisibility(View.VISIBLE);
        	btBanner.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvetro.cuteplanet"));
    				startActivity(i);
    				
    			}
    		});
	
        }
		else{
			btBanner.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Starts from true and turns false only when getPackageInfo throws NameNotFoundException for
	 * the given name.
	 */
	public boolean isPackageExists(String targetPackage){

		 PackageManager pm=getPackageManager();
		 boolean found=true;
		 try {
			pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			found=false;           
		}
		 return found;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * addBanner runs on every resume, so installing or removing either package while away shows or
	 * hides the banner on return.
	 */
	protected void onResume() {
		addBanner();
		super.onResume();
	}
	

	
	/**
	 * Connects the pager to its adapter and to the title indicator. The adapter must be set before
	 * setViewPager, which rejects a pager that has none. The indicator starts on page 0 with a
	 * #660033 footer.
	 */
	private void addViewPager() {
		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, pager);
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);

		pager.setAdapter(adapter);   
        indicator.setViewPager(pager);   			
        indicator.setFooterColor(Color.parseColor("#660033"));
        indicator.setCurrentItem(0);
}
	/**
	 * Refresh updates all widgets in the background, Rate opens this app's store page, Upgrade
	 * opens Offers, and the last button opens another package's store page.
	 */
	private void addButtons() {
		Button btRefresh = (Button) findViewById(R.id.btRefresh);
		
	    btRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    	          new UpdateWidgets().execute();
				
			}
		});
		
	    Button btRate = (Button) findViewById(R.id.btRate);	
	    btRate.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    	          Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvetro.afwkawaii"));
	    	          startActivity(i);
	    	}
	    });

	 
	    Button btUpgrade = (Button) findViewById(R.id.btUpgrade);
	    btUpgrade.setOnClickListener(new View.OnClickListener() {	    	
	    	@Override
	    	public void onClick(View v) {	    		
	    		
	    		    // Finishing here removes this screen from the back stack, so leaving Offers
	    		    // does not return to it.
	    		    Intent unlock = new Intent(getBaseContext(), Offers.class);
	    		    startActivity(unlock); 
	    		    AFWKawaii.this.finish();
	    	}
	    });
	    
	    Button btExit = (Button) findViewById(R.id.btExit);	
	    btExit.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    	          Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvetro.kawaiiultimate"));
	    	          startActivity(i);
	    	}
	    });
	   
	}
	
	/**
	 * Runs the eight widget refreshes in doInBackground, then shows the toast in onPostExecute on
	 * the UI thread.
	 */
	private class UpdateWidgets extends AsyncTask<String,Integer,String>{

		protected String doInBackground(String... params) {
			// All calls share one try, so an exception from any of them skips the ones after it
			// and is discarded; onPostExecute still runs and shows the toast.
			try {
				
				updateToggleBWidgets();
				updateToggleSWidgets();
				updateToggleWWidgets();
				updateToggleRWidgets();
				updateToggleDWidgets();
				updateClockWidgets();		
				updateWeatherWidgets();			
				updateBatteryWidgets();
				
			
			} catch (Exception e) {
				
			}
			return null;
		}
		
	    protected void onPostExecute(String result) {
			
			Toast.makeText(getApplicationContext(), "Widgets Updated & Refreshed", Toast.LENGTH_SHORT).show();
	        
	        super.onPostExecute(result);
	    }
	
	}
	
	/**
	 * Each of these helpers asks AppWidgetManager for the ids of one provider class. Only when at
	 * least one widget is placed does it call onUpdate directly on a new provider instance with
	 * those ids, without sending a broadcast.
	 */
	private void updateClockWidgets(){		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, Clock.class));
		if(ids.length > 0){
		  new Clock().onUpdate(this, widgetManager, ids);
		}
	}
	
	/**
	 * Battery's onUpdate looks up its own ids again, so this array only serves the empty check.
	 */
	private void updateBatteryWidgets(){		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, Battery.class));
		if(ids.length > 0){
		  new Battery().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateWeatherWidgets(){		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, Weather.class));
		if(ids.length > 0){
		  new Weather().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateToggleBWidgets(){
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, ToggleBlue.class));
		if(ids.length > 0){
		  new ToggleBlue().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateToggleSWidgets(){
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, ToggleSound.class));
		if(ids.length > 0){
		  new ToggleSound().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateToggleWWidgets(){
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, ToggleWifi.class));
		if(ids.length > 0){
		  new ToggleWifi().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateToggleRWidgets(){
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, ToggleRotate.class));
		if(ids.length > 0){
		  new ToggleRotate().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateToggleDWidgets(){
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, ToggleData.class));
		if(ids.length > 0){
		  new ToggleData().onUpdate(this, widgetManager, ids);
		}
	}
	
	private void updateResultsInUi() {

	    // Runs on the UI thread -- swaps in the pending ad view
	    if (update_display_ad) {
	    	adLinearLayout.removeAllViews();
	    	adLinearLayout.addView(adView);
	    	update_display_ad = false;

	    }
	}

	/**
	 * Tapjoy callback carrying a new display ad view. The width becomes the smaller of the llAds
	 * container's measured width and the ad's own width, and the height keeps the aspect ratio
	 * with integer division: a 320x50 ad in a 240-wide container gets 240 by 240*50/320 = 37. The
	 * view is stored and flagged, and the swap is posted to mHandler.
	 */
	public void getDisplayAdResponse(View view) {

		      adView = view;
		    
		      adLinearLayout = (LinearLayout)findViewById(R.id.llAds);
		      int ad_width = adView.getLayoutParams().width;
		      int ad_height = adView.getLayoutParams().height;
		      Log.i("EASY_APP", "adView dimensions: " + ad_width + "x" + ad_height);
		      int desired_width = adLinearLayout.getMeasuredWidth();
		      if (desired_width > ad_width) desired_width = ad_width;
		      ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(desired_width, desired_width*ad_height/ad_width);
		      adView.setLayoutParams(layout);
		      update_display_ad = true;
		      mHandler.post(mUpdateResults);
	}
	
	  /**
	   * A failure is only logged; the current ad view, if there is one, stays in place.
	   */
	  public void getDisplayAdResponseFailed(String error) {
		    Log.i("EASY_APP", "getDisplayAd error: " + error);
		  }
}
