/*
 * Robolectric test of the mobile-data widget, run with ShadowWidgetManager so that ToggleData's
 * redraw by provider name reaches the placed instance. It turns data off, places a widget and
 * expects the off icon. A tap must turn data on and show the on icon. After the view is rebuilt as
 * if the phone rotated, a second tap must still reach the provider and turn data off.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class ToggleDataTest {

	@Test
	public void tapFlipsMobileDataAndItsIcon() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.setDataEnabled(false);
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ToggleData.class, R.layout.datawidget);
		ImageView button = (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.btData);
		assertEquals(R.drawable.data_of, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		// Idling delivers the tap broadcast to ToggleData.onReceive.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		assertTrue(tm.isDataEnabled());
		// The view is fetched again because the redraw replaces it.
		button = (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.btData);
		assertEquals(R.drawable.data_on, shadowOf(button.getDrawable()).getCreatedFromResId());

		shadowOf(AppWidgetManager.getInstance(context)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.btData).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(tm.isDataEnabled());
	}
}
