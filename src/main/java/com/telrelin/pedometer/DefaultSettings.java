/*
 * Writes default preference values. setOnFirstLaunch stores unit, weight and stride defaults for a
 * US locale and a sensitivity for every locale, while set stores barometer and hardware step
 * counter defaults, each only once. On devices with a step counter sensor, set needs the
 * problem-device set supplied beforehand, since the model list is read there.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.Set;

public class DefaultSettings {
	
	private static final String TAG = "DefaultSettings";
	
	private Context context;
	private Set<String> samsungProblemDevices;
	
	public DefaultSettings(Context context) {
		
		this.context = context;
	}
	
	public void setSamsungProblemDevices(Set samsungProblemDevices) {
		
		this.samsungProblemDevices = samsungProblemDevices;
	}
	
	/**
     * 
     * Set preference defaults on first launch.
     * 
     */
    public void setOnFirstLaunch(SharedPreferences prefs) {
    	
    	SharedPreferences.Editor settingsEditor = prefs.edit();
		
    	// Only the country code is compared, so any language with country US gets these; elsewhere
    	// units, weight and stride stay unwritten.
    	if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
    		
    		//US defaults
    		settingsEditor.putString("units", "imperial");
    		settingsEditor.putString("weight", "165");
    		settingsEditor.putString("strideLength", "29");
    	}
    	
    	//set a universal default sensitivity
    	settingsEditor.putString("sensitivity", "1.2f");
		
    	settingsEditor.commit();
    }
	
	public void set(SharedPreferences prefs) {
		
		setBarometerDefault(prefs);
		setHardwareStepCounterDefault(prefs);
	}
	
	private void setBarometerDefault(SharedPreferences prefs) {
		
		// The marker key makes this run once, so a later user choice for useBarometer is not
		// overwritten.
		if (!prefs.getBoolean("defaultUseBarometerSet", false)) {
			
    		//turn off by default
    		SharedPreferences.Editor settingsEditor = prefs.edit();
    		settingsEditor.putBoolean("useBarometer", false);
    		settingsEditor.putBoolean("defaultUseBarometerSet", true);
    		settingsEditor.commit();
    	}
	}
	
	//turn off HW step counter by default on certain problem devices
	private void setHardwareStepCounterDefault(SharedPreferences prefs) {
		
		// The marker is only written when the device reports a step counter sensor, so devices
		// without one check again on every call and never get useHwStepCounter set here.
		if (!prefs.getBoolean("defaultuseHwStepCounterSet", false) && 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
			
			boolean useHwStepCounterDefault = true;
			// Build.MODEL is matched exactly against the supplied set.
			if (samsungProblemDevices.contains(Build.MODEL)) 
				useHwStepCounterDefault = false;
			
			SharedPreferences.Editor settingsEditor = prefs.edit();
			settingsEditor.putBoolean("useHwStepCounter", useHwStepCounterDefault);
			settingsEditor.putBoolean("defaultuseHwStepCounterSet", true);
			settingsEditor.commit();
		}
	}
}
