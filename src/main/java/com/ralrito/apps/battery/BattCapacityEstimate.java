package com.ralrito.apps.battery;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an estimation on smartphone's current battery capacity
 * from the charging current and the time between percentage changes.
 * 
 * The algorithm was:
 * ((Current Percent - Previous Percent)/(Seconds passed))*Time(current at full)*100%
 * 
 * premise is: The battery will not let you draw above the rated amount,
 * and the battery will not let you charge above the rated amount.
 * */

public class BattCapacityEstimate {
	
	private static List<Long> currents = new ArrayList<Long>();
	private static List<Long> battCapacityEstimates = new ArrayList<Long>();
	/**
	 * Public so BackgroundService resets only once per non-charging spell. setValues clears it on
	 * the first current reading.
	 */
	public static boolean isReseted = true;
	private static boolean noData = false, isFirstValue = true;
	private static int initialPercentage = -1, currentPercentage = -1;
	private static long firstTimestamp = -1, secondTimestamp = -1;
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefsEditor;
	
	static {
		// Runs on first use of the class, so BackgroundService.context must already be set.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BackgroundService.context);
		prefsEditor = sharedPrefs.edit();
	}
	
	/**
	 * Called on each battery broadcast while charging. Readings are discarded until the percentage
	 * first moves from its starting value, so timing starts at a step boundary. From then on, each
	 * further change yields one estimate.
	 */
	public static void setValues(int energyPercentageLvl, long timestamp) {
		
		Long battCurrent = CurrentReaderFactory.getValue();
		
		if (battCurrent != null) {
			
			noData = false;
			
			if (isReseted) {
				initialPercentage = energyPercentageLvl;
				isReseted = false;
			}
			
			if (isFirstValue) {
				if (initialPercentage != energyPercentageLvl) {
					// first value is when we need to set
					isFirstValue = false;
					initialPercentage = energyPercentageLvl;
					currentPercentage = energyPercentageLvl;
					firstTimestamp = timestamp;
					Log.d("ddd", "Base current values set.");
				}
				else {
					Log.d("ddd", "Values discarded.");
				}
			}
			else if (!isReseted) {
				// if not first value, so that's the second value onwards
				
				if (battCurrent < 0){ // check if battCurrent is a negative value, because CurrentReaderFactory reads discharging current as negative
					battCurrent = battCurrent * -1; // if negative, convert to positive
				}
				
				// Collected on every call since the last step and averaged when the percentage
				// next changes.
				currents.add(battCurrent);
				Log.d("ddd", "Value: " + battCurrent + " added to current list.");
				
				if (currentPercentage != energyPercentageLvl) {
					
					// triggered only when the percentageNow is not similar to the percentageOld of the previous call of this method
					
					// step 1: get the time instance of this change
					secondTimestamp = timestamp;
					
					// STEP 1.1: bug check
					Log.d("ddd", "Load percentage changed from " + initialPercentage + " to " + energyPercentageLvl);
					
					// Step 2: get the duration between the two percent changes
					double timePassed = (secondTimestamp - firstTimestamp) / 1000.0; // timePassed will be in seconds
					
					// STEP 2.1: bug check
					Log.d("ddd", "Seconds passed: " + timePassed); 
					
					// step 3: get the percent diff. between the two percent changes
					int percentageDiff = energyPercentageLvl - currentPercentage;
					if (percentageDiff < 0){
						percentageDiff = percentageDiff * -1;
					}
					
					// STEP 3.1: bug check
					Log.d("ddd", "Percentage difference  " + percentageDiff);
					
					// step 4: get the average current between the two percent changes
					long sum = 0;
					for (int i = 0; i < currents.size(); i++) {
						sum += currents.get(i);
					}
					long averageCurrent = sum / currents.size();
					
					// STEP 4.1: bug check
					Log.d("ddd", "Current sum formula:  " + averageCurrent + " = " + sum + " / " + currents.size());
					
					//  step 5: get 100% to 1% time @ current
					double oneP2hundredP = 100.0/percentageDiff;
					
					// STEP 5.1: bug check
					Log.d("ddd", "Percentage factor:  " + oneP2hundredP);
					
					// step 6: normalize the 100% to 1% time @ current to 1 hour timeframe
					double normalizedTime = (((timePassed / 60) / 60) * oneP2hundredP);
					
					// STEP 6.1: bug check
					Log.d("ddd", "Ave. Current: " + averageCurrent + "; Hours passed: " + (timePassed / 60) / 60 + "; Normalized time: " + normalizedTime);
					
					// step 7: capacity = (normalized time / 0.95) * average current
					// It is divided by 0.95 in order to account for battery efficiency loss in the estimation method.
					long batteryCapacity = (long) ((normalizedTime / .95) * averageCurrent);
					
					if (isFirstValue) {
						// if value comes from the first change percentage
						isFirstValue = false;
					}
					else {
						// Example: 2 % in 72 s at an average of 1000 gives factor 50 and 0.02 h ×
						// 50 = 1.0. Then 1.0 / 0.95 × 1000 = 1052.6 is cast to 1052.
						battCapacityEstimates.add(batteryCapacity);
					}
					
					Log.d("ddd", "Battery capacity estimated at: " + batteryCapacity);
					
					// STEP 8: Fill up prefs_ave_battery_capacity variable
					// set the current battery capacity estimate version made to preferences as average between the battCapacityEstimate and the ave. included 
					Long aveCapacity = getValue();
					// Null until more than two estimates exist.
					if (aveCapacity != null) {
						// With none stored yet, the new average is stored as it is.
						long originalAveCapacity = sharedPrefs.getLong("prefs_ave_battery_capacity", aveCapacity);
						// Example: stored 1800 and new average 2000 give 1900.
						aveCapacity = (originalAveCapacity + aveCapacity) / 2;
						prefsEditor.putLong("prefs_ave_battery_capacity", aveCapacity);
						prefsEditor.commit();
					}
					
					// step 9: chain to next calculation
					currentPercentage = energyPercentageLvl;
					currents.clear();
					firstTimestamp = timestamp;
					
				}
				
			}
			
		}
		else {
			// Makes getValue return null until a current reading arrives again.
			noData = true;
			Log.d("ddd", "No current data available.");
		}
		
	}
	
	/**
	 * Integer mean of the stored estimates, only once there are at least three; for example, 1000,
	 * 1100 and 1201 give 1100. Null otherwise.
	 */
	public static Long getValue() {
		
		if (!noData) {
			
			int listSize = battCapacityEstimates.size();
			
			if (listSize > 2) {
				// only return a value if the list has 3 or more items inside
			
				long capacityEstSum = 0;
				
				for (int i = 0; i < listSize; i++) {
					
					capacityEstSum += battCapacityEstimates.get(i);
					
				}
				
				long returnAveCapacity = capacityEstSum / listSize;
				
				Log.d("ddd", "Average estimate returned: " + returnAveCapacity);
				
				return returnAveCapacity;
				
			}
			
		}
		
		Log.d("ddd", "No batt. capacity returned.");
		return null;
		
	}
	
	/**
	 * Back to the starting state; the next setValues call takes its percentage as the new start.
	 */
	public static void resetValues() {
		
		initialPercentage = -1;
		currentPercentage = -1;
		firstTimestamp = -1;
		secondTimestamp = -1;
		currents.clear();
		battCapacityEstimates.clear();
		noData = false;
		isFirstValue = true;
		isReseted = true;
		Log.d("ddd", "BattCapacityEstimate was resetted.");
		
	}
	
}
