package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

/*
 * Can be used to check the state of the midnight bug.
 * The purpose is to detect & diagnose the conditions
 * corresponding to the bug.
 */

public class MidnightBugDoctor {

    private static final String TAG="MidnightBugDoctor";
    /**
     * Indicates that a failure has been diagnosed.
     * No report has been sent out yet.
     */
    public static final int FAILURE_DIAGNOSED = 1;
	/**
	 * Indicates that no failure has been diagnosed.
	 */
    public static final int NO_FAILURE_DIAGNOSED = 0;
	/**
	 * Indicates that a failure has been diagnosed and reported.
	 */
    public static final int FAILURE_ALREADY_REPORTED = 2;
    /**
     * Indicates that diagnosis was tried too late.
     * If diagnoseBug is called after 01:20, or in a minute past 20,
     * it can't be detected if there is something wrong.
     */
    public static final int TOO_LATE = 3;
    /**
     * Do not allow more than this per minute.
     */
    private static final int MAX_STEPS_PER_MINUTE = 250;
    /**
     * The first minute of the day that the diagnosis takes place.
     */
    private static final int FIRST_BUG_CHECK_MINUTE = 1;
    /**
     * The second minute of the day that the diagnosis takes place.
     */
    private static final int SECOND_BUG_CHECK_MINUTE = 5;
    /**
     * The third minute of the day that the diagnosis takes place.
     */
	private static final int THIRD_BUG_CHECK_MINUTE = 20;
    /**
     * The amount of yesterday steps, stored if a failure has been detected.
     */
	private int mYesterdaySteps;
	/**
	 * Context
	 */
	private Context mContext;

	/**
	 * First test performed and done
	 */
	boolean mFirstTestDone;
	/**
	 * Bug detected in first test
	 */
	boolean mBugDetected1;
	/**
	 * Second test performed and done
	 */
	boolean mSecondTestDone;
	/**
	 * Bug detected in second test
	 */
	boolean mBugDetected2;
	/**
	 * Third test performed and done
	 */
	boolean mThirdTestDone;
	/**
	 * Bug detected in third test
	 */
	boolean mBugDetected3;
	/**
	 * Failure reported
	 */
	boolean mFailureReported;


	/**
	 * Creates a MidnightBugDoctor object.
	 * @param context Context
	 */
	public MidnightBugDoctor(Context context) {
        mContext=context;
	}

	
	/**
	 * Save instance state for later use.
	 */
    public void saveState() {
		// All keys share the default preferences with the rest of the app, hence the "midnight"
		// prefix.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("midnightSteps", mYesterdaySteps);
    	editor.putBoolean("midnightFirstTestDone", mFirstTestDone);
    	editor.putBoolean("midnightBugDetected1", mBugDetected1);
    	editor.putBoolean("midnightSecondTestDone", mSecondTestDone);
    	editor.putBoolean("midnightBugDetected2", mBugDetected2);
    	editor.putBoolean("midnightThirdTestDone", mThirdTestDone);
    	editor.putBoolean("midnightBugDetected3", mBugDetected3);
    	editor.putBoolean("midnightFailureReported", mFailureReported);
    	editor.commit();
    }

    /**
     * Restore instance state to current values.
     */
    public void restoreState() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With nothing stored, no test counts as done and nothing as detected.
		mYesterdaySteps = preferences.getInt("midnightSteps", 0);
    	mFirstTestDone = preferences.getBoolean("midnightFirstTestDone", false);
    	mBugDetected1 = preferences.getBoolean("midnightBugDetected1", false);
    	mSecondTestDone = preferences.getBoolean("midnightSecondTestDone", false);
    	mBugDetected2 = preferences.getBoolean("midnightBugDetected2", false);
    	mThirdTestDone = preferences.getBoolean("midnightThirdTestDone", false);
    	mBugDetected3 = preferences.getBoolean("midnightBugDetected3", false);
    	mFailureReported = preferences.getBoolean("midnightFailureReported", false);
    }

    /**
     * Detects and diagnoses the conditions corresponding to the midnight bug.
     * It shall be called around 00:00, to see if there is a failure
     * in the sequence of steps.
	 * @param currentTime The current time
	 * @param allSteps Number of steps for the last 24 hours, might be somewhat faulty
	 * @return The state of detection.
	 */
    @SuppressWarnings("deprecation")
        public int diagnoseBug(Time currentTime, int allSteps) {
                // Every path below overwrites this before returning.
                int state=FAILURE_DIAGNOSED;
                
                /* Can't do anything
                 * if it's been too long.
                 */
                if (currentTime.hour>FIRST_BUG_CHECK_MINUTE) {
                	return TOO_LATE;
                }
                // The minute is checked in any hour: 00:21 and 01:21 both return TOO_LATE, while
                // 01:10 passes on and matches no test.
                if (currentTime.minute>THIRD_BUG_CHECK_MINUTE) {
                	return TOO_LATE;
                }
                /*
                 * Disregards seconds, except for the first minute.
                 */
                if (currentTime.hour==0 && currentTime.minute < FIRST_BUG_CHECK_MINUTE && currentTime.second > 0) {
                	// Window 00:00:01 to 00:00:59. A first-minute call starts a new day's
                	// diagnosis by clearing the later results and the reported flag.
                	mSecondTestDone=false;
                	mBugDetected2=false;
                	mThirdTestDone=false;
                	mBugDetected3=false;
                	mFailureReported=false;
                	// More than 250 steps in the first minute cannot be new steps, so the count
                	// likely still holds yesterday's total, which is kept for later tests.
                	if (allSteps > MAX_STEPS_PER_MINUTE) {
                		mBugDetected1=true;
                		mYesterdaySteps=allSteps;
                	}
                	else {
                		mBugDetected1=false;
                	}
                	mFirstTestDone=true;
                }
                else if(currentTime.hour==0 && currentTime.minute > FIRST_BUG_CHECK_MINUTE && currentTime.minute < SECOND_BUG_CHECK_MINUTE) {


                	// Comparisons are strict, so minutes 1, 5 and 20 run no test and only report
                	// the current state.
                	if (mFirstTestDone && mBugDetected1) {
                		// A count below yesterday's total and within 5 * 250 = 1250 steps means it
                		// was reset correctly.
                		if (allSteps < mYesterdaySteps && allSteps <= SECOND_BUG_CHECK_MINUTE * MAX_STEPS_PER_MINUTE) {
                			mBugDetected2=false;
                		}
                		else {
                			mBugDetected2=true;
                		}
                	}
                	else {
                		// Without a first-test result, more than 1250 steps by minutes 2 to 4
                		// counts as the bug, and the count is kept for the third test.
                		if (allSteps > SECOND_BUG_CHECK_MINUTE * MAX_STEPS_PER_MINUTE) {
                			mBugDetected2=true;
                			mYesterdaySteps=allSteps;
                		}
                	}
                	mSecondTestDone=true;
                }
                else if(currentTime.hour==0 && currentTime.minute > SECOND_BUG_CHECK_MINUTE && currentTime.minute < THIRD_BUG_CHECK_MINUTE) {
                	// && binds tighter than ||: runs if the second test found the bug, or if only
                	// the first test ran and found it.
                	if (mSecondTestDone && mBugDetected2 || !mSecondTestDone && mFirstTestDone && mBugDetected1) {
                		// The step count not having dropped below yesterday's count indicates the bug
                		if (allSteps >= mYesterdaySteps) {
                			mBugDetected3=true;
                		}
                		else {
                			mBugDetected3=false;
                		}
                	}
                	mThirdTestDone=true;

                }

                // FAILURE_DIAGNOSED is returned once; later calls return FAILURE_ALREADY_REPORTED
                // until a first-minute call clears the flag.
                if (mBugDetected3 && ! mFailureReported) {
                	mFailureReported = true;
                    state=FAILURE_DIAGNOSED;
                }
                else if (mFailureReported) {
                	state = FAILURE_ALREADY_REPORTED;
                }
                else {
                	state = NO_FAILURE_DIAGNOSED;
                }

                return state;
        }
}
