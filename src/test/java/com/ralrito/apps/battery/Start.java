/*
 * Renders ActivityMain for a person to look at rather than testing it. It launches the screen with
 * the service, delivers one battery broadcast built from system properties, prints the main
 * screen's readings and each notification's text, and saves a picture of the screen. launch,
 * battery and deliver are also the helpers the other test classes build on, used in that order.
 */
package com.ralrito.apps.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the phone for ActivityMain. Run by name only (see README), with the
 * battery's values as system properties: level, scale, status, plugged, health, voltage,
 * temperature, technology.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityMain activity = launch();
		// Integer.getInteger reads each extra from a system property, falling back to the default
		// after it when the property is missing or not a number.
		deliver(activity, battery(Integer.getInteger("level", 50), Integer.getInteger("scale", 100),
				Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING), Integer.getInteger("plugged", 0),
				Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD), Integer.getInteger("voltage", 3800),
				Integer.getInteger("temperature", 250), System.getProperty("technology", "Li-ion")));

		View screen = activity.getWindow().getDecorView();
		System.out.println("Main screen:");
		print(screen, R.id.tvBatteryPercentage, R.id.tvBatteryStatus, R.id.tvBatteryTemp,
				R.id.tvBatteryVoltage, R.id.tvBatteryHealth, R.id.tvBatteryTech);
		System.out.println("Notification:");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// These notifications come from the service that launch started.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			print(notification.contentView.apply(activity, null), R.id.tvEnergyLevel, R.id.tvStatusLabel);
		}

		// Save the main screen
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Under the NATIVE graphics mode set on the class, drawing fills the bitmap with real
		// pixels.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png");
	}

	/**
	 * Launches ActivityMain through its lifecycle, then creates and starts the service it asked for.
	 */
	static ActivityMain launch() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Robolectric only records startService calls, so the test takes back the intent the
		// activity asked for and runs the service by hand.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		// create runs onCreate, then startCommand runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
		return activity;
	}

	/**
	 * The sticky ACTION_BATTERY_CHANGED with the given extras.
	 */
	static Intent battery(int level, int scale, int status, int plugged, int health, int voltage, int temperature, String technology) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		battery.putExtra(BatteryManager.EXTRA_HEALTH, health);
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
		return battery;
	}

	static void deliver(Context context, Intent battery) {
		// The sticky broadcast stays for receivers that register later. Idling the main looper
		// delivers it to those already registered before the caller checks anything.
		context.sendStickyBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View root, int... ids) {
		for (int id : ids) {
			// Labels each value with its view's id name from the resources.
			System.out.println("  " + root.getResources().getResourceEntryName(id) + ": " + ((TextView) root.findViewById(id)).getText());
		}
	}

}
