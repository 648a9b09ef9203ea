package com.obvetro.afwkawaii;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/** Displays the extended weather forecast.
 * 
 * Shows five rows of forecast data stored in the default preferences, each with
 * day, date, maximum and minimum temperature and a weather icon.
 */
public class WeatherExtended extends Activity {
	
	/** Called when the activity is first created. 
	 * 
	 * Delegates task to other helper functions
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherextended);        
		setupViews();
	}
	
	/** Sets up the TextViews and Imageview on the corresponding layout.
	 * 
	 * Retrieves stored variables from the saved Preferences file and inserts them on the layout accordingly.
	 */
	private void setupViews() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		TableRow row;
		TextView tv1;
		TableLayout table = (TableLayout) findViewById(R.id.tWeather);

		// Always five rows. Keys are suffixed 0 to 4, e.g. "Day0" to "Day4". Missing keys show an
		// empty day, date "0000-00-00" and temperature "0".
		for (int i = 0; i < 5; i++) {
			// Inflated with no parent. The row is attached by table.addView below.
			row = (TableRow) LayoutInflater.from(this).inflate(R.layout.single_row, null);
		
			tv1 = (TextView) row.findViewById(R.id.tvDay0);
			tv1.setText(prefs.getString("Day"+i, ""));
			tv1 = (TextView) row.findViewById(R.id.tvDate);			
			tv1.setText(prefs.getString("WeatherDate" + i, "0000-00-00"));
			
			// "c" defaults to true, so Celsius values show unless it is stored as false.
			if (prefs.getBoolean("c", true)) {
				tv1 = (TextView) row.findViewById(R.id.tvMax0);			
				tv1.setText(prefs.getString("TempMaxC" + i, "0"));						
				tv1 = (TextView) row.findViewById(R.id.tvMin0);
				tv1.setText(prefs.getString("TempMinC" + i, "0"));						
			} else {
				tv1 = (TextView) row.findViewById(R.id.tvMax0);						
				tv1.setText(prefs.getString("TempMaxF" + i, "0"));						
				tv1 = (TextView) row.findViewById(R.id.tvMin0);
				tv1.setText(prefs.getString("TempMinF" + i, "0"));
			}
			
			// "ex1" is the drawable name used when no weather code is stored for this row.
			imageSet(prefs.getString("WeatherCode" + i, "ex1"), row);
			// add this row to the table 
			table.addView(row);
		}
		
		table.requestLayout();

		// Close the screen when the layout is clicked
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlWeathEx);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the form
				WeatherExtended.this.finish();
			}
		});
		
	}
	
	/** Helper function to insert the image in the corresponding place.
	 * 
	 * Looks up the drawable by name and inserts it into the row's ImageView.
	 * 
	 * @param image - String id of the image to be shown
	 * @param row - row holding the ImageView
	 */
	private void imageSet(String image, TableRow row) {
		try {
			// getIdentifier returns 0 when no drawable has this name. Any exception is swallowed,
			// so one bad icon cannot stop the screen.
			int resID = getResources().getIdentifier(image, "drawable", getPackageName());
			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon0);
			iv.setImageResource(resID);
		} catch (Exception e) { // catch any exceptions to avoid CRASH
		}
	}


}
