/*
 * Shows the app's preference screen and keeps it in step with stored settings. onResume rebuilds
 * the screen from one of four layouts, chosen by the stored all-time step count, adds checkboxes
 * for hardware sensors the device reports, fills every summary and registers this activity as the
 * change listener; onPause unregisters it. onSharedPreferenceChanged converts weight and stride
 * when the units change, caps overlong entries, broadcasts the changed key and refreshes summaries
 * through initSummary and updatePrefSummary. The action bar color comes from the "color"
 * preference, mapped to fixed hex colors, and is applied on create and again whenever that
 * preference changes.
 */
package com.telrelin.pedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

public class Settings extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	private String TAG = "PreferenceActivity";


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		//Color change the Action Bar
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// With no saved color the value is "blue", so a fresh install takes the first branch; a
		// string matching none of the five names sets no background and the bar keeps its theme
		// color.
		String currentColor = prefs.getString("color", "blue");
		if (currentColor.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
		} 
		else if (currentColor.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
		}
		else if (currentColor.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
		}
		else if (currentColor.equals("orange")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC6D00")));
		}
		else if (currentColor.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {

		super.onResume();

		SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
		// A user with no stored count reads 0 and gets the smallest layout, preferences0.
		int allTimeStepCount = mainPreferences.getInt("allTimeStepsCount", 0);

		// A screen left and shown again still holds the entries loaded before; they go first.
		if (getPreferenceScreen() != null)
			getPreferenceScreen().removeAll();

		// Thresholds are tested from highest to lowest, so each count picks exactly one layout:
		// 12000 steps gets preferences10k and 7000 gets preferences5k.
		if (allTimeStepCount >= 10000) {
			addPreferencesFromResource(R.xml.preferences10k);
			// With readAgain false, values already stored are not overwritten by the layout's XML
			// defaults.
			PreferenceManager.setDefaultValues(this, R.xml.preferences10k, false);
		} 
		else if (allTimeStepCount >= 5000) {
			addPreferencesFromResource(R.xml.preferences5k);
			PreferenceManager.setDefaultValues(this, R.xml.preferences5k, false);
		}
		else if (allTimeStepCount >= 1000) {
			addPreferencesFromResource(R.xml.preferences1k);
			PreferenceManager.setDefaultValues(this, R.xml.preferences1k, false);
		}
		else {
			addPreferencesFromResource(R.xml.preferences0);
			PreferenceManager.setDefaultValues(this, R.xml.preferences0, false);
		}
		//Add checkboxes for the hardware sensors the device has
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
			// Added after the XML layout, so it sits at the end of the screen; removeAll drops it
			// on the next resume and this block adds it back.
			CheckBoxPreference nativeStepCounter = new CheckBoxPreference(this);
			nativeStepCounter.setKey("useHwStepCounter");
			nativeStepCounter.setTitle(getString(R.string.hw_step_counter));
			nativeStepCounter.setSummary(getString(R.string.hw_sc_summary));
			getPreferenceScreen().addPreference(nativeStepCounter);
		}
		
		// Same pattern as the step counter checkbox, shown only when the device reports a
		// barometer.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
			CheckBoxPreference barometer = new CheckBoxPreference(this);
			barometer.setKey("useBarometer");
			barometer.setTitle(getString(R.string.hw_barometer));
			barometer.setSummary(getString(R.string.hw_bar_summary));
			getPreferenceScreen().addPreference(barometer);
		}

		// Initialize summary for each preference

		for(int i = 0; i<this.getPreferenceScreen().getPreferenceCount(); i++){

			// initSummary walks into categories, so preferences nested one or more categories deep
			// also get summaries.
			initSummary(getPreferenceScreen().getPreference(i));
		}

		// Setup listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Paired with reportActivityStop in onStop so the analytics session covers the visible
		// lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume, so changes written while this screen is paused do
		// not reach this listener.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each key block is independent. A commit here changes stored values and, while the listener
	 * is registered, triggers this method again for the rewritten key; a cap writes a value short
	 * enough ("999" is three characters) to pass its own check, so the nested call does not
	 * rewrite again.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		//Font and Color Theme
		if(key.equals("color")){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
			String currentColor = prefs.getString("color", "blue");
			if (currentColor.equals("blue")) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			    getSupportActionBar().setDisplayShowTitleEnabled(true);
			} 
			else if (currentColor.equals("purple")) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			    getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
			else if (currentColor.equals("green")) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			    getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
			else if (currentColor.equals("orange")) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC6D00")));
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			    getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
			else if (currentColor.equals("red")) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			    getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
		}
		//Units
		if (key.equals("units")) {
			// The stored weight and stride are still in the old system when the units change, so
			// they are converted to the new one.
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);				
			String currentUnits = mainPreferences.getString("units", "metric");
			
			SharedPreferences.Editor prefsEditor = mainPreferences.edit();
			// Switching to metric means the stored values are imperial: 165 lb × 0.453592 = 74.84,
			// truncated by the cast to 74 kg; 30 in × 2.54 = 76.2, truncated to 76 cm.
			if (currentUnits.equals("metric")) {
				String weightString = mainPreferences.getString("weight", "165");
				// An empty entry falls back to the imperial default so Float.valueOf is not handed
				// "", which would throw NumberFormatException; other non-numeric text would throw
				// the same.
				if (weightString.equals("")) {
					weightString = "165";
				}
				int weightInKilograms = (int) (Float.valueOf(weightString) * 0.453592f);
				prefsEditor.putString("weight", String.valueOf(weightInKilograms));
				
				String strideLengthString = mainPreferences.getString("strideLength", "30");
				if (strideLengthString.equals("")) {
					strideLengthString = "30";
				}
				int strideLengthInCentimeters = (int) (Float.valueOf(strideLengthString) * 2.54f);
				prefsEditor.putString("strideLength", String.valueOf(strideLengthInCentimeters));           
			}
			else {
				// Switching to imperial: 75 kg × 2.20462 = 165.35, truncated to 165 lb; 75 cm ×
				// 0.393701 = 29.53, truncated to 29 in. Truncation each way means a round trip
				// drifts, e.g. 165 lb becomes 74 kg and then 163 lb.
				String weightString = mainPreferences.getString("weight", "75");
				if (weightString.equals("")){
					weightString = "75";
				}
				int weightInPounds = (int) (Float.valueOf(weightString) * 2.20462f);
				prefsEditor.putString("weight", String.valueOf(weightInPounds));

				String strideLengthString = mainPreferences.getString("strideLength", "75");
				if (strideLengthString.equals("")) {
					strideLengthString = "75";
				}
				int strideLengthInInches = (int) (Float.valueOf(strideLengthString) * 0.393701f);
				prefsEditor.putString("strideLength", String.valueOf(strideLengthInInches));    
			}
			// commit writes both keys at once and fires this listener again for "weight" and
			// "strideLength", which runs their cap checks.
			prefsEditor.commit();
		}
		//Birth Year
		if (key.equals("birthYear")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Only the character count is checked: "19855" becomes "1970", while any entry of four
			// characters or fewer is kept as typed.
			String currentBirthyear = mainPreferences.getString("birthYear", "1970");

			if (currentBirthyear.length() >= 5) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("birthYear","1970");
				prefsEditor.commit();
			}
		}
		//Stride Length
		if (key.equals("strideLength")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentStrideLength = mainPreferences.getString("strideLength", "75");

			// The cap counts characters, not magnitude: "1200" becomes "999", and "0100" is also
			// replaced by "999" although its value is 100.
			if (currentStrideLength.length() >= 4) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("strideLength","999");
				prefsEditor.commit();
			}
		}
		//Weight
		if (key.equals("weight")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentWeight = mainPreferences.getString("weight", "75");

			// Same character-count cap as stride length, applied in whichever units are current.
			if (currentWeight.length() >= 4) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("weight","999");
				prefsEditor.commit();
			}
		}
		//Daily Step Goal
		if (key.equals("dailyStepGoal")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentStepGoal = mainPreferences.getString("dailyStepGoal", "0");

			// Seven or more characters, e.g. "1000000", are replaced by the six-digit "999999".
			if (currentStepGoal.length() >= 7) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("dailyStepGoal","999999");
				prefsEditor.commit();
			}
		}
		//Daily Distance Goal
		if (key.equals("dailyDistanceGoal")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentDistGoal = mainPreferences.getString("dailyDistanceGoal", "0");

			// Four or more characters, e.g. "1000", are replaced by "999".
			if (currentDistGoal.length() >= 4) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("dailyDistanceGoal","999");
				prefsEditor.commit();
			}
		}
		//Daily Calorie Goal
		if (key.equals("dailyCalorieGoal")) {
			final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentCalGoal = mainPreferences.getString("dailyCalorieGoal", "0");

			// Same seven-character cap as the step goal.
			if (currentCalGoal.length() >= 7) {
				SharedPreferences.Editor prefsEditor = mainPreferences.edit();
				prefsEditor.putString("dailyCalorieGoal","999999");
				prefsEditor.commit();
			}
		}
		
		// Sent for every changed key, including keys rewritten above, since each rewrite reaches
		// this method with its own key.
		broadcastPreferenceChanged(key);
		// A key with no preference on this screen returns null; updatePrefSummary then sets
		// nothing, because instanceof is false for null.
		Preference pref = findPreference(key);
		updatePrefSummary(pref);

		//Reinitialization of summary
		for(int i = 0; i<this.getPreferenceScreen().getPreferenceCount(); i++){

			// All summaries are rebuilt, not just the changed one, because a units change alters
			// the labels of weight, stride and distance goal.
			initSummary(getPreferenceScreen().getPreference(i));
		}
	}

	/**
	 * Sends an implicit broadcast carrying the changed key under the extra "key"; any receiver
	 * registered for this action gets it.
	 */
	private void broadcastPreferenceChanged(String key) {
	    Intent in = new Intent();
	    in.putExtra("key",key);
	    in.setAction("com.telrelin.pedometer.PREFERENCE_CHANGED");
	    sendBroadcast(in);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//Home Button
		case android.R.id.home:
			Intent homeActivity = new Intent(getApplicationContext(),PedometerActivity.class);
			// With CLEAR_TOP, activities above an existing PedometerActivity in the task are
			// removed instead of a further copy being stacked on top.
			homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeActivity);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A nested PreferenceScreen is not a PreferenceCategory, so it goes to updatePrefSummary,
	 * which sets nothing for it, and its children are not visited here.
	 */
	private void initSummary(Preference p){

		if(p instanceof PreferenceCategory){
			PreferenceCategory pCat = (PreferenceCategory)p;
			for(int i=0; i<pCat.getPreferenceCount(); i++){

				initSummary(pCat.getPreference(i));
			}
		}
		else{
			updatePrefSummary(p);
		}
	}
	
	private void updatePrefSummary(Preference p){

		//Gives the preference a summary with the appropriate units

		SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Units are read from the "units" ListPreference on screen, so every layout must contain
		// it; without it the cast result is null and getValue throws NullPointerException.
		String currentUnits = ((ListPreference) getPreferenceScreen().findPreference("units")).getValue();

		if(p instanceof ListPreference){

			ListPreference listPref = (ListPreference) p;
			// Shows the human-readable entry label rather than the stored value.
			p.setSummary(listPref.getEntry());
		}
		if(p instanceof EditTextPreference){
			EditTextPreference editTextPref = (EditTextPreference)p;

			if(p.getKey().equals("weight")){
				if (currentUnits.equals("metric")) {
					// Reads the stored string rather than the widget text, so a value rewritten by
					// the listener (a conversion or a cap) shows here; the default depends on the
					// current units.
					p.setSummary(mainPreferences.getString("weight", "75")+getApplicationContext().getString(R.string.settings_kilograms));	
				}
				else {
					p.setSummary(mainPreferences.getString("weight", "165")+getApplicationContext().getString(R.string.settings_pounds));					
				}
			}
			else if(p.getKey().equals("strideLength")){
				if (currentUnits.equals("metric")) {
					p.setSummary(mainPreferences.getString("strideLength", "75")+getApplicationContext().getString(R.string.settings_centimeters));
				}
				else {
					p.setSummary(mainPreferences.getString("strideLength", "30")+getApplicationContext().getString(R.string.settings_inches));
				}
			}
			else if(p.getKey().equals("dailyStepGoal")){
				// Step and calorie goals take the same suffix in either unit system.
				p.setSummary(editTextPref.getText()+getApplicationContext().getString(R.string.settings_steps));
			}
			else if(p.getKey().equals("dailyDistanceGoal")){
				if (currentUnits.equals("metric")) {
					p.setSummary(editTextPref.getText()+getApplicationContext().getString(R.string.settings_kilometers));
				}
				else {
					p.setSummary(editTextPref.getText()+getApplicationContext().getString(R.string.settings_miles));
				}
			}
			else if(p.getKey().equals("dailyCalorieGoal")){
				p.setSummary(editTextPref.getText()+getApplicationContext().getString(R.string.settings_calories));
			}
			else{
				// Any other text field, such as the birth year, shows its raw text with no unit.
				p.setSummary(editTextPref.getText());
			}
		}

	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    super.onPreferenceTreeClick(preferenceScreen, preference);
	    // Below Honeycomb MR2 a nested PreferenceScreen opens in a dialog; its background is
	    // replaced by a new drawable from this window's background constant state, so the two
	    // windows do not share one drawable instance.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
	        if (preference != null)
	            if (preference instanceof PreferenceScreen) 
	                if (((PreferenceScreen) preference).getDialog() != null)
	                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());

	    }
	    // Returns false whatever the superclass call returned.
	    return false;
	}
}
