/*
 * Robolectric tests of the other one-button widgets: camera, contacts, gallery, rotation, sound
 * and wifi. Each test places a widget through the shadow AppWidgetManager and taps its button. It
 * idles the main looper so the broadcast is handled, then reads the activity started, the system
 * setting changed or the redrawn icon. ShadowWidgetManager routes updates by provider name to the
 * placed instances. Views rebuilt as after rotation show that a tap still works on a fresh view.
 */
package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class TogglesTest {
	/**
	 * Both fields are set up per test, since JUnit builds a new instance for each test method.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

	private View view(int id, int button) {
		return widgets.getViewFor(id).findViewById(button);
	}

	/**
	 * Taps, idles so the broadcast is handled, then returns the button from a freshly fetched
	 * view, since a redraw replaces the old one.
	 */
	private View tap(int id, int button) {
		view(id, button).performClick();
		ShadowLooper.idleMainLooper();
		return view(id, button);
	}

	/**
	 * Returns the next activity intent started through the application after the tap.
	 */
	private Intent opened(int id, int button) {
		tap(id, button);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Shared path for widgets whose setup list lets the user pick an app. It registers one
	 * activity labelled key + " app" that matches the filter and the launcher, places the widget
	 * and opens the settings list as a configure request for that id. It then picks the only row
	 * and checks the stored key+Pack and key+Act values, RESULT_OK with the widget id, and that
	 * the button opens the chosen component.
	 */
	private void chosenAppIsStoredAndOpened(Class<? extends AppWidgetProvider> widget, int layout, int button,
			Class<? extends ListActivity> screen, String key, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		ComponentName app = new ComponentName("com.example." + key, "com.example." + key + ".Main");
		pm.addActivityIfNotPresent(app).nonLocalizedLabel = new SpannableString(key + " app");
		pm.addIntentFilterForActivity(app, filter);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(app, launcher);
		int id = widgets.createWidget(widget, layout);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ListActivity a = Robolectric.buildActivity(screen, configure).setup().get();
		ListView list = a.getListView();
		// Exactly one app must be listed, so no other registered activity may match.
		assertEquals(1, list.getCount());
		assertEquals(key + " app", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvAppName)).getText().toString());
		shadowOf(list).performItemClick(0);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		assertEquals(app.getPackageName(), prefs.getString(key + "Pack", null));
		assertEquals(app.getClassName(), prefs.getString(key + "Act", null));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(app, opened(id, button).getComponent());
	}

	@Test
	public void cameraOpensTheStillImageCamera() {
		int id = widgets.createWidget(ToggleCamera.class, R.layout.camerawidget);
		// The camera button starts the still-image capture action.
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", opened(id, R.id.btCamera).getAction());
	}

	@Test
	public void contactsSetupStoresTheChosenAppAndTheButtonOpensIt() {
		IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
		views.addDataScheme("content");
		// Host "contacts" with any port, so the filter matches contact content URIs.
		views.addDataAuthority("contacts", null);
		chosenAppIsStoredAndOpened(ToggleContacts.class, R.layout.contactswidget, R.id.btContacts,
				SettingsContacts.class, "con", views);
	}

	@Test
	public void gallerySetupStoresTheChosenAppAndTheButtonOpensItBeforeAKnownGallery() throws Exception {
		// A known gallery is installed as well, so the stored choice has to take precedence over
		// it.
		shadowOf(ctx.getPackageManager()).addPackage("com.android.gallery3d");
		IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
		views.addDataType("image/*");
		chosenAppIsStoredAndOpened(ToggleGallery.class, R.layout.gallerywidget, R.id.btGallery,
				SettingsGallery.class, "gal", views);
	}

	@Test
	public void withoutAChoiceContactsOpenTheContactListAndGalleryAKnownGallery() {
		int contacts = widgets.createWidget(ToggleContacts.class, R.layout.contactswidget);
		Intent list = opened(contacts, R.id.btContacts);
		assertEquals(Intent.ACTION_VIEW, list.getAction());
		// With nothing stored, contacts opens the contact list URI with ACTION_VIEW.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, list.getData());

		shadowOf(ctx.getPackageManager()).addPackage("com.android.gallery3d");
		int gallery = widgets.createWidget(ToggleGallery.class, R.layout.gallerywidget);
		// With nothing stored and this package installed, gallery opens this component.
		assertEquals(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"),
				opened(gallery, R.id.btGallery).getComponent());

		// A stored app that was since uninstalled falls back the same way.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("conPack", "com.example.gone")
				.putString("galPack", "com.example.gone").commit();
		contacts = widgets.createWidget(ToggleContacts.class, R.layout.contactswidget);
		assertEquals(ContactsContract.Contacts.CONTENT_URI, opened(contacts, R.id.btContacts).getData());
		gallery = widgets.createWidget(ToggleGallery.class, R.layout.gallerywidget);
		assertEquals("com.android.gallery3d", opened(gallery, R.id.btGallery).getComponent().getPackageName());
	}

	@Test
	public void rotateFlipsAccelerometerRotationAndItsIcon() {
		ContentResolver cr = ctx.getContentResolver();
		String key = Settings.System.ACCELEROMETER_ROTATION;
		// Rotation starts off (0), yet the icon shown is rot_on; after one tap the setting is 1
		// and the icon rot_of, so the icon is the reverse of the stored value.
		Settings.System.putInt(cr, key, 0);
		int id = widgets.createWidget(ToggleRotate.class, R.layout.rotatewidget);
		assertEquals(R.drawable.rot_on, icon(view(id, R.id.btRotate)));

		assertEquals(R.drawable.rot_of, icon(tap(id, R.id.btRotate)));
		assertEquals(1, Settings.System.getInt(cr, key, -1));
		// The rebuilt view must still carry a working tap, which turns the setting back to 0.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(R.drawable.rot_on, icon(tap(id, R.id.btRotate)));
		assertEquals(0, Settings.System.getInt(cr, key, -1));
	}

	@Test
	public void soundSwitchesNormalToVibrateWithAShortBuzz() {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = widgets.createWidget(ToggleSound.class, R.layout.soundwidget);
		// Normal mode shows sound_on; a tap switches to vibrate with sound_of, and by the end a
		// 200 ms vibration has been recorded.
		assertEquals(R.drawable.sound_on, icon(view(id, R.id.btSound)));

		assertEquals(R.drawable.sound_of, icon(tap(id, R.id.btSound)));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(R.drawable.sound_on, icon(tap(id, R.id.btSound)));
		assertEquals(200, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void soundReturnsFromVibrateOrSilentToNormalAtFullRingVolume() {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// max is the ring stream's top volume, which a tap back to normal restores.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		int id = widgets.createWidget(ToggleSound.class, R.layout.soundwidget);
		for (int mode : new int[] {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT}) {
			am.setRingerMode(mode);
			// Volume is set to 1 before each tap, so matching max shows the tap raised it from
			// both vibrate and silent.
			am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
			assertEquals(R.drawable.sound_on, icon(tap(id, R.id.btSound)));
			assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
			assertEquals(max, am.getStreamVolume(AudioManager.STREAM_RING));
		}
	}

	@Test
	public void wifiTurnsOffAndOnAndItsIconFollows() {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		int id = widgets.createWidget(ToggleWifi.class, R.layout.wifiwidget);
		// Wifi on shows wifi_on; a tap turns it off with wifi_of, and a tap on the rebuilt view
		// turns it on again.
		assertEquals(R.drawable.wifi_on, icon(view(id, R.id.btWifi)));

		assertEquals(R.drawable.wifi_of, icon(tap(id, R.id.btWifi)));
		assertFalse(wifi.isWifiEnabled());
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(R.drawable.wifi_on, icon(tap(id, R.id.btWifi)));
		assertTrue(wifi.isWifiEnabled());
	}
}
