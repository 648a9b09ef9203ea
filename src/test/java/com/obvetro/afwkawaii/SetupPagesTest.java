/*
 * Robolectric tests of the settings pages in AFWKawaii's pager: page 1 is weather, page 2 the
 * clock and page 3 the toggles and battery notification. Each test stores level flags, opens the
 * activity and turns to a page without animation. It then works controls and checks the
 * preferences, toasts, vibration, notification id 2 and enabled states that follow.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupPagesTest {
	private AFWKawaii a;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Level flags are stored before the activity is built, since the enabled states checked later
	 * depend on them at setup.
	 */
	private void open(int page, String... levels) {
		for (String l : levels) prefs().edit().putBoolean(l, true).commit();
		a = Robolectric.setupActivity(AFWKawaii.class);
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(page, false);
		ShadowLooper.idleMainLooper();
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	/**
	 * Clicks a checkable control and returns its checked state afterwards.
	 */
	private boolean click(int id) {
		v(id).performClick();
		return ((CompoundButton) v(id)).isChecked();
	}

	private boolean on(String key) {
		return prefs().getBoolean(key, false);
	}

	/**
	 * Each hour star is found by a view id equal to its hour, 1 to 24; the result is the resource
	 * id of its inner image.
	 */
	private int star(int hour) {
		return shadowOf(((ImageView) v(hour).findViewById(R.id.ivBt)).getDrawable()).getCreatedFromResId();
	}

	private NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * A placed Battery widget with level 57 is what drives the notification icon checked on page
	 * 3.
	 */
	private void placeBattery() {
		prefs().edit().putInt("level", 57).commit();
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(Battery.class, R.layout.batterywidget);
	}

	@Test
	public void weatherPageStoresUnitsLocationZipAndExtended() {
		open(1, "level4");
		// Choosing rbFW stores c as false and unchecks rbCW.
		click(R.id.rbFW);
		assertFalse(prefs().getBoolean("c", true));
		assertFalse(((CompoundButton) v(R.id.rbCW)).isChecked());
		// Choosing the zip option stores loc as false and sets updateW.
		click(R.id.rbZip);
		assertFalse(prefs().getBoolean("loc", true));
		assertTrue(on("updateW"));
		((EditText) v(R.id.etZip)).setText("90210");
		// The five-digit 90210 is accepted, stored as zip and confirmed by a toast.
		v(R.id.btGetLoc).performClick();
		assertEquals("90210", prefs().getString("zip", null));
		assertEquals("Zip code saved!", ShadowToast.getTextOfLatestToast());
		click(R.id.cbExtendW);
		assertTrue(on("extendW"));
	}

	@Test
	public void zipOfAnyOtherLengthVibratesAndIsNotStored() {
		open(1, "level4");
		((EditText) v(R.id.etZip)).setText("9021");
		v(R.id.btGetLoc).performClick();
		assertEquals("Incorrect zip code!", ShadowToast.getTextOfLatestToast());
		// A four-digit zip brings a 300 ms vibration, is not stored, and updateW stays unset.
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNotEquals("9021", prefs().getString("zip", null));
		assertFalse(on("updateW"));
	}

	@Test
	public void clockPageStoresItsBoxesAndHours() {
		open(2, "level1", "level3");
		// The && chain stops at the first box that ends unchecked, so all four must end checked.
		assertTrue(click(R.id.cbAlarmC) && click(R.id.cbNotifyC) && click(R.id.cbFace) && click(R.id.cbCustomC));
		assertTrue(on("alarm") && on("notifyC") && on("face") && on("customC"));
		// View id 5 is the hour 5 star; hour5 reads true while unset, and one click stores false
		// and shows star_of.
		v(5).performClick();
		assertFalse(prefs().getBoolean("hour5", true));
		assertEquals(R.drawable.star_of, star(5));
	}

	@Test
	public void hourStarsFlipTheirOwnHourFlags() {
		// Hour 3 starts false, so the loop checks a flip in both directions; every other hour
		// reads true by default.
		prefs().edit().putBoolean("hour3", false).commit();
		open(2);
		for (int i = 1; i < 25; i++) {
			boolean was = prefs().getBoolean("hour" + i, true);
			assertEquals(was ? R.drawable.star_on : R.drawable.star_of, star(i));
			v(i).performClick();
			assertEquals(!was, prefs().getBoolean("hour" + i, true));
			assertEquals(was ? R.drawable.star_of : R.drawable.star_on, star(i));
		}
	}

	@Test
	public void everyStarAndIconRadioCanBeScrolledIntoFullView() {
		open(2);
		// Every hour star must scroll fully on screen and show 48 pixels wide.
		for (int i = 1; i < 25; i++) assertEquals(48, reachable(i).width());
		open(3);
		reachable(R.id.rbNotifB9);
	}

	/**
	 * Asks the parents to bring the whole view on screen at once, then checks that the visible
	 * part is as tall as the view and returns it.
	 */
	private Rect reachable(int id) {
		View c = v(id);
		c.requestRectangleOnScreen(new Rect(0, 0, c.getWidth(), c.getHeight()), true);
		ShadowLooper.idleMainLooper();
		Rect shown = new Rect();
		assertTrue(c.getGlobalVisibleRect(shown));
		assertEquals(c.getHeight(), shown.height());
		return shown;
	}

	@Test
	public void togglePageStoresBatteryNotificationAndIcon() {
		placeBattery();
		open(3, "level2");
		assertTrue(click(R.id.cbBattery));
		assertTrue(on("notifyB"));
		// Checking the box posts notification 2 with icon zcat57 for level 57; choosing radio 3
		// stores notifIcon 3 and switches the icon to zff57.
		assertEquals(R.drawable.zcat57, shadowOf(nm()).getNotification(2).icon);
		click(R.id.rbNotifB3);
		assertEquals(3, prefs().getInt("notifIcon", 0));
		assertEquals(R.drawable.zff57, shadowOf(nm()).getNotification(2).icon);
	}

	@Test
	public void iconRadiosAreExclusiveAndUncheckingTheBoxCancelsTheNotification() {
		// With notifyB already stored, placing the widget posts notification 2 at once.
		prefs().edit().putBoolean("notifyB", true).commit();
		placeBattery();
		assertNotNull(shadowOf(nm()).getNotification(2));
		open(3, "level2");
		click(R.id.rbNotifB4);
		click(R.id.rbNotifB7);
		// Finds rbNotifB1 to rbNotifB9 by resource name; only the last choice, 7, stays checked,
		// and each radio's own preference follows its checked state.
		for (int i = 1; i < 10; i++) {
			int id = a.getResources().getIdentifier("rbNotifB" + i, "id", a.getPackageName());
			assertEquals(i == 7, ((CompoundButton) v(id)).isChecked());
			assertEquals(i == 7, on("rbNotifB" + i));
		}
		assertEquals(7, prefs().getInt("notifIcon", 0));
		// Unchecking the box clears notifyB, cancels notification 2 and disables the icon radios.
		assertFalse(click(R.id.cbBattery));
		assertFalse(on("notifyB"));
		assertNull(shadowOf(nm()).getNotification(2));
		assertFalse(v(R.id.rbNotifB7).isEnabled());
	}

	@Test
	public void eachControlIsEnabledOnlyWithItsLevel() {
		int[] weather = {R.id.rbMyLoc, R.id.rbZip, R.id.btGetLoc, R.id.cbExtendW};
		// With levels 1 and 2 only, the weather controls and the custom clock box stay disabled,
		// while alarm, clock notification, face, battery and the icon radios are enabled.
		open(2, "level1", "level2");
		assertGates(weather, false);
		assertGates(new int[] {R.id.cbAlarmC, R.id.cbNotifyC, R.id.cbFace, R.id.cbBattery, R.id.rbNotifB1, R.id.rbNotifB9}, true);
		assertGates(new int[] {R.id.cbCustomC}, false);
		// clear() removes every earlier flag, so the second open sees only levels 3 and 4, which
		// enable weather, alarm and custom clock and disable the rest.
		prefs().edit().clear().putBoolean("level3", true).putBoolean("level4", true).commit();
		open(2);
		assertGates(weather, true);
		assertGates(new int[] {R.id.cbAlarmC, R.id.cbCustomC}, true);
		assertGates(new int[] {R.id.cbNotifyC, R.id.cbFace, R.id.cbBattery, R.id.rbNotifB1, R.id.rbNotifB9}, false);
	}

	/**
	 * A failure names the control by its resource entry name.
	 */
	private void assertGates(int[] ids, boolean enabled) {
		for (int id : ids) assertEquals(a.getResources().getResourceEntryName(id), enabled, v(id).isEnabled());
	}
}
