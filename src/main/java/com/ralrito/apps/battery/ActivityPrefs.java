package com.ralrito.apps.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Settings screen. Every click writes to the default shared preferences at once with commit.
 * ActivityMain reads the same keys.
 */
public class ActivityPrefs extends SherlockActivity implements View.OnClickListener {
	// Contexts and other
	private Context context;
	private SharedPreferences sharedPrefs;
	/**
	 * One editor is kept for the whole activity, and each commit writes whatever puts are pending
	 * on it.
	 */
	private SharedPreferences.Editor prefsEditor;
	// Layout references
	private RelativeLayout rlServiceContainer, rlStyleContainer1, rlStyleContainer2;
	private ImageView ivServiceToggleButton, ivStyleToggleButton1, ivStyleToggleButton2, ivCapacityToggleButton;
	private EditText etCapacity;
	
	private final int TOGGLE_ON = R.drawable.bg_toggle_on;
	private final int TOGGLE_OFF = R.drawable.bg_toggle_off;
	private final int CHECKBOX_ON = R.drawable.bg_checkbox_on;
	private final int CHECKBOX_OFF = R.drawable.bg_checkbox_off;
	
	// Misc
	private Intent iServiceUpdated;
	
	
	// ONCREATE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_prefs);
		
		// Set return to parent activity
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		context = getApplicationContext();
		// SERVICE_UPDATED is broadcast only after the service toggle changes.
		iServiceUpdated = new Intent();
		iServiceUpdated.setAction(ActivityMain.SERVICE_UPDATED);
		
		// Map layout references
		rlServiceContainer = (RelativeLayout)findViewById(R.id.rlServiceContainer);
		rlStyleContainer1 = (RelativeLayout)findViewById(R.id.rlStyleContainer1);
		rlStyleContainer2 = (RelativeLayout)findViewById(R.id.rlStyleContainer2);
		ivServiceToggleButton = (ImageView)findViewById(R.id.ivServiceToggleButton);
		ivStyleToggleButton1 = (ImageView)findViewById(R.id.ivStyleToggleButton1);
		ivStyleToggleButton2 = (ImageView)findViewById(R.id.ivStyleToggleButton2);
		ivCapacityToggleButton = (ImageView)findViewById(R.id.ivCapacityToggleButton);
		etCapacity = (EditText)findViewById(R.id.etCapacity);
		
		// Atach click listeners
		rlServiceContainer.setOnClickListener(this);
		rlStyleContainer1.setOnClickListener(this);
		rlStyleContainer2.setOnClickListener(this);
		ivCapacityToggleButton.setOnClickListener(this);
		etCapacity.setOnClickListener(this);
		
		// Get shared prefs
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = sharedPrefs.edit();
		
		// This must run after sharedPrefs and the views are set, since it reads both.
		setToggles();
	}
	
	private void sendUpdateBroadcast() {
		context.sendBroadcast(iServiceUpdated);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
        switch (item.getItemId()) {
        case android.R.id.home:            
        	NavUtils.navigateUpFromSameTask(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	
	// On Prefs clicl
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.rlServiceContainer :
			// The new value is committed before the broadcast, so whoever receives it reads the
			// updated setting.
			toggleService();
			// Send intent to service to fetch new settings
			sendUpdateBroadcast();
			break;
		case R.id.rlStyleContainer1 :
			setCircleStyle(1);
			break;
		case R.id.rlStyleContainer2 :
			setCircleStyle(2);
			break;
		case R.id.ivCapacityToggleButton :
			toggleCapacity(1);
			break;
		// Tapping the capacity field clears the checkbox, so the value is stored only when the box
		// is ticked again.
		case R.id.etCapacity :
			toggleCapacity(0);
			break;
		}		
	}
	
	
	private void toggleService() {
		// An unset preference counts as on, matching setToggles.
		boolean isRunning = sharedPrefs.getBoolean("notifications_on", true);
		// If running, flip the switch to off
		if (isRunning) {
			prefsEditor.putBoolean("notifications_on", false);
			prefsEditor.commit();			
			ivServiceToggleButton.setImageResource(TOGGLE_OFF);
		}
		// Else flip the switch to on
		else {
			prefsEditor.putBoolean("notifications_on", true);
			prefsEditor.commit();			
			ivServiceToggleButton.setImageResource(TOGGLE_ON);
		}
	}
	
	
	/**
	 * Toggles between on and off modes when dealing with manual set battery capacity checkbox
	 * @param flag When set to 0, only unset checkbox. When set to 1, manages checkbox and optional capacity text
	 */
	private void toggleCapacity(int flag) {
		String pref_tag = "prefs_capacity_manually_set";
		boolean isManuallySet = sharedPrefs.getBoolean(pref_tag, false);
		
		// Ticking the box parses the field first: empty or non-digit text leaves the box unticked
		// and saves nothing.
		if (flag != 0) {
			if (isManuallySet) {
				prefsEditor.putBoolean(pref_tag, false);
				prefsEditor.commit();
				ivCapacityToggleButton.setImageResource(CHECKBOX_OFF);
			}
			else {
				Long setCapacity;
				try {
					setCapacity = Long.parseLong(etCapacity.getText().toString());
				}
				catch (NumberFormatException e) {
					return;
				}
				prefsEditor.putBoolean(pref_tag, true);
				prefsEditor.commit();
				
				// Now control capacity selection
				prefsEditor.putLong("prefs_set_battery_capacity", setCapacity);
				prefsEditor.commit();
				
				ivCapacityToggleButton.setImageResource(CHECKBOX_ON);
			}
		}
		else {
			prefsEditor.putBoolean(pref_tag, false);
			prefsEditor.commit();
			ivCapacityToggleButton.setImageResource(CHECKBOX_OFF);
		}
		
	}
	
	
	// 1 - static style; 2 - gradient style
	private void setCircleStyle(int style) {
		// The style is stored even when it is neither 1 nor 2, and any value other than 1 ticks
		// the second box.
		prefsEditor.putInt("prefs_radial_style", style);
		prefsEditor.commit();
		
		if (style == 1) {
			ivStyleToggleButton1.setImageResource(CHECKBOX_ON);
			ivStyleToggleButton2.setImageResource(CHECKBOX_OFF);
		}
		else {
			ivStyleToggleButton1.setImageResource(CHECKBOX_OFF);
			ivStyleToggleButton2.setImageResource(CHECKBOX_ON);
		}
	}
	
	
	private void setToggles() {
		boolean serviceIsRunning = sharedPrefs.getBoolean("notifications_on", true);
		// With no stored style, the second box is shown ticked, as ActivityMain draws style 2.
		int circleStyle = sharedPrefs.getInt("prefs_radial_style", 2);		
		boolean isManuallySet = sharedPrefs.getBoolean("prefs_capacity_manually_set", false);
		// When no capacity is stored, the field shows 0.
		etCapacity.setText(sharedPrefs.getLong("prefs_set_battery_capacity", 0) + "");
		
		if (serviceIsRunning) {
			ivServiceToggleButton.setImageResource(TOGGLE_ON);
		}
		else ivServiceToggleButton.setImageResource(TOGGLE_OFF);
		
		// Set circle style
		if (circleStyle == 1) {
			ivStyleToggleButton1.setImageResource(CHECKBOX_ON);
			ivStyleToggleButton2.setImageResource(CHECKBOX_OFF);
		}
		else {
			ivStyleToggleButton1.setImageResource(CHECKBOX_OFF);
			ivStyleToggleButton2.setImageResource(CHECKBOX_ON);
		}
		// Toggle manual set capacity
		if (isManuallySet) {
			ivCapacityToggleButton.setImageResource(CHECKBOX_ON);
		}
		else ivCapacityToggleButton.setImageResource(CHECKBOX_OFF);
	}
	
	
}
