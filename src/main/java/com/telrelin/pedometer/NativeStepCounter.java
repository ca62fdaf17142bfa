package com.telrelin.pedometer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import java.util.LinkedList;

@TargetApi(19)
public enum NativeStepCounter implements SensorEventListener2 {

	/**
	 * Enum singleton. init() must run before start(), which uses the context and handler it sets.
	 */
	INSTANCE;

	// pedometer related constants
	private final String TAG = "NativeStepCounter";
	private final int WAKEUP_TIME_MS = 150;
	private final int SLEEP_TIME_MS = 30000;
	private final int DELTA_STEPS_MAX = 120;
	private final int REFRESH_PERIOD = 5000; // tick period in ms
	private final int WALK_TIMEOUT = 4000; // 4s without steps to change the state to not walking
    private final int WALK_TIMEOUT_SCR_OFF = 15000; // 15s without steps to change the state to not walking (when screen is off)
	private final int ACCUMULATOR_TIMEOUT_MS = 4000; // 4s without steps to set preliminarySteps to zero (screen is on)
	private final int ACCUMULATOR_TIMEOUT_SCREEN_OFF_MS = 15000; // 15s without steps to set preliminarySteps to zero (screen is off)
	private final int MAX_NUMBER_OF_STEPS_TO_QUEUE = 20; // max number of full step broadcasts to put into the queue (delayed broadcasting when screen is on)

	private final int FOREGROUND_STEP_THRESHOLD = 10; // number of steps needed to start the activity while walking

	private final int PRELIMINARY_TO_MAYBE_WALKING_THRESHOLD = 2;
	private final int PRELIMINARY_TO_WALKING_THRESHOLD = 8;

	private final int NOT_WALKING = 0; // user is not walking
	private final int MAYBE_WALKING = 1; // user might be walking (preliminary threshold reached)
	private final int WALKING = 2; // user is walking (walking threshold reached)

	private Context mContext;
	private PedometerService mService;
	private Handler mHandler;
	private boolean mRunning; // true if pedometer is running
	private boolean mScreenOn; // true if screen is turned on
	private boolean mTicking; // flag indicating that pedometer's ticking runnable is running
	private boolean mStopTicking; // ticking runnable should stop itself when this is true
	private SensorManager mSensorManager;
	private Sensor mStepCounter;
	private Sensor mStepDetector;
	private int mState; // pedometer state (NOT_WALKING, MAYBE_WALKING, WALKING)

	private boolean mIsRegisteredReciever; // true if pedometer has registered mPreferenceChangedReceiver

	private float mUserSuppliedStrideLength;

	private int mValidDeltaSteps; // accepted difference of current and previous step count
	private int mStepsSinceWalking; // steps count after not walking is changed to walking state
	private int mDailySteps; // total number of daily steps
	private int mWalkSteps; // total number of walk steps
	private int mPrevStepCount; // previous step count
	private int mPrevValidStepCount; // step count before the last accepted delta
	private int mDeltaSteps; // difference of current and previous step count
	private int mDailyDistance; // total daily distance
	private int mWalkDistance; // walk distance

	private int mWalkStepsCopy; // copy of the walk steps when finished
	private int mWalkDistanceCopy;  // copy of the walk distance when finished

	private int mPreliminarySteps; // counter to store preliminary steps before changing to MAYBE_WALKING/WALKING
	private Time mLastPrelStepTime; // timestamp (Time object) of last preliminary step

	private long mLastStepPostMs; // timestamp when last step broadcast was posted
	private long mPrevStepTimeNs; // timestamp (in ns) when last step was detected
	private int mStepPeriodMs; // time (in ms) between two steps

	private LinkedList<Integer> mQueueToPrelBroadcast;
	private LinkedList<Integer> mQueueToPrelBroadcastWalk;
	private LinkedList<Integer> mQueueToStepBroadcast;
	private LinkedList<Integer> mQueueToStepBroadcastWalk;

	private boolean samsungProblemDevice; // flag saying whether the Samsung step sensor workaround is used
	private boolean mRunningInForeground;
	private int recentBigDip;
	private long mKeptAwakeMs;
	private long mKeptAwakeRef; // time in ms when the wake lock was last acquired
	private boolean mDisallowSleep;
	private Time mLastStep; // timestamp (Time object) of last step
	private AlarmManager mAlarmManager; // alarm manager that handles callback to wake the phone up every SLEEP_TIME_MS ms
	private PowerManager.WakeLock mWakeLock; // wake lock that prevents phone from sleeping during last WAKEUP_TIME_MS ms

	private static IntentFilter mScreenOnFilter = new IntentFilter(
			Intent.ACTION_SCREEN_ON);
	private static IntentFilter mScreenOffFilter = new IntentFilter(
			Intent.ACTION_SCREEN_OFF);
	private IntentFilter mPreferenceChangedFilter = new IntentFilter(
			"com.telrelin.pedometer.PREFERENCE_CHANGED");

	private BroadcastReceiver mPreferenceChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			if (mPrefs.getString("units", "metric").equals("metric")) {
				String length = mPrefs.getString("strideLength", "75");

				// Strings of four or more characters fall back to the default, so at most three
				// digits are accepted. The value must still parse as an integer, or
				// Integer.valueOf throws.
				if (length.equals("") || length.length() >= 4)
					length = "75";

				// Centimetres to metres. Example: "75" gives 0.75 m, and in imperial "29" inches ×
				// 0.0254 gives 0.7366 m.
				mUserSuppliedStrideLength = Integer.valueOf(length) * 0.01f;
			} else {
				String length = mPrefs.getString("strideLength", "29");

				if (length.equals("") || length.length() >= 4)
					length = "29";

				mUserSuppliedStrideLength = Integer.valueOf(length) * 0.0254f;
			}

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putFloat("stepLengthInMeters", mUserSuppliedStrideLength);
			editor.commit();
		}

	};

    /**
     * Delivers the oldest queued preliminary step count (or the current count if the
     * queue is empty) to the service for UI update.
     */
    final Runnable mPreliminaryStepBroadcastRunnable = new Runnable() {

		@Override
		public void run() {

			int dailySteps;
			int walkSteps;
			int dailyDistance;
			int walkDistance;
			// if there are any steps in queue to deliver
			if (mQueueToPrelBroadcast.size() > 0) {
				// take oldest value
				dailySteps = mQueueToPrelBroadcast.remove();
			} else {
				dailySteps = mDailySteps;
			}
			if (mQueueToPrelBroadcastWalk.size() > 0) {
				walkSteps = mQueueToPrelBroadcastWalk.remove();
			} else {
				walkSteps = mWalkSteps;
			}
			if (mUserSuppliedStrideLength > 0) {
				// Truncated to whole metres. Example: 100 steps × 0.7366 = 73.66, reported as 73.
				dailyDistance = (int) (dailySteps * mUserSuppliedStrideLength);
				walkDistance = (int) (walkSteps * mUserSuppliedStrideLength);
			} else {
				dailyDistance = (int) (dailySteps * 0.75f);
				walkDistance = (int) (walkSteps * 0.75f);
			}
			// and broadcast it (update UI steps)
			sendPreliminarySteps(dailySteps, walkSteps, dailyDistance, walkDistance);
		}
	};

    /**
     * Delivers the oldest queued full step count (or the current count if the
     * queue is empty) to the service for UI update.
     */
    final Runnable mStepBroadcastRunnable = new Runnable() {

		@Override
		public void run() {

			Integer dailySteps;
			Integer walkSteps;
			// if there are any steps in queue to deliver
			if (mQueueToStepBroadcast.size() > 0) {
				// take oldest value
				dailySteps = mQueueToStepBroadcast.remove();
			} else {
				dailySteps = mDailySteps;
			}
			if (mQueueToStepBroadcastWalk.size() > 0) {
				walkSteps = mQueueToStepBroadcastWalk.remove();
			} else {
				walkSteps = mWalkSteps;
			}
			if (mUserSuppliedStrideLength > 0) {
				mDailyDistance = (int) (dailySteps * mUserSuppliedStrideLength);
				mWalkDistance = (int) (walkSteps * mUserSuppliedStrideLength);
			} else {
				mDailyDistance = (int) (dailySteps * 0.75f);
				mWalkDistance = (int) (walkSteps * 0.75f);
            }
			// and broadcast it (update UI steps)
			sendSteps(1, dailySteps, walkSteps, mDailyDistance, mWalkDistance);
		}

	};

    /**
     * Periodic runnable
     */
	final Runnable mTickRunnable = new Runnable() {

		public void run() {
			Time tickTime = new Time();
			tickTime.setToNow();
			mTicking = true;
			// Time uses wall-clock millis, so a timestamp in the future (clock moved back) gives
			// negative differences. Resetting it to now keeps the timeouts working.
			if (mLastStep == null || getTimeDifferenceMs(mLastStep, tickTime) < 0) {
				mLastStep = new Time();
				mLastStep.setToNow();
			}
			if (mLastPrelStepTime == null
					|| getTimeDifferenceMs(mLastPrelStepTime, tickTime) < 0) {
				mLastPrelStepTime = new Time();
				mLastPrelStepTime.setToNow();
			}
			if (mState == WALKING) { // if pedometer was in walk mode
				// A walk ends after 4 s without steps with the screen on, or 15 s with it off.
				if (mScreenOn && getTimeDifferenceMs(mLastStep, tickTime) > ACCUMULATOR_TIMEOUT_MS
						|| !mScreenOn
						&& getTimeDifferenceMs(mLastStep, tickTime) > ACCUMULATOR_TIMEOUT_SCREEN_OFF_MS) {
					// if screen is on and time since last step is > WALK_TIMEOUT
					// not walking, reset mStepsSinceWalking
					mState = NOT_WALKING;
					mStepsSinceWalking = 0;

					sendState(mState);
					sendActivityStopped();
				}
			} else if (mState == MAYBE_WALKING) {
				// With the screen off and between 4 s and 15 s since the last preliminary step,
				// the state stays MAYBE_WALKING but the preliminary count is still cleared.
				if (getTimeDifferenceMs(mLastPrelStepTime, tickTime) > ACCUMULATOR_TIMEOUT_MS) {
					// timeout condition for preliminary steps
					if (mScreenOn) {
						// screen is on and time since last step is > 4s - changing state to not walking
						mState = NOT_WALKING;
						// reporting the state to listeners and sending activity stopped
						sendState(mState);
						sendActivityStopped();
					} else {
						// Drop to not walking state only if time since last step is more than
						// the screen-off timeout (15s).
						if (getTimeDifferenceMs(mLastPrelStepTime, tickTime) > ACCUMULATOR_TIMEOUT_SCREEN_OFF_MS) {
							// going back to NOT_WALKING state
							mState = NOT_WALKING;
							// reporting the state to listeners
							sendState(mState);
							sendActivityStopped();
						}
					}
					// resetting preliminarySteps to 0
					mPreliminarySteps = 0;
				}
			}

			mScreenOn = false;
			try {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mScreenOn = pm.isScreenOn();
				if (mScreenOn){
					mService.allowFetchingDataFromDB();
				} else {
					mService.disallowFetchingDataFromDB();
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
				mScreenOn = false;
			}

			sendState(mState);

			// The tick reschedules itself every REFRESH_PERIOD until mStopTicking is set. mTicking
			// stops start() from posting a second chain while one is running.
			if (!mStopTicking) {
				sendRefresh();
				mHandler.postDelayed(this, REFRESH_PERIOD);
			} else {
				mTicking = false;
			}
		}
	};

    /**
     * Method that allows sleep by releasing the wake lock
     */
    final Runnable mSleepRunnable = new Runnable() {

		@Override
		public void run() {
			// The next alarm is armed before the lock is released, so the cycle continues even
			// when sleep is deferred.
			setWakeUpAlarm();
			if (!mDisallowSleep) {
				// Preform the sleep only if we are allowed to
				// Release wake lock to allow the CPU to sleep
				releaseWakeLock();
			} else {
				// Repost ourselves to sleep later
				mHandler.postDelayed(this, WAKEUP_TIME_MS);
			}
		}
	};

    /**
     * When screen is turned on register sensor with normal sampling rate and use native step detection.
     */
    private BroadcastReceiver mScreenOnRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context recContext, Intent intent) {

			mScreenOn = true;
			mService.allowFetchingDataFromDB();
			if (!samsungProblemDevice) {
				// register step detector that runs at normal rate (200ms)
				mSensorManager.registerListener(NativeStepCounter.this,
						mStepDetector, SensorManager.SENSOR_DELAY_NORMAL);
			}
			else {
				// register step detector that runs at normal rate (200ms)
				mSensorManager.unregisterListener(NativeStepCounter.this,
						mStepDetector);
				mSensorManager.registerListener(NativeStepCounter.this,
						mStepDetector, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(NativeStepCounter.this,
						mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	};

    /**
     * When screen is turned off unregister the step detector. On affected Samsung devices
     * the step counter is unregistered too and the step detector is re-registered with
     * batching after a short delay.
     */
    private BroadcastReceiver mScreenOffRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context recContext, Intent intent) {
			mScreenOn = false;
			mService.disallowFetchingDataFromDB();
			if (!samsungProblemDevice) {
				mSensorManager.unregisterListener(NativeStepCounter.this, mStepDetector);
			} else {
				mSensorManager.unregisterListener(NativeStepCounter.this, mStepDetector);
				mSensorManager.unregisterListener(NativeStepCounter.this, mStepCounter);
				// The CPU is kept awake through the 1 s delay so that mToggleSensorRunnable runs
				// before the device can sleep.
				acquireWakeLock();
				mHandler.postDelayed(mToggleSensorRunnable, 1000);
			}
		}
	};

    /**
     * Re-registers the step detector sensor with a 30 s batch latency and then releases
     * the wake lock acquired when the screen was turned off.
     */
    final Runnable mToggleSensorRunnable = new Runnable() {
		@Override
		public void run() {
			// The last argument is the maximum report latency in microseconds (30,000,000 µs =
			// 30 s). The wake lock taken in mScreenOffRec is released only after this
			// re-registration.
			mSensorManager.registerListener(NativeStepCounter.this,
					mStepDetector, SensorManager.SENSOR_DELAY_NORMAL, 30000000);
 			releaseWakeLock();
		}
	};

	NativeStepCounter() {

	}

	public void init(Context context,
                     PedometerService service,
                     int startDailySteps,
                     int startWalkSteps,
                     boolean samsungProblemDevice) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		mContext = context;
		mService = service;
		mHandler = new Handler();
		mState = NOT_WALKING;
		mLastStep = new Time();
		// Epoch time, so the first tick treats the last step as long past.
		mLastStep.set(0);
		mDailySteps = startDailySteps;
		mWalkSteps = startWalkSteps;
		// Restored so the first counter event after a restart yields only the steps taken since
		// the last save(). After a reboot the counter restarts lower, which the big-drop check
		// absorbs.
		mPrevStepCount = mPrefs.getInt("prevNativeStepCount", 0);
		mLastStepPostMs = 0;
		mStepPeriodMs = 300; // initial step period is 300ms (~3.3 steps per sec)
		mLastPrelStepTime = new Time();
		mPreliminarySteps = 0;
		mQueueToPrelBroadcast = new LinkedList<>();
		mQueueToPrelBroadcastWalk = new LinkedList<>();
		mQueueToStepBroadcast = new LinkedList<>();
		mQueueToStepBroadcastWalk = new LinkedList<>();
		// activity has not been started yet
		mRunningInForeground = false;
		this.samsungProblemDevice = samsungProblemDevice;

		if (mPrefs.getString("units", "metric").equals("metric")) {
			String length = mPrefs.getString("strideLength", "75");

			if (length.equals("") || length.length() >= 4)
				length = "75";

			mUserSuppliedStrideLength = Integer.valueOf(length) * 0.01f;
		} else {
			String length = mPrefs.getString("strideLength", "29");

			if (length.equals("") || length.length() >= 4)
				length = "29";

			mUserSuppliedStrideLength = Integer.valueOf(length) * 0.0254f;
		}

		final Time instantTime = new Time();
		instantTime.setToNow();
	}

	@SuppressLint("InlinedApi")
	public void start() {
		// given that this is called only after a call to init(), we don't need to check
		// for null (since context is set there)
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mStepCounter = mSensorManager
				.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		mStepDetector = mSensorManager
				.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

		if (!samsungProblemDevice) {
			mSensorManager.registerListener(this, mStepCounter,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mStepDetector,
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			if (!isScreenOn()) {
				mSensorManager.registerListener(this, mStepDetector,
						SensorManager.SENSOR_DELAY_NORMAL, 30000000);
				mSensorManager.flush(this);
			} else {
				mSensorManager.registerListener(this, mStepCounter,
						SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(this, mStepDetector,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		mContext.registerReceiver(mPreferenceChangedReceiver,
				mPreferenceChangedFilter);
		mIsRegisteredReciever = true;

		mStopTicking = false;
		if (!mTicking) {
			mHandler.post(mTickRunnable);
		}

		mContext.registerReceiver(mScreenOffRec, mScreenOffFilter);
		mContext.registerReceiver(mScreenOnRec, mScreenOnFilter);

		setWakeUpAlarm();

		mRunning = true;
	}

	public void stop() {
		// The flag guards the unregister call, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if(mIsRegisteredReciever) {
			mContext.unregisterReceiver(mPreferenceChangedReceiver);
			mIsRegisteredReciever = false;
		}
		// The screen receivers are registered only by start(), so this throws if start() never
		// ran.
		try{
			mContext.unregisterReceiver(mScreenOffRec);
			mContext.unregisterReceiver(mScreenOnRec);
		} catch (IllegalArgumentException exc) {
			// receivers were not registered
		}

		mSensorManager.unregisterListener(this, mStepCounter);
		mSensorManager.unregisterListener(this, mStepDetector);
		// stop wakeups for next sensor data
		mStopTicking = true;
		if (mAlarmManager != null) {
			Intent newIntent = new Intent(mContext, PedometerService.class);
			newIntent.putExtra("com.telrelin.pedometer.ResetWalk", false);
			newIntent.setAction("NativeStepCounterWakeUp");
			PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, newIntent, 0);
			mAlarmManager.cancel(pendingIntent);
		}
		save();
		mRunning = false;
	}

	/**
	 * Only ticking and preference updates stop here. Sensors, screen receivers and the alarm stay
	 * active.
	 */
	public void pause() {
		if(mIsRegisteredReciever) {
			mContext.unregisterReceiver(mPreferenceChangedReceiver);
			mIsRegisteredReciever = false;
		}
		mStopTicking = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// only for samsung devices
	@Override
	public void onFlushCompleted(Sensor sensor) {
		// Ends the awake window early once the batched detector events have been delivered.
		if (samsungProblemDevice && (sensor.getType() == Sensor.TYPE_STEP_DETECTOR)) {
			releaseWakeLock();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// if native step counter was registered
		if (mRunning && event.sensor.getType() == Sensor.TYPE_STEP_COUNTER && (!samsungProblemDevice || isScreenOn())) {
			// snap time
			final Time instantTime = new Time();
			instantTime.setToNow();

			mScreenOn = isScreenOn();
			int currentStepCount = (int) event.values[0];
			mDeltaSteps = currentStepCount - mPrevStepCount;

			// test if there was a big step counter drop
			if (mDeltaSteps < -DELTA_STEPS_MAX) {
				mValidDeltaSteps = 0;
				this.recentBigDip = mDeltaSteps;
			} else {
				// The reading after a big drop is also discarded, and the dip cleared, unless the
				// rise beats the drop by at least 20. Example: dip -500, next delta 10 gives -490,
				// which is under 20, so it is discarded.
				if ((this.recentBigDip < 0 && (mDeltaSteps + this.recentBigDip) < 20)) {
					mValidDeltaSteps = 0;
					this.recentBigDip = 0;
				} else {
					if (mDeltaSteps > DELTA_STEPS_MAX) {
						mValidDeltaSteps = 0;
					} else {
						mValidDeltaSteps = mDeltaSteps;
						mPrevValidStepCount = mPrevStepCount;
					}
				}
			}

			// now process new step counter values
			if (mPreliminarySteps == 0
					&& (mState == NOT_WALKING || mState == MAYBE_WALKING)) {
				mPreliminarySteps += mValidDeltaSteps;
				if (mPreliminarySteps < 0) {
					mPreliminarySteps = 0;
				}
				mLastPrelStepTime.setToNow();
			} else if (mPreliminarySteps != 0 && (mState == NOT_WALKING || mState == MAYBE_WALKING)) {
				if (getTimeDifferenceMs(mLastPrelStepTime, instantTime) < ACCUMULATOR_TIMEOUT_MS) {
					mPreliminarySteps += mValidDeltaSteps;
					if (mPreliminarySteps < 0) {
						mPreliminarySteps = 0;
					}
				} else {
					mPreliminarySteps = 0;
					mPreliminarySteps += mValidDeltaSteps;
				}
				mLastPrelStepTime.setToNow();
			} else if (mState == WALKING) {
				mPreliminarySteps = 0;
				mLastPrelStepTime.set(0);
				mStepsSinceWalking += mValidDeltaSteps;
				// number of consecutive steps is >FOREGROUND_STEP_THRESHOLD (and not 0) and
				// activity is not running in foreground yet - start activity
				if (mStepsSinceWalking > FOREGROUND_STEP_THRESHOLD
						&& !mRunningInForeground) {
					sendActivityStarted();
				}
			}

			// state modifier
			if (mState == NOT_WALKING
					&& (mPreliminarySteps >= PRELIMINARY_TO_MAYBE_WALKING_THRESHOLD || mValidDeltaSteps >= PRELIMINARY_TO_MAYBE_WALKING_THRESHOLD)) {
				// changing state to maybe walking and sending new state
				mState = MAYBE_WALKING;

				sendState(mState);
			}
			if (mState != WALKING
					&& (mPreliminarySteps >= PRELIMINARY_TO_WALKING_THRESHOLD || mValidDeltaSteps >= PRELIMINARY_TO_WALKING_THRESHOLD)) {
				mState = WALKING;
				// The incoming delta is already inside mPreliminarySteps and is added again by the
				// WALKING branch below, so it is subtracted here to count it once. Example: 6
				// buffered steps, then a delta of 3 gives 9 preliminary steps; 9 - 3 = 6 are added
				// now and the remaining 3 below, for 9 in total.
				mDailySteps += mPreliminarySteps - mValidDeltaSteps;
				mWalkSteps += mPreliminarySteps - mValidDeltaSteps;

				sendState(mState);
				// reseting prelimenary steps back to 0
				mPreliminarySteps = 0;
			}

			if (mValidDeltaSteps > 0 && (mState == WALKING)) {
				// mLastStepPostMs is clamped to between (now - step period) and now, so the first
				// queued broadcast lands no earlier than now. Example: period 300, now 10000, last
				// post 5000 gives 9700, so the post is at 10000.
				if (mLastStepPostMs < SystemClock.uptimeMillis() - mStepPeriodMs) {
					mLastStepPostMs = SystemClock.uptimeMillis() - mStepPeriodMs;
				} else if (mLastStepPostMs > SystemClock.uptimeMillis()) {
					mLastStepPostMs = SystemClock.uptimeMillis();
				}
				// if screen is on broadcasting steps using queue
				if (mScreenOn && mValidDeltaSteps <= MAX_NUMBER_OF_STEPS_TO_QUEUE) {

					// Each step pushes one value onto each FIFO queue and posts one runnable, and
					// every runnable run pops one value. The post count must stay equal to the
					// number of queued values.
					for (int i = 0; i <= mValidDeltaSteps - 1; i++) {
						mDailySteps += 1;
						mWalkSteps += 1;
						mQueueToStepBroadcast.add(mDailySteps);
						mQueueToStepBroadcastWalk.add(mWalkSteps);
						mHandler.postAtTime(mStepBroadcastRunnable, mLastStepPostMs + mStepPeriodMs);
						mLastStepPostMs += mStepPeriodMs;
					}
				}
				// otherwise sending all steps at once
				else {
					mDailySteps += mValidDeltaSteps;
					mWalkSteps += mValidDeltaSteps;
					if (mUserSuppliedStrideLength > 0) {
						mDailyDistance = (int) (mDailySteps * mUserSuppliedStrideLength);
						mWalkDistance = (int) (mWalkSteps * mUserSuppliedStrideLength);
					} else {
						mDailyDistance = (int) (mDailySteps * 0.75f);
						mWalkDistance = (int) (mWalkSteps * 0.75f);
					}
					// and broadcast it (update UI steps)
					sendSteps(mValidDeltaSteps, mDailySteps, mWalkSteps, mDailyDistance, mWalkDistance);
				}
				mLastStepPostMs += mStepPeriodMs;
				mLastStep.setToNow();

			} else if (mValidDeltaSteps > 0 && mState != WALKING) {
				if (mLastStepPostMs < SystemClock.uptimeMillis() - mStepPeriodMs) {
					mLastStepPostMs = SystemClock.uptimeMillis() - mStepPeriodMs;
				} else if (mLastStepPostMs > SystemClock.uptimeMillis()) {
					mLastStepPostMs = SystemClock.uptimeMillis();
				}
				// if screen is on broadcasting steps using queue
				Integer stepSum;
				// With the screen on and at most 10 steps, each preliminary value is queued and
				// posted one step period after the previous one. Example: 3 steps at period 300
				// are posted at now, now+300 and now+600. Otherwise each value goes straight to
				// the service.
				for (int i = 1; i <= mValidDeltaSteps; i++) {
					if (mScreenOn && mValidDeltaSteps <= 10) {
						stepSum = mDailySteps + mPreliminarySteps;
						mQueueToPrelBroadcast.add(stepSum);
						stepSum = mWalkSteps + mPreliminarySteps;
						mQueueToPrelBroadcastWalk.add(stepSum);
						mHandler.postAtTime(mPreliminaryStepBroadcastRunnable, mLastStepPostMs + mStepPeriodMs);
						mLastStepPostMs += mStepPeriodMs;
					} else {
						// otherwise sending directly to the service
						mService.handlePreliminaryStepReceived(
								mDailySteps + mPreliminarySteps,
								mWalkSteps + mPreliminarySteps,
								mDailyDistance,
								mWalkDistance);
					}
				}
			} else if (mValidDeltaSteps < 0) {
				mDailySteps += mValidDeltaSteps;
				mWalkSteps += mValidDeltaSteps;
				if (mUserSuppliedStrideLength > 0) {
					mDailyDistance = (int) (mDailySteps * mUserSuppliedStrideLength);
					mWalkDistance = (int) (mWalkSteps * mUserSuppliedStrideLength);
				} else {
					mDailyDistance = (int) (mDailySteps * 0.75f);
					mWalkDistance = (int) (mWalkSteps * 0.75f);
				}
			}

			// Save previous step count so that it can be used on startup
			mPrevStepCount = currentStepCount;

			releaseWakeLock();
		}
		// if native step detector was registered
		else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// The first detector event only sets the baseline, and the period stays at its initial
			// 300 ms.
			if (mPrevStepTimeNs == 0) {
				mPrevStepTimeNs = event.timestamp;
			} else {
				// Event timestamps are in nanoseconds. Example: 520,000,000 ns between detector
				// events gives a 520 ms step period, which paces the queued broadcasts.
				mStepPeriodMs = Math.round((event.timestamp - mPrevStepTimeNs) / 1000000f);
				mPrevStepTimeNs = event.timestamp;
			}

			mScreenOn = isScreenOn();

			// Detector-based counting for samsungProblemDevice with the screen off. Each event is
			// one step, and 5 preliminary steps switch to WALKING, compared with 8 in the counter
			// path.
			if (!mScreenOn && samsungProblemDevice) {

				switch (mState) {
					case NOT_WALKING:
						mPreliminarySteps += 1;
						mLastPrelStepTime.setToNow();
						mState = MAYBE_WALKING;
						sendPreliminarySteps(mDailySteps, mWalkSteps, mDailyDistance, mWalkDistance);
						sendState(MAYBE_WALKING);
						break;
					case MAYBE_WALKING:
						mPreliminarySteps += 1;
						mLastPrelStepTime.setToNow();
						sendPreliminarySteps(mDailySteps, mWalkSteps, mDailyDistance, mWalkDistance);
						if (mPreliminarySteps >= 5) {
							mDailySteps += mPreliminarySteps;
							mWalkSteps += mPreliminarySteps;
							// Counted now, so a later walk starts its preliminary steps afresh
							mPreliminarySteps = 0;
							mState = WALKING;
							sendState(mState);
							mService.handleActivityStarted();
						}
						break;
					case WALKING:
						mDailySteps += 1;
						mWalkSteps += 1;
						mLastStep.setToNow();
						sendSteps(1, mDailySteps, mWalkSteps, mDailyDistance, mWalkDistance);
						sendState(mState);
						break;
				}
			}
		}
	}

	/**
	 * Persists the raw counter baseline read back by init().
	 */
	private void save() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("prevNativeStepCount", mPrevStepCount);
		editor.commit();
	}

	public void reset() {
		mDailySteps = 0;
		mWalkSteps = 0;
		mDailyDistance = 0;
		mWalkDistance = 0;
		// clear queues used for delivering step/preliminary broadcasts
		mQueueToPrelBroadcast.clear();
		mQueueToPrelBroadcastWalk.clear();
		mQueueToStepBroadcast.clear();
		mQueueToStepBroadcastWalk.clear();
	}

	public void setSteps(int stepCount) {
		this.mDailySteps = stepCount;
	}

	public void setManualActivitySteps(int stepCount) {
		this.mWalkSteps = stepCount;
	}

	/**
	 * The pending queues are cleared so that no already-counted values are broadcast after the
	 * subtraction.
	 */
	public void invalidateSteps(int stepCount) {
		// clear queues in case we received steps but still haven't processed them
		mQueueToPrelBroadcast.clear();
		mQueueToPrelBroadcastWalk.clear();
		mQueueToStepBroadcast.clear();
		mQueueToStepBroadcastWalk.clear();
		this.mDailySteps -= stepCount;
		this.mWalkSteps -= stepCount;
	}

	public void finishWalk() {
		// clear queues used for delivering walk step/preliminary broadcasts
		mQueueToPrelBroadcastWalk.clear();
		mQueueToStepBroadcastWalk.clear();
		// make a copy of walk steps and distance to be used by resumeWalk method
		this.mWalkStepsCopy = this.mWalkSteps;
		this.mWalkDistanceCopy = this.mWalkDistance;
		// reset the values
		this.mWalkSteps = 0;
		this.mWalkDistance = 0;
	}

	public void resetWalk() {
		mQueueToPrelBroadcastWalk.clear();
		mQueueToStepBroadcastWalk.clear();
		if (mWalkSteps >= 0) {
			mWalkSteps = 0;
			mWalkDistance = 0;
		}
	}

	public void resumeWalk() {
		this.mWalkSteps = this.mWalkStepsCopy;
		this.mWalkDistance = this.mWalkDistanceCopy;
		// update walk section on ui
		sendSteps(0, mDailySteps, mWalkSteps, mDailyDistance, mWalkDistance);
	}

	private void sendSteps(int n_deltaSteps, int n_dailySteps, int n_walkSteps,
			int n_dailyDistance, int n_walkDistance
	) {
		// Counts can go below zero through negative deltas or invalidateSteps, so every value is
		// clamped to 0 before reaching the service.
		if (n_deltaSteps < 0)
			n_deltaSteps = 0;
		if (n_dailySteps < 0)
			n_dailySteps = 0;
		if (n_walkSteps < 0)
			n_walkSteps = 0;
		if (n_dailyDistance < 0)
			n_dailyDistance = 0;
		if (n_walkDistance < 0)
			n_walkDistance = 0;
		mService.handleNewStepReceived(n_deltaSteps,
				n_dailySteps,
				n_walkSteps,
				n_dailyDistance,
				n_walkDistance);
	}

	/**
	 * Sends the preliminary steps to the service.
	 */
	private void sendPreliminarySteps(int n_dailySteps, int n_walkSteps,
			int n_dailyDistance, int n_walkDistance
	) {
		mService.handlePreliminaryStepReceived(n_dailySteps, n_walkSteps,
				n_dailyDistance, n_walkDistance);
	}

	/***
	 * Sends the supplied state to the service.
	 *
	 * @param n_state
	 *            the state
	 */
	private void sendState(int n_state) {
		String stateStr = "NOT_WALKING";
		if (n_state == NOT_WALKING)
			stateStr = "NOT_WALKING";
		else if (n_state == MAYBE_WALKING)
			stateStr = "MAYBE_WALKING";
		else if (n_state == WALKING)
			stateStr = "WALKING";
		mService.handleStateReceived(stateStr);
	}

	/***
	 * Asks the service to refresh.
	 */
	private void sendRefresh() {
		mService.handleRefreshReceived();
	}

	private void sendActivityStarted() {
		mRunningInForeground = true;
		mService.handleActivityStarted();
	}

	private void sendActivityStopped() {
		mRunningInForeground = false;
		// broadcast in activity stopped into local broadcast receiver for app
		Intent intent = new Intent();
		intent.setAction("com.telrelin.pedometer.ACTIVITY_STOPPED");
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mContext);
		bManager.sendBroadcast(intent);
	}

    private void acquireWakeLock() {

        // "Create" a wake lock to prevent the phone from sleeping
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        // One lock is kept and acquired again, so a lock still held is never lost unreleased
        if (mWakeLock == null)
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "NativeStepCounter");
        // Not reference counted, so a single release() frees the lock however many times acquire()
        // ran.
        mWakeLock.setReferenceCounted(false);

        // Acquire the wake lock
        mWakeLock.acquire();

        // Update the reference time of the wake lock
        mKeptAwakeRef = SystemClock.elapsedRealtime();
        // Call PedometerService to set the refence time
        mService.setKeptAwakeRefToNow();
    }

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			// Release the wake lock
			mWakeLock.release();
			// If screen is on, update the reference time
			if (mScreenOn) {
				// Call PedometerService the set it to now
				mService.setKeptAwakeRefToNow();
			}
			// Call PedometerService to sum up the kept awake time
			mService.sumUpKeptAwakeTime();
		}
	}

    private void setWakeUpAlarm() {

		Time futureTime = new Time();
		futureTime.setToNow();

        Intent newIntent = new Intent(mContext, PedometerService.class);
        newIntent.putExtra("com.telrelin.pedometer.ResetWalk", false);
        newIntent.setAction("NativeStepCounterWakeUp");
        // The same component, action and request code are used here and in stop(), so
        // PendingIntent matching makes each set replace the pending alarm and lets stop() cancel
        // it. Extras are not part of that match.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, newIntent, 0);

		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// One-shot wakeup SLEEP_TIME_MS (30 s) ahead. It is re-armed from mSleepRunnable, which
		// gives a cycle of alarm, wakeUp, a 150 ms awake window, then sleep.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, futureTime.toMillis(false) + SLEEP_TIME_MS, pendingIntent);
	}

	@TargetApi(19)
	public void wakeUp() {

		acquireWakeLock();

		if (!isScreenOn() && samsungProblemDevice) {
			// A flush delivers batched detector events now. onFlushCompleted then releases the
			// lock before mSleepRunnable would.
			mSensorManager.flush(this);
		}

		mHandler.postDelayed(mSleepRunnable, WAKEUP_TIME_MS);

	}

	public void disallowSleep() {
		mDisallowSleep = true;
	}

	public void allowSleep() {
		mDisallowSleep = false;
	}

	private long getTimeDifferenceMs(Time t1, Time t2) {
		return t2.toMillis(false) - t1.toMillis(false);
	}

	private boolean isScreenOn() {
		boolean screenOn = false;
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			screenOn = pm.isScreenOn();
		} catch (Exception e) {
		}
		return screenOn;
	}
}
