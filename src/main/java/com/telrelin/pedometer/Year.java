/*
 * Holds one year's calorie, distance, step and active-time totals, per-metric goal counts and
 * medal counts as public fields, with no logic beyond an offset from 1970.
 */
package com.telrelin.pedometer;

public class Year {
	public float gross_calories;
	public float net_calories;
	public int distance;
	public int steps;
	public int active_time;
	public int year;
	public int distance_goals;
	public int step_goals;
	public int active_time_goals;
	public int gross_calorie_goals;
	public int net_calorie_goals;
	public int goldMedals;	
	public int silverMedals;
	public int bronzeMedals;
	
	public Year() {
	}
	
	public Year( int _year ) {
		year = _year;
	}
	
	/**
	 * The no-argument constructor leaves year at 0, which gives -1970.
	 */
	public int getYearNumberSince1970() {
		return year - 1970;
	}
	

}
