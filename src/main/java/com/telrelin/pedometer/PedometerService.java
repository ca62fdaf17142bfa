package com.telrelin.pedometer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Counts steps in the background with the accelerometer engine (SensorSampler and SignalProcessor)
 * or the hardware one (NativeStepCounter), keeps today's figures in the database and the
 * preferences, and joins the activity track, activity recognition, barometer, sync and diagnostics.
 */
public class PedometerService extends Service {

	private static final String TAG = "PedometerService";

	private static final String STEPS_UPDATED = "com.telrelin.pedometer.STEPS_UPDATED";
	private static final String ACTIVITY_STARTED = "com.telrelin.pedometer.ACTIVITY_STARTED";
	private static final String ACTIVITY_STOPPED = "com.telrelin.pedometer.ACTIVITY_STOPPED";
	private static final String BICYCLE_RIDE = "com.telrelin.pedometer.BICYCLE_RIDE";
	private static final String EXPORTED_FILES_AVAILABLE = "com.telrelin.pedometer.EXPORTED_FILES_AVAILABLE";

	/** Spacing of barometer samples, the one PressureProcessor expects (its SAMPLE_DELAY). */
	private static final int BAROMETER_SPACING_MS = 15000;
	/** The failsafe alarm fires this long after the wake alarm is due. */
	private static final int FAILSAFE_MARGIN_MS = 60000;
	/** Track packets older than this are dropped at the day change. */
	private static final long TRACK_KEEP_MS = 24L * 60 * 60 * 1000;
	private static final String[] STEP_COUNTER_KEYS = {"allTimeStepsSoftwareScrOn",
			"allTimeStepsSoftwareScrOff", "allTimeStepsNativeScrOn", "allTimeStepsNativeScrOff"};

	private final IBinder mBinder = new LocalBinder();

	private SharedPreferences mPrefs;
	private DatabaseHelper mDb;
	private CalorieCounter mCalorieCounter;
	private AlarmManagerManager mAlarms;
	private FailureTracker mFailureTracker;
	private MidnightBugDoctor mMidnightBugDoctor;
	private ActivityTrack mTrack;
	private ActivityDetector mActivityDetector;
	private PressureProcessor mPressureProcessor;
	private BarometerFailureTracker mBarometerFailureTracker;
	private LocationAssistant mLocationAssistant;
	private StringLog mStringLog;
	private HandlerThread mWorkerThread;
	private ServiceThreadHandler mWorker;

	private boolean mCounting;
	private boolean mUseHw;
	private boolean mUseBarometer;
	private boolean mFetchingAllowed = true;
	private volatile boolean mSyncing;

	// Today's figures: confirmed by the counter, and shown (with preliminary steps)
	private int mYear, mYearDay;
	private int mDailySteps, mShownDailySteps, mDailyDistance;
	private float mDailyCalories, mElevationGained;
	private int mStepGoal, mDistanceGoal, mCalorieGoal;

	// The counter's walk (the manual trip meter)
	private int mWalkSteps, mShownWalkSteps, mWalkDistance;
	private float mWalkCalories;
	private long mWalkStartMs;
	private PhysicalActivity mFinishedWalk;

	// The automatic activity: daily figures when it began, and when the counter was last idle
	private boolean mActivityInProgress;
	private long mActivityStartMs;
	private int mBaseSteps, mBaseDistance, mIdleSteps, mIdleDistance;
	private float mBaseCalories, mIdleCalories;

	private final Time mClock = new Time();
	private String mState = "";
	private int[] mConfidences = new int[9];
	private long mLastDistanceMs;
	private int mLastSlot = -1;
	private long mLastPressureRequestMs;
	private long mLastSyncAttemptMs;

	private int mAllTimeSteps;
	private int[] mStepCounters = new int[4];
	private long mCreatedMs, mKeptAwakeRef, mKeptAwakeMs;

	public class LocalBinder extends Binder {
		public PedometerService getService() {
			return PedometerService.this;
		}
	}

	/**
	 * Takes the messages of SensorSampler (10, 100) and SignalProcessor (200-206).
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.arg1) {
			case 10:
				storeSensorInfo(data);
				break;
			case 100:
				handleSample(data);
				break;
			case 200:
				updateFigures(data.getInt("dailySteps"), data.getInt("walkSteps"),
						data.getInt("dailyDistance"), data.getInt("walkDistance"));
				break;
			case 201:
				handleStateReceived(data.getString("state"));
				break;
			case 202:
				updatePreliminary(data.getInt("dailySteps"), data.getInt("walkSteps"));
				break;
			case 203:
				if (!mUseHw)
					SignalProcessor.INSTANCE.getSteps();
				// After the figures just asked for, so that they are the ones stored
				post(new Runnable() {
					public void run() {
						handleRefreshReceived();
					}
				});
				break;
			case 204:
				shallowSleep(data.getInt("sleepMs"));
				break;
			case 205:
				handleActivityStarted();
				break;
			case 206:
				mShownDailySteps = Math.max(mDailySteps, mShownDailySteps - msg.arg2);
				mShownWalkSteps = Math.max(mWalkSteps, mShownWalkSteps - msg.arg2);
				broadcast(STEPS_UPDATED);
				break;
			}
		}
	};

	private final BroadcastReceiver mPreferenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadSettings();
			if (mCounting && mUseHw != mPrefs.getBoolean("useHwStepCounter", false)) {
				stopCounter();
				startCounter();
			}
			broadcast(STEPS_UPDATED);
		}
	};

	private final BroadcastReceiver mPressureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mBarometerFailureTracker.registerSuccess();
			float deltaHeight = mPressureProcessor.processPressureSample(
					intent.getFloatExtra("pressure", 0f), now());
			if (deltaHeight > 0)
				mElevationGained += deltaHeight;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mDb = DatabaseHelper.getInstance(this);
		mCalorieCounter = new CalorieCounter();
		mAlarms = new AlarmManagerManager(this);
		mPressureProcessor = new PressureProcessor();
		mBarometerFailureTracker = new BarometerFailureTracker(mPrefs);
		mCreatedMs = SystemClock.elapsedRealtime();
		mLastDistanceMs = now();

		mWorkerThread = new HandlerThread(TAG);
		mWorkerThread.start();
		mWorker = new ServiceThreadHandler(mWorkerThread.getLooper());

		mStringLog = new StringLog(this, "StringLog", mClock, false);
		mMidnightBugDoctor = new MidnightBugDoctor(this);
		mMidnightBugDoctor.restoreState();
		Time began = new Time();
		began.set(mPrefs.getLong("failuresBegan", 0));
		Time stopped = new Time();
		stopped.set(mPrefs.getLong("failuresStopped", 0));
		mFailureTracker = new FailureTracker(began, stopped, mPrefs.getLong("accFailureTime", 0),
				mPrefs.getLong("totFailureTime", 0), mPrefs.getLong("scrOffFailureTime", 0),
				mPrefs.getInt("minorSamplingFailures", 0), mPrefs.getInt("majorSamplingFailures", 0),
				false, false, this);

		mAllTimeSteps = mPrefs.getInt("allTimeStepsCount", 0);
		for (int i = 0; i < STEP_COUNTER_KEYS.length; i++)
			mStepCounters[i] = mPrefs.getInt(STEP_COUNTER_KEYS[i], 0);
		mWalkSteps = mShownWalkSteps = mPrefs.getInt("walkSteps", 0);
		mWalkDistance = mPrefs.getInt("walkDistance", 0);
		mWalkCalories = mPrefs.getFloat("walkCalories", 0f);
		mWalkStartMs = mPrefs.getLong("walkStartMs", 0);
		mLastSyncAttemptMs = mPrefs.getLong("lastSyncTime", 0);

		loadToday();
		reloadSettings();

		mDb.createTrackTableIfNotExists();
		mTrack = mDb.getTrack();
		mTrack.trim(now() - TRACK_KEEP_MS);

		registerReceiver(mPreferenceReceiver, new IntentFilter("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mPressureReceiver,
				new IntentFilter("com.telrelin.pedometer.PRESSURE_MEASURED"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TelrelinApplication app = (TelrelinApplication) getApplication();
		if (!app.getServiceIsRunning()) {
			startCounting();
			app.setServiceIsRunning(true);
		}

		String action = intent != null ? intent.getAction() : null;
		if ("WakeFromSleep".equals(action) || "Failsafe".equals(action)) {
			wakeSampling();
		} else if ("NativeStepCounterWakeUp".equals(action)) {
			if (mUseHw)
				NativeStepCounter.INSTANCE.wakeUp();
		} else if ("exportData".equals(action)) {
			exportData();
		}
		if (intent != null && intent.getBooleanExtra("com.telrelin.pedometer.ResetWalk", false))
			resetWalk();

		onTick();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mCounting) {
			stopCounter();
			mActivityDetector.stop();
			endActivity();
			mCounting = false;
			((TelrelinApplication) getApplication()).setServiceIsRunning(false);
		}
		storeFigures();
		unregisterReceiver(mPreferenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPressureReceiver);
		mWorkerThread.quitSafely();
		super.onDestroy();
	}

	/**
	 * Runs once per process: settings defaults, analytics, the step engine in use and activity
	 * recognition.
	 */
	private void startCounting() {
		DefaultSettings defaults = new DefaultSettings(this);
		// No device is known to need the Samsung workaround.
		defaults.setSamsungProblemDevices(new HashSet<String>());
		if (mPrefs.getLong("firstRun", 0) == 0)
			defaults.setOnFirstLaunch(mPrefs);
		defaults.set(mPrefs);
		new Analytics(this).updateAnalytics(mPrefs);
		if (!mPrefs.getBoolean("defaultPrivacySettingsSet", false))
			Analytics.setDefaultPrivacySettings(mPrefs);
		reloadSettings();

		startCounter();
		mActivityDetector = new ActivityDetector(this, this);
		mActivityDetector.start();
		mCounting = true;
	}

	private void startCounter() {
		mUseHw = mPrefs.getBoolean("useHwStepCounter", false);
		Context context = getApplicationContext();
		if (mUseHw) {
			NativeStepCounter.INSTANCE.init(context, this, mDailySteps, mWalkSteps, false);
			NativeStepCounter.INSTANCE.start();
		} else {
			SensorSampler.INSTANCE.init(context, mHandler);
			SignalProcessor.INSTANCE.init(context, mHandler, mDailySteps, mWalkSteps);
			SignalProcessor.INSTANCE.setWalkDistance(mWalkDistance);
			SensorSampler.INSTANCE.start();
			SignalProcessor.INSTANCE.start();
		}
	}

	private void stopCounter() {
		if (mUseHw) {
			NativeStepCounter.INSTANCE.stop();
		} else {
			SensorSampler.INSTANCE.stop();
			SignalProcessor.INSTANCE.stop();
		}
	}

	/**
	 * Shallow sleep: the sampler stops and the processor pauses until the wake alarm. The failsafe
	 * alarm restarts them should the wake alarm never come.
	 */
	private void shallowSleep(int sleepMs) {
		if (mUseHw)
			return;
		// The sampler stops itself on this broadcast
		broadcast("com.telrelin.pedometer.SAMPLER_SLEEP");
		SignalProcessor.INSTANCE.pause();
		long now = SystemClock.elapsedRealtime();
		mAlarms.setWakeFromSleepAlarm(now, sleepMs);
		mAlarms.resetFailsafeAlarm(now, sleepMs + FAILSAFE_MARGIN_MS);
		onTick();
	}

	private void wakeSampling() {
		if (mCounting && !mUseHw && !SignalProcessor.INSTANCE.running()) {
			mStringLog.logM(StringLog.WAKING_UP);
			SensorSampler.INSTANCE.start();
			SignalProcessor.INSTANCE.start();
		}
	}

	private void handleSample(Bundle data) {
		long timestamp = data.getLong("timestamp");
		double x = data.getDouble("value0"), y = data.getDouble("value1"), z = data.getDouble("value2");
		// Figures queued before this sample belong to the day they were counted in.
		checkDayChange();
		// The watchdog's placeholder sample marks a sampling failure.
		if (timestamp == 1 && x == 1 && y == 1 && z == 1)
			mFailureTracker.registerFailure();
		else
			mFailureTracker.registerSuccess();
		SignalProcessor.INSTANCE.processSample(timestamp, x, y, z);
	}

	private void storeSensorInfo(Bundle data) {
		mPrefs.edit()
				.putString("sensorName", data.getString("sensorName"))
				.putString("sensorVendor", data.getString("vendor"))
				.putInt("sensorVersion", data.getInt("version"))
				.putFloat("sensorRange", data.getFloat("range"))
				.putFloat("sensorResolution", data.getFloat("resolution"))
				.putFloat("sensorPower", data.getFloat("power"))
				.putInt("sensorMinDelay", data.getInt("minDelay"))
				.apply();
	}

	// NativeStepCounter's calls; the accelerometer path reaches the same ones through mHandler.

	public void handleNewStepReceived(int deltaSteps, int dailySteps, int walkSteps, int dailyDistance, int walkDistance) {
		// After midnight the counter has just been reset: these figures are yesterday's.
		if (checkDayChange())
			return;
		updateFigures(dailySteps, walkSteps, dailyDistance, walkDistance);
	}

	public void handlePreliminaryStepReceived(int dailySteps, int walkSteps, int dailyDistance, int walkDistance) {
		if (checkDayChange())
			return;
		updatePreliminary(dailySteps, walkSteps);
	}

	public void handleStateReceived(String state) {
		boolean moving = state.equals("WALKING") || state.equals("MAYBE_WALKING") || state.equals("RUNNING");
		if (!state.equals(mState))
			logState(state);
		mState = state;
		if (mLocationAssistant != null) {
			if (state.equals("WALKING"))
				mLocationAssistant.setMovingTrue();
			else if (!moving)
				mLocationAssistant.setMovingFalse();
		}
		if (!moving) {
			// Preliminary steps not confirmed by now are dropped.
			mShownDailySteps = mDailySteps;
			mShownWalkSteps = mWalkSteps;
			mIdleSteps = mDailySteps;
			mIdleDistance = mDailyDistance;
			mIdleCalories = mDailyCalories;
			if (mActivityInProgress && !mTrack.bicyclingInProgress()) {
				endActivity();
				// NativeStepCounter sends its own.
				if (!mUseHw)
					broadcast(ACTIVITY_STOPPED);
			}
		}
	}

	public void handleRefreshReceived() {
		checkDayChange();
		onTick();
	}

	public void handleActivityStarted() {
		if (!mActivityInProgress)
			beginActivity();
		broadcast(ACTIVITY_STARTED);
	}

	public void allowFetchingDataFromDB() {
		mFetchingAllowed = true;
	}

	public void disallowFetchingDataFromDB() {
		mFetchingAllowed = false;
	}

	public void setKeptAwakeRefToNow() {
		mKeptAwakeRef = SystemClock.elapsedRealtime();
	}

	public void sumUpKeptAwakeTime() {
		long now = SystemClock.elapsedRealtime();
		mKeptAwakeMs += now - mKeptAwakeRef;
		mKeptAwakeRef = now;
		mStringLog.logM(StringLog.KEPT_AWAKE_TIME, mKeptAwakeMs);
	}

	/**
	 * Confidences indexed by detected-activity type; the next track packet takes them.
	 */
	public void handleDetectedActivity(int[] confidences) {
		mConfidences = confidences;
	}

	private void updateFigures(int dailySteps, int walkSteps, int dailyDistance, int walkDistance) {
		long now = now();
		if (dailySteps > mDailySteps)
			countAllTimeSteps(dailySteps - mDailySteps);
		int deltaDaily = dailyDistance - mDailyDistance;
		int deltaWalk = walkDistance - mWalkDistance;
		if (deltaDaily > 0) {
			float seconds = (now - mLastDistanceMs) / 1000f;
			mDailyCalories += mCalorieCounter.getDeltaCaloriesWithDistance(seconds, deltaDaily, true);
			if (deltaWalk > 0)
				mWalkCalories += mCalorieCounter.getDeltaCaloriesWithDistance(seconds, deltaWalk, true);
			mLastDistanceMs = now;
		}
		if (walkSteps > 0 && mWalkStartMs == 0)
			mWalkStartMs = now;
		mDailySteps = mShownDailySteps = dailySteps;
		mWalkSteps = mShownWalkSteps = walkSteps;
		mDailyDistance = dailyDistance;
		mWalkDistance = walkDistance;
		broadcast(STEPS_UPDATED);
	}

	private void updatePreliminary(int dailySteps, int walkSteps) {
		mShownDailySteps = dailySteps;
		mShownWalkSteps = walkSteps;
		broadcast(STEPS_UPDATED);
	}

	private void countAllTimeSteps(int steps) {
		mAllTimeSteps += steps;
		boolean screenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn();
		mStepCounters[(mUseHw ? 2 : 0) + (screenOn ? 0 : 1)] += steps;
	}

	/**
	 * Periodic work, run on refreshes, sleeps and alarms: the stored figures, the five-minute row,
	 * the track, the midnight check, barometer samples, sync and diagnostics.
	 */
	private void onTick() {
		checkDayChange();
		long now = now();
		TimeMaker time = new TimeMaker(now);
		int slot = time.mDaySeconds / 300;
		if (slot != mLastSlot) {
			mDb.storeCountInDayTable(mYear, mYearDay, time.mDaySeconds, mDailySteps, mDailyDistance,
					Math.round(mDailyCalories), getDailyGrossCalories());
			mLastSlot = slot;
		}
		storeFigures();
		updateTrack(now);

		if (time.mHour == 0) {
			Time t = new Time();
			t.set(now);
			int diagnosis = mMidnightBugDoctor.diagnoseBug(t, mDailySteps);
			mMidnightBugDoctor.saveState();
			if (diagnosis == MidnightBugDoctor.FAILURE_DIAGNOSED && mPrefs.getBoolean("allowBugTracking", false))
				Crittercism.logHandledException(new Exception("Midnight bug diagnosed, daily steps: " + mDailySteps));
		}

		if (mUseBarometer && now - mLastPressureRequestMs >= BAROMETER_SPACING_MS) {
			mLastPressureRequestMs = now;
			mBarometerFailureTracker.registerAttempt();
			startService(new Intent(this, BarometerService.class));
		}

		if (FailureTracker.mSaveNeeded) {
			FailureTracker.mSaveNeeded = false;
			if (mPrefs.getBoolean("allowBugTracking", false))
				mFailureTracker.reportSamplingFailures();
		}
		String report = mFailureTracker.getFailureReport();
		if (report != null && mPrefs.getBoolean("allowBugTracking", false))
			Crittercism.logHandledException(new Exception(report));
		if (mStringLog.getSize() >= StringLog.BUFFER_SIZE)
			uploadStringLog();

		Time lastSync = new Time();
		lastSync.set(mPrefs.getLong("lastSyncTime", 0));
		if (now - mLastSyncAttemptMs >= BackendManager.getRetryDelay(lastSync))
			sync();
		// Alarm-driven ticks too: a trip with no steps goes on changing its figures
		broadcast(STEPS_UPDATED);
	}

	/**
	 * Today's row, the walk and the preference counters that Settings and Analytics read.
	 */
	private void storeFigures() {
		mDb.updateDailyCount(mYear, mYearDay, mDailySteps, mDailyDistance, Math.round(mDailyCalories),
				getDailyGrossCalories(), 0, Math.round(mElevationGained), true);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("allTimeStepsCount", mAllTimeSteps);
		for (int i = 0; i < STEP_COUNTER_KEYS.length; i++)
			editor.putInt(STEP_COUNTER_KEYS[i], mStepCounters[i]);
		editor.putInt("walkSteps", mWalkSteps);
		editor.putInt("walkDistance", mWalkDistance);
		editor.putFloat("walkCalories", mWalkCalories);
		editor.putLong("walkStartMs", mWalkStartMs);
		long alive = SystemClock.elapsedRealtime() - mCreatedMs;
		if (alive > 0)
			editor.putFloat("keptAwakeFraq", (float) mKeptAwakeMs / alive);
		editor.putInt("minorSamplingFailures", FailureTracker.mNumberOfFailurePeriods);
		editor.putInt("majorSamplingFailures", FailureTracker.mNumberOfLongFailures);
		editor.putLong("totFailureTime", FailureTracker.mTotalFailureTime);
		editor.putLong("scrOffFailureTime", FailureTracker.mScreenOffFailureTime);
		editor.putLong("accFailureTime", FailureTracker.mAccumulatedFailureTime);
		editor.putLong("failuresBegan", FailureTracker.mFailuresBegan.toMillis(false));
		editor.putLong("failuresStopped", FailureTracker.mFailuresStopped.toMillis(false));
		editor.apply();
		if (mUseBarometer)
			mBarometerFailureTracker.save(mPrefs);
	}

	/**
	 * Reads today's row, creating it and today's five-minute table when missing.
	 */
	private void loadToday() {
		TimeMaker now = new TimeMaker(now());
		mYear = now.mYear;
		mYearDay = now.mYearDay;
		mDb.createDailyCount(mYear, mYearDay, 0, 0, 0, 0);
		mDb.createDayIfNotExists(mYear, mYearDay);
		Day today = mDb.getDay(mYear, mYearDay);
		mDailySteps = mShownDailySteps = mIdleSteps = mBaseSteps = today.steps;
		mDailyDistance = mIdleDistance = mBaseDistance = today.distance;
		mDailyCalories = mIdleCalories = mBaseCalories = today.net_calories;
		mElevationGained = today.elevationGained;
		mLastSlot = -1;
		writeGoals();
	}

	/**
	 * After midnight yesterday's figures stay stored and the counter in use starts from zero.
	 */
	private boolean checkDayChange() {
		mClock.setToNow();
		if (mClock.year == mYear && mClock.yearDay == mYearDay)
			return false;
		mDb.updateDailyCount(mYear, mYearDay, mDailySteps, mDailyDistance, Math.round(mDailyCalories),
				Math.round(mDailyCalories + mCalorieCounter.getSedentaryCalories24h()), 0,
				Math.round(mElevationGained), true);
		if (mCounting && mPrefs.getBoolean("allowTechnicalSurveys", false))
			uploadTechnicalSurvey();
		if (mStringLog.getSize() > 0)
			uploadStringLog();
		mStringLog.logM(StringLog.RESET);
		FailureTracker.mAccumulatedFailureTime = 0;
		FailureTracker.mNumberOfLongFailures = 0;

		endActivity();
		loadToday();
		clearWalk();
		if (mCounting) {
			// A day already stored (the clock set back) goes on from its count.
			if (mUseHw) {
				NativeStepCounter.INSTANCE.reset();
				NativeStepCounter.INSTANCE.setSteps(mDailySteps);
			} else {
				SignalProcessor.INSTANCE.reset();
				SignalProcessor.INSTANCE.setSteps(mDailySteps);
			}
		}
		long cutOff = now() - TRACK_KEEP_MS;
		mTrack.trim(cutOff);
		mDb.trimTrackTable(cutOff);
		storeFigures();
		broadcast(STEPS_UPDATED);
		return true;
	}

	private void reloadSettings() {
		boolean metric = mPrefs.getString("units", "metric").equals("metric");
		float weight = prefFloat("weight", metric ? "75" : "165");
		if (!metric)
			weight *= 0.45359237f;
		mCalorieCounter.setParameters(weight, mPrefs.getString("gender", "male"),
				(int) prefFloat("birthYear", "1970"));
		mStepGoal = (int) prefFloat("dailyStepGoal", "0");
		mDistanceGoal = Math.round(prefFloat("dailyDistanceGoal", "0") * (metric ? 1000f : 1609f));
		mCalorieGoal = (int) prefFloat("dailyCalorieGoal", "0");
		writeGoals();
		mUseBarometer = mPrefs.getBoolean("useBarometer", false);
		if (mPrefs.getBoolean("allowTechnicalSurveys", false))
			mStringLog.activate();
		else
			mStringLog.inactivate();
	}

	private float prefFloat(String key, String defaultValue) {
		try {
			return Float.parseFloat(mPrefs.getString(key, defaultValue));
		} catch (RuntimeException e) {
			return Float.parseFloat(defaultValue);
		}
	}

	private void writeGoals() {
		mDb.updateStepGoal(mYear, mYearDay, mStepGoal);
		mDb.updateDistanceGoal(mYear, mYearDay, mDistanceGoal);
		mDb.updateCalorieGoal(mYear, mYearDay, mCalorieGoal);
	}

	/**
	 * A packet at most every 30 s; the finished activities found in the track become automatic
	 * trips, the existing ones being skipped by DatabaseHelper.
	 */
	private void updateTrack(long now) {
		int size = mTrack.size();
		mTrack.update(now, mDailySteps, mDailyDistance, Math.round(mDailyCalories), getDailyGrossCalories(),
				mElevationGained, 0, mConfidences);
		if (mTrack.size() == size)
			return;
		mConfidences = new int[9];
		mDb.saveUnsavedTrackPackets(mTrack);
		if (!mFetchingAllowed)
			return;
		boolean cycling = mTrack.bicyclingInProgress();
		for (PhysicalActivity a : mTrack.getActivities()) {
			mDb.createTrip(a.startYear, a.startDay, a.startTime, a.finishYear, a.finishDay, a.finishTime, a.steps,
					a.activity_code, a.distance, Math.round(a.net_calories), Math.round(a.gross_calories),
					Math.round(a.elevationGained), true);
		}
		if (mTrack.bicyclingInProgress() && !cycling) {
			mStringLog.logM(StringLog.STATE_ON_BICYCLE);
			beginActivity();
			broadcast(BICYCLE_RIDE);
		} else if (!mTrack.bicyclingInProgress() && cycling) {
			endActivity();
			broadcast(ACTIVITY_STOPPED);
		}
	}

	/**
	 * The automatic activity counts from the daily figures of the last idle state; in automatic
	 * mode the location assistant measures its distance where location may be used.
	 */
	private void beginActivity() {
		mActivityInProgress = true;
		mActivityStartMs = now();
		mBaseSteps = mIdleSteps;
		mBaseDistance = mIdleDistance;
		mBaseCalories = mIdleCalories;
		if (isAutomatic() && mLocationAssistant == null
				&& checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
			mLocationAssistant = new LocationAssistant(this);
			mLocationAssistant.start();
			mLocationAssistant.resetDistance();
			mLocationAssistant.setMovingTrue();
		}
	}

	private void endActivity() {
		mActivityInProgress = false;
		if (mLocationAssistant != null) {
			mLocationAssistant.stop();
			mLocationAssistant = null;
		}
	}

	private boolean isAutomatic() {
		return mPrefs.getString("tripMeterType", "manual").equals("automatic");
	}

	// Figures for the screens

	public int getDailySteps() {
		return mShownDailySteps;
	}

	public float getDailyDistance() {
		return mDailyDistance;
	}

	public int getDailyCalories() {
		return Math.round(mDailyCalories);
	}

	public int getDailyGrossCalories() {
		return Math.round(mDailyCalories + mCalorieCounter.getSedentaryCaloriesSoFarToday());
	}

	public int getWalkSteps() {
		return isAutomatic() ? Math.max(0, mShownDailySteps - mBaseSteps) : mShownWalkSteps;
	}

	public float getWalkDistance() {
		if (!isAutomatic())
			return mWalkDistance;
		int located = mLocationAssistant != null ? mLocationAssistant.getDistance() : 0;
		if (located > 0)
			return located;
		return Math.max(0, mDailyDistance - mBaseDistance);
	}

	public int getWalkCalories() {
		return Math.round(isAutomatic() ? Math.max(0f, mDailyCalories - mBaseCalories) : mWalkCalories);
	}

	public int getWalkGrossCalories() {
		long start = isAutomatic() ? mActivityStartMs : mWalkStartMs;
		float minutes = start > 0 ? (now() - start) / 60000f : 0f;
		return getWalkCalories() + Math.round(mCalorieCounter.getSedentaryCalories(minutes));
	}

	/**
	 * All stored days, oldest first.
	 */
	public ArrayList<Day> getTimeLineDays() {
		return mDb.getAllDays(DatabaseHelper.ORDER_ASCENDING);
	}

	// The manual walk

	public void resetWalk() {
		if (mCounting) {
			if (mUseHw)
				NativeStepCounter.INSTANCE.resetWalk();
			else
				SignalProcessor.INSTANCE.resetWalk();
		}
		clearWalk();
		mBaseSteps = mIdleSteps = mDailySteps;
		mBaseDistance = mIdleDistance = mDailyDistance;
		mBaseCalories = mIdleCalories = mDailyCalories;
		mActivityStartMs = now();
		broadcast(STEPS_UPDATED);
	}

	/**
	 * Ends the manual walk; getCurrentManualActivityData then gives its figures until it is
	 * uploaded or resumed.
	 */
	public void finishWalk() {
		long now = now();
		PhysicalActivity walk = new PhysicalActivity(mWalkStartMs > 0 ? mWalkStartMs : now, now);
		walk.steps = mWalkSteps;
		walk.distance = mWalkDistance;
		walk.net_calories = mWalkCalories;
		walk.gross_calories = mWalkCalories + mCalorieCounter.getSedentaryCalories((now - walk.startTimeMs) / 60000f);
		walk.activity_code = PhysicalActivity.WALK;
		walk.automatic = false;
		mFinishedWalk = walk;
		if (mCounting) {
			if (mUseHw)
				NativeStepCounter.INSTANCE.finishWalk();
			else
				SignalProcessor.INSTANCE.finishWalk();
		}
		clearWalk();
		broadcast(STEPS_UPDATED);
	}

	private void clearWalk() {
		mWalkSteps = mShownWalkSteps = mWalkDistance = 0;
		mWalkCalories = 0;
		mWalkStartMs = 0;
	}

	public void resumeManualActivity() {
		if (mFinishedWalk != null) {
			mWalkSteps = mShownWalkSteps = mFinishedWalk.steps;
			mWalkDistance = mFinishedWalk.distance;
			mWalkCalories = mFinishedWalk.net_calories;
			mWalkStartMs = mFinishedWalk.startTimeMs;
			mFinishedWalk = null;
		}
		if (mCounting) {
			if (mUseHw)
				NativeStepCounter.INSTANCE.resumeWalk();
			else
				SignalProcessor.INSTANCE.resumeWalk();
		}
		broadcast(STEPS_UPDATED);
	}

	/**
	 * Start year, day and second of the day; the same for the finish; steps, metres, net and gross
	 * kcal. The current walk until finishWalk.
	 */
	public int[] getCurrentManualActivityData() {
		PhysicalActivity walk = mFinishedWalk;
		if (walk == null) {
			long now = now();
			walk = new PhysicalActivity(mWalkStartMs > 0 ? mWalkStartMs : now, now);
			walk.steps = mWalkSteps;
			walk.distance = mWalkDistance;
			walk.net_calories = mWalkCalories;
			walk.gross_calories = getWalkGrossCalories();
		}
		return new int[] {walk.startYear, walk.startDay, walk.startTime, walk.finishYear, walk.finishDay,
				walk.finishTime, walk.steps, walk.distance, Math.round(walk.net_calories),
				Math.round(walk.gross_calories)};
	}

	/**
	 * Stores the finished walk as a manual trip, and uploads it while a user is logged in.
	 */
	public void uploadPhysicalActivity() {
		final PhysicalActivity walk = mFinishedWalk;
		if (walk == null)
			return;
		mFinishedWalk = null;
		mDb.createTrip(walk.startYear, walk.startDay, walk.startTime, walk.finishYear, walk.finishDay,
				walk.finishTime, walk.steps, walk.activity_code, walk.distance, Math.round(walk.net_calories),
				Math.round(walk.gross_calories), 0, false);
		final ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			runInBackground(new Runnable() {
				public void run() {
					new BackendManager(user).uploadActivity(walk);
				}
			});
		}
	}

	// Sync, export and diagnostics, off the main thread

	public void onLogIn() {
		sync();
	}

	/**
	 * Sends the device's days and activities since the last sync and stores what only the backend
	 * has. Nothing happens while no user is logged in.
	 */
	private void sync() {
		final ParseUser user = ParseUser.getCurrentUser();
		if (user == null || mSyncing)
			return;
		mSyncing = true;
		mLastSyncAttemptMs = now();
		runInBackground(new Runnable() {
			public void run() {
				try {
					Time lastSync = new Time();
					lastSync.set(mPrefs.getLong("lastSyncTime", 0));
					BackendManager backend = new BackendManager(user);
					mDb.storeDays(backend.syncDays(mDb.getAllDays(DatabaseHelper.ORDER_ASCENDING), lastSync));
					mDb.storeActivities(backend.syncActivities(
							mDb.getAllActivities(DatabaseHelper.ORDER_ASCENDING), lastSync));
					Time now = new Time();
					now.setToNow();
					mPrefs.edit().putLong("lastSyncTime", now.toMillis(false)).commit();
					backend.updateDay(mDb.getDay(now.year, now.yearDay));
				} catch (ParseException e) {
					Log.e(TAG, "sync: " + e);
				} finally {
					mSyncing = false;
				}
			}
		});
	}

	private void exportData() {
		runInBackground(new Runnable() {
			public void run() {
				DataExporter exporter = new DataExporter(PedometerService.this);
				ArrayList<String> names = new ArrayList<String>();
				if (exporter.createDaysFile(mDb.getAllDays(DatabaseHelper.ORDER_ASCENDING), "days.csv"))
					names.add("days.csv");
				if (exporter.createActivitiesFile(mDb.getAllActivities(DatabaseHelper.ORDER_ASCENDING), "activities.csv"))
					names.add("activities.csv");
				if (exporter.createChartPointsFile(mDb.getAllChartPoints(), "chart_points.csv"))
					names.add("chart_points.csv");
				Intent intent = new Intent(EXPORTED_FILES_AVAILABLE);
				intent.putExtra("filenames", names.toArray(new String[names.size()]));
				LocalBroadcastManager.getInstance(PedometerService.this).sendBroadcast(intent);
			}
		});
	}

	private void uploadStringLog() {
		final String title = mStringLog.getTitle();
		final long start = mStringLog.getStartTimeMS();
		final String log = mStringLog.getLogString();
		now();
		mStringLog.clear(mClock);
		if (!mPrefs.getBoolean("allowTechnicalSurveys", false))
			return;
		runInBackground(new Runnable() {
			public void run() {
				new BackendManager().uploadLog(title, start, log);
			}
		});
	}

	private void uploadTechnicalSurvey() {
		final TechnicalSurvey s = new Analytics(this).getTechnicalSurvey(mPrefs);
		final String text = "version=" + s.currentVersion + ";firstVersion=" + s.firstInstalledVersion
				+ ";loads=" + s.numberOfAppLoads + ";device=" + s.device + ";sensor=" + s.sensorName + ","
				+ s.sensorVendor + "," + s.sensorVersion + "," + s.sensorRange + "," + s.sensorResolution + ","
				+ s.sensorPower + "," + s.sensorMinDelay + ";sensitivity=" + s.sensitivity + ";allTimeSteps="
				+ s.allTimeSteps + ";days=" + s.days + ";failures=" + s.minorSamplingFailures + ","
				+ s.majorSamplingFailures + "," + s.totFailMs + "," + s.scrOffFailMs + ";keptAwake="
				+ s.keptAwakeFraq + ";stepShares=" + s.sSwOn + "," + s.sSwOff + "," + s.sHwOn + "," + s.sHwOff
				+ ";barometer=" + s.sBarometer;
		runInBackground(new Runnable() {
			public void run() {
				new BackendManager().uploadLog("TechnicalSurvey", s.firstRun.toMillis(false), text);
			}
		});
	}

	private void logState(String state) {
		int code = state.equals("NOT_WALKING") ? StringLog.STATE_NOT_WALKING
				: state.equals("MAYBE_WALKING") ? StringLog.STATE_MAYBE_WALKING
				: state.equals("WALKING") ? StringLog.STATE_WALKING
				: state.equals("STILL") ? StringLog.STATE_STILL
				: state.equals("SITTING") ? StringLog.STATE_SITTING
				: state.equals("SHALLOW_SLEEP") ? StringLog.STATE_SHALLOW_SLEEP : -1;
		if (code >= 0)
			mStringLog.logM(code);
	}

	/**
	 * Wall-clock time as the engine classes read it. Main thread only.
	 */
	private long now() {
		mClock.setToNow();
		return mClock.toMillis(false);
	}

	private void runInBackground(Runnable task) {
		mWorker.sendMessage(mWorker.obtainMessage(0, task));
	}

	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}
}
