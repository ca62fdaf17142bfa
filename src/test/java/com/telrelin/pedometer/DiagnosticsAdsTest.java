/*
 * Checks how the service records sampler failures in the technical survey, when it uploads
 * surveys, and how WalkCompletedActivity loads and bans ads. ShadowAdView stands in for AdView
 * throughout the class. It counts loadAd calls and keeps the last listener in statics, which setUp
 * zeroes; tests fire that listener's onAdLeftApplication as a user's click would. Time moves
 * either through the main looper or by setting SystemClock, and handleRefreshReceived makes the
 * service act. tearDown destroys the service each test started.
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/**
 * Failure figures and surveys as the privacy settings allow, and the walk-completed screen's ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiagnosticsAdsTest.ShadowAdView.class)
public class DiagnosticsAdsTest {

	/** Records what the walk-completed screen asks of its ad view. */
	@Implements(AdView.class)
	public static class ShadowAdView extends ShadowView {
		/**
		 * Static, because the activity builds its own AdView and the test has no handle on it. The
		 * values outlive a test, hence the reset in setUp.
		 */
		static int loads;
		static AdListener listener;

		@Implementation
		protected void setAdListener(AdListener adListener) {
			listener = adListener;
		}

		@Implementation
		protected void loadAd(AdRequest request) {
			loads++;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeMaker today = new TimeMaker(TestApp.NOW);
	private SharedPreferences prefs;
	private PedometerService service;

	@Before
	public void setUp() {
		TestApp.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowAdView.loads = 0;
		ShadowAdView.listener = null;
	}

	@After
	public void tearDown() {
		if (service != null)
			service.onDestroy();
	}

	/**
	 * One sample, then none for 70 s: the sampler watchdog's placeholders mark one failure, timed
	 * from its first placeholder.
	 */
	@Test
	public void longSamplerFailureReachesFailureFigures() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A service left running by an earlier test in this JVM leaves the watchdog marked running.
		SensorSampler.INSTANCE.init(app, new Handler(Looper.getMainLooper()));
		SensorSampler.INSTANCE.stop();
		service = TestApp.startService();
		// Event timestamps are in nanoseconds: this sample is at 1 s, and the one after waking is
		// at 5 s.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
				new float[] {0.3f, 0.2f, 9.8f}).setTimestamp(1000000000L).build(), accelerometer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		// The sampler has gone to sleep after ten placeholders; its wake alarm starts the service.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent wake = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("WakeFromSleep", wake.getAction());
		// The alarm's intent is delivered by hand, with flags 0 and startId 2. One more sample and
		// a tick then end the failure: one minor and one major failure, at least 60 s long in all.
		service.onStartCommand(wake, 0, 2);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
				new float[] {0.3f, 0.2f, 9.8f}).setTimestamp(5000000000L).build(), accelerometer);
		TestApp.idle();
		service.handleRefreshReceived();
		TechnicalSurvey survey = new Analytics(app).getTechnicalSurvey(prefs);
		assertEquals(1, survey.minorSamplingFailures);
		assertEquals(1, survey.majorSamplingFailures);
		assertTrue("failed " + survey.totFailMs, survey.totFailMs >= 60000);
	}

	/** Surveys are sent at midnight only where the privacy settings allow them. */
	@Test
	public void technicalSurveyFollowsPrivacySetting() throws Exception {
		service = TestApp.startService();
		// Surveys are refused for the first midnight and allowed for the second, so exactly one
		// upload may follow.
		prefs.edit().putBoolean("allowTechnicalSurveys", false).commit();
		int before = surveys();
		passMidnight(1);
		prefs.edit().putBoolean("allowTechnicalSurveys", true).commit();
		passMidnight(2);
		// The upload happens off the test thread, so the count is polled up to 50 times, 100 ms
		// apart.
		for (int i = 0; i < 50 && surveys() == before; i++)
			Thread.sleep(100);
		// The worker thread runs uploads in order, so a survey sent after the first midnight
		// would be counted here too.
		assertEquals(before + 1, surveys());
	}

	/** The day has 1500 steps, so the screen loads its ad until the clicks ban it. */
	@Test
	public void leaveAppClicksBanAds() {
		// 1500 steps puts today above the thousand-step mark that noAdBeforeThousandSteps checks
		// from below.
		DatabaseHelper.getInstance(app).createDailyCount(today.mYear, today.mYearDay, 1500, 1100, 60, 120);
		service = TestApp.startService();
		openWalkCompleted();
		assertEquals(1, ShadowAdView.loads);
		// Three leave-app clicks a minute apart raise suspicion to a ban. The next opening then
		// loads nothing, so the load count stays at 1.
		for (int i = 0; i < 3; i++) {
			ShadowAdView.listener.onAdLeftApplication();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		}
		assertTrue(prefs.getBoolean("isBannedFromAds", false));
		openWalkCompleted();
		assertEquals(1, ShadowAdView.loads);
	}

	@Test
	public void banLiftsAfterADay() {
		DatabaseHelper.getInstance(app).createDailyCount(today.mYear, today.mYearDay, 1500, 1100, 60, 120);
		// The ban is stamped 25 hours before NOW, past a full day, with suspicion at 3. Opening
		// the screen lifts it and loads one ad.
		prefs.edit().putBoolean("isBannedFromAds", true).putInt("adSuspicionLevel", 3)
				.putLong("bannedAtMs", TestApp.NOW - 25 * 3600000L).commit();
		service = TestApp.startService();
		openWalkCompleted();
		assertFalse(prefs.getBoolean("isBannedFromAds", true));
		assertEquals(1, ShadowAdView.loads);
		// The next opening's clicks start again from level 1: two clicks ban nothing
		openWalkCompleted();
		for (int i = 0; i < 2; i++) {
			ShadowAdView.listener.onAdLeftApplication();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		}
		assertFalse(prefs.getBoolean("isBannedFromAds", true));
	}

	@Test
	public void noAdBeforeThousandSteps() {
		DatabaseHelper.getInstance(app).createDailyCount(today.mYear, today.mYearDay, 999, 750, 40, 80);
		service = TestApp.startService();
		openWalkCompleted();
		assertEquals(0, ShadowAdView.loads);
	}

	private void openWalkCompleted() {
		// setup takes the activity through create, start and resume; idle then runs what it queued
		// before the counts are read.
		Robolectric.buildActivity(WalkCompletedActivity.class).setup();
		TestApp.idle();
	}

	/** Half a minute past the n-th midnight after the test's noon, then the service's tick. */
	private void passMidnight(int n) {
		// From NOW, monthDay moves n days on and the time is set to 00:00:30. normalize(true)
		// carries any overflow past the month's end and ignores daylight saving when converting to
		// millis.
		Time t = new Time();
		t.set(TestApp.NOW);
		t.monthDay += n;
		t.hour = 0;
		t.minute = 0;
		t.second = 30;
		SystemClock.setCurrentTimeMillis(t.normalize(true));
		service.handleRefreshReceived();
	}

	private static int surveys() throws ParseException {
		// Counts every TechnicalSurvey object on the backend, whichever test saved it.
		return new ParseQuery<ParseObject>("TechnicalSurvey").find().size();
	}
}
