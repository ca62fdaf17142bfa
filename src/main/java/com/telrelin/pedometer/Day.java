package com.telrelin.pedometer;

import android.text.format.Time;

/**
 * One calendar day's totals and goals. Days order by year and day of year.
 */
public class Day implements Comparable<Day> {
	
	public int year;
	public int yearDay;
	public int month; //ranges from 0 to 11
	public int monthDay; //ranges from 1 to 31
	public int steps, distance, active_time, step_goal, distance_goal;
	public float net_calories, gross_calories, elevationGained, elevationGainedGoal;
	public int active_time_goal, net_calorie_goal, gross_calorie_goal;
	
	public Day() {
	
	}
	
	public Day(int _year, int _yearDay) {
		
		year = _year;
		yearDay = _yearDay;
		
		TimeMaker tm = new TimeMaker(year, yearDay, 0);
		// Converts TimeMaker's month to the 0 to 11 range that month uses.
		month = tm.mMonth - 1;
		monthDay = tm.mMonthDay;
	}

	public int getDayNumberSince1970() {
		
        Time t = new Time();
		t.set(0, 0, 23, monthDay, month, year);
        
		// The float keeps about 131072 ms (roughly two minutes) of precision at present epoch
		// values, which is still enough for whole-day division by 86,400,000.
		float millis_elapsed = t.toMillis(false);
		return (int) (millis_elapsed / (60 * 60 * 24 * 1000 ));
	}
	
	public long getMidDayMs() {
		
        Time t = new Time();
		t.set(0, 0, 12, monthDay, month, year);
       
		return t.toMillis(false);
	}
	
	@Override
	public int compareTo(Day a)
	{
		if (a.year == this.year)
		{
			return this.yearDay - a.yearDay;
		}
		
		else 
		{
			//different years: compare by day number since 1970
			
			TimeMaker tm = new TimeMaker(this.year, this.yearDay, 0);
			// This sets month and monthDay on both days, as the constructor does, before they are
			// converted to day numbers.
			this.month = tm.mMonth - 1;
			this.monthDay = tm.mMonthDay;
	
			TimeMaker tm2 = new TimeMaker(a.year, a.yearDay, 0);
			a.month = tm2.mMonth - 1;
			a.monthDay = tm2.mMonthDay;
	
			return this.getDayNumberSince1970() - a.getDayNumberSince1970();
		}
	}
}
