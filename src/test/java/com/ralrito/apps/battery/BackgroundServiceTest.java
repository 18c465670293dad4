/*
 * Checks the ongoing notification that BackgroundService keeps: its text, its energy-bar colour by
 * ten-point bands, its icon level and the intent that opens the main screen. It also checks the
 * rules of BattAttrTextReader. The attribute file points at stubs/batt_attr_text before each
 * launch, so the notification's remaining time matches the main screen's 1h 12min.
 */
package com.ralrito.apps.battery;

import static android.os.BatteryManager.BATTERY_HEALTH_GOOD;
import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	private ActivityMain activity;

	@Before
	public void launch() {
		BackgroundService.serviceIsRunning = false;
		// Set before the launch so that every delivery, the service's first included, reads this
		// file.
		System.setProperty("battery.attr.file", "stubs/batt_attr_text");
		activity = Start.launch();
	}

	private Notification deliver(int level) {
		Start.deliver(activity, Start.battery(level, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC, BATTERY_HEALTH_GOOD, 4123, 312, "Li-ion"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every delivery must leave exactly one notification, so repeated deliveries update it
		// rather than add more.
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private int energyColour(Notification notification) {
		// Inflates the remote layout against the activity to read the colour the service set on
		// the bar.
		View bar = notification.contentView.apply(activity, null).findViewById(R.id.llEnergyBar);
		return ((ColorDrawable) bar.getBackground()).getColor();
	}

	@Test
	public void serviceKeepsOneOngoingNotificationThatOpensMain() {
		assertTrue(BackgroundService.serviceIsRunning);
		Notification notification = deliver(45);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View view = notification.contentView.apply(activity, null);
		assertEquals("45", ((TextView) view.findViewById(R.id.tvEnergyLevel)).getText().toString());
		// The charging status and the remaining time share one label, split by a newline.
		assertEquals("Charging via AC\n ~ 1h 12min left", ((TextView) view.findViewById(R.id.tvStatusLabel)).getText().toString());
		assertEquals(0xFFFFF000, energyColour(notification));
		assertEquals(45, notification.iconLevel);
		assertEquals(ActivityMain.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void energyBarColourFollowsTenPointBands() {
		// Pairs sit either side of each edge: 91 differs from 90 and 11 from 10, so 90 and 10 each
		// end their own band.
		int[][] bands = {{91, 0xFF1C7800}, {90, 0xFF239401}, {11, 0xFFFF4E00}, {10, 0xFFD70000}};
		for (int[] band : bands) {
			assertEquals(band[0] + " %", band[1], energyColour(deliver(band[0])));
		}
	}

	@Test
	public void attrTextReaderRules() throws Exception {
		File file = File.createTempFile("batt_attr_text", null);
		// A positive charge_full is returned as it is. A zero one gives the current negated. An
		// unreadable current gives null even with charge_full present.
		String[][] cases = {
				{"charge_full: 1500\nbatt_current: 350\n", "1500"},
				{"charge_full: 0\nbatt_current: 350\n", "-350"},
				{"batt_current: n/a\ncharge_full: 1500\n", null}};
		for (String[] c : cases) {
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(c[0]);
			}
			Long value = BattAttrTextReader.getValue(file, "batt_current", "charge_full");
			assertEquals(c[0], c[1], value == null ? null : value.toString());
		}
		file.delete();
		// A missing file gives null rather than an exception.
		assertNull(BattAttrTextReader.getValue(file, "batt_current", "charge_full"));
	}

}
