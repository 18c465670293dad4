/*
 * Shows live battery details on one portrait screen and keeps them current from the system's
 * battery-changed broadcasts. onResume registers the receiver, starts BackgroundService if its
 * static flag says it is not running, and posts the glow loop; onPause undoes the registration and
 * the loop. Each broadcast is decoded by the anonymous receiver into fields and strings and handed
 * to the set* helpers, which pick text, colours and circle images. The receiver writes
 * batteryLevel, batteryTemperature and isCharging; setBatteryStatus, toggleTemperature and
 * chargingGlow read them back. The one DecimalFormat is shared, so each helper sets its own
 * pattern before formatting.
 */
package com.ralrito.apps.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.DecimalFormat;

public class ActivityMain extends SherlockActivity {
	// Debug tag
	public static final String DEBUG_TAG = "ddd";
	// My Admob unit id
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";	
	// Update service action
	public static final String SERVICE_UPDATED = "com.ralrito.apps.SERVICE_UPDATED";	
	
	// Contexts and other
	private static RemoteViews notificationRemoteViews;
	/**
	 * Holds the application context set in onCreate; the receiver is registered and unregistered
	 * through this same context, which unregisterReceiver requires.
	 */
	private static Context context;
	/**
	 * Built once in onCreate and reused by every onResume, so the service is started with the same
	 * explicit intent each time.
	 */
	private static Intent backgroundService;	
	// Layout references	
	private AdView adView;	
	private TextView tvBatteryPercentage, tvBatteryStatus, tvBatteryTemp, tvBatteryVoltage, tvBatteryHealth, tvBatteryTech;
	private LinearLayout llTempContainer, llVoltageContainer, llHealthContainer;
	private ImageView ivCircleColor;
	// Misc
	DecimalFormat formatter = new DecimalFormat();
	/**
	 * Created while the activity is constructed on the main thread, so chargingGlow runs on the UI
	 * thread and may touch views directly.
	 */
	Handler handler = new Handler();
	private Intent batteryStatus;
	/**
	 * batteryLevel is a 0–100 percentage and batteryTemperature is in Celsius. Both are cached so
	 * that onResume and toggleTemperature can redraw without waiting for a new broadcast; both are
	 * 0 until the first broadcast arrives.
	 */
	private float batteryLevel, batteryTemperature;
	private SharedPreferences sharedPrefs;
	private Intent iServiceUpdated;
	/**
	 * glowLevel steps by 1 between 0 and 10, and glowTransition gives the direction; together they
	 * form the state of the chargingGlow pulse.
	 */
	private double glowLevel = 0.0;
	private int glowTransition = 1; // 0 - transition to low; 1 - transition to high; 
	/**
	 * Delay in milliseconds between glow frames, passed to postDelayed.
	 */
	private int glowRefreshRate =  140;
	/**
	 * isCharging is recomputed from scratch on each broadcast and is read by setBatteryStatus and
	 * chargingGlow.
	 */
	boolean isCharging, wasCharging = false;	
	private float firstLevel=.0f, currentLevel=.0f;
	private int minutesPassed=0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout must be inflated before any findViewById call below, or the lookups return
		// null.
		setContentView(R.layout.layout_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = getApplicationContext();
		backgroundService = new Intent(context, BackgroundService.class);
		
		// Map layout references
		tvBatteryPercentage	= (TextView)findViewById(R.id.tvBatteryPercentage);
		tvBatteryStatus 	= (TextView)findViewById(R.id.tvBatteryStatus);
		tvBatteryTemp		= (TextView)findViewById(R.id.tvBatteryTemp);
		tvBatteryVoltage	= (TextView)findViewById(R.id.tvBatteryVoltage);
		tvBatteryHealth		= (TextView)findViewById(R.id.tvBatteryHealth);
		tvBatteryTech		= (TextView)findViewById(R.id.tvBatteryTech);
		llTempContainer		= (LinearLayout)findViewById(R.id.llTempContainer);
		llVoltageContainer	= (LinearLayout)findViewById(R.id.llVoltageContainer);
		llHealthContainer	= (LinearLayout)findViewById(R.id.llHealthContainer);
		ivCircleColor		= (ImageView)findViewById(R.id.ivCircleColor);
		
		// Admob configuration
	    adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);	 
	    // Admob - add call in layout
	    LinearLayout layout = (LinearLayout)findViewById(R.id.llAdContainer);
	    layout.addView(adView);	 
	    adView.loadAd(new AdRequest());
	    
	    // Set font face for percentage
	    Typeface fontBebas = Typeface.createFromAsset(getAssets(), "fonts/bebas.ttf");
		tvBatteryPercentage.setTypeface(fontBebas);		
		// Gets SharedPrefs
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);		
		
		// Add click behaviors		
		llTempContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				toggleTemperature();								
			}
		});
	}
	
	// Listen to resume state
		@Override
		protected void onResume() {
			super.onResume();			
		    // Get values changes from the battery
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery intent at once and the views fill without waiting for a change.
			context.registerReceiver(mBroadcastReceiver, iFilter);			
			// Start service only if one is not already running
			if (!BackgroundService.serviceIsRunning) {
				Log.d(DEBUG_TAG, "Starting service...");
				context.startService(backgroundService);
			}
			else Log.d(DEBUG_TAG, "Service already running!");
			// Refresh the level views
			setBatteryLevel(batteryLevel);			
			// chargingGlow reposts itself after every run, so this single post starts an endless
			// loop that only removeCallbacks in onPause stops.
			handler.post(chargingGlow);
		}
		
		// Listen to pause state
		@Override
		protected void onPause() {
			super.onPause();
			// Must mirror the registration in onResume; the callback removal halts the
			// self-reposting glow while the screen is hidden.
			context.unregisterReceiver(mBroadcastReceiver);
			handler.removeCallbacks(chargingGlow);
		}
	
		// Destroy all
		@Override
		public void onDestroy() {
			if (adView != null) {
				adView.destroy();	      
			}
			super.onDestroy();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {		
			getSupportMenuInflater().inflate(R.menu.layout_main, menu);			
			return true;
		}
		
		// OPTIONS
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()) {
			// The settings item opens ActivityPrefs; any other item falls through to the
			// superclass handler.
			case R.id.menu_settings :
				Intent intent = new Intent(this, ActivityPrefs.class);
				startActivity(intent);				
				return true;
			default : return super.onOptionsItemSelected(item);
			}
		}
		
		
		// Listener for change events
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {			
			// Variables
			private boolean isHealthy = false;	// True is Health is good			
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {					
					
					// Every int extra defaults to 0 when absent; scale 0 would make the later
					// float division give Infinity or NaN rather than throw.
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
					int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
					String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
					
					// Status
					String statusString = "";
					// Reset on every broadcast, so a charging state from an earlier broadcast does
					// not linger; a status not listed below leaves an empty string and false.
					isCharging = false; // Reset
					switch (status) {
					case BatteryManager.BATTERY_STATUS_UNKNOWN :
						statusString = "Unknown";
						break;
					case BatteryManager.BATTERY_STATUS_CHARGING :
						statusString = "Charging";
						isCharging = true;						
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING :
						statusString = "Discharging";
						break;	
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING :
						statusString = "Not charging";
						break;
					case BatteryManager.BATTERY_STATUS_FULL :
						statusString = "Full";
						// Counting Full as charging keeps the status text showing source and time,
						// and keeps the glow running while the battery is full.
						isCharging = true; // Full is supposed to be plugged obviously
						break;
					}
					
					// Health
					String healthString = "";
					// Only BATTERY_HEALTH_GOOD sets this; any other code, including one not
					// listed, turns the health box red, and an unlisted code also leaves the text
					// empty.
					isHealthy = false; // Reset
					switch (health) {					
					case BatteryManager.BATTERY_HEALTH_UNKNOWN : 
						healthString = "Unknown";
						break;
					case BatteryManager.BATTERY_HEALTH_GOOD :
						healthString = "Good";
						isHealthy = true;					
						break;
					case BatteryManager.BATTERY_HEALTH_OVERHEAT :
						healthString = "Overheat";
						break;
					case BatteryManager.BATTERY_HEALTH_DEAD :
						healthString= "Dead";
						break;
					case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE :
						healthString = "Over Voltage";
						break;
					case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE :
						healthString = "Unspecified Failure";
						break;
					}
					
					// Source
					String acString = "";
					// Any plugged value other than AC or USB, including 0 when unplugged, leaves
					// the source text empty.
					switch (plugged) {					
					case BatteryManager.BATTERY_PLUGGED_AC :
						acString = "via AC";
						break;
					case BatteryManager.BATTERY_PLUGGED_USB :
						acString = "via USB";
						break;
					}
					
					
					// Set level				
					batteryLevel = ((float)level / (float)scale) * 100.0f;
					// For example, level 45 with scale 100 gives 45.0. The level is set before
					// setBatteryStatus because that method reads batteryLevel for the
					// remaining-time lookup.
					setBatteryLevel(batteryLevel);
					// Set status
					setBatteryStatus(statusString, acString);
					// Set temperature
					batteryTemperature = (float)temperature / 10;
					// The raw extra is divided by 10, so 315 becomes 31.5, which setBatteryTemp
					// treats as Celsius.
					setBatteryTemp(batteryTemperature);
					// Set voltage
					setBatteryVoltage((float)voltage / 1000);
					// Set battery health
					setBatteryHealth(isHealthy, healthString);
					// Set battery technology
					tvBatteryTech.setText(technology);
					
				}
			}
			
		};	
		
		
		/**
		 * Sets the details regarding the battery level, both text and image
		 * @param level The battery level value
		 */
		private void setBatteryLevel(float level) {
			// Pattern "#" prints no fraction digits and DecimalFormat rounds half-even, so 87.5
			// shows as "88" and 45.0 as "45".
			formatter.applyPattern("#");
			String levelStr = formatter.format(level);
			tvBatteryPercentage.setText(levelStr);
			
			// 1 - static style; 2 - gradient style
			int radialStyle = sharedPrefs.getInt("prefs_radial_style", 2);
			
			// The stored style defaults to 2. Style 1 uses ten-point bands and style 2 five-point
			// bands, each with an inclusive upper edge: 80.0 gets uni_80 but 80.4 gets uni_90 in
			// style 1. The final else in each chain is reached only for NaN, where every
			// comparison is false. A stored style other than 1 or 2 leaves the image unchanged.
			if (radialStyle == 1) {
				// Set correct background image - OLD varaiant
				if (level > 90.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_100); // 91 to 100
				else if (90.0f >= level && level > 80.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_90); // 81 to 90
				else if (80.0f >= level && level > 70.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_80); // 71 to 80
				else if (70.0f >= level && level > 60.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_70); // 61 to 70
				else if (60.0f >= level && level > 50.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_60); // 51 to 60
				else if (50.0f >= level && level > 40.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_50); // 41 to 50
				else if (40.0f >= level && level > 30.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_40); // 31 to 40
				else if (30.0f >= level && level > 20.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_30); // 21 to 30
				else if (20.0f >= level && level > 10.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_20); // 11 to 20
				else if (10.0f >= level) ivCircleColor.setImageResource(R.drawable.bg_circle_uni_10); // 0 to 10
				else ivCircleColor.setImageResource(R.drawable.bg_circle_uni_100);
			}
			
			
			else if (radialStyle == 2) {
				// Set correct background image - NEW variant
				if (level > 95.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_100); // 96 to 100
				
				else if (95.0f >= level && level > 90.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_95); // 91 to 95
				else if (90.0f >= level && level > 85.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_90); // 86 to 90
				
				else if (85.0f >= level && level > 80.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_85); // 81 to 85
				else if (80.0f >= level && level > 75.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_80); // 76 to 80
				
				else if (75.0f >= level && level > 70.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_75); // 71 to 75
				else if (70.0f >= level && level > 65.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_70); // 66 to 70
				
				else if (65.0f >= level && level > 60.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_65); // 61 to 65
				else if (60.0f >= level && level > 55.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_60); // 56 to 60
				
				else if (55.0f >= level && level > 50.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_55); // 51 to 55
				else if (50.0f >= level && level > 45.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_50); // 46 to 50
				
				else if (45.0f >= level && level > 40.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_45); // 41 to 45
				else if (40.0f >= level && level > 35.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_40); // 36 to 40
				
				else if (35.0f >= level && level > 30.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_35); // 31 to 35
				else if (30.0f >= level && level > 25.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_30); // 26 to 30
				
				else if (25.0f >= level && level > 20.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_25); // 21 to 25
				else if (20.0f >= level && level > 15.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_20); // 16 to 20
				
				else if (15.0f >= level && level > 10.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_15); // 11 to 15
				else if (10.0f >= level && level > 5.0f) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_10); // 6 to 10
				
				else if (5.0f >= level) ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_5); // 0 to 5
				
				
				else ivCircleColor.setImageResource(R.drawable.bg_circle_rising_uni_100);
			}
			
		}
		
		
		/**
		 * Sets the details regarding the battery status, including charge source and remaining charging time
		 * @param status The charge status
		 * @param source The battery source (AC/USB)
		 */
		private void setBatteryStatus(String status, String source) {
			// The level is truncated to an int before lookup, so 87.9 is passed as 87; a null
			// result becomes an empty string.
			String remainingTime = RemainingTimeFactory.getValue(context, (int)batteryLevel);
			if (remainingTime == null) remainingTime = "";
			
			// While charging, the text joins status, source and time, such as "Charging via USB "
			// plus the time. Otherwise only the remaining-time string is shown, and status and
			// source are dropped.
			if (isCharging) {
				tvBatteryStatus.setText(status + " " + source + " " + remainingTime);
			}				
			else tvBatteryStatus.setText(remainingTime);			
			
		}
		
		
		/**
		 * Sets the temperature related views
		 * @param temp The battery temperature
		 */
		private void setBatteryTemp(float temp) {
			// Pattern ".#" keeps one fraction digit and forces no integer digit, so 31.54 prints
			// "31.5" and 0.5 prints ".5".
			formatter.applyPattern(".#");	
			
			// 0 - fahrenheit; 1 - celsius
			if (sharedPrefs.getInt("prefs_temp_unit", 1) == 0) {
				// A stored unit of 0 means Fahrenheit: 31.5 °C gives 31.5*1.8+32 = 88.7. Any other
				// value, including the default 1, shows Celsius.
				String temperatureStr = formatter.format(temp * 1.8 + 32.0);
				tvBatteryTemp.setText(temperatureStr + " " + "\u00B0" + "F");
			}				
			else {
				String temperatureStr = formatter.format(temp);
				tvBatteryTemp.setText(temperatureStr + " " + "\u00B0" + "C");
			}
			
			
			// Set background color
			if (temp <= 38.0f) {
				// Colour bands always use the Celsius value, whatever unit is displayed: up to 38
				// is green, above 38 and below 45 is yellow, and 45 or more is red.
				llTempContainer.setBackgroundResource(R.drawable.bg_details_item_top_green);
			}
			else if (45.0f > temp && temp > 38.0f) {
				llTempContainer.setBackgroundResource(R.drawable.bg_details_item_top_yellow);
			}
			else if (temp >= 45.0f) {
				llTempContainer.setBackgroundResource(R.drawable.bg_details_item_top_red);
			}
		}
		
		
		/**
		 * Sets the voltage related views
		 * @param voltage The battery voltage
		 */
		private void setBatteryVoltage(float voltage) {
			// Receives volts already divided by 1000 by the receiver, so a raw 4012 arrives as
			// 4.012 and prints "4.01 V" under pattern ".##".
			formatter.applyPattern(".##");
			String voltageStr = formatter.format(voltage);
			tvBatteryVoltage.setText(voltageStr + " " + "V");
			
			// Set background color
			if (voltage >= 3.2f) {
				// Bands are 3.2 V or more green, above 2.5 and below 3.2 yellow, and 2.5 or less
				// red.
				llVoltageContainer.setBackgroundResource(R.drawable.bg_details_item_mid_green);
			}
			else if (3.2f > voltage && voltage > 2.5f) {
				llVoltageContainer.setBackgroundResource(R.drawable.bg_details_item_mid_yellow);
			}
			else if (voltage <= 2.5f) {
				llVoltageContainer.setBackgroundResource(R.drawable.bg_details_item_mid_red);
			}
		}
		
		
		/**
		 * Method for setting string status when possible
		 * @param isHealthy Indicates if battery is in good health
		 * @param health The battery health
		 */
		private void setBatteryHealth(boolean isHealthy, String health) {
			tvBatteryHealth.setText(health);
			if (isHealthy) llHealthContainer.setBackgroundResource(R.drawable.bg_details_item_mid_green);
			else llHealthContainer.setBackgroundResource(R.drawable.bg_details_item_mid_red);
		}
		
		
		/**
		 * Toggles temperature measure unit between celsius and farheit
		 */
		private void toggleTemperature() {
			// Flips the stored unit between 1 and 0; any other stored value becomes 1. The change
			// is committed before the redraw so that setBatteryTemp reads the new unit.
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (sharedPrefs.getInt("prefs_temp_unit", 1) == 1) {
				editor.putInt("prefs_temp_unit", 0);
			}
			else editor.putInt("prefs_temp_unit", 1);
			editor.commit();
			
			// Redraws from the cached Celsius value; before the first broadcast this shows 0 °C or
			// its Fahrenheit equivalent, 32.
			setBatteryTemp(batteryTemperature);
		}
		
		
		/**
		 * Glow effect when charging
		 */
		final Runnable chargingGlow = new Runnable() {
			
			@Override
			public void run() {
				int glowRadius = 13;
				// While charging, each frame moves glowLevel one step, so the shadow radius
				// 13*glowLevel/10 sweeps 0 to 13 and back. A full cycle is 20 frames of 140 ms, or
				// 2.8 s.
				if (isCharging) {
					if (glowTransition == 1) glowLevel++;
					else if (glowTransition == 0) glowLevel--;
					
					// glowLevel is a double, so the division is not integer division: level 5
					// gives radius 6.5.
					tvBatteryStatus.setShadowLayer((float)(glowRadius*(glowLevel/10)), 0.0f, 0.0f, 0xFFFFFFFF);
					tvBatteryPercentage.setShadowLayer((float)(glowRadius*(glowLevel/10)), 0.0f, 0.0f, 0xFFFFFFFF);
					
					// Now check to change direction
					if (glowLevel >= 10) glowTransition = 0;
					else if (glowLevel <= 0) glowTransition = 1;					
				}
				else {
					// Clearing the shadow leaves glowLevel and its direction as they were, so the
					// pulse resumes from that point when charging starts again.
					tvBatteryStatus.setShadowLayer(0.0f, 0.0f, 0.0f, 0x00FFFFFF);
					tvBatteryPercentage.setShadowLayer(0.0f, 0.0f, 0.0f, 0x00FFFFFF);
				}
				// The runnable reposts itself unconditionally, including when not charging, so it
				// keeps polling isCharging until onPause removes it.
				handler.postDelayed(this, glowRefreshRate);
			}
		};
		
		
}
