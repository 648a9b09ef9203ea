/*
 * Robolectric tests of the Offers screen, where a Tapjoy point balance unlocks four levels at
 * 1000, 2000, 3000 and 4500 points. Each test sets a balance and builds the activity, then moves
 * to its second page. From there it reads the points text, level rows, heart icons, stored level
 * flags and the congratulation dialog. Level flags and ulevel are written to default preferences,
 * so a later resume in the same test sees what an earlier one unlocked.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	private ActivityController<Offers> c;
	private Offers a;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The connect instance is created first because setTapPoints is called on whatever
	 * getTapjoyConnectInstance returns; Offers reads this balance when it starts or resumes.
	 */
	private void balance(int points) {
		com.tapjoy.TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication(), "", "");
		com.tapjoy.TapjoyConnect.getTapjoyConnectInstance().setTapPoints(points);
	}

	private void open(int points) {
		balance(points);
		c = Robolectric.buildActivity(Offers.class).setup();
		a = c.get();
		((ViewPager) a.findViewById(R.id.viewpager2)).setCurrentItem(1);
		// Idling lets the page switch and posted view updates finish before anything is read.
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int heart(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Idles before reading, so text set by posted work is included.
	 */
	private String points() {
		ShadowLooper.idleMainLooper();
		return text(R.id.tvPoints);
	}

	/**
	 * Returns the latest alert dialog's message after requiring the unlock title.
	 */
	private String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Congratulations!", shadowOf(d).getTitle());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void opensWithTheBalanceAndEachLevelsRow() {
		prefs().edit().putBoolean("level2", true).commit();
		open(600);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager2);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Features", pager.getAdapter().getPageTitle(1));
		assertEquals("You have 600 points", points());
		assertEquals("1000 points needed", text(R.id.tvLevel1));
		assertEquals("4500 points needed", text(R.id.tvLevel4));
		assertEquals("Unlocked", text(R.id.tvLevel2));
		assertEquals(R.drawable.heart_on, heart(R.id.ivLevel2));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void getPointsAsksForTheDailyBonus() {
		open(0);
		a.findViewById(R.id.btTapjoy).performClick();
		// With no server reachable, the daily bonus request shows the server error text but still
		// stores today as oldDate in yyyyMMdd form.
		assertEquals(a.getString(R.string.servererror), points());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs().getString("oldDate", null));
	}

	@Test
	public void dailyBonusIsAskedOncePerCalendarDay() {
		// An oldDate equal to today means no bonus request is made, so the text stays the plain
		// balance.
		prefs().edit().putString("oldDate", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
		open(0);
		a.findViewById(R.id.btTapjoy).performClick();
		assertEquals("You have 0 points", points());
	}

	@Test
	public void aThousandPointsUnlockLevelOne() {
		open(1000);
		// At exactly 1000 only level 1 unlocks; the dialog names the 1000 still needed for level 2
		// (2000 − 1000), and ulevel becomes 1.
		assertEquals("You unlocked:\nLevel 1: clock meow and face changes\n\nYou need 1000 more points for:\nLevel 2: battery notification icons", dialog());
		assertTrue(prefs().getBoolean("level1", false));
		assertFalse(prefs().getBoolean("level2", false));
		assertEquals(1, prefs().getInt("ulevel", 0));
		assertEquals("Unlocked", text(R.id.tvLevel1));
		assertEquals(R.drawable.heart_on, heart(R.id.ivLevel1));
	}

	@Test
	public void eachThresholdUnlocksItsLevelsOnceAndNamesThePointsStillNeeded() {
		// 999 is one short of the first threshold, so nothing unlocks and no dialog appears.
		open(999);
		assertFalse(prefs().getBoolean("level1", false));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// Each balance reaches the next threshold. needs holds the tail each dialog must contain:
		// 3000 − 2000 = 1000 for level 3, 4500 − 3000 = 1500 for level 4, then thanks once all are
		// unlocked.
		int[] totals = {2000, 3000, 4500};
		String[] needs = {"You need 1000 more points for:\nLevel 3", "You need 1500 more points for:\nLevel 4", "Thank you!"};
		for (int i = 0; i < 3; i++) {
			balance(totals[i]);
			// Pause then resume makes Offers read the new balance and run its unlock check.
			c.pause().resume();
			ShadowLooper.idleMainLooper();
			assertTrue(dialog(), dialog().contains("You unlocked:\nLevel " + (i + 2)) && dialog().contains(needs[i]));
			assertEquals(i + 2, prefs().getInt("ulevel", 0));
			// After step i, levels 1 to i+2 are on and the rest off. The jump from 999 straight to
			// 2000 turns on levels 1 and 2 together.
			for (int l = 1; l < 5; l++) assertEquals(l <= i + 2, prefs().getBoolean("level" + l, false));
			assertEquals("Unlocked", text(R.id.tvLevel2));
		}
		assertEquals("Unlocked", text(R.id.tvLevel4));
		assertEquals(R.drawable.heart_on, heart(R.id.ivLevel4));
		// A further resume at the same balance adds no dialog, so the count stays at the three
		// from the loop.
		c.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void earnedPointsShowWithTheNewTotal() {
		open(0);
		// The earned amount is shown first; after a resume, the balance line is appended under it.
		a.earnedTapPoints(30);
		assertEquals("You got 30 points!", points());
		c.pause().resume();
		assertEquals("You got 30 points!\nYou have 0 points", points());
	}

	@Test
	public void failedUpdatesAndVideoErrorsShowTheirTexts() {
		open(0);
		a.getUpdatePointsFailed("timeout");
		assertEquals(a.getString(R.string.servererror), points());
		String[] texts = {"No SD card or external media storage mounted on device", "Network error on init videos", "Error playing video"};
		for (int i = 0; i < 3; i++) {
			a.videoError(i + 1);
			assertEquals("VIDEO ERROR: " + texts[i], points());
		}
		// A code outside 1 to 3 shows the same text as code 3.
		a.videoError(7);
		assertEquals("VIDEO ERROR: " + texts[2], points());
	}

	@Test
	public void backReturnsToTheMainScreen() {
		open(0);
		// Back starts AFWKawaii and finishes Offers.
		a.onBackPressed();
		assertEquals(AFWKawaii.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
