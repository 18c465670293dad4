package com.ralrito.apps.battery;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads a numeric battery attribute from a text file made of
 * "field: value" lines. A value of the current field is returned as negative.
 * */

public class BattAttrTextReader {
	
	/**
	 * Scans until a nonzero charge-full value or the first current line and returns that value. A
	 * current value is made negative, so a current line ending ": 350" gives -350. Null if nothing
	 * parses or the file can't be read.
	 */
	public static Long getValue(File attrTxtFile, String currentField, String chargeFullField) {
		
		Long battAttrValue = null;
		
		try {
			FileReader fr = new FileReader(attrTxtFile);
			BufferedReader br = new BufferedReader(fr);
			String currentLine = br.readLine();
			String chargeFullHead = chargeFullField + ": ";
			String currentHead = currentField + ": ";
			
			while (currentLine != null) {
				
				if (currentLine.contains(chargeFullField)) {
					String attributeValue = currentLine.substring(currentLine.indexOf(chargeFullHead) + chargeFullHead.length()); // gets the string after the ": "
					try {
						battAttrValue = Long.parseLong(attributeValue);
						if (battAttrValue != 0) {
							break;
						}
					}
					catch (NumberFormatException nfe) {
						Log.e("ddd", nfe.getMessage(), nfe);
					}
				}
				
				if (currentLine.contains(currentField)) {
					String currentString = currentLine.substring(currentLine.indexOf(currentHead) + currentHead.length());
					/* negative number handling */
					try {
						battAttrValue = -1 * Math.abs(Long.parseLong(currentString));
					}
					catch (NumberFormatException nfe) {
						Log.e("ddd", nfe.getMessage(), nfe);
					}
					// Ends the scan even when the value didn't parse.
					break;
				}
				
				currentLine = br.readLine();
				
			}
			
			br.close();
			fr.close();
			
		}
		catch (Exception ex) {
			Log.e("ddd", ex.getMessage(), ex);
		}
		
		return battAttrValue;
		
	}
	
}
