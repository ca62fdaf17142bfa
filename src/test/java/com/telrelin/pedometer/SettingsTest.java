/*
 * Builds the Settings screen under Robolectric with chosen preferences and checks which
 * preferences it lists and what it writes back. The all-time step count unlocks tiers of settings,
 * switching units converts the stored weight and stride, and edited goals and stride reach the
 * running service. open() commits the step count before each build, and tests that check what
 * reaches the service start it first.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestApp.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private Settings open(int allTimeSteps) {
		// Committed before the build because the screen picks its tier from this count when
		// created.
		prefs.edit().putInt("allTimeStepsCount", allTimeSteps).commit();
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	@Test
	public void fiveThousandStepUserGetsGoalsAndUnitSwitchConvertsWeightAndStride() {
		prefs.edit().putString("units", "metric").putString("weight", "75").putString("strideLength", "75").commit();
		// At 5000 steps the goals are listed and the colour is not.
		Settings settings = open(5000);
		assertNotNull(settings.findPreference("dailyStepGoal"));
		assertNull(settings.findPreference("color"));
		assertEquals("75 kg", settings.findPreference("weight").getSummary().toString());

		((ListPreference) settings.findPreference("units")).setValue("imperial");

		// 75 kg × 2.2046 ≈ 165.3 lb, stored as 165.
		assertEquals("165", prefs.getString("weight", null));
		// 75 cm / 2.54 ≈ 29.5 in, stored as 29.
		assertEquals("29", prefs.getString("strideLength", null));
		assertEquals("165 lb", settings.findPreference("weight").getSummary().toString());
		assertEquals("29 in", settings.findPreference("strideLength").getSummary().toString());
	}

	@Test
	public void changedGoalIsBroadcastAndReachesTodaysRow() {
		// The service must be running for the goal to reach today's row.
		TestApp.startService();
		Settings settings = open(5000);

		((EditTextPreference) settings.findPreference("dailyStepGoal")).setText("8000");
		TestApp.idle();

		boolean sent = false;
		// Looks for a PREFERENCE_CHANGED broadcast that names the changed key.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			sent |= i.getAction().equals("com.telrelin.pedometer.PREFERENCE_CHANGED")
					&& "dailyStepGoal".equals(i.getStringExtra("key"));
		assertTrue(sent);
		Time now = new Time();
		now.setToNow();
		// Today's stored row already holds the new goal.
		assertEquals(8000, DatabaseHelper.getInstance(app).getDay(now.year, now.yearDay).step_goal);
	}

	/** Goals with the most digits allowed are kept; a stride with decimals reaches the step counter. */
	@Test
	public void longestGoalsAreKeptAndADecimalStrideIsUsed() {
		TestApp.startService();
		prefs.edit().putString("units", "metric").commit();
		Settings settings = open(5000);

		((EditTextPreference) settings.findPreference("dailyDistanceGoal")).setText("100");
		((EditTextPreference) settings.findPreference("dailyStepGoal")).setText("100000");
		((EditTextPreference) settings.findPreference("strideLength")).setText("7.5");
		TestApp.idle();

		// 100 and 100000 are kept whole, not cut to fewer digits.
		assertEquals("100", prefs.getString("dailyDistanceGoal", null));
		assertEquals("100000", prefs.getString("dailyStepGoal", null));
		// A metric stride of 7.5 cm becomes 0.075 m for the counter.
		assertEquals(0.075f, prefs.getFloat("stepLengthInMeters", 0), 0.0001f);
	}

	@Test
	public void tiersChangeAtOneFiveAndTenThousandSteps() {
		// Each open rewrites the count: 999 and 1000 bound the sensitivity tier, 4999 and 9999 the
		// goals, and 9999 and 10000 the colour.
		assertNull(open(999).findPreference("sensitivity"));
		Settings oneK = open(1000);
		assertNotNull(oneK.findPreference("sensitivity"));
		assertNull(oneK.findPreference("dailyStepGoal"));
		assertNull(open(4999).findPreference("dailyStepGoal"));
		Settings fiveK = open(9999);
		assertNotNull(fiveK.findPreference("dailyStepGoal"));
		assertNull(fiveK.findPreference("color"));
		assertNotNull(open(10000).findPreference("color"));
	}

	@Test
	public void convertedWeightOverThreeDigitsIsCappedTo999() {
		prefs.edit().putString("units", "metric").putString("weight", "999").commit();
		Settings settings = open(0);

		((ListPreference) settings.findPreference("units")).setValue("imperial");

		// 999 kg × 2.2046 ≈ 2202 lb has four digits, so 999 is stored instead.
		assertEquals("999", prefs.getString("weight", null));
		assertEquals("999 lb", settings.findPreference("weight").getSummary().toString());
	}

	@Test
	public void returningToSettingsListsEachSettingOnceInTheNewTier() {
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
		// Preference count at the step count TestApp.reset leaves.
		int count = screen.get().getPreferenceScreen().getPreferenceCount();
		prefs.edit().putInt("allTimeStepsCount", 1000).commit();

		// A full pause-to-resume cycle makes the screen rebuild its list for 1000 steps.
		screen.pause().stop().restart().start().resume();

		assertNotNull(screen.get().findPreference("sensitivity"));
		// Exactly one more, so sensitivity is added and nothing is listed twice.
		assertEquals(count + 1, screen.get().getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void colourChosenInSettingsShowsOnTheMainScreenOnReturn() {
		TestApp.startService();
		ActivityController<PedometerActivity> main = Robolectric.buildActivity(PedometerActivity.class).setup();
		// Paused, as when Settings covers it.
		main.pause();
		((ListPreference) open(10000).findPreference("color")).setValue("green");
		// The new colour is applied on resume.
		main.resume();

		// The action bar's container and its background are private, so reflection reaches them.
		Object bar = ReflectionHelpers.getField(main.get().getActionBar(), "mContainerView");
		ColorDrawable background = ReflectionHelpers.getField(bar, "mBackground");
		// "green" is drawn as #446600.
		assertEquals(Color.parseColor("#446600"), background.getColor());
	}
}
