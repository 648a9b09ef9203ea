/*
 * Robolectric tests for the weather widget, its extended-forecast screen and its location-check
 * configure activity. Before each test a local HTTP feed is started and its URL stored under
 * "weatherFeed", and AsyncTask work is routed to a paused executor, so nothing is fetched until
 * fetch() drains it. A typical test stores preferences, then calls place(), runService() and
 * fetch() in that order. It then reads the widget's applied views, toasts or preferences.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class WeatherTest {
	/**
	 * JUnit builds a new instance for each test method, so these fields are rebuilt for every
	 * test. The tests steer the widget only through this default preference file.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Tasks submitted here wait until runAll(), which lets a test count fetches and see the widget
	 * before and after one.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Started in startFeed and stopped in stopFeed, so every test gets its own server on its own
	 * port.
	 */
	private HttpServer feed;
	/**
	 * Holds the widget id from place(), which configure and assertConfirmed also send and check.
	 */
	private int id;
	/**
	 * Holds the last service built by runService; locationFixFetchesTheNearestPlace reads it to
	 * check whether the service stopped itself.
	 */
	private WeatherWidgetService service;

	@Before
	public void startFeed() throws Exception {
		// The class is looked up by name because it sits in the unnamed package, and Java cannot
		// import such a class from a named package. Port 0 lets HttpServer pick a free port.
		feed = (HttpServer) Class.forName("WeatherFeed").getMethod("start", int.class).invoke(null, 0);
		// The URL is built from the port the server actually bound. commit() writes synchronously,
		// so the value is in place before any widget code runs.
		prefs.edit().putString("weatherFeed", "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed?key=local").commit();
		// Without this, AsyncTask would run fetches on its own executor, and fetch() could neither
		// hold them back nor count them.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopFeed() {
		// Drops any fetch a test left queued so it cannot run after the feed is stopped.
		background.shutdownNow();
		// A delay of 0 closes the server without waiting for open exchanges.
		feed.stop(0);
	}

	private void place() {
		// Creating the widget through the shadow runs the provider's update, which the tests
		// expect to start WeatherWidgetService.
		id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Weather.class, R.layout.weatherwidget);
	}

	private Intent runService() {
		Intent intent;
		// Started-service intents are popped in order, and starts of other services are skipped.
		// The loop ends on the first WeatherWidgetService intent, or on null once the queue is
		// empty.
		do intent = shadowOf(app).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().equals(WeatherWidgetService.class.getName()));
		assertNotNull("WeatherWidgetService not started", intent);
		// The service is built with the intent it was really started with, so the widget ids in
		// its extras reach onStartCommand (flags 0, start id 1).
		service = Robolectric.buildService(WeatherWidgetService.class, intent).create().startCommand(0, 1).get();
		// Runs what the service posted to the main looper before the caller looks at the queue or
		// the views.
		ShadowLooper.idleMainLooper();
		return intent;
	}

	/** Runs the queued fetches on the executor's thread, then their onPostExecute; returns how many ran. */
	private int fetch() {
		// A result of 0 means the service queued no fetch, for example while the three-hour limit
		// holds or while it waits for a location fix.
		int n = background.runAll();
		// onPostExecute is posted to the main looper, so the views and preferences change only
		// after this idle.
		ShadowLooper.idleMainLooper();
		return n;
	}

	private View view(int res) {
		// getViewFor returns the view last applied for this widget id, so every read shows the
		// widget's current state.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(res);
	}

	private String temp() {
		return ((TextView) view(R.id.tvCurrentTemp)).getText().toString();
	}

	private int image() {
		// getCreatedFromResId gives the drawable's resource id, so results compare directly with
		// R.drawable values.
		return shadowOf(((ImageView) view(R.id.ivWeather)).getDrawable()).getCreatedFromResId();
	}

	private void tap() {
		// The click fires the view's pending intent. The idle then delivers whatever it broadcast
		// or started.
		view(R.id.ivWeather).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Activity configure(boolean gps, boolean network) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		// The intent is built as the launcher would build it for the configure activity. setup()
		// runs create, start and resume, so the provider check and any dialog happen before this
		// returns.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app, WeatherLocCheck.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(WeatherLocCheck.class, intent).setup().get();
	}

	private void assertConfirmed(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Also requires that a service start carrying exactly this one id was requested; the
		// callers clear earlier starts first.
		assertArrayEquals(new int[] { id }, runService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void zipFetchShowsTemperatureAndConditionInCelsiusThenFahrenheit() {
		// "loc" false makes the service look up the stored zip instead of a location fix.
		prefs.edit().putBoolean("loc", false).putString("zip", "60601").commit();
		place();
		runService();
		assertEquals(1, fetch());
		assertEquals("-3", temp());
		assertEquals(R.drawable.snow, image());
		// Index 4 is the fifth stored forecast day, so this assertion needs the service to request
		// at least five days.
		assertEquals("-8", prefs.getString("TempMinC4", null));
		assertEquals("ex2", prefs.getString("WeatherCode0", null));

		// "c" false switches to Fahrenheit. "updateW" true forces a refetch even though the last
		// update was just stored.
		prefs.edit().putBoolean("c", false).putString("zip", "98101").putBoolean("updateW", true).commit();
		// Reapplies the widget views as a rotation would, so the tap below checks that the click
		// handler survives.
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		tap();
		runService();
		assertEquals(1, fetch());
		// The feed derives temp_F as round(C × 9/5 + 32), so this is the Fahrenheit form of the
		// second zip's temperature.
		assertEquals("52", temp());
		assertEquals(R.drawable.fog, image());
	}

	@Test
	public void locationFixFetchesTheNearestPlace() {
		prefs.edit().putBoolean("loc", true).commit();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		place();
		runService();
		// With "loc" on, the service queues no fetch until a fix arrives, and it must stay running
		// while it waits.
		assertEquals(0, fetch());
		assertFalse(shadowOf(service).isStoppedBySelf());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7);
		fix.setLongitude(-74.0);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered to the service's listener. The fetch it starts sends "lat,lon", and
		// the feed answers with the nearest place within one degree.
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(1, fetch());
		assertEquals("8", temp());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(R.drawable.lrain, image());
	}

	@Test
	public void unknownPlaceToastsLocationNotFound() {
		// The feed returns a body without current_condition for a zip it does not know.
		prefs.edit().putBoolean("loc", false).putString("zip", "00000").commit();
		place();
		runService();
		assertEquals(1, fetch());
		assertEquals("Location Not Found", ShadowToast.getTextOfLatestToast());
		assertEquals("0", temp());
		// lastupdate stays at 0 after a failed fetch, so the three-hour limit does not block the
		// next attempt.
		assertEquals(0, prefs.getLong("lastupdate", 0));
	}

	@Test
	public void fetchesAtMostEveryThreeHoursUnlessUpdateW() {
		// Sixty seconds ago is well inside the three-hour window, so the first run must show the
		// cached "cTempC" without fetching.
		long recent = System.currentTimeMillis() - 60000;
		prefs.edit().putBoolean("loc", false).putString("zip", "90210").putString("cTempC", "5")
				.putLong("lastupdate", recent).putBoolean("updateW", false).commit();
		place();
		runService();
		assertEquals(0, fetch());
		assertEquals("5", temp());

		prefs.edit().putBoolean("updateW", true).commit();
		tap();
		runService();
		assertEquals(1, fetch());
		assertEquals("24", temp());
		// A forced fetch clears "updateW" and moves lastupdate forward, so the next run is
		// throttled again.
		assertFalse(prefs.getBoolean("updateW", true));
		assertTrue(prefs.getLong("lastupdate", 0) > recent);
	}

	@Test
	public void extendedShowsFiveStoredDaysAndClosesOnTap() {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 5; i++) {
			// Each day i is stored under keys with suffix i. For i = 3 the row expects "D3", a
			// maximum of "23", a minimum of "13" and code "ex6", which must name the drawable
			// R.drawable.ex6.
			editor.putString("Day" + i, "D" + i).putString("WeatherDate" + i, "2026-01-1" + i)
					.putString("TempMaxC" + i, "2" + i).putString("TempMinC" + i, "1" + i)
					.putString("WeatherCode" + i, "ex" + (i + 3));
		}
		editor.commit();
		WeatherExtended activity = Robolectric.setupActivity(WeatherExtended.class);
		TableLayout table = activity.findViewById(R.id.tWeather);
		assertEquals(5, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(3);
		assertEquals("D3", ((TextView) row.findViewById(R.id.tvDay0)).getText().toString());
		assertEquals("2026-01-13", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
		assertEquals("23", ((TextView) row.findViewById(R.id.tvMax0)).getText().toString());
		assertEquals("13", ((TextView) row.findViewById(R.id.tvMin0)).getText().toString());
		assertEquals(R.drawable.ex6, shadowOf(((ImageView) row.findViewById(R.id.ivIcon0)).getDrawable()).getCreatedFromResId());

		// A tap anywhere on the root layout closes the screen.
		activity.findViewById(R.id.rlWeathEx).performClick();
		assertTrue(activity.isFinishing());

		// With "c" false the screen reads the TempMaxF keys. Only day 3 has one, and its row shows
		// "74".
		prefs.edit().putBoolean("c", false).putString("TempMaxF3", "74").commit();
		row = (TableRow) ((TableLayout) Robolectric.setupActivity(WeatherExtended.class).findViewById(R.id.tWeather)).getChildAt(3);
		assertEquals("74", ((TextView) row.findViewById(R.id.tvMax0)).getText().toString());
	}

	@Test
	public void tapOpensExtendedForecastOnlyWithExtendW() {
		place();
		runService();
		prefs.edit().putBoolean("extendW", true).commit();
		// Either way the tap also starts the service, as the runService calls after each tap
		// assert.
		tap();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WeatherExtended.class.getName(), opened.getComponent().getClassName());
		runService();

		prefs.edit().putBoolean("extendW", false).commit();
		tap();
		assertNull(shadowOf(app).getNextStartedActivity());
		runService();
	}

	@Test
	public void locCheckWithAProviderOnUpdatesAndConfirms() {
		place();
		// Clears the service start caused by placing the widget, so assertConfirmed sees only the
		// one the configure activity requests.
		shadowOf(app).clearStartedServices();
		// One enabled provider (network, with GPS off) is enough to confirm without a dialog.
		assertConfirmed(configure(false, true));
	}

	@Test
	public void locCheckWithBothOffAsksToEnable() {
		place();
		shadowOf(app).clearStartedServices();
		Activity activity = configure(false, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Disabled", shadowOf(dialog).getTitle().toString());
		// The negative button cancels the configuration: the activity must finish with
		// RESULT_CANCELED and request no service start.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(app).getNextStartedService());

		activity = configure(false, false);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button opens the system location settings and still confirms the widget as
		// in the enabled case.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertConfirmed(activity);
	}
}
