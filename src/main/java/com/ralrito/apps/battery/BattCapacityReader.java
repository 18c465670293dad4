package com.ralrito.apps.battery;

/**
 * Provides the battery capacity of the device.
 * No device-specific capacity is currently available, so getValue() returns null.
 * */

public class BattCapacityReader {
	
	public static Long getValue() {
		
		return null;
		
	}
	
	/**
	 * Fallback RemainingTimeFactory uses when neither this reader nor the stored average gives a
	 * capacity.
	 */
	public static Long getDefaultCapacity() {
		
		/**
		 * A default battery capacity is used to avoid null values
		 * when no other capacity is available.
		 * */
		return 1350L;
		
	} 
	
}
