/*
 * Builds the attribute file from a system property read anew on each call, so a test can repoint
 * it between calls. When that file is absent it returns null before any reading; otherwise it
 * hands the file and both field names to BattAttrTextReader.
 */
package com.ralrito.apps.battery;

import java.io.File;

/**
 * Provides the battery current in mA, read from the kernel's battery attribute text file.
 * The file's path is the system property "battery.attr.file", by default the phone's own file.
 * */

public class CurrentReaderFactory {
	
	// Fields of the attribute file that BattAttrTextReader looks for
	private static final String CURRENT_FIELD = "batt_current";
	private static final String CHARGE_FULL_FIELD = "charge_full";
	
	/**
	 * The value BattAttrTextReader reads, where a current comes back negative. Null when the file
	 * is not there.
	 */
	public static Long getValue() {
		
		File attrTxtFile = new File(System.getProperty("battery.attr.file", "/sys/class/power_supply/battery/batt_attr_text"));
		if (!attrTxtFile.exists()) return null;
		return BattAttrTextReader.getValue(attrTxtFile, CURRENT_FIELD, CHARGE_FULL_FIELD);
		
	}
	
}
