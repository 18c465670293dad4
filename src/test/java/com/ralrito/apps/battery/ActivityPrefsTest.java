/*
 * Checks the settings screen against the state it shares with the main screen and the service: the
 * default shared preferences, the service's ongoing notification and the circle style the main
 * screen draws. Each test launches the main screen, and with it the service, before building the
 * settings screen, so a notification already exists when that screen opens.
 */
package com.ralrito.apps.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrefsTest {

	private ActivityMain main;
	private ActivityPrefs prefs;
	private SharedPreferences sharedPrefs;

	@Before
	public void launch() {
		BackgroundService.serviceIsRunning = false;
		main = Start.launch();
		prefs = Robolectric.buildActivity(ActivityPrefs.class).setup().get();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(prefs);
	}

	private void click(int id) {
		prefs.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper before the test reads preferences or
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int image(int id) {
		return shadowOf(((ImageView) prefs.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void upLeadsToMainScreen() {
		// NavUtils reads the declared parent from the settings screen's manifest entry.
		assertEquals(ActivityMain.class.getName(), NavUtils.getParentActivityName(prefs));
		// Robolectric does not carry out navigateUpTo: the home item reaching NavUtils is handled
		assertTrue(shadowOf(prefs).clickMenuItem(android.R.id.home));
	}

	@Test
	public void serviceRowTurnsNotificationOffAndOn() {
		NotificationManager manager = (NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service started during launch already shows one notification.
		assertEquals(1, shadowOf(manager).size());
		click(R.id.rlServiceContainer);
		assertFalse(sharedPrefs.getBoolean("notifications_on", true));
		assertEquals(R.drawable.bg_toggle_off, image(R.id.ivServiceToggleButton));
		assertEquals(0, shadowOf(manager).size());
		// Started again by the system, the service keeps it off
		Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		// Idling lets anything the restarted service posted appear before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(manager).size());
		click(R.id.rlServiceContainer);
		assertTrue(sharedPrefs.getBoolean("notifications_on", false));
		assertEquals(R.drawable.bg_toggle_on, image(R.id.ivServiceToggleButton));
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void styleRowsStoreStyleThatMainScreenDraws() {
		// No stored style: the gradient box is ticked, as the main screen draws it
		assertEquals(R.drawable.bg_checkbox_off, image(R.id.ivStyleToggleButton1));
		assertEquals(R.drawable.bg_checkbox_on, image(R.id.ivStyleToggleButton2));
		click(R.id.rlStyleContainer1);
		// The default of 2 in getInt shows that the click wrote 1, the static style.
		assertEquals(1, sharedPrefs.getInt("prefs_radial_style", 2));
		assertEquals(R.drawable.bg_checkbox_on, image(R.id.ivStyleToggleButton1));
		assertEquals(R.drawable.bg_checkbox_off, image(R.id.ivStyleToggleButton2));
		// In the static style's bands of ten, 45 of 100 falls in the band above 40 up to 50, which
		// gives the 50 circle.
		Start.deliver(main, Start.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD, 4123, 312, "Li-ion"));
		ImageView circle = (ImageView) main.findViewById(R.id.ivCircleColor);
		assertEquals(R.drawable.bg_circle_uni_50, shadowOf(circle.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void capacityBoxStoresFieldAndFieldTapUnticks() {
		// An empty field leaves the box unticked
		((TextView) prefs.findViewById(R.id.etCapacity)).setText("");
		click(R.id.ivCapacityToggleButton);
		assertFalse(sharedPrefs.getBoolean("prefs_capacity_manually_set", false));
		assertEquals(R.drawable.bg_checkbox_off, image(R.id.ivCapacityToggleButton));
		((TextView) prefs.findViewById(R.id.etCapacity)).setText("2000");
		click(R.id.ivCapacityToggleButton);
		assertTrue(sharedPrefs.getBoolean("prefs_capacity_manually_set", false));
		// The typed text is stored as a long, and the 0 default proves it was written.
		assertEquals(2000, sharedPrefs.getLong("prefs_set_battery_capacity", 0));
		assertEquals(R.drawable.bg_checkbox_on, image(R.id.ivCapacityToggleButton));
		// Tapping the field itself clears the stored flag and the tick, as the true default below
		// proves.
		click(R.id.etCapacity);
		assertFalse(sharedPrefs.getBoolean("prefs_capacity_manually_set", true));
		assertEquals(R.drawable.bg_checkbox_off, image(R.id.ivCapacityToggleButton));
	}

}
