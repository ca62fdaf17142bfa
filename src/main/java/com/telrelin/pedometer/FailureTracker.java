/*
 * Tracks periods in which sensor sampling fails, using static fields that every instance shares. A
 * caller reports each sample's outcome through registerFailure or registerSuccess. The first
 * failure after a success opens a period by stamping the begin time and clearing the stop time,
 * and the next success closes it and adds its length to the totals. A Time whose year is below
 * 2013 counts as unset, which gives three states: never used, period open and period closed.
 * getFailureReport and reportSamplingFailures read the totals afterwards; the latter logs
 * milestones to Crittercism and grades severity as a return code.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;

import com.crittercism.app.Crittercism;

public class FailureTracker {

	private static final String TAG = "FailureTracker";

	/**
	 * Raised when a period starts or ends, so the state differs from what was loaded; only the
	 * constructors reset it to false.
	 */
	public static boolean mSaveNeeded;
	/**
	 * Screen state sampled when the current period began; it decides whether the period's length
	 * also counts toward mScreenOffFailureTime.
	 */
	public static boolean mScrOnAtFailureStart;
	private static Context mContext;
	/**
	 * A year below 2013 on either Time marks it unset; while a period is open, the stop time is
	 * held at epoch 0.
	 */
	public static Time mFailuresBegan;
	public static Time mFailuresStopped;
	/**
	 * This and mTotalFailureTime both receive every closed period's length in milliseconds, but
	 * only this one is zeroed by reportSamplingFailures once it reaches 6 hours.
	 */
	public static long mAccumulatedFailureTime;
	public static long mTotalFailureTime;
	public static long mScreenOffFailureTime;
	public static int mNumberOfFailurePeriods;
	public static int mNumberOfLongFailures;
	public static boolean mNewFailureReport;

	/**
	 * The fields are static, so each constructor resets the state that any earlier instance sees.
	 * A new Time starts at 1970, so both stamps begin unset.
	 */
	public FailureTracker(Context context) {
		mContext = context;

		mFailuresBegan = new Time();
		mFailuresStopped = new Time();
		mAccumulatedFailureTime = 0;	
		mTotalFailureTime = 0;
		mScreenOffFailureTime = 0;
		mNumberOfFailurePeriods = 0;
		mNumberOfLongFailures = 0;
		mScrOnAtFailureStart = false;
		mNewFailureReport = false;
		mSaveNeeded = false;
	}

	/**
	 * Restores saved state; the given Time objects are kept rather than copied, so later setToNow
	 * and set calls change the caller's objects too.
	 */
	public FailureTracker(Time failuresBegan, Time failuresStopped, long accFailTime, long totFailTime, 
			long scroffFailTime, int numberOfFailurePeriods, int numberOfLongFailures,
			boolean scrOnAtFailStart, boolean newFailRep, Context context) {

		mContext = context;
		mFailuresBegan = failuresBegan;
		Time t1 = new Time();
		t1.set(mFailuresBegan);
		mFailuresStopped = failuresStopped;
		Time t2 = new Time();
		t2.set(mFailuresBegan);
		mAccumulatedFailureTime = accFailTime;
		mTotalFailureTime = totFailTime;
		mScreenOffFailureTime = scroffFailTime;
		mNumberOfFailurePeriods = numberOfFailurePeriods;
		mNumberOfLongFailures = numberOfLongFailures;
		mScrOnAtFailureStart = scrOnAtFailStart;
		mNewFailureReport = newFailRep;
		mSaveNeeded = false;
	}

	public void registerFailure() {
		// if 'year' number is below 2013 it has never been used, 
		// set it to the current time and save it
		if (mFailuresBegan.year < 2013) {
			mSaveNeeded = true;
			mScrOnAtFailureStart = false;
			try {
				// If the power service lookup throws, the period is treated as screen-off and its
				// length goes to the screen-off total.
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mScrOnAtFailureStart = pm.isScreenOn();
			} catch (Exception e) {
				Log.e(TAG, "" + e);
				mScrOnAtFailureStart = false;
			}
			mFailuresBegan.setToNow();			
			// A success seen before any failure set 'stopped'; the new period is ongoing.
			mFailuresStopped.set(0);
			mNumberOfFailurePeriods += 1;
		} 
		// Else if 'year' number has been set to a valid time,
		// and 'stopped' is not, it means that the failure has continued
		// since the start time. In such case only set the reporting flag
		else if (mFailuresBegan.year >= 2013 && mFailuresStopped.year < 2013) {
			// The period is still open: once it has lasted 20 s (for example begun at 12:00:00 and
			// now 12:00:25), the next getFailureReport call returns a string.
			Time t = new Time();
			t.setToNow();
			if (t.toMillis(false) - mFailuresBegan.toMillis(false) 
					>=20000) {
				mNewFailureReport = true;				
			}
		}
		// Else If 'began' and 'stopped' both have valid times
		// it means that this is a new failure, same procedure
		// as in the very first case.
		else if (mFailuresBegan.year >= 2013 && mFailuresStopped.year >= 2013) {
			mSaveNeeded = true;
			try {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mScrOnAtFailureStart = pm.isScreenOn();
			} catch (Exception e) {
				Log.e(TAG, "" + e);
				mScrOnAtFailureStart = false;
			}
			mFailuresBegan.setToNow();			
			// Setting the stop time to epoch 0 puts the tracker back in the open-period state, so
			// later failures only check the 20 s report threshold.
			mFailuresStopped.set(0);
			mNumberOfFailurePeriods += 1;
		}
	}

	public void registerSuccess() {		
		// With no period ever begun, a success only stamps the stop time; the begin year stays
		// unset, so the next failure still takes the first branch.
		if (mFailuresBegan.year < 2013) {
			mFailuresStopped.setToNow();
		}
		else if (mFailuresBegan.year >= 2013 && mFailuresStopped.year < 2013) {
			// A failure just stopped, adjust 'stopped' time to now.
			// Add the failure time to the totals.
			mSaveNeeded = true;
			mFailuresStopped.setToNow();
			// Example: begun at 10:00:00 and stopped at 10:01:30 adds 90000 ms to both totals,
			// also to the screen-off total if the screen was off at the start, and counts one long
			// failure since 90000 ≥ 60000.
			mAccumulatedFailureTime = mAccumulatedFailureTime + mFailuresStopped.toMillis(false)
					- mFailuresBegan.toMillis(false);
			mTotalFailureTime = mTotalFailureTime + mFailuresStopped.toMillis(false)
					- mFailuresBegan.toMillis(false);
			if (!mScrOnAtFailureStart) { 
				mScreenOffFailureTime = mScreenOffFailureTime + mFailuresStopped.toMillis(false)
						- mFailuresBegan.toMillis(false);
			}
			// Was this a long failure?
			if (mFailuresStopped.toMillis(false)- mFailuresBegan.toMillis(false) 
					>=60000) {
				mNumberOfLongFailures += 1;	
			}
		}
		else if (mFailuresBegan.year >= 2013 && mFailuresStopped.year >= 2013) {
			// Nothing to do here really
		}
	}

	/**
	 * Length in ms of the current or last period: now minus begin while open, stop minus begin
	 * once closed, and 0 if nothing has begun.
	 */
	public long getFailureDuration() {
		long duration = 0;
		if (mFailuresBegan.year >= 2013 && mFailuresStopped.year < 2013) {
			Time t = new Time();
			t.setToNow();
			duration = t.toMillis(false) - mFailuresBegan.toMillis(false);
		}
		else if (mFailuresBegan.year >= 2013 && mFailuresStopped.year >= 2013) {
			duration = mFailuresStopped.toMillis(false) - mFailuresBegan.toMillis(false);
		}
		return duration;
	}

	/**
	 * Returns a summary once for each raise of mNewFailureReport and lowers the flag, so repeated
	 * calls between failures get null. Millisecond totals print as seconds, e.g. 45000 shows as
	 * 45.0s.
	 */
	public String getFailureReport() {
		String reportString = null;
		if (mNewFailureReport) {
			mNewFailureReport = false;
			Time t = new Time();
			t.setToNow();
			reportString = "The sampler has failed, today: " 
					+ (float) mAccumulatedFailureTime/1000 +"s"
					+", tot: "
					+ (float) mTotalFailureTime/1000 + "s"
					+ " scr off: " + (float) mScreenOffFailureTime/1000 + "s";			
		} else {
			mNewFailureReport = false;
			reportString = null;
		}
		return reportString;
	}	

	/**
	 * Logs each long-failure milestone once by bumping the counter past its threshold after
	 * logging, so each threshold sits one higher per earlier bump: real long failures 1, 5, 10,
	 * 20, 50 and 100 reach counts 1, 6, 12, 23, 54 and 105. Example: the first long failure makes
	 * the count 1, which is logged and becomes 2; four more bring it to 6, which is logged and
	 * becomes 7.
	 */
	public int reportSamplingFailures() {
		int returnCode = 0;

		if (FailureTracker.mNumberOfLongFailures == 1) {
			FailureTracker.mNumberOfLongFailures += 1;
			// Throwing and catching at once only hands a fresh exception to
			// Crittercism.logHandledException; nothing leaves the method.
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 1 time today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		if (FailureTracker.mNumberOfLongFailures == 6) {
			FailureTracker.mNumberOfLongFailures += 1;
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 5 times today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		if (FailureTracker.mNumberOfLongFailures == 12) {
			FailureTracker.mNumberOfLongFailures += 1;
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 10 times today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		if (FailureTracker.mNumberOfLongFailures == 23) {
			FailureTracker.mNumberOfLongFailures += 1;
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 20 times today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		if (FailureTracker.mNumberOfLongFailures == 54) {
			FailureTracker.mNumberOfLongFailures += 1;
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 50 times today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		if (FailureTracker.mNumberOfLongFailures == 105) {
			FailureTracker.mNumberOfLongFailures += 1;
			try { 
				throw new Exception("The sensor sampling has failed for >1 min 100 times today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		// Later checks overwrite earlier ones, so the code is the highest level reached, from 1 to
		// 6, or 0 when there has been no long failure.
		if (FailureTracker.mNumberOfLongFailures >= 1)
			returnCode = 1;
		if (FailureTracker.mNumberOfLongFailures >= 6)
			returnCode = 2;
		if (FailureTracker.mNumberOfLongFailures >= 12)
			returnCode = 3;
		if (FailureTracker.mNumberOfLongFailures >= 23)
			returnCode = 4;
		if (FailureTracker.mNumberOfLongFailures >= 54)
			returnCode = 5;
		if (FailureTracker.mNumberOfLongFailures >= 105)
			returnCode = 6;

		// 6 hours is 21600 s. Reaching it overrides the level with 10 and zeroes the accumulated
		// time, so this fires once per 6 hours gathered; mTotalFailureTime is left alone.
		if (FailureTracker.mAccumulatedFailureTime / 1000 >= 60*60*6) {
			FailureTracker.mAccumulatedFailureTime = 0;
			returnCode = 10;
			try { 
				throw new Exception("The sensor sampler has failed for a total of more than 6 hours today"); 
			} catch (Exception exceptionSensorSampler) {
				Crittercism.logHandledException(exceptionSensorSampler);
			}
		}
		return returnCode;
	}
}
