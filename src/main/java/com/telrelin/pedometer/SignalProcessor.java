/*
 * Turns raw accelerometer samples into step counts and activity states, and reports them through a
 * Handler as messages told apart by arg1. processSample takes the magnitude of each sample and
 * screens out dog barks and zero samples. Over the first eight samples after each start, it
 * decides whether the device really moved or should be ordered back to sleep. update then fills in
 * missed samples on a 50 ms grid and runs two low-pass stages in series, and stepDetector finds
 * peaks to drive the walking state machine and the step counters. init must run before start;
 * processSample only works between start and pause or stop, and stop saves the timestamps and
 * counters to "processorPreferences".
 */
package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

/**
 * A single-constant enum, so INSTANCE holds one set of state that every init, start, pause and
 * stop cycle shares.
 */
public enum SignalProcessor {
	INSTANCE;
	private final String TAG = "SignalProcessor";

	/**
	 * mState drives the walking state machine; mSleepState is set to SHALLOW_SLEEP before each
	 * sleep order, and pause checks it to decide whether to save the axis magnitudes.
	 */
	private State mState, mSleepState;
	private boolean mRunning;
	private double mSample;
	/**
	 * mTimeStamp is in nanoseconds; update divides the gap by 1000000 to get milliseconds.
	 */
	private long mSampleNumber, mTimeStamp;
	private float mUserSuppliedStrideLength; // in meters

	/**
	 * Raw x, y, z of the latest sample; pause and stop store their absolute values for the
	 * freshness checks after the next start.
	 */
	private double[] mReceivedValues = new double[3];

	// Constants
	private final double DVECTOR_WAKEUP_THRESHOLD = 0.5;
	/**
	 * Distance that isSampleDifferent requires between the stored and the new absolute axis
	 * values.
	 */
	private final double DVECTOR_WAKEUP_THRESHOLD_2 = 0.5;
	private final double MOTION_WAKEUP_THRESHOLD = 0.5;
	/**
	 * Minimum milliseconds between distance recalculations and refresh messages in stepDetector.
	 */
	private final int REFRESH_DELAY = 5000;
	/**
	 * An average above maybe2walking times this enters WALKING even when the screen is on; at
	 * sensitivity 1 that is 3.7 * 5 = 18.5.
	 */
	private final float SCREEN_ON_PENALTY = 5f;
	/* Determines for how many consecutive dog-barks the processor goes to sleep */
	private final int DOG_BARK_SLEEP_LIMIT = 10;
	/* Amount of time to sleep after missing DOG_BARK_SLEEP_LIMIT dog-barks */
	private int mFailureSleepTime;
	/**
	 * Reset to zero by init and start, so the bark limit counts per start.
	 */
	private int mNumOfBarksReceived;

	/**
	 * The three sleep lengths that getSleepDuration picks from.
	 */
	private final int LONG_SLEEP_MS = 16000;
	private final int MEDIUM_SLEEP_MS = 8000;
	private final int SHORT_SLEEP_MS = 4000;

	/**
	 * Once this many preliminary steps have been counted, the screen-on penalty no longer applies.
	 */
	private final int PREL_STEP_LIMIT = 50;

	private final int TIME_SINCE_WALKING_THRESHOLD_LONG_SLEEP = 300000,
			TIME_SINCE_MOVING_THRESHOLD_LONG_SLEEP = 40000;
	private final int TIME_SINCE_WALKING_THRESHOLD_MEDIUM_SLEEP = 90000,
			TIME_SINCE_MOVING_THRESHOLD_MEDIUM_SLEEP = 20000;
	private final int TIME_SINCE_WALKING_THRESHOLD_SHORT_SLEEP = 8000,
			TIME_SINCE_MOVING_THRESHOLD_SHORT_SLEEP = 4000;
	/**
	 * After 2 minutes without walking, NOT_WALKING falls to SHALLOW_SLEEP; within 30 s of a walk,
	 * the screen-on penalty is lifted.
	 */
	private final int EAGER_TO_SLEEP_AFTER = 120000, EAGER_TO_WALK_BEFORE = 30000;
	/**
	 * SAMPLE_DELAY is the grid spacing update interpolates on; STILL turns into SITTING 2 s after
	 * mStillSince, or when the last walk is over 20 s old.
	 */
	private final int SAMPLE_DELAY = 50, DELAY_STILL_2_SITTING = 2000,
			TIME_SINCE_WALKING_THRESHOLD_SITTING = 20000;

	/**
	 * Variance above this during the first samples counts as motion; init and the receiver set it
	 * to 2.0 / sensitivity.
	 */
	private double varianceThreshold = 2.0;

	/**
	 * Only advances in update when a gap is at least 35 ms, so a shorter gap is measured again
	 * from the older timestamp.
	 */
	private long previousTimeStamp;
	private double previousSample;
	// Low-pass biquad filter coefficients
	private final double A0 = 0.1674838, A1 = 0.3349676, A2 = 0.1674838, B1 = 0.5570310, B2 = -0.2269662;
	/**
	 * lowpassFilter runs filt1 and then filt2 on every value, so both keep their own history.
	 */
	private BiquadFilter filt1, filt2;
	private boolean mScreenOn;

	// Peak detection
	private ShiftRegister mPeakDetectorReg;
	private double peak, valley;
	// Scaled by the sensitivity preference
	private float stepThreshold, maybe2walking, walking2maybe, not2maybe, maybe2not,
			/* Threshold for jumping from STILL to NOT_WALKING */
			still2not = 0.5f,
			/**
			 * still2not and not2still keep these fixed values; only the five thresholds above are
			 * rescaled by sensitivity.
			 */
			not2still = 0.25f;

	// Peak detection, post-first peak caveat
	private boolean mFirstPeakDetected;

	/**
	 * The wake-up motion test only looks at this many samples after each start.
	 */
	private static final int MAX_SAMPLES_TO_CONSIDER = 8;

	/**
	 * Holds the last 10 peak-to-valley amplitudes, and their average drives the state machine;
	 * earlySamples collects magnitudes for the variance test and is cleared on the first sample.
	 */
	private ShiftRegister ampReg;
	private ArrayList<Double> earlySamples;

	// UI / Service updates
	private Handler mMainHandler;

	// Config changes
	private Context mContext;
	/**
	 * Tell stop which group of values to write; fetchAdditionalDataFromFlash sets the second one,
	 * and motion detection sets the first.
	 */
	private boolean mChangeInEssentialPreferences,
			mChangeInAdditionalPreferences;

	/**
	 * Daily counters run all day; MA counters cover the current walk; Prev values keep a finished
	 * walk for resumeWalk; preliminary counts build up in MAYBE_WALKING and only reach the totals
	 * on entering WALKING.
	 */
	private int mPrevMASteps, mPrevPreliminaryMASteps, mPrevMADistance,
			mMASteps, mPreliminaryMASteps, mMADistance, mDailySteps,
			mDailyDistance, mPreliminarySteps;
	private float mPrevMADistanceSum;
	/**
	 * Absolute axis values saved when sleep was ordered; the first samples after a start are
	 * compared with them.
	 */
	private double mPrevAx, mPrevAy, mPrevAz;

	private Time mStillSince = new Time(), mLastKnownWalk = new Time(),
			mLastMoving = new Time(), mSleepBroadcastTime = new Time(),
			mLastSave = new Time(), mLastRefresh = new Time(),
			mNotWalkingSince = new Time();

	private boolean mIsRegisteredReciever, motionDetected;

	/**
	 * elapsedRealtime at the first sample; step times are registered with the interpolator
	 * relative to it.
	 */
	private long firstSampleTime;

	private StepInterpolator stepInterpolator;

	/**
	 * start measures sleptMs from wentToSleepAtMs, and the interpolator uses sleptMs to estimate
	 * steps taken while asleep.
	 */
	private long wentToSleepAtMs;
	private long sleptMs;

	/**
	 * Set once real or three preliminary steps arrive; it blocks the forced sleep after 20
	 * samples.
	 */
	private boolean fullyAwake;
	private boolean freshSamplesArriving;
	private boolean mMainActivityVisible;
	private boolean differentSampleHasArrived;

	private IntentFilter mPreferenceChangedFilter = new IntentFilter(
			"com.telrelin.pedometer.PREFERENCE_CHANGED");

	/**
	 * Recomputes every sensitivity-scaled threshold when the preference broadcast arrives; for
	 * example, sensitivity "2.0" gives stepThreshold 1.15, maybe2walking 1.85 and
	 * varianceThreshold 1.0.
	 */
	private BroadcastReceiver mPreferenceChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String tempString = mPrefs.getString("sensitivity", "1.0f");
			if (tempString.equals(""))
				tempString = "1.0f";
			final float sensitivity = Float.valueOf(tempString);

			stepThreshold = 2.3f / sensitivity;
			maybe2walking = 3.7f / sensitivity;
			walking2maybe = 2.3f / sensitivity;
			not2maybe = 1.5f / sensitivity;
			maybe2not = 1.4f / sensitivity;

			varianceThreshold = 2.0 / sensitivity;

			if (mPrefs.getString("units", "metric").equals("metric")) {
				String temp = mPrefs.getString("strideLength", "75");
				// Empty values and values of four or more digits fall back to
				// the default
				if (temp.equals("") || temp.length() >= 4)
					temp = "75";
				// Convert centimeters into meters; decimals are taken, as in init
				mUserSuppliedStrideLength = 0.01f * Float.valueOf(temp);
			} else {
				// Imperial lengths are read in inches and default to 29, about 0.74 m.
				String temp = mPrefs.getString("strideLength", "29");
				// Empty values and values of four or more digits fall back to
				// the default
				if (temp.equals("") || temp.length() >= 4)
					temp = "29";
				// Convert inches into meters
				mUserSuppliedStrideLength = 0.0254f * Float.valueOf(temp);
			}

			// Writes the stride in meters back to the default preferences; commit writes
			// synchronously.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putFloat("stepLengthInMeters", mUserSuppliedStrideLength);
			editor.commit();
		}
	};

	/**
	 * getState maps each constant to a lowercase string for callers.
	 */
	private enum State {
		NOT_WALKING, MAYBE_WALKING, WALKING, STILL, SITTING, SHALLOW_SLEEP, SHALLOW_SLEEP_WAKEUP, SLEEP_SENT, RUNNING;
	}

	/**
	 * Must run before start, which uses mContext and stepInterpolator; it also registers the
	 * preference receiver and restores saved timestamps.
	 */
	public void init(Context c, Handler h, int dailySteps, int walkSteps) {

		// Keeps the application context, because this singleton lives longer than the component
		// passed in.
		mContext = c.getApplicationContext();

		mMainHandler = h;

		mDailySteps = dailySteps;
		mMASteps = walkSteps;

		mChangeInEssentialPreferences = false;
		mChangeInAdditionalPreferences = false;

		mSampleNumber = 0;

		mNumOfBarksReceived = 0;

		ampReg = new ShiftRegister(10);
		// Three slots are enough to test whether the middle value is a local peak or valley.
		mPeakDetectorReg = new ShiftRegister(3);
		filt1 = new BiquadFilter(A0, A1, A2, B1, B2);
		filt2 = new BiquadFilter(A0, A1, A2, B1, B2);

		stepInterpolator = new StepInterpolator();

		// Don't forget to unregister and register the receivers!
		c.registerReceiver(mPreferenceChangedReceiver,
				mPreferenceChangedFilter);
		mIsRegisteredReciever = true;

        mScreenOn = false;
        // If the screen state cannot be read, it is assumed off.
        try {
        	PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        	mScreenOn = powerManager.isScreenOn();
        } catch(Exception e) {
        	Log.e(TAG, "" + e);
        	mScreenOn = false;
        }
		
		
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		String tempString = mPrefs.getString("sensitivity", "1.0f");
		if (tempString.equals(""))
			tempString = "1.0f";
		final float sensitivity = Float.valueOf(tempString);

		stepThreshold = 2.3f / sensitivity;
		maybe2walking = 3.7f / sensitivity;
		walking2maybe = 2.3f / sensitivity;
		not2maybe = 1.5f / sensitivity;
		maybe2not = 1.4f / sensitivity;

		varianceThreshold = 2.0 / sensitivity;

		String units = mPrefs.getString("units", "metric");
		// An empty stride falls back to 75 whatever the units.
		String temp = mPrefs.getString("strideLength", "75");
		if (temp.equals(""))
			temp = "75";
		try {
			// As the receiver, this path accepts decimals; unlike it, it has no length limit. Units other
			// than "metric" and "imperial" leave the value unscaled.
			mUserSuppliedStrideLength = Float.valueOf(temp);
			if (units.equals("metric"))
				mUserSuppliedStrideLength *= 0.01; // Convert centimeters into
													// meters
			else if (units.equals("imperial"))
				mUserSuppliedStrideLength *= 0.0254; // Convert inches into
														// meters
		} catch (NumberFormatException e) {
			// A stride of 0 makes stepDetector use 0.75 m per step.
			mUserSuppliedStrideLength = 0;
		}

		// Start by assuming the user may be walking
		mState = State.MAYBE_WALKING;
		// As on every entry to MAYBE_WALKING, also when set up again in this process; and
		// nothing has slept since init
		mPreliminarySteps = 0;
		mPreliminaryMASteps = 0;
		// A zero value makes the next start take now as the sleep time, so sleptMs is 0.
		wentToSleepAtMs = 0;

		fetchAdditionalDataFromFlash();
	}

	/**
	 * Loads saved timestamps and walk counters; a missing key gives the epoch, and a saved time
	 * later than now is clamped to now.
	 */
	private void fetchAdditionalDataFromFlash() {
		Time time = new Time();
		time.setToNow();
		SharedPreferences settings = mContext.getSharedPreferences(
				"processorPreferences", Context.MODE_PRIVATE);

		mStillSince.set(settings.getLong("stillSince", 0));
		if (getTimeDifferenceMs(mStillSince, time) < 0)
			mStillSince.set(time);

		mLastKnownWalk.set(settings.getLong("lastKnownWalk", 0));
		if (getTimeDifferenceMs(mLastKnownWalk, time) < 0)
			mLastKnownWalk.set(time);

		mLastMoving.set(settings.getLong("lastMoving", 0));
		if (getTimeDifferenceMs(mLastMoving, time) < 0)
			mLastMoving.set(time);

		mLastSave.set(settings.getLong("lastSave", 0));
		if (getTimeDifferenceMs(mLastSave, time) < 0)
			mLastSave.set(time);

		// Restored from the same "lastSave" key as mLastSave.
		mSleepBroadcastTime.set(settings.getLong("lastSave", 0));
		if (getTimeDifferenceMs(mSleepBroadcastTime, time) < 0)
			mSleepBroadcastTime.set(time);

		mPrevMASteps = settings.getInt("prevMASteps", 0);
		mPrevPreliminaryMASteps = settings.getInt("prevPreliminaryMASteps", 0);

		mPrevMADistance = settings.getInt("prevMADistance", 0);

		mPrevMADistanceSum = settings.getFloat("prevMADistanceSum", 0f);

		mPrevAx = settings.getFloat("prev_ax", 0);
		mPrevAy = settings.getFloat("prev_ay", 0);
		mPrevAz = settings.getFloat("prev_az", 0);

		// Force write to flash
		mChangeInAdditionalPreferences = true;
	}

	// Timestamp in nanoseconds
	public void processSample(long timeStamp, double x, double y, double z) {
		// Samples before start or after pause or stop change nothing, not even the filters.
		if (!mRunning)
			return;

		// Important to have the latest value available for the acc. values
		mReceivedValues[0] = x;
		mReceivedValues[1] = y;
		mReceivedValues[2] = z;

		// start sets this to 0, so the first sample after each start runs the reset block below.
		mSampleNumber++;

		if (mSampleNumber == 1) {
			// On start/reset
			fullyAwake = false;
			earlySamples = null;
			freshSamplesArriving = false;
			differentSampleHasArrived = false;
			motionDetected = false;
			// Starting the average at 1.5 * maybe2not keeps it above maybe2not and not2maybe at
			// first; at sensitivity 1 that is 2.1, against 1.4 and 1.5.
			ampReg.setAll(1.5f * maybe2not);

			firstSampleTime = SystemClock.elapsedRealtime();
		}

		mTimeStamp = timeStamp;

		// update interpolates between previousSample and mSample.
		previousSample = mSample;
		mSample = Math.sqrt(mReceivedValues[0] * mReceivedValues[0]
				+ mReceivedValues[1] * mReceivedValues[1] + mReceivedValues[2]
				* mReceivedValues[2]);

		// A sample of exactly (1, 1, 1) at timestamp 1 is counted as a dog bark, not as motion.
		if (x == 1 && y == 1 && z == 1 && timeStamp == 1) {
			processDogBark();
		} else if (Math.sqrt(mReceivedValues[0] * mReceivedValues[0]
				+ mReceivedValues[1] * mReceivedValues[1]
				+ mReceivedValues[2] * mReceivedValues[2]) < 0.05f) {
			// For example, (0.02, 0.02, 0.02) has magnitude about 0.035 and counts as a bark,
			// while (0.03, 0.03, 0.03) at about 0.052 does not.
			Log.e(TAG, "Zero sample!");
			// No signal = 0 values
			// Treat as a dog bark for now
			processDogBark();
		} else {

			// Three gates run in order: the sample must be fresh, then clearly different from the
			// stored one, and then the variance must show motion.
			if (mSampleNumber <= MAX_SAMPLES_TO_CONSIDER) {

				if (!freshSamplesArriving) {
					// Compares against the axis values saved at the last pause or stop.
					freshSamplesArriving = isSampleFresh(mPrevAx, mPrevAy,
							mPrevAz, mReceivedValues);
					if (freshSamplesArriving)
						calculateVariance(mSample); // Don't miss any samples
					// Still receiving the stale sample, continue shallow
					// sleeping
					if (mSampleNumber >= 2 && !freshSamplesArriving) {
						Log.d(TAG,
								"No fresh samples arriving, continue shallow sleeping");
						// orderSleep only sends a message; samples keep being processed until the
						// caller pauses.
						orderSleep();
					}
				}

				if (freshSamplesArriving) {
					// Keep storing samples until at least two different have
					// arrived
					calculateVariance(mSample); // Don't miss any samples
					if (!differentSampleHasArrived) {
						differentSampleHasArrived = isSampleDifferent(
								mPrevAx, mPrevAy, mPrevAz, mReceivedValues);
						if (!differentSampleHasArrived) {
							Log.d(TAG,
									"The sample is the same, continue shallow sleeping");
							orderSleep();
						}
					}
				}

				if (differentSampleHasArrived) {
					// Check for movement
					// Calculate new variance with the possible newest
					// sample
					double varianceSoFar = calculateVariance(mSample);
					if (!motionDetected) {
						if (varianceSoFar > varianceThreshold) {
							// Even one motion event keeps the processor
							// awake for now
							motionDetected = true;

							Time currentTime = new Time();
							currentTime.setToNow();

							if (getTimeDifferenceMs(mLastKnownWalk,
									currentTime) < 0)
								mLastKnownWalk.set(currentTime);

							if (getTimeDifferenceMs(mLastMoving, currentTime) < 0)
								mLastMoving.set(currentTime);

							mLastMoving.set(currentTime);
							// Marks lastMoving for stop to persist.
							mChangeInEssentialPreferences = true;

							Log.d(TAG, "Motion detected, stay awake for now");
						} else if (mSampleNumber >= 3) {
							// Quickly determine that variance has no
							// hope
							// of reaching the point of motion detection
							if (varianceSoFar < (varianceThreshold / 8.0)
									* mSampleNumber) {
								Log.d(TAG,
										"Variance hopelessly low, going to sleep");
								orderSleep();
							}
						}
					}
				}

			}

			// Once eight samples pass without motion and the UI is hidden, a sleep is ordered on
			// every later sample.
			if (!mMainActivityVisible && !motionDetected
					&& mSampleNumber >= MAX_SAMPLES_TO_CONSIDER) {
				// No motion within the first samples, go to sleep
				orderSleep();
			}

		}

		// update runs for barks and zero samples too.
		update();

	}

	/**
	 * Picks a sleep length from how long ago walking and movement were seen.
	 */
	private void orderSleep() {
		mSleepState = State.SHALLOW_SLEEP;
		Time time = new Time();
		time.setToNow();
		final int sleepTimeMs = getSleepDuration(time);
		sendSleep(sleepTimeMs);
	}

	/**
	 * Fresh means at least two axes differ from the stored values by 1e-12 or more; for example,
	 * stored (0.1, 9.8, 0.3) and new (0.1, 9.8, 0.4) leave two axes the same, so the sample is not
	 * fresh.
	 */
	private boolean isSampleFresh(double ax, double ay, double az,
			double[] receivedValues) {
		// Compares the stored previous sample with the latest one, axis by
		// axis
		double ax2 = Math.sqrt(mReceivedValues[0] * mReceivedValues[0]), ay2 = Math
				.sqrt(mReceivedValues[1] * mReceivedValues[1]), az2 = Math
				.sqrt(mReceivedValues[2] * mReceivedValues[2]);

		double dx = ax - ax2;
		double dy = ay - ay2;
		double dz = az - az2;

		final double TOLERANCE_THRESHOLD = 0.000000000001;

		int similarCount = 0;
		if (Math.abs(dx) < TOLERANCE_THRESHOLD)
			similarCount++;
		if (Math.abs(dy) < TOLERANCE_THRESHOLD)
			similarCount++;
		if (Math.abs(dz) < TOLERANCE_THRESHOLD)
			similarCount++;

		// If even two dimensions are freshly changed, treat the arrived
		// sample as fresh
		return (similarCount <= 1);
	}

	/**
	 * Compares absolute values, so a sign flip alone counts for nothing; for example, stored (0,
	 * 9.8, 0) and new (0.4, 9.8, 0.4) are about 0.57 apart, which exceeds 0.5.
	 */
	private boolean isSampleDifferent(double ax, double ay, double az,
			double[] receivedValues) {
		// Distance between the stored previous sample and the latest one
		double ax2 = Math.sqrt(mReceivedValues[0] * mReceivedValues[0]), ay2 = Math
				.sqrt(mReceivedValues[1] * mReceivedValues[1]), az2 = Math
				.sqrt(mReceivedValues[2] * mReceivedValues[2]);

		double dx = ax - ax2;
		double dy = ay - ay2;
		double dz = az - az2;

		double dVector = Math.sqrt(dx * dx + dy * dy + dz * dz);

		return dVector > DVECTOR_WAKEUP_THRESHOLD_2;
	}

	/**
	 * Creates the list on first use after the reset block nulled it, then returns the variance of
	 * all stored values.
	 */
	private double calculateVariance(double in) {
		if (earlySamples == null)
			earlySamples = new ArrayList<Double>(0);

		earlySamples.add(in);

		return SignalUtils.getVariance(earlySamples);
	}

	/**
	 * From the tenth bark after start, every further bark orders sleep again; a failure sleep time
	 * of 0 means 2000 ms.
	 */
	private void processDogBark() {

		Log.w(TAG, "Dog bark received by the processor");

		mNumOfBarksReceived++;
		if (mNumOfBarksReceived >= DOG_BARK_SLEEP_LIMIT) {
			if (mFailureSleepTime == 0) {
				mSleepState = State.SHALLOW_SLEEP;
				sendSleep(2000);
			} else {
				mSleepState = State.SHALLOW_SLEEP;
				sendSleep(mFailureSleepTime);
			}
		}
	}

	/**
	 * Gaps over 1000 ms only resync the timestamp, and the sample is not filtered; the first call
	 * after startup lands here because previousTimeStamp starts at 0.
	 */
	public void update() {

		long delayms = (mTimeStamp - previousTimeStamp) / 1000000;
		if (delayms > 1000) {
			previousTimeStamp = mTimeStamp;
		} else if (delayms >= 35) {
			// Whole 50 ms steps in the gap; for example, 100 ms gives 2 filtered values,
			// previousSample + slope and then mSample, while 35 to 49 ms gives 0.
			int ipSteps = Math.round(delayms / SAMPLE_DELAY);
			if (ipSteps == 0) {
				// A gap shorter than one grid step feeds only the current sample.
				double filtered = lowpassFilter(mSample);
				stepDetector(filtered);
			}
			if (ipSteps > 0) {
				// Linearly interpolate the samples missed since the previous one
				double dy = mSample - previousSample;
				double slope = dy / ipSteps;
				for (int i = 1; i <= ipSteps; i++) {
					double filtered = lowpassFilter(previousSample
							+ i * slope);
					stepDetector(filtered);
				}
			}
			previousTimeStamp = mTimeStamp;
		}
	}

	private double lowpassFilter(double xIn) {
		double f1o = filt1.filter(xIn);
		return filt2.filter(f1o);
	}

	/**
	 * Runs once per filtered value, possibly several times per raw sample.
	 */
	private void stepDetector(double in) {
		Time tStep = new Time();
		tStep.setToNow();

		// Distances are refreshed at most every 5 s, or at once if the clock went back; for
		// example, 1000 steps at 0.75 m give 750.
		if (mSampleNumber > 2
				&& (getTimeDifferenceMs(mLastRefresh, tStep) >= REFRESH_DELAY || getTimeDifferenceMs(
						mLastRefresh, tStep) < 0)) {
           if(mUserSuppliedStrideLength > 0) {
			mDailyDistance = (int) (mDailySteps * mUserSuppliedStrideLength);
			mMADistance = (int) (mMASteps * mUserSuppliedStrideLength);
           } else {
               mDailyDistance = (int) (mDailySteps * 0.75f);
               mMADistance = (int) (mMASteps * 0.75f);
           }
			mLastRefresh.setToNow();
			sendRefresh();
		}

		mPeakDetectorReg.shift(in);

		// Equal neighbours give neither a valley nor a peak, so plateaus are skipped.
		if (((mPeakDetectorReg.register[0] > mPeakDetectorReg.register[1]) && (mPeakDetectorReg.register[2] > mPeakDetectorReg.register[1]))) {
			valley = mPeakDetectorReg.register[1];
		}

		if (((mPeakDetectorReg.register[0] < mPeakDetectorReg.register[1]) && (mPeakDetectorReg.register[2] < mPeakDetectorReg.register[1]))) {
			// Before the first peak, amplitude is 0 - valley; mFirstPeakDetected stays true
			// afterwards, because nothing here resets it.
			if (mFirstPeakDetected)
				peak = mPeakDetectorReg.register[1];
			else
				peak = 0;

			mFirstPeakDetected = true;

			double amplitude = peak - valley;

			ampReg.shift(amplitude);

			double amplitudeAverage = ampReg.getAverage();

			// With the average forced to 0, the SHALLOW_SLEEP branch below cannot wake and orders
			// a sleep.
			if (!mMainActivityVisible && !fullyAwake && mSampleNumber > 20
					&& mPreliminarySteps == 0) {
				// No steps taken, abandon the "check if really walking" thing,
				// go to sleep!
				amplitudeAverage = 0;
				mState = State.SHALLOW_SLEEP;
				sendState("SHALLOW_SLEEP");
			}
			if (mState == State.NOT_WALKING) {

				// Go faster to sleep, if it has been a really long time since
				// walking!
				if (getTimeDifferenceMs(mLastKnownWalk, tStep) > EAGER_TO_SLEEP_AFTER) {
					mState = State.SHALLOW_SLEEP;
				}

				if (amplitudeAverage > not2maybe) {
					mState = State.MAYBE_WALKING;
					sendState("MAYBE_WALKING");
					mPreliminarySteps = 0;
					mPreliminaryMASteps = 0;
				} else if (amplitudeAverage < not2still) {
					mState = State.STILL;
					sendState("STILL");
					mStillSince.setToNow();
				}
			} else if (mState == State.MAYBE_WALKING) {
		        // The screen state is read again on every peak while MAYBE_WALKING.
		        mScreenOn = false;
		        try {
		        	PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		        	mScreenOn = powerManager.isScreenOn();
		        } catch(Exception e) {
		        	Log.d(TAG, "" + e);
		        	mScreenOn = false;
		        }
		        
				// With the screen on, a much stronger amplitude is required
				// unless walking was seen recently or enough preliminary
				// steps were taken
				if ((amplitudeAverage > maybe2walking && 
						
						( (!mScreenOn || mMainActivityVisible) || getTimeDifferenceMs(mLastKnownWalk, tStep)
								< EAGER_TO_WALK_BEFORE
								|| mPreliminarySteps >= PREL_STEP_LIMIT))
						|| amplitudeAverage > maybe2walking * SCREEN_ON_PENALTY)
				{
					// Entering WALKING folds the preliminary steps plus this peak into both
					// totals, so 7 preliminary steps add 8; detectStep below may then count this
					// peak again, because the state is now WALKING.
					sendActivityStarted();
					mState = State.WALKING;
					sendState("WALKING");
					mDailySteps += mPreliminarySteps + 1;
					mMASteps += mPreliminarySteps + 1;
				}

				// Amplitude dropped, cancel the preliminary steps
				if (amplitudeAverage < maybe2not) {
					// Preliminary steps were only ever sent as a preview, so the handler is told
					// how many to drop.
					subtractAutomaticActivitySteps(mPreliminarySteps);
					mPreliminarySteps = 0;
					mPreliminaryMASteps = 0;
					mNotWalkingSince.setToNow();
					mState = State.NOT_WALKING;
					sendState("NOT_WALKING");
				}
			} else if (mState == State.WALKING) {
				// Every peak while WALKING renews the last-walk time that the sleep and penalty
				// rules use.
				mLastKnownWalk.setToNow();

				// Enters WALKING above 3.7 and leaves below 2.3 at sensitivity 1, so the gap gives
				// hysteresis.
				if (amplitudeAverage < walking2maybe) {
					mState = State.MAYBE_WALKING;
					sendState("MAYBE_WALKING");
					mPreliminarySteps = 0;
					mPreliminaryMASteps = 0;
				}
			} else if (mState == State.STILL) {
				if (amplitudeAverage > still2not) {
					mNotWalkingSince.setToNow();
					mState = State.NOT_WALKING;
					sendState("NOT_WALKING");
				}
				// This runs after the check above and can replace NOT_WALKING with SITTING on the
				// same peak.
				if (getTimeDifferenceMs(mStillSince, tStep) > DELAY_STILL_2_SITTING
						|| getTimeDifferenceMs(mLastKnownWalk, tStep) > TIME_SINCE_WALKING_THRESHOLD_SITTING) {
					mState = State.SITTING;
					sendState("SITTING");
				}
			} else if (mState == State.SITTING) {
				// Sleep wins over the amplitude check when the last walk is over 8 s old and the
				// last movement is over 4 s old.
				if (getTimeDifferenceMs(mLastKnownWalk, tStep) > TIME_SINCE_WALKING_THRESHOLD_SHORT_SLEEP
						&& getTimeDifferenceMs(mLastMoving, tStep) > TIME_SINCE_MOVING_THRESHOLD_SHORT_SLEEP) {
					mState = State.SHALLOW_SLEEP;
					sendState("SHALLOW_SLEEP");
				} else if (amplitudeAverage > still2not) {
					mNotWalkingSince.setToNow();
					mState = State.NOT_WALKING;
					sendState("NOT_WALKING");
				}

			} else if (mState == State.SHALLOW_SLEEP) {
				if (amplitudeAverage > still2not) {
					mState = State.MAYBE_WALKING;

					sendState("MAYBE_WALKING");
				} else {

					Time time = new Time();
					time.setToNow();
					final int sleepTimeMs = getSleepDuration(tStep);

					// Prevents continuous sleep updates
					if (mSleepBroadcastTime != null) {
						// Sleep orders repeat at most every 4 s, or at once if the clock went
						// back.
						if (getTimeDifferenceMs(mSleepBroadcastTime, tStep) > SHORT_SLEEP_MS
								|| getTimeDifferenceMs(mSleepBroadcastTime,
										tStep) < 0) {
							mSleepState = State.SHALLOW_SLEEP;
							sendSleep(sleepTimeMs);
						}
					} else {
						mSleepState = State.SHALLOW_SLEEP;
						sendSleep(sleepTimeMs);
					}

				}

			}

			// Both detectors run after the state update, so they see the new state.
			detectStep(amplitude);
			detectPreliminaryStep(amplitude, amplitudeAverage);

		}

	}

	/**
	 * Counts only while WALKING or RUNNING, and only for amplitudes above stepThreshold, which is
	 * 2.3 at sensitivity 1.
	 */
	private void detectStep(double amplitude) {
		// Step Detection
		if (amplitude > stepThreshold)
			if (mState == State.WALKING || mState == State.RUNNING)
				onStepDetected();
	}

	private void detectPreliminaryStep(double amplitude,
			double amplitudeAverage) {
		// Detect preliminary step
		if (amplitude > stepThreshold) {
			// Amplitudes of four times the average or more are rejected; with an average of 2.0,
			// an amplitude of 9 is ignored.
			if (mState == State.MAYBE_WALKING && amplitude < 4.0 * amplitudeAverage) {
				onPreliminaryStepDetected();
			}
		}
	}

	/**
	 * Real and preliminary steps register with the same interpolator, which start re-initialises;
	 * at exactly three registered steps, steps estimated for the sleep are added.
	 */
	private void onStepDetected() {
		stepInterpolator.registerSteps(SystemClock.elapsedRealtime()
				- firstSampleTime);

		if (stepInterpolator.getStepsRegistered() == 3) {
			// Warm wakeup, interpolate a reasonable amount of steps (if any)
			// taken
			mDailySteps += StepInterpolator.calculatePreWakeUpSteps(sleptMs,
					stepInterpolator.getDetectedFequency());
			mMASteps += StepInterpolator.calculatePreWakeUpSteps(sleptMs,
					stepInterpolator.getDetectedFequency());
		}
		mChangeInAdditionalPreferences = true;
		fullyAwake = true;

		// Actually add the real step!
		mDailySteps++;
		mMASteps++;

		// Distances sent are those from the last refresh, up to 5 s old.
		sendSteps(mDailySteps, mMASteps, mDailyDistance, mMADistance);
		// Resend the state on every 10th step
		if (mDailySteps % 10 == 0)
			sendState("WALKING");
	}

	private void onPreliminaryStepDetected() {
		// Give it some time to warm up, and interpolate all the necessary steps
		// by catching up the beat by identifying the beat
		stepInterpolator.registerSteps(SystemClock.elapsedRealtime()
				- firstSampleTime);

		if (stepInterpolator.getStepsRegistered() == 3) {
			// Warm wakeup, interpolate a reasonable amount of steps (if any)
			// taken
			mPreliminarySteps += StepInterpolator.calculatePreWakeUpSteps(
					sleptMs, stepInterpolator.getDetectedFequency());
		}

		// Actually add the preliminary step!
		mPreliminarySteps++;
		mPreliminaryMASteps++;

		// Three preliminary steps count as being awake and update the last-moving time.
		if (mPreliminarySteps >= 3) {
			mLastMoving.setToNow();
			fullyAwake = true;
		}

		// Preview totals go out as code 202 and are not stored.
		sendPreliminarySteps(mDailySteps + mPreliminarySteps, mMASteps
				+ mPreliminaryMASteps, mDailyDistance, mMADistance);
	}

	/**
	 * For example, a last walk 10 min ago with movement 1 min ago gives LONG (600000 > 300000 and
	 * 60000 > 40000); 2 min and 30 s give MEDIUM; anything else gives SHORT.
	 */
	private int getSleepDuration(Time now) {

		final int sleepTimeMs;

		if (getTimeDifferenceMs(mLastKnownWalk, now) > TIME_SINCE_WALKING_THRESHOLD_LONG_SLEEP
				&& getTimeDifferenceMs(mLastMoving, now) > TIME_SINCE_MOVING_THRESHOLD_LONG_SLEEP) {
			sleepTimeMs = LONG_SLEEP_MS;
		} else if (getTimeDifferenceMs(mLastKnownWalk, now) > TIME_SINCE_WALKING_THRESHOLD_MEDIUM_SLEEP
				&& getTimeDifferenceMs(mLastMoving, now) > TIME_SINCE_MOVING_THRESHOLD_MEDIUM_SLEEP) {
			sleepTimeMs = MEDIUM_SLEEP_MS;
		} else
			sleepTimeMs = SHORT_SLEEP_MS;

		return sleepTimeMs;
	}

	public void start() {
		if (wentToSleepAtMs == 0)
			wentToSleepAtMs = SystemClock.elapsedRealtime();

		// wentToSleepAtMs is not cleared here, so without a sleep-time pause the next start
		// measures from the older value.
		sleptMs = SystemClock.elapsedRealtime() - wentToSleepAtMs;

		stepInterpolator.init();

		// Don't forget to unregister and register the receivers!
		mContext.registerReceiver(mPreferenceChangedReceiver,
				mPreferenceChangedFilter);
		mIsRegisteredReciever = true;

		mSampleNumber = 0;
		mNumOfBarksReceived = 0;
		mRunning = true;

	}

	/**
	 * Axis values and the sleep time are kept in memory only if the last order was a sleep.
	 */
	public void pause() {
		if (mIsRegisteredReciever) {
			mContext.unregisterReceiver(mPreferenceChangedReceiver);
			mIsRegisteredReciever = false;
		}

		if (mSleepState == State.SHALLOW_SLEEP) {
			mPrevAx = Math.sqrt(mReceivedValues[0] * mReceivedValues[0]);
			mPrevAy = Math.sqrt(mReceivedValues[1] * mReceivedValues[1]);
			mPrevAz = Math.sqrt(mReceivedValues[2] * mReceivedValues[2]);

			wentToSleepAtMs = SystemClock.elapsedRealtime();
		}

		mRunning = false;
	}

	public boolean running() {
		return mRunning;
	}

	/**
	 * The essential group is written only after motion was detected, and its axis values only
	 * while in SHALLOW_SLEEP; after init, the additional group is always written.
	 */
	public void stop() {

		if (mIsRegisteredReciever) {
			mContext.unregisterReceiver(mPreferenceChangedReceiver);
			mIsRegisteredReciever = false;
		}

		mPrevAx = Math.sqrt(mReceivedValues[0] * mReceivedValues[0]);
		mPrevAy = Math.sqrt(mReceivedValues[1] * mReceivedValues[1]);
		mPrevAz = Math.sqrt(mReceivedValues[2] * mReceivedValues[2]);

		if (mChangeInEssentialPreferences) {
			SharedPreferences settings = mContext.getSharedPreferences(
					"processorPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (mState == State.SHALLOW_SLEEP) {
				editor.putFloat("prev_ax", (float) Math
						.sqrt(mReceivedValues[0] * mReceivedValues[0]));
				editor.putFloat("prev_ay", (float) Math
						.sqrt(mReceivedValues[1] * mReceivedValues[1]));
				editor.putFloat("prev_az", (float) Math
						.sqrt(mReceivedValues[2] * mReceivedValues[2]));
			}

			editor.putLong("lastMoving", mLastMoving.toMillis(false));

			editor.commit();

		}

		if (mChangeInAdditionalPreferences) {
			SharedPreferences settings = mContext.getSharedPreferences(
					"processorPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("prevMASteps", mPrevMASteps);
			editor.putInt("prevPreliminaryMASteps", mPrevPreliminaryMASteps);
			editor.putInt("prevMADistance", mPrevMADistance);
			editor.putFloat("prevMADistanceSum", mPrevMADistanceSum);

			editor.putLong("stillSince", mStillSince.toMillis(false));
			editor.putLong("lastKnownWalk", mLastKnownWalk.toMillis(false));

			editor.putLong("lastSave", mLastSave.toMillis(false));

			editor.putInt("count_on_last_save", mDailySteps);

			editor.commit();
		}

		mRunning = false;
	}

	public void getSteps() {
		sendSteps(mDailySteps, mMASteps, mDailyDistance, mMADistance);
	}

	public void setSteps(int dailySteps) {
		mDailySteps = dailySteps;
	}

	public void setWalkSteps(int walkSteps) {
		mMASteps = walkSteps;
	}

	public void setWalkDistance(int walkDistance) {
		mMADistance = walkDistance;
	}

	/**
	 * A negative amount adds steps.
	 */
	public void invalidateSteps(int amount) {
		mMASteps -= amount;

		mDailySteps -= amount;
	}

	public void reset() {
		mDailySteps = 0;
		mDailyDistance = 0;
		mMASteps = 0;
		mMADistance = 0;
	}

	public void resetWalk() {
		mMASteps = 0;
		mPreliminaryMASteps = 0;
		mMADistance = 0;
	}

	/**
	 * Saves the walk so resumeWalk can restore it, then starts a new one at zero.
	 */
	public void finishWalk() {
		mPrevMASteps = mMASteps;
		mPrevPreliminaryMASteps = mPreliminaryMASteps;
		mPrevMADistance = mMADistance;

		mMASteps = 0;
		mPreliminaryMASteps = 0;
		mMADistance = 0;
	}

	public void resumeWalk() {
		mMASteps = mPrevMASteps;
		mPreliminaryMASteps = mPrevPreliminaryMASteps;
		mMADistance = mPrevMADistance;

		// Refresh the display
		sendSteps(mDailySteps, mMASteps, mDailyDistance, mMADistance);
	}

	/**
	 * processDogBark uses this value; 0 means 2000 ms.
	 */
	public void setFailureSleepTime(int value) {
		mFailureSleepTime = value;
	}

	/**
	 * A null state, as before init, falls through to "not_walking".
	 */
	public String getState() {
		return (mState == State.MAYBE_WALKING ? "maybe_walking"
				: mState == State.NOT_WALKING ? "not_walking"
						: mState == State.RUNNING ? "running"
								: mState == State.SHALLOW_SLEEP ? "shallow_sleep"
										: mState == State.SHALLOW_SLEEP_WAKEUP ? "shallow_sleep_wakeup"
												: mState == State.SITTING ? "sitting"
														: mState == State.SLEEP_SENT ? "sleep_sent"
																: mState == State.STILL ? "still"
																		: mState == State.WALKING ? "walking"
																				: "not_walking");
	}

	/**
	 * Codes in arg1: 200 steps, 201 state, 202 preliminary steps, 203 refresh, 204 sleep, 205
	 * activity started, 206 cancelled steps.
	 */
	private void sendSteps(int dailySteps, int walkSteps, int dailyDistance,
			int walkDistance) {
		Bundle stepArgs = new Bundle();

		stepArgs.putInt("dailySteps", dailySteps);
		stepArgs.putInt("walkSteps", walkSteps);
		stepArgs.putInt("dailyDistance", dailyDistance);
		stepArgs.putInt("walkDistance", walkDistance);

		Message message = mMainHandler.obtainMessage();
		message.arg1 = 200;
		message.setData(stepArgs);

		mMainHandler.sendMessage(message);
	}

	private void sendPreliminarySteps(int dailySteps, int walkSteps,
			int dailyDistance, int walkDistance) {
		Bundle stepArgs = new Bundle();

		stepArgs.putInt("dailySteps", dailySteps);
		stepArgs.putInt("walkSteps", walkSteps);
		stepArgs.putInt("dailyDistance", dailyDistance);
		stepArgs.putInt("walkDistance", walkDistance);

		Message message = mMainHandler.obtainMessage();
		message.arg1 = 202;
		message.setData(stepArgs);

		mMainHandler.sendMessage(message);
	}

	/**
	 * Clearing ampReg restarts the amplitude average from zero, and the timestamp throttles repeat
	 * sleep orders in stepDetector.
	 */
	private void sendSleep(int milliseconds) {
		ampReg.setAll(0);

		mSleepBroadcastTime.setToNow();
		Bundle stepArgs = new Bundle();
		stepArgs.putInt("sleepMs", milliseconds);

		Message message = mMainHandler.obtainMessage();
		message.arg1 = 204;
		message.setData(stepArgs);

		mMainHandler.sendMessage(message);
	}

	private void sendRefresh() {
		Message message = mMainHandler.obtainMessage();
		message.arg1 = 203;

		mMainHandler.sendMessage(message);
	}

	private void sendState(String state) {
		Bundle stateArgs = new Bundle();
		stateArgs.putString("state", state);

		Message message = mMainHandler.obtainMessage();
		message.arg1 = 201;
		message.setData(stateArgs);

		mMainHandler.sendMessage(message);
	}

	private void sendActivityStarted() {
		Message message = mMainHandler.obtainMessage();
		message.arg1 = 205;

		mMainHandler.sendMessage(message);
	}

	/**
	 * The cancelled count goes in arg2, and a refresh follows.
	 */
	private void subtractAutomaticActivitySteps(int cancellationSteps) {
		Message message = mMainHandler.obtainMessage();
		message.arg1 = 206;
		message.arg2 = cancellationSteps;

		mMainHandler.sendMessage(message);
		sendRefresh();
	}

	/**
	 * Overrides the sensitivity-based threshold until the next preference broadcast; an empty or
	 * missing value gives 0, so every positive amplitude passes.
	 */
	public void setStepThreshold() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String tempString = prefs.getString("step_threshold", "0.0f");
		if (tempString.equals(""))
			tempString = "0.0f";
		
		stepThreshold = Float.valueOf(tempString);
	}

	public void setMainActivityVisible(boolean truth) {
		mMainActivityVisible = truth;
	}

	/**
	 * Positive when then is earlier than now; a negative result means the clock moved back.
	 */
	private long getTimeDifferenceMs(Time then, Time now) {
		return now.toMillis(false) - then.toMillis(false);
	}
}
