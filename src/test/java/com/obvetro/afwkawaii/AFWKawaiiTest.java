/*
 * Robolectric tests of the main AFWKawaii screen, each driving the activity through its lifecycle
 * and checking effects through shadows. They cover the five-page pager, the start of
 * CuteWidgetService and the refresh of placed widgets from stored preferences. They also cover
 * store links started as market URIs, the banner that hides once a package is installed, the
 * upgrade path to Offers, back handling and the scaling of display ads into their containers.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AFWKawaiiTest {

	private AFWKawaii open() {
		return Robolectric.setupActivity(AFWKawaii.class);
	}

	/**
	 * Clicks the button and returns the data URI of the activity intent that the click started.
	 */
	private String clickAndGetStartedUri(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void opensWithFivePagesAndStartsTheService() {
		AFWKawaii activity = open();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Weather", pager.getAdapter().getPageTitle(1));
		assertNotNull(((TitlePageIndicator) activity.findViewById(R.id.indicator)).getParent());
		assertEquals(CuteWidgetService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.llEx)).getChildCount());
		// A positive height shows the pager was laid out, not only inflated.
		assertTrue(pager.getHeight() > 0);
	}

	@Test
	public void refreshRedrawsPlacedWidgetsAndSaysSo() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// A placed Battery widget and a stored level of 57 let the test see whether refresh
		// redraws widgets from preferences.
		int id = shadowOf(manager).createWidget(Battery.class, R.layout.batterywidget);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("level", 57).commit();
		AFWKawaii activity = open();

		// Runs any AsyncTask the click starts inline, so the work is done before the looper is
		// idled and the widget is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.findViewById(R.id.btRefresh).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("57", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.tvBatteryLvl)).getText().toString());
		assertEquals("Widgets Updated & Refreshed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLinksAndTheBannerFollowingInstalls() {
		ActivityController<AFWKawaii> controller = Robolectric.buildActivity(AFWKawaii.class).setup();
		AFWKawaii activity = controller.get();
		assertEquals("market://details?id=com.obvetro.afwkawaii", clickAndGetStartedUri(activity, R.id.btRate));
		assertEquals("market://details?id=com.obvetro.kawaiiultimate", clickAndGetStartedUri(activity, R.id.btExit));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btBanner).getVisibility());
		assertEquals("market://details?id=com.obvetro.cuteplanet", clickAndGetStartedUri(activity, R.id.btBanner));

		PackageInfo planet = new PackageInfo();
		planet.packageName = "com.obvetro.cuteplanetu";
		shadowOf(activity.getPackageManager()).installPackage(planet);
		// Pausing and resuming makes the screen check installed packages again; with this package
		// present the banner must now be GONE.
		controller.pause().resume();
		assertEquals(View.GONE, activity.findViewById(R.id.btBanner).getVisibility());
	}

	@Test
	public void upgradeOpensOffersAndFinishes() {
		AFWKawaii activity = open();
		activity.findViewById(R.id.btUpgrade).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Offers.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesThroughTheFinishScreenOrDirectlyWithLevel3() {
		AFWKawaii activity = open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// The same back press is repeated with level3 stored, so both preference states must end
		// with the activity finishing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("level3", true).commit();
		activity = open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void displayAdsAreScaledToTheirContainer() {
		AFWKawaii main = open();
		assertScaledInto(main, (ViewGroup) main.findViewById(R.id.llAds), new AdShow() {
			public void show(View ad) {
				main.getDisplayAdResponse(ad);
			}
		});
		Offers offers = Robolectric.setupActivity(Offers.class);
		assertScaledInto(offers, (ViewGroup) offers.findViewById(R.id.AdLinearLayout), new AdShow() {
			public void show(View ad) {
				offers.getDisplayAdResponse(ad);
			}
		});
	}

	/**
	 * Lets one helper drive the getDisplayAdResponse of either activity.
	 */
	interface AdShow {
		void show(View ad);
	}

	/**
	 * Hands in an ad twice as wide as its container and 100 high. It must become the container's
	 * first child, scaled by half: width 2w becomes w, and height 100 becomes 50, so the aspect
	 * ratio is kept.
	 */
	private void assertScaledInto(Activity activity, ViewGroup container, AdShow adShow) {
		int width = container.getMeasuredWidth();
		assertTrue(width > 0);
		View ad = new View(activity);
		ad.setLayoutParams(new ViewGroup.LayoutParams(width * 2, 100));
		adShow.show(ad);
		// Lets posted work finish before the container is inspected.
		ShadowLooper.idleMainLooper();
		assertSame(ad, container.getChildAt(0));
		assertEquals(width, ad.getLayoutParams().width);
		assertEquals(50, ad.getLayoutParams().height);
	}
}
