/*
 * Record of one activity session. Start and finish are stored as year, day of year and seconds
 * since local midnight, alongside epoch milliseconds, and the record also holds steps, distance,
 * calories, elevation and an active flag. The millisecond constructors and setStartTime derive the
 * date parts through android.text.format.Time in the local time zone. start, pause, reset and
 * finish change the active flag, and reset and finish also zero counters.
 */
package com.telrelin.pedometer;

import android.text.format.Time;

public class PhysicalActivity {
	public static int WALK = 101;
	public static int BRISK_WALK = 102;
	public static int RUN = 103;
	public static int BICYCLE_RIDE = 200;
	
	public int startYear;
	public int startDay;
	public int startTime;
	public long startTimeMs;
	public int finishYear;
	public int finishDay;
	public int finishTime;
	public long finishTimeMs;
	public int steps;
	public int distance;
	public float net_calories;
	public float gross_calories;
	public float elevationGained;
	public float heartbeats;
	public String activity;
	public int activity_code;
	public int finishMonth;
	public boolean active;
	public boolean automatic;
	
	public PhysicalActivity (int start_year, int start_day, int start_time){
		active = false;
		startYear = start_year;
		startDay = start_day;
		startTime = start_time;
	}
	
	public PhysicalActivity (int start_year, int start_day, int start_time, int finish_year, int finish_day, int finish_time,
			int _steps, int _distance, float _net_calories, float _gross_calories, float elevationGained, long start_time_ms,
			boolean automatic) {
		// Only this constructor starts with active true; finishTimeMs and the activity fields keep
		// their defaults.
		active = true;
		startYear = start_year;
		startDay = start_day;
		startTime = start_time;
		finishYear = finish_year;
		finishDay = finish_day;
		finishTime = finish_time;
		steps = _steps;
		distance = _distance;
		net_calories = _net_calories;
		gross_calories = _gross_calories;
		startTimeMs = start_time_ms;
		this.elevationGained = elevationGained;
		this.automatic = automatic;
	}
	
	public PhysicalActivity (long ms) {
		active = false;
		Time time = new Time();
		time.set(ms);
		this.startYear = time.year;
		// Time.yearDay is zero-based, so 1 January is 0.
		this.startDay = time.yearDay;
		// Seconds since local midnight, for example 14:05:30 gives 50730.
		this.startTime = time.hour*3600 + time.minute*60 + time.second;
		this.startTimeMs = ms;
	}
	
	public PhysicalActivity (long msStart, long msFinish) {
		active = false;
		Time time = new Time();
		
		time.set(msStart);
		this.startYear = time.year;
		this.startDay = time.yearDay;
		this.startTime = time.hour*3600 + time.minute*60 + time.second;
		this.startTimeMs = msStart;
		
		this.finishTimeMs = msFinish;
		
		time.set(msFinish);
		this.finishYear = time.year;
		this.finishDay = time.yearDay;
		this.finishTime = time.hour*3600 + time.minute*60 + time.second;
	}
	
	public PhysicalActivity (){
		active = false;
	}
	
	public void start() {
		active = true;
	}
	
	public void pause() {
		active = false;
	}
	
	public void reset () {
		active = false;
		steps = 0;
		distance = 0;
		net_calories = 0;
		gross_calories = 0;
		elevationGained = 0;
	}
	
	/**
	 * Unlike reset, this keeps gross_calories and elevationGained.
	 */
	public void finish() {
		active = false;
		steps = 0;
		distance = 0;
		net_calories = 0;
	}
	
	public void setStartTime(long ms) {
		Time time = new Time();
		time.set(ms);
		this.startYear = time.year;
		this.startDay = time.yearDay;
		this.startTime = time.hour*3600 + time.minute*60 + time.second;
		this.startTimeMs = ms;
	}
	
	/**
	 * Measures from startTimeMs to the current clock rather than to the finish fields, truncating
	 * to whole minutes, so 119999 ms gives 1.
	 */
	public int getDurationMinutes() {
		Time start = new Time();
		start.set(this.startTimeMs);
		Time now = new Time();
		now.setToNow();
		
	    long milliseconds = now.toMillis(false) - start.toMillis(false);
	    return (int)(milliseconds/60000L);
	}
	
	public long getFinishedDurationMs() {

		long milliseconds = 0;
		
		// Rebuilds both ends from the year, day and seconds fields, not from startTimeMs or
		// finishTimeMs.
		TimeMaker tmStart = new TimeMaker(startYear, startDay, startTime);
		Time tStart = tmStart.getTime();
		TimeMaker tmFinish = new TimeMaker(finishYear, finishDay, finishTime);
		Time tFinish = tmFinish.getTime();
		
		milliseconds = (int) (tFinish.toMillis(false) - tStart.toMillis(false));
	    
		return milliseconds;
	}
}
