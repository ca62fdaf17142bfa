/*
 * Counts barometer reading attempts and successes. It loads them from SharedPreferences at
 * construction and writes them back only when save is called, under the same keys Analytics reads.
 */
package com.telrelin.pedometer;

import android.content.SharedPreferences;

public class BarometerFailureTracker {

	private static final String TAG = "BarometerFailureTracker";
	
	private long attempts;
	private long successes;
	
	public BarometerFailureTracker(SharedPreferences preferences) {
		attempts = preferences.getLong("barometerAttemps", 0);
		successes = preferences.getLong("barometerReadings", 0);
	}
	
	public void registerAttempt() {
		attempts++;
	}
	
	public void registerSuccess() {
		successes++;
	}
	
	/**
	 * With zero attempts, the float division gives NaN or Infinity.
	 */
	public float getSuccessRate() {
		return (float)successes/(float)attempts;
	}
	
	public void save(SharedPreferences preferences) {
		// Save to preferences.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("barometerAttemps", attempts);
		editor.putLong("barometerReadings", successes);
		editor.commit();
	}
	
}
