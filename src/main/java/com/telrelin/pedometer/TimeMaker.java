/*
 * Converts between day-of-year and seconds-of-day counts and calendar fields, and formats times
 * and durations as strings. A TimeMaker is built either from a year, a 0-based day of year and
 * seconds since midnight, or from epoch milliseconds reduced to those three values. init then
 * derives the month, day of month, hour, minute and second into public fields. It also stores them
 * in an android Time, whose normalization supplies the weekday. Instance getters format or scale
 * those stored fields, while the static helpers work only on their arguments and share none of
 * that state.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Locale;

public class TimeMaker {

	private static final String TAG = "TimeMaker";
	/**
	 * Holds the same moment as the public fields once init has run. getTime hands out this
	 * instance itself, so a caller that changes it also changes what the since-1970 getters
	 * return.
	 */
	private Time mTime = new Time();
	/**
	 * Filled only by init: mYear as given, mYearDay 0-based, mMonth 1-based (1 is January),
	 * mMonthDay 1-based, and mWeekDay 1 for Sunday through 7 for Saturday. mHour, mMinute and
	 * mSecond are split from mDaySeconds.
	 */
	public int mYear;
	public int mYearDay;
	public int mWeekDay;
	public int mMonth;
	public int mWeekNumber;
	public int mMonthDay;
	public int mDaySeconds;
	public int mHour;
	public int mMinute;
	public int mSecond;
	
	/**
	 * Runs no init, so every int field stays 0; getDayName then returns "none" and the hour,
	 * minute and second getters give "00".
	 */
	public TimeMaker() {
		
	}
	
	/**
	 * yearDay counts from 0 for January 1, matching Time.yearDay, and daySeconds is seconds since
	 * midnight.
	 */
	public TimeMaker(int year, int yearDay, int daySeconds) {
		init(year, yearDay, daySeconds);
	}
	
	/**
	 * The milliseconds are read in the device's default time zone, so yearDay and daySeconds
	 * describe local wall-clock time; for example, 01:02:05 local becomes daySeconds 3725.
	 */
	public TimeMaker(long timeInMills){
		Time time = new Time();
		time.set(timeInMills);
		int year = time.year;
		int yearDay = time.yearDay;
		int daySeconds = time.hour*3600 + time.minute*60 + time.second;
		init(year,yearDay,daySeconds);
	}
	
	private void init(int year,int yearDay,int daySeconds){
		mYear = year;
		mYearDay = yearDay;
		mDaySeconds = daySeconds;
		
		// Gregorian leap rule: divisible by 4, except centuries unless divisible by 400, so 2000
		// and 2024 take this branch and 1900 does not.
		if(year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
			// Each bound is the 0-based day of year of that month's last day, and monthDay
			// subtracts the lengths of the earlier months. In a leap year, yearDay 60 passes 59,
			// stops at 90 and gives 60 - 31 - 29 + 1 = 1, which is March 1.
			if(yearDay <= 30) {
				mMonth = 1;
				mMonthDay = yearDay + 1;
			} else if(yearDay <= 59) {
				mMonth = 2;
				mMonthDay = yearDay - 31 + 1;
			} else if(yearDay <= 90) {
				mMonth = 3;
				mMonthDay = yearDay - 31 - 29 + 1;
			} else if(yearDay <= 120) {
				mMonth = 4;
				mMonthDay = yearDay - 31 - 29 - 31 + 1;
			} else if(yearDay <= 151) {
				mMonth = 5;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 + 1;
			} else if(yearDay <= 181) {
				mMonth = 6;
				mMonthDay = yearDay - 31 - 29 -31 - 30 - 31 + 1;
			} else if(yearDay <= 212) {
				mMonth = 7;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 + 1;
			} else if(yearDay <= 243) {
				mMonth = 8;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 - 31 + 1;
			} else if(yearDay <= 273) {
				mMonth = 9;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 - 31 - 31 + 1;
			} else if(yearDay <= 304) {
				mMonth = 10;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 - 31 - 31 - 30 + 1; 
			} else if(yearDay <= 334) {
				mMonth = 11;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 - 31 - 31 - 30 - 31 + 1;
			} else if(yearDay <= 365) {
				mMonth = 12;
				mMonthDay = yearDay - 31 - 29 - 31 - 30 - 31 - 30 - 31 - 31 - 30 - 31 - 30 + 1;
			} else if(yearDay > 365){
				mMonth = 12;
				mMonthDay = 31;
			}
		} else {
			// Same table with a 28-day February, so every bound from February on is one lower;
			// yearDay 59 here gives 59 - 31 - 28 + 1 = 1, which is March 1.
			if(yearDay <= 30){
				mMonth = 1;
				mMonthDay = yearDay + 1;
			} else if(yearDay <= 58) {
				mMonth = 2;
				mMonthDay = yearDay - 31 + 1;
			} else if(yearDay <= 89) {
				mMonth = 3;
				mMonthDay = yearDay - 31 - 28 + 1;
			} else if(yearDay <= 119) {
				mMonth = 4;
				mMonthDay = yearDay - 31 - 28 - 31 + 1;
			} else if(yearDay <= 150) {
				mMonth = 5;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 + 1;
			} else if(yearDay <= 180) {
				mMonth = 6;
				mMonthDay = yearDay - 31 - 28 -31 - 30 - 31 + 1;
			} else if(yearDay <= 211) {
				mMonth = 7;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 + 1;
			} else if(yearDay <= 242) {
				mMonth = 8;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 - 31 + 1;
			} else if(yearDay <= 272) {
				mMonth = 9;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 - 31 - 31 + 1;
			} else if(yearDay <= 303) {
				mMonth = 10;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 - 31 - 31 - 30 + 1; 
			} else if(yearDay <= 333) {
				mMonth = 11;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 - 31 - 31 - 30 - 31 + 1;
			} else if(yearDay <= 364) {
				mMonth = 12;
				mMonthDay = yearDay - 31 - 28 - 31 - 30 - 31 - 30 - 31 - 31 - 30 - 31 - 30 + 1;
			} else if(yearDay > 364){
				mMonth = 12;
				mMonthDay = 31;
			}
		}

		boolean hasHour = false;
		boolean hasMinute = false;
		// A full day or more is clamped to 23:59:59.
		if(daySeconds >= 86400) {
			mHour = 23;
			mMinute = 59;
			mSecond = 59;
		} else {
			// The first hour whose last second reaches daySeconds wins, and hasHour and hasMinute
			// stop later iterations, whose conditions stay true, from overwriting it. For 3725 the
			// hour is 1 (3725 <= 7199), the remainder 125 gives minute 2 (125 <= 179), and the
			// second is 5.
			for(int h=0;h<=23;h++) {
				if(daySeconds <= h*3600+3600-1 && !hasHour) {
					mHour = h;
					hasHour = true;
					for(int m=0;m<=59;m++) {
						if((daySeconds - h*3600) <= m*60+60-1 && !hasMinute){
							mMinute = m;
							hasMinute = true;
							mSecond = daySeconds - h * 3600 - m * 60; 
						}
					}
				}
			}
		}
		// Time.set takes a 0-based month, hence mMonth - 1. normalize fills in weekDay, which
		// counts 0 for Sunday, so adding 1 gives the 1-to-7 scale that getDayName expects.
		mTime.set(mSecond,mMinute,mHour,mMonthDay,mMonth-1,mYear);
		mTime.normalize(false);
		mWeekDay = mTime.weekDay + 1;
	}
	
	public Time getTime(){
		return mTime;
	}
	
	/**
	 * Same hour, minute and second split as init, returned as {hours, minutes, seconds}; 3725
	 * gives {1, 2, 5}, and 86400 or more gives {23, 59, 59}.
	 */
	public static int[] secondsToHoursMinutesSeconds(int daySeconds){
		boolean hasHour = false;
		boolean hasMinute = false;
		int rhours = 0;
		int rminutes = 0;
		int rseconds = 0;
		if(daySeconds >= 86400) {
			rhours = 23;
			rminutes = 59;
			rseconds = 59;
		} else {
			for(int h=0;h<=23;h++) {
				if(daySeconds <= h*3600+3600-1 && !hasHour) {
					rhours = h;
					hasHour = true;
					for(int m=0;m<=59;m++) {
						if((daySeconds - h*3600) <= m*60+60-1 && !hasMinute){
							rminutes = m;
							hasMinute = true;
							rseconds = daySeconds - h * 3600 - m * 60; 
						}
					}
				}
			}
		}
		return new int[] {rhours,rminutes,rseconds};
	}
	
	/**
	 * Splits seconds within an hour into {minutes, seconds}; 125 gives {2, 5}, and 3600 or more
	 * clamps to {59, 59}.
	 */
	public static int[] secondsToMinutesSeconds(int secondsOfHour){
		boolean hasMinute = false;
		int rminutes = 0;
		int rseconds = 0;
		if(secondsOfHour >= 3600) {
			rminutes = 59;
			rseconds = 59;
		} else {
			for(int m=0;m<=59;m++) {
				if(secondsOfHour <= m*60+60-1 && !hasMinute){
					rminutes = m;
					hasMinute = true;
					rseconds = secondsOfHour - m * 60; 
				}
			}
		}
		return new int[] {rminutes,rseconds};
	}
	
	/**
	 * Uses init's 0-based day-of-year bounds but returns a 0-based month. yearDay 59 returns 1
	 * (February) in 2024 and 2 (March) in 2023, and any yearDay past the year's end returns 11.
	 */
	public static int monthFromYearYearDay(int year,int yearDay){
		int month = 0;
		if(year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
			if(yearDay <= 30) {
				month = 1;
			} else if(yearDay <= 59) {
				month = 2;
			} else if(yearDay <= 90) {
				month = 3;
			} else if(yearDay <= 120) {
				month = 4;
			} else if(yearDay <= 151) {
				month = 5;
			} else if(yearDay <= 181) {
				month = 6;
			} else if(yearDay <= 212) {
				month = 7;
			} else if(yearDay <= 243) {
				month = 8;
			} else if(yearDay <= 273) {
				month = 9;
			} else if(yearDay <= 304) {
				month = 10;
			} else if(yearDay <= 334) {
				month = 11;
			} else if(yearDay <= 365) {
				month = 12;
			} else if(yearDay > 365) {
				month = 12;
			}
		} else {
			if(yearDay <= 30){
				month = 1;
			} else if(yearDay <= 58) {
				month = 2;
			} else if(yearDay <= 89) {
				month = 3;
			} else if(yearDay <= 119) {
				month = 4;
			} else if(yearDay <= 150) {
				month = 5;
			} else if(yearDay <= 180) {
				month = 6;
			} else if(yearDay <= 211) {
				month = 7;
			} else if(yearDay <= 242) {
				month = 8;
			} else if(yearDay <= 272) {
				month = 9;
			} else if(yearDay <= 303) {
				month = 10;
			} else if(yearDay <= 333) {
				month = 11;
			} else if(yearDay <= 364) {
				month = 12;
			} else if(yearDay > 364){
				month = 12;
			}
		}
		return month-1;
	}
	
	/**
	 * Unlike monthFromYearYearDay, yearDay here counts from 1, and each bound is the running day
	 * total at the end of a month. In a leap year, 60 gives {1, 29}, which is February 29, and 61
	 * gives {2, 1}. The month in the result is 0-based, and an input of 0 yields {0, 0}.
	 */
	public static int[] monthMonthDayFromYearYearDay(int year, int yearDay){
		int month = 0, monthDay = 1;
		if(year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
			if(yearDay <= 31) {
				month = 1;
				monthDay = yearDay;
			} else if(yearDay <= 60) {
				month = 2;
				monthDay = yearDay - 31;
			} else if(yearDay <= 91) {
				month = 3;
				monthDay = yearDay - 60;
			} else if(yearDay <= 121) {
				month = 4;
				monthDay = yearDay - 91;
			} else if(yearDay <= 152) {
				month = 5;
				monthDay = yearDay - 121;
			} else if(yearDay <= 182) {
				month = 6;
				monthDay = yearDay - 152;
			} else if(yearDay <= 213) {
				month = 7;
				monthDay = yearDay - 182;
			} else if(yearDay <= 244) {
				month = 8;
				monthDay = yearDay - 213;
			} else if(yearDay <= 274) {
				month = 9;
				monthDay = yearDay - 244;
			} else if(yearDay <= 305) {
				month = 10;
				monthDay = yearDay - 274;
			} else if(yearDay <= 335) {
				month = 11;
				monthDay = yearDay - 305;
			} else if(yearDay <= 366) {
				month = 12;
				monthDay = yearDay - 335;
			} else if(yearDay > 366){
				month = 12;
				monthDay = 31;
			}
		} else {
			if(yearDay <= 31){
				month = 1;
				monthDay = yearDay;
			} else if(yearDay <= 59) {
				month = 2;
				monthDay = yearDay - 31;
			} else if(yearDay <= 90) {
				month = 3;
				monthDay = yearDay - 59;
			} else if(yearDay <= 120) {
				month = 4;
				monthDay = yearDay - 90;
			} else if(yearDay <= 151) {
				month = 5;
				monthDay = yearDay - 120;
			} else if(yearDay <= 181) {
				month = 6;
				monthDay = yearDay - 151;
			} else if(yearDay <= 212) {
				month = 7;
				monthDay = yearDay - 181;
			} else if(yearDay <= 243) {
				month = 8;
				monthDay = yearDay - 212;
			} else if(yearDay <= 273) {
				month = 9;
				monthDay = yearDay - 243;
			} else if(yearDay <= 304) {
				month = 10;
				monthDay = yearDay - 273;
			} else if(yearDay <= 334) {
				month = 11;
				monthDay = yearDay - 304;
			} else if(yearDay <= 365) {
				month = 12;
				monthDay = yearDay - 334;
			} else if(yearDay > 365){
				month = 12;
				monthDay = 31;
			}
		}
		return new int[] {month-1,monthDay};
	}
	
	/**
	 * Builds HH:mm:ss from the stored fields, padding any value of 9 or less with a leading zero,
	 * so 9:05:30 becomes "09:05:30".
	 */
	public String getTimeString24h(){
		String timeString = "";
		if(mHour <= 9){
			timeString += "0" + mHour;
		} else {
			timeString += "" + mHour;
		}
		if(mMinute <= 9){
			timeString += ":0" + mMinute;
		} else {
			timeString += ":" + mMinute;
		}
		if(mSecond <= 9){
			timeString += ":0" + mSecond;
		} else {
			timeString += ":" + mSecond;
		}
		return timeString;
	}
	
	public String getTimeStringHourMin(){
		String timeString = "";
		if(mHour <= 9){
			timeString += "0" + mHour;
		} else {
			timeString += "" + mHour;
		}
		if(mMinute <= 9){
			timeString += ":0" + mMinute;
		} else {
			timeString += ":" + mMinute;
		}
		return timeString;
	}
	
	public String getTimeStringMinSec(){
		String timeString = "";
		if(mMinute <= 9){
			timeString += "0" + mMinute;
		} else {
			timeString += "" + mMinute;
		}
		if(mSecond <= 9){
			timeString += ":0" + mSecond;
		} else {
			timeString += ":" + mSecond;
		}
		return timeString;
	}
	
	/**
	 * Truncates a duration in milliseconds to whole hours, minutes and seconds and leaves out
	 * leading zero units. 3725500 gives "1 h 2 m 5 s", 65000 gives "1 m 5 s", and anything under a
	 * second gives "0 s".
	 */
	public static String msToHMS(long duration){
		int hours = 0, min = 0, sec = 0;
		if(duration >= (1000*3600)){
			hours = (int)(duration/(1000*3600));
		}
		// The multiplication by 1000L is done in long, so the subtraction stays in long
		// arithmetic.
		duration = duration - hours*3600*1000L;
		if(duration >= (1000*60)){
			min = (int)(duration/(1000*60));
		}
		duration = duration - min*60*1000;
		if(duration >= (1000)){
			sec = (int)(duration/(1000));
		}
		String timeString = "";
		if(hours > 0){
			timeString += hours + " h ";
			timeString += min + " m ";
			timeString += sec + " s";
		} else if(min > 0) {
			timeString += min + " m ";
			timeString += sec + " s";
		} else {
			timeString += sec + " s";
		}
		return timeString;
	}
	
	/**
	 * Same truncation as msToHMS, but the units are joined with colons and not padded, so 3725500
	 * gives "1:2:5" and 65000 gives "1:5".
	 */
	public static String msToReadable(long duration){
		int hours = 0, min = 0, sec = 0;
		if(duration >= (1000*3600)){
			hours = (int)(duration/(1000*3600));
		}
		duration = duration - hours*3600*1000L;
		if(duration >= (1000*60)){
			min = (int)(duration/(1000*60));
		}
		duration = duration - min*60*1000;
		if(duration >= (1000)){
			sec = (int)(duration/(1000));
		}
		String timeString = "";
		if(hours > 0){
			timeString += hours + ":";
			timeString += min + ":";
			timeString += sec;
		} else if(min > 0) {
			timeString += min + ":";
			timeString += sec;
		} else {
			timeString += sec;
		}
		return timeString;
	}
	
	/**
	 * Maps mWeekDay, with 1 for Sunday as set by init, to an English day name. Any other value,
	 * including the 0 left by the no-argument constructor, gives "none".
	 */
	public String getDayName(){
		String name = "none";
		if(mWeekDay == 1)
			name = "Sunday";
		else if(mWeekDay == 2)
			name = "Monday";
		else if(mWeekDay == 3)
			name = "Tuesday";
		else if(mWeekDay == 4)
			name = "Wednesday";
		else if(mWeekDay == 5)
			name = "Thursday";
		else if(mWeekDay == 6)
			name = "Friday";
		else if(mWeekDay == 7)
			name = "Saturday";
		else
			name = "none";
		return name;
	}
	
	/**
	 * Two-digit hour, so 7 becomes "07"; the minute and second getters below pad the same way.
	 */
	public String getHourString(){
		String hour = "";
		if(mHour <= 9)
			hour = "0" + mHour;
		else
			hour = "" + mHour;
		return hour;
	}
	
	public String getMinuteString(){
		String minute = "";
		if(mMinute <= 9)
			minute = "0" + mMinute;
		else
			minute = "" + mMinute;
		return minute;
	}
	
	public String getSecondString(){
		String second = "";
		if(mSecond <= 9)
			second = "0" + mSecond;
		else
			second = "" + mSecond;
		return second;
	}
	
	/**
	 * Whole days are split off first and shown only when there is at least one. 90061 gives rdays
	 * 1 and a remainder of 3661, so the result is "1d 01:01:01", while 3661 alone gives
	 * "01:01:01".
	 */
	public static String secondsToReadable(int seconds){
		String timeString = "";
		int rdays = seconds/86400;
		int tmp = seconds - rdays*3600*24;
		int rhours = tmp/3600;
		tmp = tmp - rhours*3600;
		int rminutes = tmp/60;
		int rseconds = tmp - rminutes*60;
		
		if(rhours <= 9){
			timeString += "0" + rhours;
		} else {
			timeString += "" + rhours;
		}
		if(rminutes <= 9){
			timeString += ":0" + rminutes;
		} else {
			timeString += ":" + rminutes;
		}
		if(rseconds <= 9){
			timeString += ":0" + rseconds;
		} else {
			timeString += ":" + rseconds;
		}
		if(rdays >= 1){
			timeString = rdays + "d " + timeString;
		}
		return timeString;
	}
	
	/**
	 * Rounds to the nearest minute before splitting. 5430000 ms is 90.5 minutes, which rounds to
	 * 91 and yields 1, the hours_short text, 31 and the minutes_short text. Exactly 60 minutes
	 * stays in the minutes-only branch.
	 */
	public static String msToHoursMinutesReadable(Context context, long ms){
		String readable;
		int mins = Math.round(ms/(1000*60.0f));
		if(mins > 60){
			int hours = mins/60;
			int minsLeft = mins - hours*60;
			readable = Integer.toString(hours) + context.getResources().getString(R.string.hours_short) + Integer.toString(minsLeft) + context.getResources().getString(R.string.minutes_short); 
		} else {
			readable = Integer.toString(mins) + context.getResources().getString(R.string.minutes_short);
		}
		return readable;
	}
	
	/**
	 * The 24L makes the product long, since an int product of days and 86400000 overflows past 24
	 * days. The Time uses the default time zone, so its fields show that zone's wall clock at UTC
	 * midnight of that day, which may fall on the previous evening.
	 */
	public static Time daySince1970ToTime(int daySince1970){
		long inMills = daySince1970 * 24L*3600L*1000L;
		Time time = new Time();
		time.set(inMills);
		return time;
	}
	
	/**
	 * Gives fractional days since the epoch by dividing toMillis by the milliseconds in a day, so
	 * noon UTC on January 2, 1970 gives 1.5.
	 */
	public double getDayNumberSince1970(){
		return (mTime.toMillis(false)/(86400*1000.0d));  
	}
	
	/**
	 * Adds monthDay / 30.5 as a fraction to the count of whole 0-based months. March 15, 2024
	 * gives 54 * 12 + 2 + 15 / 30.5, about 650.49.
	 */
	public double getMonthNumberSince1970(){
		double monthNumber = (mTime.year - 1970) * 12 + mTime.month;
		monthNumber = monthNumber + mTime.monthDay/30.5; 
		return monthNumber;
	}
	
	/**
	 * The cast keeps the division fractional, so yearDay 73 of 2024 gives 54 + 73 / 365 = 54.2.
	 */
	public double getYearNumberSince1970(){
		double yearNumber = mTime.year - 1970;
		yearNumber = yearNumber + (double)mTime.yearDay/365;
		return yearNumber;
	}
	
	/**
	 * month is a 0-based Calendar month, and length is a Calendar style such as SHORT or LONG.
	 */
	public static String getMonthDescr(int month, int length){
		// getInstance starts from today. DATE is set to 1 so that a current day such as the 31st
		// cannot push a shorter month into the next one when the fields are resolved.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, 1);
		String name = cal.getDisplayName(Calendar.MONTH, length, Locale.getDefault());
		// Capitalizes the first letter, since some locales return month names in lower case.
		name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return name;
	}
	
	
}
