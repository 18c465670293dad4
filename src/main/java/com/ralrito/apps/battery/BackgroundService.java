package com.ralrito.apps.battery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

/**
 * Background service that listens to battery changes and keeps an ongoing
 * notification with the battery level, charging status and remaining time.
 * */

public class BackgroundService extends Service {
    
	/**
	 * Static so other classes can check it without binding. Only onStartCommand sets it true;
	 * onCreate and onDestroy set it false.
	 */
	public static boolean serviceIsRunning = false;
	/**
	 * The application context is kept statically in onCreate. BattCapacityEstimate reads it in its
	 * static initializer, so the service must be created before that class is first used.
	 */
	public static Context context;
	
	private SharedPreferences sharedPrefs;
	private NotificationManager notificationManager;
	private RemoteViews notificationRemoteViews;
	private NotificationCompat.Builder nBuilder;
	/**
	 * Read from the preferences in onStartCommand and on each SERVICE_UPDATED broadcast; an unset
	 * preference counts as on.
	 */
	private boolean isCharging, notificationsTurnedOn = true;
	/**
	 * Shared by notify and cancel, so each update replaces the single notification.
	 */
	private int NOTIFICATION_ID = 1;
	/**
	 * On API 11 and up, values go into the layout's text views; below it, into the builder's title
	 * and text.
	 */
	private int API_LEVEL;
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		Log.d("ddd", "Service started!");
		serviceIsRunning = true;
		notificationsTurnedOn = sharedPrefs.getBoolean("notifications_on", true);
		postNotification();
		
		return START_STICKY; // START_STICKY tells the OS to recreate the service after it has enough memory and call onStartCommand() again
	}
	
	@Override
	public void onCreate() {
    	serviceIsRunning = false;
		context = this.getApplicationContext();
		
    	Log.d("ddd", "Receiver registered!");
    	IntentFilter iFilter = new IntentFilter(ActivityMain.SERVICE_UPDATED);
        registerReceiver(mBroadcastReceiver, iFilter);
        
    	IntentFilter iFilter1 = new IntentFilter(ActivityMain.SERVICE_UPDATED);
        registerReceiver(mBroadcastReceiver, iFilter1);
    	
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.notificationRemoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_custom_notification);
		this.nBuilder = new NotificationCompat.Builder(context);
		this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.API_LEVEL = Build.VERSION.SDK_INT;
		
		// ACTION_BATTERY_CHANGED is sticky, so this registration delivers the current battery
		// state at once instead of waiting for the next change.
		IntentFilter iFilter2 = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(this.mBroadcastReceiver, iFilter2);
        
        super.onCreate();
	}

	@Override
	public void onDestroy() {
		serviceIsRunning = false;
		Log.d("ddd", "Service destroyed!");
        // Unregistered before cancelling so no queued battery broadcast posts the notification
        // again afterwards.
        unregisterReceiver(mBroadcastReceiver);
        destroyNotification();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// returns null because no binding is needed for this service
		// meaning no other app can "bind" to this service, or this service won't publish itself
		// to other apps
		return null;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (action.equals(ActivityMain.SERVICE_UPDATED)) {
				
				// Re-read on every SERVICE_UPDATED. postNotification checks the same flag, so
				// battery updates stop reposting while it is false.
				notificationsTurnedOn = sharedPrefs.getBoolean("notifications_on", true);
				
				if (notificationsTurnedOn) {
					// to post notification
					postNotification();
				}
				else {
					// to remove notification
					destroyNotification();
				}
				
			}
			else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				
				/* Part I: FETCHING Battery values */
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0); // one of the BatteryManager.BATTERY_STATUS_* values
				int energyLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); // level, which is "the current battery level"
				int energyScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0); // scale, which is "the maximum battery level"
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0); // plugged, which our charging source, 0 = Battery, 1 = AC, 2 = USB
				// Each stays empty unless a case below matches, so an unlisted status or plug type
				// leaves its part blank.
				String chargingStatus = "", chargeSource = "";
				// Reset on every broadcast. Only BATTERY_STATUS_CHARGING sets it, so a full
				// battery on the charger counts as not charging.
				isCharging = false;
				
				switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING: chargingStatus = "Charging"; 
						isCharging = true;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING: chargingStatus = "Discharging";
						break;
					case BatteryManager.BATTERY_STATUS_FULL: chargingStatus = "Full";
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING: chargingStatus = "Not charging";
						break;
					case BatteryManager.BATTERY_STATUS_UNKNOWN: chargingStatus = "Unknown";
						break;
				}
				
				switch (chargePlug) {
					case BatteryManager.BATTERY_PLUGGED_AC: chargeSource = "via AC";
						break;
					case BatteryManager.BATTERY_PLUGGED_USB: chargeSource = "via USB";
						break;
				}
				
				DecimalFormat df = new DecimalFormat(); 
				df.applyPattern("#"); // avoid taking on decimals, just print the round number
				float energyValue = ((float) energyLevel / (float) energyScale) * 100; // energyValue == battery percentage value
				// Pattern "#" rounds half-even, so 56.5 becomes "56" and 57.5 becomes "58".
				// Example: level 153 of scale 255 gives 60.0, shown as "60". The string is parsed
				// back to int for the icon level and bar color.
				String percentValue = df.format(energyValue); // formatted value, e.g. "100"
				

				
				/* Part II: SETTING Battery values to our notification text views */
				if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
					// if API is 11 or up
					notificationRemoteViews.setTextViewText(R.id.tvEnergyLevel, percentValue);
				}
				else { // else if API is below 11, use the default notification title and large icon
					// Below API 11 the percentage goes into the standard title with a large icon
					// instead of the layout's text view.
					nBuilder.setContentTitle(percentValue + " % Energy remaining");
					nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
				}
				// small icon level follows the battery percentage
				nBuilder.setSmallIcon(R.drawable.notification_list, Integer.parseInt(percentValue));
				
				// The cast truncates, so 57.9 passes 57 here while percentValue shows "58".
				String remaining = RemainingTimeFactory.getValue(context, (int) energyValue); // values provided by this class: this class must execute prior to the following if-else statements
				// Null when no current is read or the capacity is zero; the empty string keeps
				// "null" out of the label.
				if (remaining == null) remaining = "";
				
				if (isCharging) { // if device is currently charging
					if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) { // and if API is 11 or up
						notificationRemoteViews.setTextViewText(R.id.tvStatusLabel, chargingStatus + " " + chargeSource + "\n " + remaining); // set status label
					}
					else { // Instead, use API version below 11
						nBuilder.setContentText(chargingStatus + " " + chargeSource + " " + remaining); // set text, chargingStatus hold: Full, Charging, Unknown, etc., chargeSource holds: via AC, via USB
					}
				}
				// otherwise if phone is not charging...
				else {
					if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
						notificationRemoteViews.setTextViewText(R.id.tvStatusLabel, remaining); // set status label
					}
					else {
						nBuilder.setContentText(remaining); // set text
					}
				}
				// Changes energy bar in layout color whether energy percentage is at different levels
				notificationRemoteViews.setInt(R.id.llEnergyBar, "setBackgroundColor", getEnergyColor(Integer.parseInt(percentValue)));
				
				
				
				/* Part III: DELEGATING and SHARING Battery value to different classes */
				if (isCharging) {
					// IMPORTANT: this method should be called whenever the charging status is switched to CHARGING
					BattCapacityEstimate.setValues(Integer.parseInt(percentValue), System.currentTimeMillis());
				}
				else if (!isCharging && !BattCapacityEstimate.isReseted) {
					// Reset the attrib of BattCapacityEstimate
					BattCapacityEstimate.resetValues(); 
				}
				
				
				
				/* Part IV: POSTING Battery values to notification */
				postNotification();
				Log.d("ddd", "Notification updated!");
				
			}
		}
		
	};
	
	/**
	 * Rebuilds and reposts the one ongoing notification, replacing any earlier one. Does nothing
	 * while notifications are turned off.
	 */
	public void postNotification() {
		if (notificationsTurnedOn) {
			Intent startMainActivityIntent = new Intent(context, ActivityMain.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0, startMainActivityIntent, 0);
			nBuilder.setContent(notificationRemoteViews);
			nBuilder.setContentIntent(pi);
			nBuilder.setOngoing(true);
			nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationManager.notify(NOTIFICATION_ID, nBuilder.build());
		}
	}
	
	/**
	 * Leaves notificationsTurnedOn unchanged, so the next battery update posts it again unless the
	 * flag was cleared or the receiver unregistered first.
	 */
	public void destroyNotification() {
		notificationManager.cancel(NOTIFICATION_ID); // Notification dismiss is accomplished.
	}
	
	/**
	 * Energy level receiver variable comes in, and using the said parameter, 
	 * the statement will evaluate and return an integer value of specified
	 * energy bar color levels.
	 * */
	private int getEnergyColor(int energyLevel) {
		
		int energyColor;
		
		// Ten-point bands, each including its upper bound: 95 gets the first color, 90 the second,
		// and 10 and below the last.
		if (energyLevel > 90)
			energyColor = 0xFF1C7800;
		else if (energyLevel <= 90 && energyLevel > 80)
			energyColor = 0xFF239401;
		else if (energyLevel <= 80 && energyLevel > 70)
			energyColor = 0xFF46AE00;
		else if (energyLevel <= 70 && energyLevel > 60)
			energyColor = 0xFFA3D900;
		else if (energyLevel <= 60 && energyLevel > 50)
			energyColor = 0xFFD0DD00;
		else if (energyLevel <= 50 && energyLevel > 40)
			energyColor = 0xFFFFF000;
		else if (energyLevel <= 40 && energyLevel > 30)
			energyColor = 0xFFFFD800;
		else if (energyLevel <= 30 && energyLevel > 20)
			energyColor = 0xFFFFA800;
		else if (energyLevel <= 20 && energyLevel > 10)
			energyColor = 0xFFFF4E00;
		else if (energyLevel <= 10)
			energyColor = 0xFFD70000;
		else 
			energyColor = 0xFF1C7800;
		
		return energyColor;
		
	}
	
}
