/*
 * Estimates calories burned over a distance, optionally within a known time, from weight, gender
 * and birth year. The time-based estimate is a cubic in speed, scaled by weight and hours, minus
 * the resting burn for the same span. Resting burn is a daily metabolic formula times 1.2, with
 * height fixed at 175 and age floored at 20. The no-argument constructor leaves gender null, so
 * setParameters must run before any method that computes resting burn.
 */
package com.telrelin.pedometer;

import android.text.format.Time;

public class CalorieCounter {

	private static final String TAG = "CalorieCounter";
	
	private float mWeight;
	private String mGender;
	private int mBirthYear;
	

	public CalorieCounter() {}
	
	public CalorieCounter(float weight, String gender, int birthYear) {
		mWeight = weight;
		mGender = gender;
		mBirthYear = birthYear;
	}
	
	public void setParameters(float weight, String gender, int birthYear) {
		mWeight = weight;
		mGender = gender;
		mBirthYear = birthYear;
	}
	
	
	/**
	 * Speed is distance over time in m/s. Example: 70 m in 60 s at 70 kg gives a speed of 1.167
	 * and a cubic value of 3.597; multiplied by 70 and by 60/3600, that is about 4.20.
	 */
	private float alternateDeltaCaloriesWithDistance(float time, int deltaDistance) {
		return (1.003f*(deltaDistance/time)*(deltaDistance/time)*(deltaDistance/time) - 2.287f*(deltaDistance/time)*(deltaDistance/time) + 3.136f*(deltaDistance/time) + 1.458f)*mWeight*(time/3600f);
	}
	
	public float getDeltaCaloriesWithDistance(float time, int deltaDistance, boolean realtimeLimit) {
		// Stays 0 for no distance, for under 0.01 s, and for speeds above 10 m/s under the
		// realtime limit. Otherwise the result can be negative when the active estimate is below
		// the resting burn for the span.
		float deltaCalories = 0f;
		// time in seconds, delta distance in meters.
		
		if (deltaDistance > 0 && !(time < 0.01f)) {
			if (realtimeLimit) {
				if ((deltaDistance/time) > 10) { //Then it clearly shouldn't count calories 10 m/s is ~40 km/h (running!)					
					
				}
				else {
					if ((deltaDistance/time) >= 0.35f) { //
						float dAlternateCalories = alternateDeltaCaloriesWithDistance(time, deltaDistance);
						float sedentaryCalories = getSedentaryCalories(time/60);
						deltaCalories =  dAlternateCalories - sedentaryCalories;
					}
					else {
						// Slower than 0.35 m/s (1.2 km/h): count at most 15 seconds
						if (time > 15) {
							// Capping the time also raises the speed used: 3 m in 60 s (0.05 m/s)
							// is counted as 3 m in 15 s, which is 0.2 m/s.
							time = 15;
						}
						float dAlternateCalories = alternateDeltaCaloriesWithDistance(time, deltaDistance);
						float sedentaryCalories = getSedentaryCalories(time/60);
						deltaCalories =  dAlternateCalories - sedentaryCalories;
					}
				}
			}
			else {
				float dAlternateCalories = alternateDeltaCaloriesWithDistance(time, deltaDistance);
				float sedentaryCalories = getSedentaryCalories(time/60);
				deltaCalories =  dAlternateCalories - sedentaryCalories;
			}
		}
		
		return deltaCalories;
	}
	
	
	public float getDeltaCaloriesWithStepsDistance(float deltaTime, int deltaSteps, int deltaDistance) {
		return 0f;
	}
	
	public float getDeltaCaloriesWithoutTime(int distanceIn) {
		float distance = distanceIn;// in meters
		// With time derived this way, distance/time is always 70/60 (about 1.167 m/s) and
		// distance/70 is the minutes walked, so only the weight band changes the coefficients.
		// Example: 70 kg over 700 m gives (0.032 + 0.0148*1.361) * 70 * 10, about 36.5.
		float time = (distance/70f)*60f; // in seconds, assuming a walking speed of 70 m per minute
		
		if (distance == 0) {
			return 0;
		}
		
		if (mWeight <= 40) {
			return mWeight*(0.036f + 0.020f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 40 && mWeight <= 50) {
			return mWeight*(0.036f + 0.0175f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 50 && mWeight <= 59) {
			return mWeight*(0.036f + 0.0165f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 59 && mWeight <= 69) {
			return mWeight*(0.034f + 0.015f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 69 && mWeight <= 78) {
			return mWeight*(0.032f + 0.0148f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 78 && mWeight <= 87) {
			return mWeight*(0.031f + 0.0147f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 87 && mWeight <= 96) {
			return mWeight*(0.031f + 0.0145f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 96 && mWeight <= 105) {
			return mWeight*(0.030f + 0.0144f*(distance/time)*(distance/time))*(distance/70f);
		}
		else if (mWeight > 105) {
			return mWeight*(0.030f + 0.0143f*(distance/time)*(distance/time))*(distance/70f);
		}
		// Only a NaN weight fails every band test and reaches this line.
		return mWeight*(0.030f + 0.0143f*(distance/time)*(distance/time))*(distance/70f);
	}
	
	
	public float getSedentaryCalories(float minutes) {
		float sedentaryCalories = 0;
		if (minutes < 0.01f) {
			sedentaryCalories = 0;
		}
		else {
			Time now = new Time();
			now.setToNow();
			// Age counts calendar years only and ignores the birthday.
			int age = (now.year-mBirthYear); 
			if (age <= 20) {
				age = 20;
			}
			int height = 175;
		
			// Daily basal metabolic rate times an activity factor of 1.2, prorated to the given minutes
			if (mGender.equals("male")) {
				// Example: male, 70 kg, age 30 gives (962.5 + 875 - 202.8 + 66) * 1.2 = 2040.8 a
				// day, about 1.417 a minute, so 10 minutes give about 14.2.
				sedentaryCalories = minutes*1.2f*(13.75f*mWeight + 5f*height - 6.76f*age + 66f)/1440f;
			}
			else {
				// Any gender string other than "male" uses this formula.
				sedentaryCalories = minutes*1.2f*(9.56f*mWeight + 1.85f*height - 4.68f*age + 655f)/1440f;
			}
		}
		return sedentaryCalories;
	}

	public float getSedentaryCaloriesSoFarToday() {
		Time now = new Time();
		now.setToNow();
		// Minutes since local midnight; at 12:00 this is 720, which gives half of the 24-hour
		// value.
		int minutes = now.hour*60 + now.minute;
		
		int age = (now.year-mBirthYear); 
		if (age <= 20) {
			age = 20;
		}
		int height = 175;
	
		// Daily basal metabolic rate times an activity factor of 1.2, prorated to the minutes since midnight
		float sedentaryCaloriesSoFarToday = 0;
		if (mGender.equals("male")) {
			sedentaryCaloriesSoFarToday = minutes*1.2f*(13.75f*mWeight + 5f*height - 6.76f*age + 66f)/1440f;
		}
		else {
			sedentaryCaloriesSoFarToday = minutes*1.2f*(9.56f*mWeight + 1.85f*height - 4.68f*age + 655f)/1440f;
		}
		return sedentaryCaloriesSoFarToday;
	}
	
	public float getSedentaryCalories24h() {
		Time now = new Time();
		now.setToNow();
		int age = (now.year-mBirthYear); 
		if (age <= 20) {
			age = 20;
		}			
		int height = 175;
		
		float sedentaryCalories24h = 0;
		if (mGender.equals("male")) {
			// 1.2*1440/1440 leaves 1.2 times the daily rate, which is 2040.8 for the male example
			// above.
			sedentaryCalories24h = (1.2f*1440f)*(13.75f*mWeight + 5f*height - 6.76f*age + 66f)/1440f;
		}
		else {
			sedentaryCalories24h = (1.2f*1440f)*(9.56f*mWeight + 1.85f*height - 4.68f*age + 655f)/1440f;
		}
		return sedentaryCalories24h;
	}
}
