/*
 * Keeps install and usage facts in SharedPreferences and packs them, together with stored sensor
 * and step statistics, into a TechnicalSurvey. All fields are static, so every instance shares the
 * context and the values loaded by the latest updateAnalytics. updateAnalytics must run before
 * getTechnicalSurvey, which reads the first-run time and other values it sets.
 * setDefaultPrivacySettings reads the first installed version that updateAnalytics stores.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;

public class Analytics {
	
	private static final String TAG = "Analytics";
	private static Context mContext;
	private static Time mFirstRun;
	private static int mNumberOfAppLoads;
	private static int mFirstInstalledVersion;
	private static String mDevice;
	


	public Analytics(Context context) {
		mContext = context;
	}
	
	public void updateAnalytics(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
				
		// Set first installed build
		mFirstInstalledVersion = preferences.getInt("firstInstalledVersion", 0);
		// The first installed version, the first run time and the device model are written once
		// and kept afterwards; only the load count changes on every call.
		if (mFirstInstalledVersion == 0) {
			
			// Default value, used if the installed version code can't be read
			mFirstInstalledVersion = 18;
			
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				mFirstInstalledVersion = pInfo.versionCode;
			} catch (Exception e) {}
			editor.putInt("firstInstalledVersion", mFirstInstalledVersion);
		}
		
		// Update first run, stored the first time the app is loaded
		long firstRun = preferences.getLong("firstRun", 0);
		mFirstRun = new Time();
		mFirstRun.set(firstRun);
		
		if (firstRun == 0) {
			mFirstRun.setToNow();
			editor.putLong("firstRun", mFirstRun.toMillis(false)); 
		}
		
		// Update the number of times the app has been loaded.
		mNumberOfAppLoads = preferences.getInt("numberOfAppLoads", 0);
		mNumberOfAppLoads++;
		editor.putInt("numberOfAppLoads", mNumberOfAppLoads);
		
		// Update device model
		mDevice = preferences.getString("deviceModel", "none");
		// The "none" default marks a model that was never stored, so Build.MODEL is recorded the
		// first time only.
		if (mDevice.equals("none")) {
			try {
				mDevice = Build.MODEL;
				editor.putString("deviceModel", mDevice);
			} catch (Exception e) {}
		}
		
		
		editor.commit();
	}
	
	public static void setDefaultPrivacySettings(SharedPreferences preferences) {
		// Set the default privacy preferences, depending on the first installed version
		int firstInstalledVersion = preferences.getInt("firstInstalledVersion", 0);
		SharedPreferences.Editor editor = preferences.edit();
		// Any version below 69, including 0 when no version was ever stored, gets analytics off.
		// Bug tracking and surveys are on in both branches.
		if (firstInstalledVersion < 69) {
			editor.putBoolean("allowBugTracking", true);
			editor.putBoolean("allowTechnicalSurveys", true);
			editor.putBoolean("allowAnalytics", false);
		}
		else {
			editor.putBoolean("allowBugTracking", true);
			editor.putBoolean("allowTechnicalSurveys", true);
			editor.putBoolean("allowAnalytics", true); 	
		}
		editor.putBoolean("defaultPrivacySettingsSet", true);
		editor.commit();
	}
	
	/**
	 * The app version is read fresh here. The first installed version, load count, device and
	 * first run come from the static fields. Everything else is taken as stored, with the defaults
	 * shown when a key is absent.
	 */
	public TechnicalSurvey getTechnicalSurvey(SharedPreferences preferences) {

		// Get App version:
		int versionCode = 0;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {}
		
		// Read the stored sensor and sampling data:
		String sensorName = preferences.getString("sensorName", "");
		String sensorVendor = preferences.getString("sensorVendor", ""); 
		int sensorVersion = preferences.getInt("sensorVersion", 0);
		float sensorRange = preferences.getFloat("sensorRange", 0);
		float sensorResolution = preferences.getFloat("sensorResolution", 0);
		float sensorPower = preferences.getFloat("sensorPower", 0);
		int sensorMinDelay = preferences.getInt("sensorMinDelay", 0);
		String sensitivityString = preferences.getString("sensitivity", "1.0f");
		int allTimeSteps = preferences.getInt("allTimeStepsCount", 0);
		int minorFails = preferences.getInt("minorSamplingFailures", 0);
		int majorFails = preferences.getInt("majorSamplingFailures", 0);
		long totFailMs = preferences.getLong("totFailureTime", 0);
		long scrOffFailMs = preferences.getLong("scrOffFailureTime", 0);
		float keptAwakeFraq = preferences.getFloat("keptAwakeFraq", 0f);
		
		// days active parameter
		Time today = new Time();
		today.setToNow();
		// Whole days since the first run, truncated by integer division: 36 hours gives 1.
		int days = (int) ((today.toMillis(false) - mFirstRun.toMillis(false)) / (1000*60*60*24));
		
		int allTimeStepsSoftwareScrOn = preferences.getInt("allTimeStepsSoftwareScrOn", 0);
		int allTimeStepsSoftwareScrOff = preferences.getInt("allTimeStepsSoftwareScrOff", 0);
		int allTimeStepsHardwareScrOn = preferences.getInt("allTimeStepsNativeScrOn", 0);
		int allTimeStepsHardwareScrOff = preferences.getInt("allTimeStepsNativeScrOff", 0);
		
		int allTimeStepSum = allTimeStepsSoftwareScrOn + allTimeStepsSoftwareScrOff + allTimeStepsHardwareScrOn + allTimeStepsHardwareScrOff;
		
		// Each value is one counter's share of the four summed: 300, 100, 600 and 0 give 0.3, 0.1,
		// 0.6 and 0. When all four counters are 0, every share is 0/0, which is NaN.
		float sSwOn = (float)allTimeStepsSoftwareScrOn / (float)allTimeStepSum;
		float sSwOff = (float)allTimeStepsSoftwareScrOff / (float)allTimeStepSum;
		float sHwOn = (float)allTimeStepsHardwareScrOn / (float)allTimeStepSum;
		float sHwOff = (float)allTimeStepsHardwareScrOff / (float)allTimeStepSum;
		
		// -1 marks a device without a barometer. Otherwise the rate is readings over attempts,
		// which is NaN when both are 0.
		float sBarometer = -1;
		boolean hasBarometer = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
		if (hasBarometer) {
			// Stored as longs by BarometerFailureTracker
			long attempts = preferences.getLong("barometerAttemps", 0L);
			long successes = preferences.getLong("barometerReadings", 0L);
			sBarometer = (float)successes / (float)attempts;
		}
		
		return new TechnicalSurvey(versionCode, mFirstInstalledVersion, mFirstRun, mNumberOfAppLoads, mDevice, sensorName, sensorVendor, sensorVersion, sensorRange, sensorResolution, sensorPower, sensorMinDelay, sensitivityString, allTimeSteps, days, minorFails, majorFails, totFailMs, scrOffFailMs, keptAwakeFraq, sSwOn, sSwOff, sHwOn, sHwOff, sBarometer);
	}
}
