/*
 * Drives PedometerService through three inputs (stored track packets, activity-recognition results
 * and barometer readings) and checks what reaches the database, local broadcasts and preferences.
 * setUp resets shared test state and fetches the preferences and database. Each test starts the
 * service through TestApp.startService and keeps it in the service field. tearDown destroys that
 * service, so its work is stopped before the next test begins. Time moves on through the main
 * looper's idleFor, and handleRefreshReceived is called by hand after each step so the service
 * acts on what it has received.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The automatic trip meter, activity recognition and the barometer, as the service joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;
	private DatabaseHelper db;
	/**
	 * Built from TestApp.NOW, so mYear and mYearDay name the day the tests seed and read back.
	 */
	private final TimeMaker today = new TimeMaker(TestApp.NOW);
	private PedometerService service;

	@Before
	public void setUp() {
		TestApp.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = DatabaseHelper.getInstance(app);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.onDestroy();
	}

	/** Half-minute packets: five idle minutes, six minutes at 80 steps a minute, then idle. */
	@Test
	public void storedWalkBecomesAutomaticTrip() {
		// The day row holds 480, 360, 20 and 40, the same values the last packets below reach.
		db.createDailyCount(today.mYear, today.mYearDay, 480, 360, 20, 40);
		db.createTrackTableIfNotExists();
		// The step column is cumulative. It is 0 up to i = 10, then grows by 40 each packet until
		// it holds at 480 from i = 22: twelve half-minutes at 80 steps a minute. The other columns
		// are derived from it and end at 360, 20 and 40. Packets start 1 200 000 ms before NOW, 30
		// s apart, so the last one (i = 35) is 150 s before NOW.
		for (int i = 0; i < 36; i++) {
			int steps = 40 * Math.max(0, Math.min(12, i - 10));
			db.createTrackRow(TestApp.NOW - 1200000 + 30000L * i, steps, steps * 3 / 4, steps / 24, steps / 12, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0);
		}
		// No refresh follows the start, so the stored track must become a trip while the service
		// starts for the assertions below to hold.
		service = TestApp.startService();
		ArrayList<PhysicalActivity> trips = db.getAllActivities(DatabaseHelper.ORDER_ASCENDING);
		assertEquals(1, trips.size());
		PhysicalActivity walk = trips.get(0);
		assertTrue(walk.automatic);
		assertEquals(PhysicalActivity.WALK, walk.activity_code);
		assertEquals(480, walk.steps);
	}

	/** Recognition results every half minute: seven minutes on a bicycle, then still. */
	@Test
	public void recognisedRideReachesService() {
		final ArrayList<String> received = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter("com.telrelin.pedometer.BICYCLE_RIDE");
		filter.addAction("com.telrelin.pedometer.ACTIVITY_STOPPED");
		// The receiver is registered before the service starts and only records actions, so the
		// assertion below checks both their order and that each arrived once.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = TestApp.startService();
		// i < 14 gives fourteen half-minute bicycle results (seven minutes), then sixteen still
		// ones. Each round moves the looper 30 s on, hands the result to a freshly built
		// ActivityDetectionService, runs the queued work and then ticks the service.
		for (int i = 0; i < 30; i++) {
			DetectedActivity seen = i < 14 ? new DetectedActivity(DetectedActivity.ON_BICYCLE, 80)
					: new DetectedActivity(DetectedActivity.STILL, 90);
			Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
					new ActivityRecognitionResult(Arrays.asList(seen)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			Robolectric.buildIntentService(ActivityDetectionService.class, result).create().get().onHandleIntent(result);
			TestApp.idle();
			service.handleRefreshReceived();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertEquals(Arrays.asList("com.telrelin.pedometer.BICYCLE_RIDE", "com.telrelin.pedometer.ACTIVITY_STOPPED"),
				received);
		ArrayList<PhysicalActivity> trips = db.getAllActivities(DatabaseHelper.ORDER_ASCENDING);
		assertEquals(1, trips.size());
		assertEquals(PhysicalActivity.BICYCLE_RIDE, trips.get(0).activity_code);
	}

	/**
	 * Updates are asked for while the service runs and removed when it stops; a stop before the
	 * connection, or a second start, leaves the detector able to start again.
	 */
	@Test
	public void recognitionUpdatesFollowTheDetectorsStartsAndStops() {
		// Request code 0 and an intent for ActivityDetectionService. It serves only as the key
		// that isRequested is checked against.
		PendingIntent updates = PendingIntent.getService(app, 0, new Intent(app, ActivityDetectionService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		service = TestApp.startService();
		assertTrue(ActivityRecognitionClient.isRequested(updates));
		service.onDestroy();
		service = null;
		TestApp.idle();
		assertFalse(ActivityRecognitionClient.isRequested(updates));

		// A detector built directly with a null second argument checks the start and stop
		// bookkeeping without a service. Two starts still leave updates requested. A stop, start
		// and stop before idling ends with them removed. A later start requests them again.
		ActivityDetector detector = new ActivityDetector(app, null);
		detector.start();
		detector.start();
		TestApp.idle();
		assertTrue(ActivityRecognitionClient.isRequested(updates));
		detector.stop();
		detector.start();
		detector.stop();
		TestApp.idle();
		assertFalse(ActivityRecognitionClient.isRequested(updates));
		detector.start();
		TestApp.idle();
		assertTrue(ActivityRecognitionClient.isRequested(updates));
		detector.stop();
		TestApp.idle();
	}

	/** Every 15 s the service starts a barometer reading; the pressure falls 12 Pa a reading. */
	@Test
	public void climbAddsElevationToToday() {
		// Both flags are committed before startService, so they are in place when the service
		// starts.
		prefs.edit().putBoolean("defaultUseBarometerSet", true).putBoolean("useBarometer", true).commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		Sensor barometer = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
		service = TestApp.startService();
		// Each of 40 rounds takes the service's queued BarometerService start and runs it. It then
		// sends three equal readings, 0.12 hPa (12 Pa) below the previous round's, moves 15 s on
		// and ticks the service. Over 39 steps the pressure falls 4.68 hPa, and the assertion
		// accepts a gain between 25 and 40.
		for (int i = 0; i < 40; i++) {
			Intent request = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(BarometerService.class, request).create().get().onHandleIntent(request);
			for (int n = 0; n < 3; n++) {
				SensorEvent event = SensorEventBuilder.newBuilder(barometer, new float[] {1013.25f - 0.12f * i})
						.setTimestamp(1).build();
				shadowOf(sensors).sendSensorEventToListeners(event, barometer);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			service.handleRefreshReceived();
		}
		float climbed = db.getDay(today.mYear, today.mYearDay).elevationGained;
		assertTrue("climbed " + climbed, climbed > 25 && climbed < 40);
		// 40 rounds send 120 sensor events, but the count is 40: one reading a round.
		assertEquals(40, prefs.getLong("barometerReadings", 0));
	}
}
