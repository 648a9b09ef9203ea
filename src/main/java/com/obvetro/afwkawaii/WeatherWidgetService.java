/*
 * Keeps a home-screen weather widget current. Each start redraws the given widgets from values
 * cached in default SharedPreferences while it asks for a fresh forecast. The query uses either a
 * device location from MyLocation or the stored "zip" setting. refreshWeather skips the download
 * while the last one is under three hours old and no update is flagged. Otherwise JSONTask fetches
 * the feed and writes current and per-day values into prefs, and loadNewData then redraws every
 * Weather widget; prefs and editor are set in onStart and used by all later steps.
 */
package com.obvetro.afwkawaii;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvetro.utils.JSONParser;
import com.obvetro.utils.MyLocation;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service: it does its work from onStart and stops itself when the forecast work ends or
 * is skipped.
 */
public class WeatherWidgetService extends Service {
	 
	/**
	 * The full query URL, set by gotLocation or the zip branch before JSONTask runs, and read by
	 * that task on its background thread.
	 */
	private String url;

	/**
	 * Both are assigned in onStart; every later write goes through this single editor and is seen
	 * by readers only after commit.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	double lat;
	double lon;
	private static final String LOG = "weather";

	// JSON Node names
	private static final String TAG_DATA = "data";
	/**
	 * Keys read from the feed's "current_condition" entries and from each "weather" day entry.
	 */
	private static final String TAG_TEMP_C = "temp_C";
	private static final String TAG_TEMP_F = "temp_F";
	private static final String TAG_WEATHER_ICON = "weatherIconUrl";
	private static final String TAG_WEATHER = "weather";
	private static final String TAG_DATE = "date";
	private static final String TAG_TEMP_MAX_C = "maxtempC";
	private static final String TAG_TEMP_MAX_F = "maxtempF";
	private static final String TAG_TEMP_MIN_C = "mintempC";
	private static final String TAG_TEMP_MIN_F = "mintempF";
	private static final String TAG_DESC = "weatherDesc";
	private static final String TAG_DESC_VALUE = "value";
	private static final String TAG_CODE = "weatherCode";
	private static final String TAG_CURRENT = "current_condition";
	// The feed's address, which the "weatherFeed" setting can point elsewhere.
	private static final String FEED = "https://www.worldweatheronline.com/feed/premium-weather-v2.ashx?key=YOUR_API_KEY&feedkey=YOUR_FEED_KEY";

	/**
	 * Services are created by the system, which needs a public no-argument constructor.
	 */
	public WeatherWidgetService(){
	   
	}
   
	
	 
	@Override
	public void onStart(Intent intent, int startId) {
		// prefs and editor must be ready before getLocationWeather, whose callbacks write through
		// them.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Location lookup and download both complete later, so the views built below show the
		// values cached in prefs. Fresh data is pushed by loadNewData once the task finishes, and
		// the service stops itself when that work ends.
		try {
			getLocationWeather();
		} catch (Exception e) {
			stopSelf();
		}

    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // The starting intent must carry this ids extra, because the loop below iterates the array
        // directly.
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    	
        // Build the widget update for today
        for (int widgetId : allWidgetIds) {
        	RemoteViews remoteViews;
        	// Defaults to theme 1; the theme only changes which images updateBackground picks.
        	int theme = prefs.getInt("weatherTheme", 1);
        	if (theme == 1) {
        		remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
        				R.layout.weatherwidget);
        	} else {
        		remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.weatherwidget);
        	}
	
        	// Setting "c" defaults to true, so Celsius is shown until the user turns it off.
        	updateText(remoteViews,prefs.getBoolean("c", true));    
		
			updateBackground(remoteViews);
        	// The tap carries every id, not just widgetId, so tapping any one widget asks for all
        	// of them to update.
        	bindPop(remoteViews, allWidgetIds);
            
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onStart(intent, startId);
    }
    
     
	@Override
    public IBinder onBind(Intent intent) {
	      // No binding is offered; the service is only started.
	      return null;
    }
	
	/**
	 * Shows the cached current temperature; before the first successful download the key is absent
	 * and "0" is shown.
	 */
	private void updateText(RemoteViews remoteViews, boolean celsius) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(celsius) 
   		remoteViews.setTextViewText(R.id.tvCurrentTemp, prefs.getString("cTempC", "0"));
        else 
        	remoteViews.setTextViewText(R.id.tvCurrentTemp, prefs.getString("cTempF", "0"));
         
	}
	
	private void updateBackground(RemoteViews remoteViews) {
		// The code is stored as a string and defaults to 113 before any download. A value that is
		// not numeric makes parseInt throw.
		int code = Integer.parseInt(prefs.getString("cCode", "113"));
		// The checks are not chained with else, so a code in several lists ends on the last match.
		// For example, 293 sits in the light rain, heavy rain and storm lists, so it ends as
		// storm. A code in no list leaves the layout's own image.
		if (prefs.getInt("weatherTheme", 1) == 1) {
		
			if (code == 113) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.sunny);
			}
			if (code == 116) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
			if (code == 119 || code == 122 || code == 182 || code == 185) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.cloudy);
			}
			if (code == 176 || code == 263 || code == 266 || code == 281
					|| code == 293 || code == 296 || code == 311 || code == 317
					|| code == 353 || code == 362) {
				remoteViews
						.setImageViewResource(R.id.ivWeather, R.drawable.lrain);
			}
			if (code == 284 || code == 293 || code == 299 || code == 302
					|| code == 305 || code == 308 || code == 314 || code == 317
					|| code == 356 || code == 365) {
				remoteViews
						.setImageViewResource(R.id.ivWeather, R.drawable.hrain);
			}
			if (code == 200 || code == 293 || code == 317 || code == 359
					|| code == 386 || code == 389) {
				remoteViews
						.setImageViewResource(R.id.ivWeather, R.drawable.storm);
			}

			if (code == 179 || code == 227 || code == 230 || code == 320
					|| code == 323 || code == 326 || code == 329 || code == 332
					|| code == 335 || code == 338 || code == 350 || code == 368
					|| code == 371 || code == 374 || code == 377 || code == 392
					|| code == 395) {
				remoteViews
						.setImageViewResource(R.id.ivWeather, R.drawable.snow);
			}
			if (code == 143 || code == 142 || code == 248 || code == 260) {
				remoteViews.setImageViewResource(R.id.ivWeather, R.drawable.fog);
			}
		} else {
			if (code == 113) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
			if (code == 116) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
			if (code == 119 || code == 122 || code == 182 || code == 185) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
			if (code == 176 || code == 200 || code == 263 || code == 266
					|| code == 281 || code == 284 || code == 293 || code == 296
					|| code == 299 || code == 302 || code == 305 || code == 308
					|| code == 311 || code == 314 || code == 317 || code == 353
					|| code == 356 || code == 359 || code == 362 || code == 365
					|| code == 386 || code == 389) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
			if (code == 179 || code == 227 || code == 230 || code == 320
					|| code == 323 || code == 326 || code == 329 || code == 332
					|| code == 335 || code == 338 || code == 350 || code == 368
					|| code == 371 || code == 374 || code == 377 || code == 392
					|| code == 395) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}

			if (code == 143 || code == 248 || code == 260) {
				remoteViews.setImageViewResource(R.id.ivWeather,
						R.drawable.pcloudy);
			}
		}
	}
	
	
	
	/**
	 * Invoked by MyLocation with a fix. The coordinates are committed to prefs and read back as
	 * strings, so latitude 51.5 and longitude -0.12 give "&q=51.5,-0.12". Any exception, including
	 * a null location, stops the service.
	 */
	MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			try {
				editor.putString("lat", String.valueOf(location.getLatitude()));
				editor.putString("lon", String.valueOf(location.getLongitude()));
				editor.commit();
				String lon = prefs.getString("lon", "0");
				String lat = prefs.getString("lat", "0");
				// A "weatherFeed" setting replaces FEED; the parameters are appended with "&", so
				// any base URL must already contain a query string.
				url = prefs.getString("weatherFeed", FEED) + "&format=json&num_of_days=5&includeLocation=yes&q="+lat+","+lon;
				refreshWeather();
			} catch (Exception e) {
				stopSelf();
			}
			
		}
	};
	
	private void getLocationWeather() {
		// Location lookup is on by default; turning it off makes the stored zip the query instead.
		boolean loc = prefs.getBoolean("loc", true);
		if (loc) {
			MyLocation myLocation = new MyLocation();
			myLocation.getLocation(this, locationResult);
		} else {
			try {
				
				String zip = prefs.getString("zip", "90210");
				// The zip is URL-encoded as UTF-8, so "SW1A 1AA" is sent as "SW1A+1AA"; it
				// defaults to "90210".
				url = prefs.getString("weatherFeed", FEED) + "&format=json&num_of_days=5&includeLocation=yes&q="+URLEncoder.encode(zip, "UTF-8");
				refreshWeather();
			} catch (Exception e) {
			}
		}

	}
	
	 
	private void refreshWeather() {
		
	
		long lastUpdate = prefs.getLong("lastupdate", 0);
		long currentTime = System.currentTimeMillis();
		// Three hours is 10,800,000 milliseconds.
		long updateInterval = 1000 * 60 * 60 * 3;
		boolean updateW = prefs.getBoolean("updateW", true);
		// A download is skipped only when the last one is recent and "updateW" is false.
		// lastupdate defaults to 0 and updateW defaults to true, so a first run always downloads.
		if (lastUpdate + updateInterval >= currentTime && !updateW) {
			Log.d("Weather Forecast", "No Update Yet");
			stopSelf();
		} else {
			// The flag is cleared before the download, so a start within the next three hours
			// waits unless something sets it again.
			editor.putBoolean("updateW", false);
			editor.commit();
			new JSONTask().execute();
		}

	}
	

	/**
	 * Downloads in doInBackground off the main thread, then parses in onPostExecute on the main
	 * thread, where prefs, the toast and the widget views are handled.
	 */
	private class JSONTask extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONParser jParser = new JSONParser();
			JSONObject json = null;
			try {
				// Any failure leaves json null, and onPostExecute then only stops the service.
				json = jParser.getJSONFromUrl(url);
			} catch (Exception e1) {
				
			}

			return json;

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					
					JSONObject jObj = result.getJSONObject(TAG_DATA);
					JSONArray current = jObj.getJSONArray(TAG_CURRENT);
					// If the array holds several entries, the last one's values win.
					for (int i = 0; i < current.length(); i++) {
						JSONObject c = current.getJSONObject(i);
						editor.putString(
								"cTempC", c.getString(TAG_TEMP_C));
						editor.putString("cTempF", c.getString(TAG_TEMP_F));
						editor.putString("cCode", c.getString(TAG_CODE));
					}

					// Each day i writes keys suffixed with i, so with five days requested, keys 0
					// to 4 are filled.
					JSONArray weather = jObj.getJSONArray(TAG_WEATHER);
					for (int i = 0; i < weather.length(); i++) {
						JSONObject c = weather.getJSONObject(i);
						getDayOfTheWeek(c.getString(TAG_DATE), i);
						editor.putString("WeatherDate" + i,
								c.getString(TAG_DATE));
						editor.putString("TempMaxC" + i,
								c.getString(TAG_TEMP_MAX_C));
						editor.putString("TempMaxF" + i,
								c.getString(TAG_TEMP_MAX_F));
						editor.putString("TempMinC" + i,
								c.getString(TAG_TEMP_MIN_C));
						editor.putString("TempMinF" + i,
								c.getString(TAG_TEMP_MIN_F));

						JSONArray hourly = c.getJSONArray("hourly");
						// Index 4 of the hourly list gives the day's condition code; a day with
						// fewer than five hourly entries throws JSONException and shows the toast.
						JSONObject jo = hourly.getJSONObject(4);
						setWeatherCondition(jo.getString(TAG_CODE), i);
					}
					// The timestamp and all batched values are committed only after every entry
					// parsed, and loadNewData then reads these committed values.
					editor.putLong("lastupdate", System.currentTimeMillis());
					editor.commit();
					loadNewData();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Location Not Found", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
			// Reached on success, on a parse error and on a null result, so each download ends the
			// service.
			stopSelf();
		}

	}
	
	/**
	 * Stores a label under "WeatherCode"+i for day i, using the same code lists as theme 1 in
	 * updateBackground. Later matches override earlier ones, so 317 ends as "ex1". A code in no
	 * list leaves that day's previous label.
	 */
	private void setWeatherCondition(String data, int i) {
		int code = Integer.parseInt(data);
		if (code == 113) {
			editor.putString("WeatherCode"+i, "ex7");
		}
		if (code == 116) {
			editor.putString("WeatherCode"+i, "ex3");
		}
		if (code == 119 || code == 122 || code == 182 || code == 185) {
			editor.putString("WeatherCode"+i, "ex8");
		}
		if (code == 176 || code == 263 || code == 266 || code == 281
				|| code == 293 || code == 296 || code == 311 || code == 317
				|| code == 353 || code == 362) {
			editor.putString("WeatherCode"+i, "ex4");
		}
		if (code == 284 || code == 293 || code == 299 || code == 302
				|| code == 305 || code == 308 || code == 314 || code == 317
				|| code == 356 || code == 365) {
			editor.putString("WeatherCode"+i, "ex5");
		}
		if (code == 200 || code == 293 || code == 317 || code == 359
				|| code == 386 || code == 389) {
			editor.putString("WeatherCode"+i, "ex1");
		}

		if (code == 179 || code == 227 || code == 230 || code == 320
				|| code == 323 || code == 326 || code == 329 || code == 332
				|| code == 335 || code == 338 || code == 350 || code == 368
				|| code == 371 || code == 374 || code == 377 || code == 392
				|| code == 395) {
			editor.putString("WeatherCode"+i, "ex2");
		}
		if (code == 143 || code == 142 || code == 248 || code == 260) {
			editor.putString("WeatherCode"+i, "ex6");
		}
	}
	
	/**
	 * Turns a "yyyy-MM-dd" date into the abbreviated weekday name of the default locale, such as
	 * "Mon" in an English locale, and stores it as "Day"+i. A parse failure only logs, keeping the
	 * old value.
	 */
	private void getDayOfTheWeek(String full, int i) {
		SimpleDateFormat inFormat;
		
		try {
			inFormat = new SimpleDateFormat(
	                  "yyyy-MM-dd");
			Date date;
			date = inFormat.parse(full);
			SimpleDateFormat outFormat = new SimpleDateFormat(
	                  "EEE");
			String goal = outFormat.format(date);
			editor.putString("Day" + i, goal);   
		} catch (ParseException e) {
	              e.printStackTrace();
		}
	}
	
	/** Binds the tap: an update of the given ids carrying "pop", which Weather handles. */
	private void bindPop(RemoteViews remoteViews, int[] allWidgetIds) {
        	Intent launchIntent = new Intent(getApplicationContext(),
        			Weather.class);
        	launchIntent.putExtra("pop",true);
            launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); // Here it is the intent type
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    allWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent whose extras
            // are replaced on each call, so the latest id list is the one sent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
            		getApplicationContext(), 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ivWeather, pendingIntent);
	}

	/**
	 * Rebuilds the views from the just-committed prefs and pushes them to every widget instance of
	 * Weather, not only the ids onStart received.
	 */
	private void loadNewData(){
	
		RemoteViews remoteViews;
		int theme = prefs.getInt("weatherTheme", 1);
		if (theme == 1) {
			remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
					R.layout.weatherwidget);
		} else {
			remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.weatherwidget);
		}
		updateText(remoteViews,prefs.getBoolean("c", true));
    
		updateBackground(remoteViews);
    	
		ComponentName thisWidget = new ComponentName(WeatherWidgetService.this, Weather.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(WeatherWidgetService.this);
		// The same tap as onStart binds, so a rebuilt widget still answers it.
		bindPop(remoteViews, manager.getAppWidgetIds(thisWidget));
		// Updating by ComponentName applies the same views to all instances of the provider.
		manager.updateAppWidget(thisWidget, remoteViews);

	}
}
