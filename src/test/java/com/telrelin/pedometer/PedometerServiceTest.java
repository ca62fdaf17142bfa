/*
 * Runs the step service end to end under Robolectric. Fake accelerometer and step-counter events
 * go through the shadow sensor manager, and the main looper is advanced so the service can process
 * them. The tests then read the results from DatabaseHelper day rows, SharedPreferences and the
 * service's getters. Alarms are fired by taking the saved intent from the shadow AlarmManager and
 * handing it to onStartCommand. Preference changes are announced with the PREFERENCE_CHANGED
 * broadcast. Tests that depend on the clock move SystemClock's wall time relative to TestApp.NOW,
 * which is noon, to cross five-minute rows or midnight.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The service as the app joins it: sensor events reach the engine through the sensor manager, the
 * figures land in the database and the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PedometerServiceTest {

	/** The first launch in the US gives 29 in. */
	private static final float STRIDE_M = 29 * 0.0254f;

	private Application app;
	private SharedPreferences prefs;
	private DatabaseHelper db;
	private SensorManager sensors;
	/**
	 * The step counter gets a listener only on the hardware path; otherwise the accelerometer is
	 * sampled.
	 */
	private Sensor accelerometer, stepCounter;

	@Before
	public void setUp() {
		// Runs first, so each test starts its service on what TestApp.reset leaves.
		TestApp.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = DatabaseHelper.getInstance(app);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(stepCounter);
	}

	private void send(Sensor sensor, float... values) {
		// Timestamped from elapsedRealtimeNanos so events follow the shadow clock that idle()
		// moves; only listeners of this sensor receive it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void walk(int seconds) {
		TestApp.walk(sensors, accelerometer, seconds);
	}

	private void lieStill(int samples) {
		TestApp.lieStill(sensors, accelerometer, samples);
	}

	private void screenOff() {
		// Called before the service starts in the tests that need the screen off.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	private boolean sampling() {
		// Both must hold: the sampler listening to the accelerometer and the signal processor
		// running.
		return shadowOf(sensors).hasListener(SensorSampler.INSTANCE, accelerometer) && SignalProcessor.INSTANCE.running();
	}

	private Day day(long ms) {
		// Time turns ms into the local year and day of year that key a day row.
		Time t = new Time();
		t.set(ms);
		return db.getDay(t.year, t.yearDay);
	}

	/** The alarm that starts the service with this action, as AlarmManager holds it. */
	private ScheduledAlarm alarm(String action) {
		// Matches on the action of the intent saved in each alarm's PendingIntent.
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		// Null when no such alarm is set, and callers read triggerAtTime straight away.
		return null;
	}

	private static void fire(PedometerService service, ScheduledAlarm alarm) {
		// Robolectric records alarms without firing them, so the saved intent is delivered by
		// hand.
		service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
		TestApp.idle();
	}

	@Test
	public void walkingBecomesStepsDistanceAndCaloriesInTodaysRows() {
		screenOff();
		prefs.edit().putString("dailyStepGoal", "8000").putString("dailyDistanceGoal", "5").commit();
		// 12:04:30, so that the walk crosses into the 12:05 five-minute row
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 270000);
		PedometerService service = TestApp.startService();
		walk(40);

		int steps = service.getDailySteps();
		// 40 s gives 76 to 81 steps, about two a second.
		assertTrue("steps " + steps, steps >= 76 && steps <= 81);
		Day today = day(TestApp.NOW);
		// The stored row may lag the live count but never exceeds it.
		assertTrue(today.steps > 60 && today.steps <= steps);
		// Each stride is 29 × 0.0254 = 0.7366 m, with a tolerance of two strides.
		assertEquals(today.steps * STRIDE_M, today.distance, 2 * STRIDE_M);
		assertTrue(today.net_calories >= 2 && today.gross_calories > today.net_calories + 900);
		assertEquals(8000, today.step_goal);
		// 5 miles is stored as 5 × 1609 = 8045 m.
		assertEquals(5 * 1609, today.distance_goal);

		Time noon = new Time();
		noon.set(TestApp.NOW);
		int[][] stepRows = db.getStepsFromDayTable(noon.year, noon.yearDay);
		int[][] distanceRows = db.getDistancesFromDayTable(noon.year, noon.yearDay);
		int[][] calorieRows = db.getNetCaloriesFromDayTable(noon.year, noon.yearDay);
		// The last column is the newest five-minute row; row 0 holds its time and row 1 its
		// figure.
		int last = stepRows[0].length - 1;
		// 12 × 3600 + 300 = 43500 s, which is 12:05, within 5 s.
		assertEquals(12 * 3600 + 300, stepRows[0][last], 5);
		assertTrue(stepRows[1][last] > 40);
		assertEquals(stepRows[1][last] * STRIDE_M, distanceRows[1][last], 2 * STRIDE_M);
		assertTrue(calorieRows[1][last] >= 1);
	}

	@Test
	public void stillSignalSleepsUntilTheWakeAlarmOrTheFailsafe() {
		PedometerService service = TestApp.startService();
		// Five still samples put the sampler to sleep and set the wake and failsafe alarms.
		lieStill(5);

		assertFalse(sampling());
		ScheduledAlarm wake = alarm("WakeFromSleep");
		// Nothing walked yet: the long sleep
		assertEquals(SystemClock.elapsedRealtime() + 16000, wake.triggerAtTime, 250);
		// The failsafe falls after the wake alarm, so it covers a wake alarm that never comes.
		assertTrue(alarm("Failsafe").triggerAtTime > wake.triggerAtTime);
		// Moves the clock to the wake time before delivering the alarm.
		idle(16000);
		fire(service, wake);
		assertTrue(sampling());

		// Asleep again, and this time the wake alarm never comes
		lieStill(5);
		assertFalse(sampling());
		ScheduledAlarm failsafe = alarm("Failsafe");
		// Advances exactly to the failsafe's trigger time.
		idle(failsafe.triggerAtTime - SystemClock.elapsedRealtime());
		fire(service, failsafe);
		assertTrue(sampling());
	}

	@Test
	public void stepCounterEventsCountOnTheHardwarePath() {
		// Declaring the feature makes the first launch choose the hardware counter, as the next
		// line checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		PedometerService service = TestApp.startService();
		assertTrue(prefs.getBoolean("useHwStepCounter", false));
		assertFalse(shadowOf(sensors).hasListener(SensorSampler.INSTANCE));

		// The first reading holds the steps since boot
		for (int count = 5000; count <= 5020; count++) {
			send(stepCounter, count);
			idle(500);
		}
		// 5 s more lets the periodic refresh write the day row.
		idle(5000);

		assertEquals(20, service.getDailySteps());
		Day today = day(TestApp.NOW);
		assertEquals(20, today.steps);
		// (int) (20 × 0.7366) = 14 m.
		assertEquals((int) (20 * STRIDE_M), today.distance);
		// The screen is never turned off here, so the steps go to the native screen-on total.
		assertEquals(20, prefs.getInt("allTimeStepsNativeScrOn", 0));
		assertEquals(0, prefs.getInt("allTimeStepsSoftwareScrOn", 0));
	}

	/** Two wake-ups close together: the lock of the first is released too when the counter sleeps. */
	@Test
	public void wakeUpsOnTheHardwarePathReleaseTheirWakeLock() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		PedometerService service = TestApp.startService();
		Intent wake = new Intent(app, PedometerService.class).setAction("NativeStepCounterWakeUp");
		// startId 2; the lock it takes is kept in first.
		service.onStartCommand(wake, 0, 2);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// A second wake-up, startId 3, comes before the first has finished.
		service.onStartCommand(wake, 0, 3);
		idle(1000);
		assertFalse(first.isHeld());
	}

	/** The screen going off just before the sampler sleeps does not start the accelerometer again. */
	@Test
	public void screenOffJustBeforeSleepLeavesTheSamplerAsleep() {
		TestApp.startService();
		// Screen-off is a system broadcast; the sleep is a local one, sent right after.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		TestApp.idle();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.telrelin.pedometer.SAMPLER_SLEEP"));
		idle(1500);
		assertFalse(shadowOf(sensors).hasListener(SensorSampler.INSTANCE, accelerometer));
	}

	@Test
	public void hardwareCountStartsFromZeroAfterMidnight() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		// 23:59:52, so that a step, not the 5 s refresh, comes first after midnight
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 12 * 3600000L - 8000);
		PedometerService service = TestApp.startService();
		// 33 readings, 500 ms apart, span 16 s and 32 steps, with midnight about 8 s in.
		for (int count = 5000; count <= 5032; count++) {
			send(stepCounter, count);
			idle(500);
		}

		int yesterday = day(TestApp.NOW).steps;
		int today = service.getDailySteps();
		// About 16 steps fall before midnight; the sum bound checks that none is counted on both
		// days.
		assertTrue("yesterday " + yesterday, yesterday >= 14 && yesterday <= 17);
		assertTrue("today " + today, today >= 14 && yesterday + today <= 32);
		// Yesterday's total is not counted again
		assertTrue(prefs.getInt("allTimeStepsCount", 0) <= 32);
	}

	@Test
	public void dayChangeStartsFromZeroAndKeepsYesterday() {
		screenOff();
		// 23:59:50
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 12 * 3600000L - 10000);
		PedometerService service = TestApp.startService();
		// 20 s at about two steps a second puts roughly 20 steps on each side of midnight.
		walk(20);

		Day yesterday = day(TestApp.NOW);
		int today = service.getDailySteps();
		assertTrue("yesterday " + yesterday.steps, yesterday.steps >= 18 && yesterday.steps <= 21);
		assertTrue("today " + today, today >= 18 && yesterday.steps + today <= 41);
		// NOW plus 12 hours is noon the next day, and that day's row now exists.
		assertTrue(day(TestApp.NOW + 12 * 3600000L).steps > 0);
	}

	@Test
	public void firstLaunchSetsDefaultsAndARestartKeepsCountsAndSettings() {
		screenOff();
		PedometerService service = TestApp.startService();
		// The first launch in the US
		assertEquals("imperial", prefs.getString("units", null));
		assertEquals("1.2f", prefs.getString("sensitivity", null));
		assertTrue(prefs.getBoolean("defaultPrivacySettingsSet", false));
		walk(10);
		int steps = service.getDailySteps();
		// Changed before the restart, to check that the setting survives it.
		prefs.edit().putString("sensitivity", "1.0f").commit();

		service.onDestroy();
		// A restart comes in a new process
		TestApp.newProcess();
		service = TestApp.startService();
		assertEquals(steps, service.getDailySteps());
		assertEquals("1.0f", prefs.getString("sensitivity", null));
		walk(10);
		// 10 s adds about 20 steps, within one.
		assertEquals(steps + 20, service.getDailySteps(), 1);
	}

	@Test
	public void switchingTheHardwareCounterOnAndOffInventsNoSteps() {
		screenOff();
		PedometerService service = TestApp.startService();
		walk(10);
		int steps = service.getDailySteps();

		// The change takes effect only once the broadcast arrives.
		prefs.edit().putBoolean("useHwStepCounter", true).commit();
		app.sendBroadcast(new Intent("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		TestApp.idle();
		assertTrue(shadowOf(sensors).hasListener(NativeStepCounter.INSTANCE, stepCounter));
		assertFalse(sampling());
		// An hour later the user switches back
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 3610000);
		prefs.edit().putBoolean("useHwStepCounter", false).commit();
		app.sendBroadcast(new Intent("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		TestApp.idle();
		walk(10);
		// Only the second 10 s walk is added, so switching counters added nothing.
		assertEquals(steps + 20, service.getDailySteps(), 1);
	}

	@Test
	public void poundsGiveTheCaloriesOfTheSameWeightInKilograms() {
		PedometerService service = TestApp.startService();
		// 176.37 lb is 80 kg at 2.20462 lb per kg, so both settings describe the same weight.
		prefs.edit().putString("units", "imperial").putString("weight", "176.37").commit();
		app.sendBroadcast(new Intent("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		TestApp.idle();
		int pounds = service.getDailyGrossCalories();

		prefs.edit().putString("units", "metric").putString("weight", "80").commit();
		app.sendBroadcast(new Intent("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		TestApp.idle();
		assertEquals(pounds, service.getDailyGrossCalories());
	}
}
