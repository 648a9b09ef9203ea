/*
 * Robolectric tests for the battery, brightness, clock, Bluetooth, calendar, sound, Wi-Fi and data
 * widgets, and for CuteWidgetService, which relays system broadcasts to them. Widgets are placed
 * through the shadow AppWidgetManager, and taps fire their click intents. Broadcasts and alarms
 * are delivered, then the main looper is idled before the applied views, preferences, settings or
 * notifications are read. Tests that depend on the time of day move the default time zone with
 * at(), and restoreZone puts the saved zone back after each test.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class WidgetsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Saved when the test instance is built, before any call to at(), so restoreZone can put it
	 * back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private static final long HOUR = 3600000, DAY = 24 * HOUR;

	@After
	public void restoreZone() { TimeZone.setDefault(zone); }

	// Real time runs on: a zone is chosen in which it is now localTime (ms after midnight).
	private void at(long localTime) { TimeZone.setDefault(new SimpleTimeZone((int) (localTime - System.currentTimeMillis() % DAY), "GMT")); }
	/**
	 * Uses the current default zone and locale. The widgets show these fields in upper case, so
	 * the expected text is upper-cased too.
	 */
	private String date(String pattern, long time) { return new SimpleDateFormat(pattern).format(new Date(time)).toUpperCase(); }
	/**
	 * now is taken after any at() shift, so the expected month, weekday and day of month follow
	 * the moved zone.
	 */
	private void assertToday(int id) {
		long now = System.currentTimeMillis();
		assertEquals(date("MMM", now), text(id, R.id.tvMonth));
		assertEquals(date("EEE", now), text(id, R.id.tvDay));
		assertEquals(date("d", now), text(id, R.id.tvDate));
	}

	private ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }
	private View view(int id, int v) { return widgets().getViewFor(id).findViewById(v); }
	private int image(int id, int v) { return shadowOf(((ImageView) view(id, v)).getDrawable()).getCreatedFromResId(); }
	private String text(int id, int v) { return ((TextView) view(id, v)).getText().toString(); }
	private void tap(int id, int v) { view(id, v).performClick(); ShadowLooper.idleMainLooper(); }
	private void send(Intent i) { app.sendBroadcast(i); ShadowLooper.idleMainLooper(); }
	private Intent started() { return shadowOf(app).getNextStartedActivity(); }
	/**
	 * getIdentifier returns 0 for an unknown name, so a missing drawable shows up as a comparison
	 * with 0.
	 */
	private int drawable(String name) { return app.getResources().getIdentifier(name, "drawable", app.getPackageName()); }
	private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
	/**
	 * Gives the duration of the last requested vibration, or 0 when none was requested.
	 */
	private long vibrated() { return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds(); }
	/**
	 * Notification id 2 carries the battery level. The result is null once that notification is
	 * cancelled or was never posted.
	 */
	private Notification batteryNote() { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2); }
	/**
	 * Gives -1 when the setting is missing or does not parse as an int.
	 */
	private int bright() { return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1); }
	private ServiceController<CuteWidgetService> service() {
		// Only onCreate runs, with no start command, so these tests cover what the service sets up
		// on creation. The controller is returned so a test can destroy it.
		ServiceController<CuteWidgetService> s = Robolectric.buildService(CuteWidgetService.class).create();
		ShadowLooper.idleMainLooper();
		return s;
	}
	private Intent battery(int level, int scale) {
		// The temperature is always 310. A negative level or scale leaves that extra out, to test
		// broadcasts that lack it.
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
		if (level >= 0) i.putExtra("level", level);
		if (scale >= 0) i.putExtra("scale", scale);
		return i;
	}
	/**
	 * Sends the alarm's pending intent the way AlarmManager would when it goes off, then delivers
	 * the result.
	 */
	private void fire(ShadowAlarmManager.ScheduledAlarm a) throws Exception { a.operation.send(); ShadowLooper.idleMainLooper(); }
	private int clock() {
		int id = widgets().createWidget(Clock.class, R.layout.clockwidget);
		((ImageView) view(id, R.id.ivFace)).setImageResource(R.drawable.bat10);
		return id;
	}

	@Test
	public void batteryShowsStoredLevelNotifiesAndOpensUsage() {
		// No "notifIcon" is stored, so the notification icon uses the "zcat" style: "zcat" plus
		// the level, here "zcat57".
		prefs.edit().putInt("level", 57).putBoolean("notifyB", true).commit();
		int id = widgets().createWidget(Battery.class, R.layout.batterywidget);
		assertEquals("57", text(id, R.id.tvBatteryLvl));
		// 57 lies in the 46 to 60 band, which the level table below maps to bat_60.
		assertEquals(R.drawable.bat_60, image(id, R.id.ivJoint));
		assertEquals(drawable("zcat57"), batteryNote().icon);
		assertEquals(Notification.FLAG_ONGOING_EVENT, batteryNote().flags & Notification.FLAG_ONGOING_EVENT);
		tap(id, R.id.ivJoint);
		assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", started().getComponent().getClassName());
	}

	@Test
	public void serviceStoresBatteryLevelAndTemperatureForTheFirstBattery() {
		// A sticky broadcast is still there when the service registers, so creating the service
		// reads it at once. The level is scaled to a percentage: 45 × 100 / 50 = 90.
		app.sendStickyBroadcast(battery(45, 50));
		service();
		assertEquals(90, prefs.getInt("level", 0));
		assertEquals(310, prefs.getInt("temperature", 0));
		int id = widgets().createWidget(Battery.class, R.layout.batterywidget);
		assertEquals("90", text(id, R.id.tvBatteryLvl));
		assertEquals(R.drawable.bat_90, image(id, R.id.ivJoint));
	}

	@Test
	public void brightnessTapStepsBrightnessAndIcon() {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
		int id = widgets().createWidget(Brightness.class, R.layout.brightnesswidget);
		// A setting of 250 is the top step, shown as bright_01. A tap wraps it to the lowest step,
		// 25, shown as bright_04, and hands step 1 to BrightnessFake.
		assertEquals(R.drawable.bright_01, image(id, R.id.ivBrightness));
		tap(id, R.id.ivBrightness);
		assertEquals(25, bright());
		assertEquals(R.drawable.bright_04, image(id, R.id.ivBrightness));
		Intent fake = started();
		assertEquals(BrightnessFake.class.getName(), fake.getComponent().getClassName());
		assertEquals(1, fake.getIntExtra("bright", 0));
	}

	@Test
	public void brightnessFakeAppliesStepThenFinishes() {
		Activity a = Robolectric.buildActivity(BrightnessFake.class,
				new Intent(app, BrightnessFake.class).putExtra("bright", 3)).setup().get();
		// Step 3 maps to a setting of 175 and a window brightness of 0.75.
		assertEquals(175, bright());
		assertEquals(0.75f, a.getWindow().getAttributes().screenBrightness, 0);
		assertFalse(a.isFinishing());
		// The activity finishes only after a delay of about 100 ms, and it stores "exit" as true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
		assertTrue(prefs.getBoolean("exit", false));
	}

	@Test
	public void clockAlarmMeowsVibratesChangesFaceAndTapOpensClockApp() throws Exception {
		// Registers the desk clock activity so a tap on the clock can resolve it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
		prefs.edit().putBoolean("notifyC", true).putBoolean("alarm", true).putBoolean("face", true).commit();
		// Gives the meow resource a known 500 ms length, so the shadow player can prepare and play
		// it. The create listener keeps the player for the check below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.meow),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		MediaPlayer[] meow = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> meow[0] = player);
		int id = clock();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Placing a clock schedules a repeating hourly alarm.
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		fire(alarm);
		assertTrue(meow[0].isPlaying());
		assertEquals(500, vibrated());
		assertNotEquals(R.drawable.bat10, image(id, R.id.ivFace));
		tap(id, R.id.ac1);
		assertEquals("com.android.deskclock", started().getComponent().getPackageName());
	}

	@Test
	public void blueTapTogglesAdapterAndIconFollowsState() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(false);
		int id = widgets().createWidget(ToggleBlue.class, R.layout.bluewidget);
		assertEquals(R.drawable.bluet_of, image(id, R.id.btBlue));
		tap(id, R.id.btBlue);
		assertTrue(bt.isEnabled());
		assertEquals(R.drawable.bluet_on, image(id, R.id.btBlue));
		// After the views are rebuilt, the second tap must still toggle the adapter.
		widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
		tap(id, R.id.btBlue);
		assertFalse(bt.isEnabled());
		assertEquals(R.drawable.bluet_of, image(id, R.id.btBlue));
		service();
		shadowOf(bt).setEnabled(true);
		// Once the service is created, it relays the adapter's state broadcast to the widget,
		// whose icon then follows the new state.
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(R.drawable.bluet_on, image(id, R.id.btBlue));
		// With Bluetooth unsupported, getDefaultAdapter gives null, and an update must still draw
		// the off icon.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		assertEquals(R.drawable.bluet_of, image(id, R.id.btBlue));
	}

	@Test
	public void calendarShowsDateOpensCalendarAndMidnightAlarmRedraws() throws Exception {
		// Local time becomes 01:00, so the next midnight is 23 hours away and falls on tomorrow's
		// date.
		at(HOUR);
		int id = widgets().createWidget(ToggleCalendar.class, R.layout.calendarwidget);
		assertToday(id);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The redraw alarm must fall exactly at tomorrow's local midnight and repeat daily.
		assertEquals(date("d 00:00:00", System.currentTimeMillis() + DAY), date("d HH:mm:ss", alarm.triggerAtTime));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// Moves the zone a day ahead, so the local date has advanced when the alarm fires.
		at(25 * HOUR);
		fire(alarm);
		assertToday(id);
		tap(id, R.id.btCalendar);
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().startsWith("content://com.android.calendar/time/"));
		// The calendar intent carries a time in milliseconds, which must be within an hour of now.
		assertEquals(System.currentTimeMillis(), Long.parseLong(open.getData().getLastPathSegment()), HOUR);
	}

	@Test
	public void batteryImagesAndNotificationIconsFollowLevelAndStyle() {
		int id = widgets().createWidget(Battery.class, R.layout.batterywidget);
		service();
		// Each pair of levels sits at the edges of one band: 91 and above is bat_100, 76 to 90 is
		// bat_90, 61 to 75 is bat_80, 46 to 60 is bat_60, 31 to 45 is bat_40, 16 to 30 is bat_20,
		// and 15 and below is bat10.
		int[] levels = {91, 90, 76, 75, 61, 60, 46, 45, 31, 30, 16, 15, 1};
		String[] images = {"bat_100", "bat_90", "bat_90", "bat_80", "bat_80", "bat_60", "bat_60", "bat_40", "bat_40",
				"bat_20", "bat_20", "bat10", "bat10"};
		String[] styles = {"zcat", "zf", "zff", "zs", "zc", "zcc", "zh", "zpaw", "zb"};
		for (int i = 0; i < levels.length; i++) {
			// "notifIcon" 1 to 9 picks a style prefix in the order of styles. The icon is the
			// prefix plus the level: for i = 1, notifIcon is 2, which gives "zf90".
			prefs.edit().putBoolean("notifyB", true).putInt("notifIcon", i % 9 + 1).commit();
			send(battery(levels[i], 100));
			assertEquals(drawable(images[i]), image(id, R.id.ivJoint));
			assertEquals(drawable(styles[i % 9] + levels[i]), batteryNote().icon);
			// The second check places a new widget that reads the stored level. Shifting the style
			// by four makes sure the notification was rebuilt: for i = 1, notifIcon is 6, which
			// gives "zcc90".
			prefs.edit().putInt("level", levels[i]).putInt("notifIcon", (i + 4) % 9 + 1).commit();
			assertEquals(drawable(images[i]), image(widgets().createWidget(Battery.class, R.layout.batterywidget), R.id.ivJoint));
			assertEquals(drawable(styles[(i + 4) % 9] + levels[i]), batteryNote().icon);
		}
		prefs.edit().putBoolean("notifyB", false).commit();
		// With "notifyB" off, the next battery broadcast must cancel the notification.
		send(battery(50, 100));
		assertNull(batteryNote());
	}

	@Test
	public void batteryBroadcastWithoutUsableScaleKeepsLevel() {
		int id = widgets().createWidget(Battery.class, R.layout.batterywidget);
		service();
		// 45 of 50 stores 90. The broadcasts after it have a zero scale, a missing scale or a
		// missing level, and each one must leave 90 in place.
		send(battery(45, 50));
		send(battery(30, 0));
		send(battery(30, -1));
		send(battery(-1, 100));
		assertEquals(90, prefs.getInt("level", 0));
		assertEquals("90", text(id, R.id.tvBatteryLvl));
	}

	@Test
	public void serviceRelaysRingerAndWifiChanges() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		tm.setDataEnabled(false);
		wifi.setWifiEnabled(true);
		int sound = widgets().createWidget(ToggleSound.class, R.layout.soundwidget);
		int wf = widgets().createWidget(ToggleWifi.class, R.layout.wifiwidget);
		int data = widgets().createWidget(ToggleData.class, R.layout.datawidget);
		service();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(R.drawable.sound_of, image(sound, R.id.btSound));
		wifi.setWifiEnabled(false);
		tm.setDataEnabled(true);
		// A single Wi-Fi state broadcast must refresh both the Wi-Fi and the data widgets, which
		// is why data is changed before it is sent.
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		assertEquals(R.drawable.wifi_of, image(wf, R.id.btWifi));
		assertEquals(R.drawable.data_on, image(data, R.id.btData));
	}

	@Test
	public void brightnessStepsCycleFromUnreadableSetting() {
		// With a setting that does not parse, the widget starts at the bright_03 icon, and the
		// first tap goes to 175 with step 3, just as from a setting of 100.
		Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, "x");
		int id = widgets().createWidget(Brightness.class, R.layout.brightnesswidget);
		assertEquals(R.drawable.bright_03, image(id, R.id.ivBrightness));
		int[] next = {175, 250, 25, 100}, steps = {3, 4, 1, 2};
		int[] icons = {R.drawable.bright_02, R.drawable.bright_01, R.drawable.bright_04, R.drawable.bright_03};
		for (int i = 0; i < 4; i++) {
			tap(id, R.id.ivBrightness);
			assertEquals(next[i], bright());
			assertEquals(steps[i], started().getIntExtra("bright", 0));
			assertEquals(icons[i], image(id, R.id.ivBrightness));
		}
	}

	@Test
	public void brightnessFakeStepsSetSettingAndWindow() {
		// Step b sets 25 + 75 × (b − 1) and a window brightness of b / 4; for b = 3 that is 175
		// and 0.75. With no extra (b = 0) the result is the same as step 1.
		int[] settings = {25, 25, 100, 175, 250};
		float[] windows = {0.25f, 0.25f, 0.5f, 0.75f, 1f};
		for (int b = 0; b <= 4; b++) {
			Intent i = new Intent(app, BrightnessFake.class);
			if (b > 0) i.putExtra("bright", b);
			// Only create() runs, so both values must already be applied in onCreate.
			Activity a = Robolectric.buildActivity(BrightnessFake.class, i).create().get();
			assertEquals(settings[b], bright());
			assertEquals(windows[b], a.getWindow().getAttributes().screenBrightness, 0);
		}
	}

	@Test
	public void customHoursActOnlyInChosenHoursWithStar24AtMidnight() throws Exception {
		// Local time becomes 00:30, inside the midnight hour.
		at(HOUR / 2);
		prefs.edit().putBoolean("customC", true).putBoolean("alarm", true).putBoolean("face", true)
				.putBoolean("hour24", false).commit();
		int id = clock();
		fire(alarms().getNextScheduledAlarm());
		// With custom hours on and "hour24" off, the alarm must neither vibrate nor change the
		// face.
		assertEquals(0, vibrated());
		assertEquals(R.drawable.bat10, image(id, R.id.ivFace));
		// The midnight hour is enabled through "hour24", not "hour1", so turning "hour1" off must
		// not stop this firing.
		prefs.edit().putBoolean("hour24", true).putBoolean("hour1", false).commit();
		fire(alarms().getNextScheduledAlarm());
		assertEquals(500, vibrated());
		assertNotEquals(R.drawable.bat10, image(id, R.id.ivFace));
	}

	@Test
	public void removingLastClockCancelsAlarmAndWithoutClockAppTapDoesNothing() {
		int id = clock();
		assertNotNull(alarms().peekNextScheduledAlarm());
		tap(id, R.id.ac1);
		// With no desk clock activity registered, the tap starts nothing.
		assertNull(started());
		// Disabling the last clock widget must cancel its alarm.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, Clock.class)));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void dateChangeRelayedByServiceRedrawsCalendarUntilDestroyed() {
		at(HOUR);
		int id = widgets().createWidget(ToggleCalendar.class, R.layout.calendarwidget);
		ServiceController<CuteWidgetService> s = service();
		at(25 * HOUR);
		// Once the service is created, it relays the date change, and the calendar redraws for the
		// shifted date.
		send(new Intent(Intent.ACTION_DATE_CHANGED));
		assertToday(id);
		s.destroy();
		// Destroying the service must unregister its date receiver.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_DATE_CHANGED)).isEmpty());
	}
}
