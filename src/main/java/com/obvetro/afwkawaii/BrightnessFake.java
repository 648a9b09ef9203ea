/*
 * Short-lived activity launched by the Brightness widget with a "bright" extra from 1 to 4. It
 * writes the matching system brightness again and sets its own window's screenBrightness, from
 * 0.25 to 1.0, so the level takes effect on screen while the activity is visible. About 100 ms
 * after each resume it commits "exit" as true and finishes.
 */
package com.obvetro.afwkawaii;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class BrightnessFake extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d("brightness", "fake");
        super.onCreate(savedInstanceState);
     
       // A missing extra defaults to 1; values outside 1 to 4 leave both the setting and the
       // window unchanged.
       int bright = getIntent().getIntExtra("bright", 1);
       
       switch (bright) {
	case 1:
		Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 25);
		WindowManager.LayoutParams lp1 = getWindow().getAttributes();
		lp1.screenBrightness = 0.25f;
		getWindow().setAttributes(lp1);
		break;
	case 2:
		Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		WindowManager.LayoutParams lp2 = getWindow().getAttributes();
		lp2.screenBrightness = 0.5f;
		getWindow().setAttributes(lp2);
		break;
	case 3:
		Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 175);
		WindowManager.LayoutParams lp3 = getWindow().getAttributes();
		lp3.screenBrightness = 0.75f;
		getWindow().setAttributes(lp3);
		break;
	case 4:
		Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
		WindowManager.LayoutParams lp4 = getWindow().getAttributes();
		lp4.screenBrightness = 1.0f;
		getWindow().setAttributes(lp4);
		break;

	}
       
    }
@Override
protected void onResume() {
    // A single 100 ms interval, so onTick has nothing to do; onFinish commits the "exit" flag
    // before calling finish, so the flag is stored before the activity goes away.
    new CountDownTimer(100, 100) {
        public void onFinish() {
      	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      	  SharedPreferences.Editor editor = prefs.edit();	
      	  editor.putBoolean("exit", true);
      	  editor.commit();
      	  
          finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }.start();
	
	super.onResume();
}
}
