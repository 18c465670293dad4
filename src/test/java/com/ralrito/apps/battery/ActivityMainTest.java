/*
 * Drives ActivityMain under Robolectric with hand-made battery broadcasts and checks what the main
 * screen shows: the text readings, the circle and row backgrounds chosen by level, temperature and
 * health, the pulsing glow while charging, the settings menu and the remaining-time text. Each
 * test starts from a fresh launch that also starts BackgroundService. The helpers read views back
 * by id and drawables by the resource they were created from.
 */
package com.ralrito.apps.battery;

import static android.os.BatteryManager.BATTERY_HEALTH_DEAD;
import static android.os.BatteryManager.BATTERY_HEALTH_GOOD;
import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	private ActivityMain activity;

	@Before
	public void launch() {
		// The flag is static and outlives each test in the JVM, so it is reset before the launch
		// sets it again.
		BackgroundService.serviceIsRunning = false;
		// Without the property the reader falls back to its default path, whatever an earlier test
		// left set.
		System.clearProperty("battery.attr.file");
		activity = Start.launch();
	}

	private void deliver(int level, int status, int health, int temperature) {
		// The extras are fixed: scale 100 so the level is a percentage, AC plugged, and 4123 mV,
		// which is shown as 4.12 V. The temperature is in tenths of a degree, so 312 is 31.2 °C.
		Start.deliver(activity, Start.battery(level, 100, status, BATTERY_PLUGGED_AC, health, 4123, temperature, "Li-ion"));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int background(int id) {
		// Robolectric's shadow records which drawable resource built the background, and the tests
		// compare that against R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private int circle() {
		return shadowOf(((ImageView) activity.findViewById(R.id.ivCircleColor)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void broadcastShowsReadings() {
		deliver(45, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD, 312);
		assertEquals("45", text(R.id.tvBatteryPercentage));
		assertTrue(text(R.id.tvBatteryStatus).startsWith("Charging via AC"));
		assertEquals("31.2 \u00B0C", text(R.id.tvBatteryTemp));
		assertEquals("4.12 V", text(R.id.tvBatteryVoltage));
		assertEquals("Good", text(R.id.tvBatteryHealth));
		assertEquals("Li-ion", text(R.id.tvBatteryTech));
		// Level 45 of 100 picks the gradient circle for 45, since the default style has bands of
		// five.
		assertEquals(R.drawable.bg_circle_rising_uni_45, circle());
		assertEquals(R.drawable.bg_details_item_top_green, background(R.id.llTempContainer));
		assertEquals(R.drawable.bg_details_item_mid_green, background(R.id.llHealthContainer));
		assertTrue(((LinearLayout) activity.findViewById(R.id.llAdContainer)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void tappingTemperatureSwitchesUnit() {
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		activity.findViewById(R.id.llTempContainer).performClick();
		// 31.2 °C times 9/5 plus 32 is 88.16, shown to one decimal as 88.2 °F.
		assertEquals("88.2 \u00B0F", text(R.id.tvBatteryTemp));
		// The default of 1 in getInt shows that the click itself stored 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("prefs_temp_unit", 1));
		activity.findViewById(R.id.llTempContainer).performClick();
		assertEquals("31.2 \u00B0C", text(R.id.tvBatteryTemp));
	}

	@Test
	public void chargingGlowPulsesOnlyWhileCharging() {
		TextView percentage = (TextView) activity.findViewById(R.id.tvBatteryPercentage);
		deliver(45, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD, 312);
		// Advances the main looper's clock by 420 ms so that the glow's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * 140));
		float radius = percentage.getShadowRadius();
		assertTrue(radius > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
		// One 140 ms step later the radius has changed, so the glow is still animating.
		assertNotEquals(radius, percentage.getShadowRadius(), 0);
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
		// One step after a discharging broadcast the radius is back to 0.
		assertEquals(0, percentage.getShadowRadius(), 0);
	}

	@Test
	public void settingsMenuItemOpensSettings() {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPrefs.class.getName(), next.getComponent().getClassName());
	}

	private void assertCircles(int[][] bands) {
		for (int[] band : bands) {
			// A scale of 1000 lets each check sit one step either side of a band edge: 951 is 95.1
			// % and 950 is exactly 95 %.
			Start.deliver(activity, Start.battery(band[0], 1000, BATTERY_STATUS_DISCHARGING, 0, BATTERY_HEALTH_GOOD, 4123, 312, "Li-ion"));
			assertEquals(band[0] + " of 1000", band[1], circle());
		}
	}

	@Test
	public void circleFollowsLevelBands() {
		// Gradient style, the default: bands of five including their upper bound
		assertCircles(new int[][] {{951, R.drawable.bg_circle_rising_uni_100}, {950, R.drawable.bg_circle_rising_uni_95},
				{51, R.drawable.bg_circle_rising_uni_10}, {50, R.drawable.bg_circle_rising_uni_5}});
		// Static style: bands of ten
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("prefs_radial_style", 1).commit();
		// 901 of 1000 lands in the top band and 900 in the 90 band, so each band of ten also
		// includes its upper bound.
		assertCircles(new int[][] {{901, R.drawable.bg_circle_uni_100}, {900, R.drawable.bg_circle_uni_90},
				{101, R.drawable.bg_circle_uni_20}, {100, R.drawable.bg_circle_uni_10}});
	}

	@Test
	public void temperatureAndHealthColourTheirRows() {
		// Temperatures are in tenths: up to 380 is green, 381 to 449 is yellow, and 450 and above
		// is red.
		int[][] bands = {{380, R.drawable.bg_details_item_top_green}, {381, R.drawable.bg_details_item_top_yellow},
				{449, R.drawable.bg_details_item_top_yellow}, {450, R.drawable.bg_details_item_top_red}};
		for (int[] band : bands) {
			// Health is DEAD in every delivery, so the health row is checked once, after the loop.
			deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_DEAD, band[0]);
			assertEquals(band[0] + " tenths", band[1], background(R.id.llTempContainer));
		}
		assertEquals("Dead", text(R.id.tvBatteryHealth));
		assertEquals(R.drawable.bg_details_item_mid_red, background(R.id.llHealthContainer));
	}

	@Test
	public void remainingTimeUsesCurrentAndCapacity() throws Exception {
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		// With the property cleared no current is read, and the status text stays empty while
		// discharging.
		assertEquals("", text(R.id.tvBatteryStatus));
		// A zero current gives no time
		File idle = File.createTempFile("batt_attr_text", null);
		try (FileWriter writer = new FileWriter(idle)) {
			writer.write("batt_current: 0\n");
		}
		// The path is read again on each delivery, so no relaunch is needed.
		System.setProperty("battery.attr.file", idle.getPath());
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		assertEquals("", text(R.id.tvBatteryStatus));
		// The file is read only during delivery, so it can be removed once the check is done.
		idle.delete();
		// 1350 mAh default / 350 mA * 0.7 * 45 %
		System.setProperty("battery.attr.file", "stubs/batt_attr_text");
		// 1350 / 350 * 0.7 * 0.45 is about 1.215 h, or 72.9 min, which is shown as 1h 12min: the
		// minutes are cut off, not rounded.
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		assertEquals("~ 1h 12min left", text(R.id.tvBatteryStatus));
		// 2000 mAh ticked in the settings screen
		ActivityPrefs prefs = Robolectric.buildActivity(ActivityPrefs.class).setup().get();
		((TextView) prefs.findViewById(R.id.etCapacity)).setText("2000");
		// The toggle stores the typed capacity where the main screen reads it. 2000 / 350 * 0.7 *
		// 0.45 is 1.8 h, exactly 1h 48min.
		prefs.findViewById(R.id.ivCapacityToggleButton).performClick();
		deliver(45, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD, 312);
		assertEquals("~ 1h 48min left", text(R.id.tvBatteryStatus));
	}

}
