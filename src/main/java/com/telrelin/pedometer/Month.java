/*
 * Holds one calendar month's totals for steps, distance, calories and active time, together with
 * goal and medal counts, keyed by year and month number; callers set the public fields directly.
 */
package com.telrelin.pedometer;

public class Month {
	public int monthNumber;
	public int year;
	public int steps;
	public int distance;
	public float net_calories;
	public float gross_calories;
	public int step_goals;
	public int distance_goals;
	public int net_calorie_goals;
	public int gross_calorie_goals;
	public int active_time;
	public int active_time_goals;
	public int goldMedals;
	public int silverMedals;
	public int bronzeMedals;

	public Month (int _year, int _monthNumber) {
		year = _year;
		monthNumber = _monthNumber;
	}
	
	//returns a continuous count of months since 1970
	public int getMonthNumberSince1970 () {
		// Example: year 1971 with monthNumber 3 gives 12 + 3 = 15, so callers must use the same
		// month numbering base everywhere.
		return (year - 1970)*12 + monthNumber;
	}
	
	public Month () {
	}
}
