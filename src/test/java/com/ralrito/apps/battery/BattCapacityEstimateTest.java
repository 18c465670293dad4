/*
 * Feeds BattCapacityEstimate charging samples against a current file reading 1000 mA. It checks
 * the estimate reached and stored in the preferences, and that the estimate changes the remaining
 * time. It then shows a discharging broadcast resetting the estimate.
 */
package com.ralrito.apps.battery;

import static android.os.BatteryManager.BATTERY_HEALTH_GOOD;
import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BattCapacityEstimate keeps the preferences of the first service that uses it, so this test has a
 * JVM of its own (surefire forks one a test class).
 */
@RunWith(RobolectricTestRunner.class)
public class BattCapacityEstimateTest {

	@Test
	public void chargingEstimateReachesRemainingTime() throws Exception {
		File file = File.createTempFile("batt_attr_text", null);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("batt_current: 1000\n");
		}
		System.setProperty("battery.attr.file", file.getPath());
		BackgroundService.serviceIsRunning = false;
		ActivityMain activity = Start.launch();
		// Taken before any estimate exists, as the baseline for the later comparison.
		String withDefault = RemainingTimeFactory.getValue(activity, 50);

		// As the service feeds it while charging, one percent more every 72 s: 40 starts, 41 sets
		// the base, 42 to 44 estimate
		for (int level = 40; level <= 44; level++) {
			// Timestamps are in milliseconds, 72 s apart for each percent.
			BattCapacityEstimate.setValues(level, level * 72000L);
		}
		// 0.02 h * 100 / 0.95 * 1000 mA = 2105 each, stored as it is when none was before
		assertEquals(2105, (long) BattCapacityEstimate.getValue());
		assertEquals(2105, PreferenceManager.getDefaultSharedPreferences(activity).getLong("prefs_ave_battery_capacity", 0));
		assertNotEquals(withDefault, RemainingTimeFactory.getValue(activity, 50));

		Start.deliver(activity, Start.battery(45, 100, BATTERY_STATUS_DISCHARGING, 0, BATTERY_HEALTH_GOOD, 4123, 312, "Li-ion"));
		// A discharging broadcast reaching the service resets the estimate, which then reads null.
		assertTrue(BattCapacityEstimate.isReseted);
		assertNull(BattCapacityEstimate.getValue());
	}

}
