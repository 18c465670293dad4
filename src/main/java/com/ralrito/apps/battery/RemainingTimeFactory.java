package com.ralrito.apps.battery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Calculates the remaining time left (physical usage, readable format).
 * 
 * Time left to run out of phone power
 * Computation: (Capacity / absolute Current Value) * packEfficiency (%)
 * 
 * "packEfficiency" is the battery efficiency, hard coded to 70%.
 * */

public class RemainingTimeFactory {
	
	/**
	 * Returns text like "~ 1h 8min left", or null when no current or a zero current is read, or the
	 * capacity is zero.
	 * batteryLvl is a percentage from 0 to 100.
	 */
	public static String getValue(Context context, int batteryLvl) {
		
		String estTime = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		/* Step 1: we fetch the data to be used for the average time calculation:
		 * these are the currents <Long> & batt_capacity <Long> */
		Long current = CurrentReaderFactory.getValue();
		Long battCapacity = null;
		
		// If the user has the capacity, use it.
		Boolean isCapacitySet = sharedPrefs.getBoolean("prefs_capacity_manually_set", false);
		
		if (isCapacitySet) {
			//  get it from the sharedPreferences shared among methods
			battCapacity = (sharedPrefs.getLong("prefs_set_battery_capacity", 0));
			Log.d("ddd", "Pre-set capactiy used. Which is: " + battCapacity);
		}
		else {
			// Otherwise, we have the following preference in battCapacity which follows this order:
			// 1. capacity provided by BattCapacityReader
			// 2. the average capacity stored in the preferences
			// 3. the default capacity
			Long phoneCapacity = BattCapacityReader.getValue();
			// 0 means no average has been stored yet.
			Long averageCapacity = (sharedPrefs.getLong("prefs_ave_battery_capacity", 0));
			
			if (phoneCapacity != null){
				battCapacity = phoneCapacity;
				Log.d("ddd", "Capacity provided by BattCapacityReader. Which is: " + battCapacity);
			}
			else if (phoneCapacity == null && averageCapacity != 0 && averageCapacity != null) {
				battCapacity = averageCapacity; // using the estimated capacity set on sharedPrefs file
				Log.d("ddd", "Average capacity used. Which is: " + averageCapacity);
			}
			else if ((phoneCapacity == null || averageCapacity == 0) || battCapacity == 0) {
				// we are sure we are using phoneCapacity and avgCapacity as null if we reached this else clause
				battCapacity = BattCapacityReader.getDefaultCapacity(); // default capacity
				Log.d("ddd", "Default capacity used. Which is: " + battCapacity);
			}
		
		}
		
		double packEfficiency = 0.70; // for boilerplate percentage efficiency
		
		// Step 2: if both data are provided (not null),
		// and only if current and battCapacity are not zero (0)
		if (current != null && current != 0 && battCapacity != 0) {
			
			boolean isCharging = false;
			// A positive current counts as charging, giving time to full instead of time to empty.
			if (current > 0) isCharging = true;
			
			// Step 3: compute the hours. The conversion factor must be set here
			double hours = ((double)(battCapacity) / current) * packEfficiency;
			
			// Changes the value of hours to positive value if current is negative
			if (hours < 0) hours *= -1;
			
			double time;
			if (isCharging) {
				// At 40 % with 1.89 h, charging gives 60 % of it = 1.134 h and discharging gives
				// 40 % = 0.756 h.
				time = (((100 - batteryLvl) * hours)/100);
			}
			else {
				// HOURS CALCULATION per Percent
				time = ((batteryLvl * hours)/100);
			}
			
			Log.d("ddd", "TimeFactory; time = " + time + "; battCapacity = " + battCapacity + "; current = " + current + ";");
			
			// Step 4: do the conversion to a readable string
			estTime = hoursToFullTime(time);
			
		}
		else {
			Log.d("ddd", "TimeFactory; returned null");
		}
		
		return estTime;
		
	}
	
	private static String hoursToFullTime(double hours) {
		
		// Truncates to whole minutes: 1.134 h is 68 min, giving "~ 1h 8min left"; 0.756 h is 45
		// min, giving "~ 45min left".
		int fullMinutes = (int)(hours * 60);
		int wholeHours = fullMinutes / 60;
		int mins = fullMinutes % 60;
		
		String estimatedTime = "~ ";
		
		if (wholeHours == 0) {
			estimatedTime += mins + "min ";
		}
		else {
			estimatedTime += wholeHours + "h " + mins + "min ";
		}
		
		estimatedTime += "left";
		
		Log.d("ddd", "TimeFactory; est. Time = " + estimatedTime);
		return estimatedTime;
		
	}
	
}
