/*
 * Drives the main screen against a running PedometerService in Robolectric. Simulated
 * accelerometer walks go to the service, and each test compares the service's getters with what
 * the screen's text views, charts and follow-on screens show, or with what reached the preferences
 * and the database. setUp puts the accelerometer into the shadow sensor manager before the service
 * starts and builds the activity only after that. It then idles so queued main-thread work is done
 * before a test reads views. The helpers wrap the long-press context menus, the options menu, the
 * finish flow and the drawing of today's chart, and settings are changed through those menus
 * rather than written directly.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen as the app joins it: the running service counts the accelerometer's steps and
 * the screens bound to it show them. A first install in Robolectric's US locale has the manual
 * trip meter and imperial units.
 */
@RunWith(RobolectricTestRunner.class)
public class PedometerActivityTest {

	/**
	 * The Robolectric application; system services and default preferences are all looked up
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private SensorManager sensors;
	private Sensor accelerometer;
	/**
	 * The screen is checked against this service's getters rather than against fixed step counts.
	 */
	private PedometerService service;
	private PedometerActivity activity;

	@Before
	public void setUp() {
		// Runs before the sensors, service and screen are set up, so each test starts from what
		// TestApp.reset leaves.
		TestApp.reset();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// walk() sends its events through this same sensor object, so it must be the one
		// registered here.
		shadowOf(sensors).addSensor(accelerometer);
		service = TestApp.startService();
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		activity = Robolectric.buildActivity(PedometerActivity.class).setup().get();
		TestApp.idle();
	}

	@After
	public void tearDown() {
		// eachMenuItemOpensItsScreen signs a Parse user up; without logging out, a later test's
		// account menu would find a current user.
		ParseUser.logOut();
	}

	private void walk(int seconds) {
		TestApp.walk(sensors, accelerometer, seconds);
	}

	/** A GPS fix 8 m accurate on the meridian of 24.9384 E. */
	private void fix(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(24.9384);
		location.setAccuracy(8);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The trip distance in miles, as the meter shows it with imperial units. */
	private String trip() {
		// Uses 1609 metres per mile and two decimals in the default US locale; for example, 133.6
		// m gives 0.083 and so "0.08".
		return String.format("%.2f", service.getWalkDistance() / 1609f);
	}

	private static String text(Activity screen, int id) {
		// The view must exist and be a TextView; tests that expect a view to be gone call
		// findViewById themselves.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(activity, id);
	}

	/** Long-presses the view and picks the item at that position of its context menu. */
	private void contextMenu(int viewId, int position) {
		activity.findViewById(viewId).performLongClick();
		// The context menu shows as an AlertDialog, and position counts its items from 0.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		// Idles so the chosen item's effect, such as a preference write or a view swap, is applied
		// before the caller asserts.
		TestApp.idle();
	}

	/** The class name of the screen the main screen started last. */
	private String started() {
		// getNextStartedActivity takes the intent off the queue, so successive calls each see the
		// next start; with none queued, getComponent is called on null.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private String menuOpens(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		return started();
	}

	/** Opens today's day view from the today button and draws its chart into a 480 x 800 bitmap. */
	private DaySlideView drawDay(Bitmap bitmap) {
		activity.findViewById(R.id.todayButton).performClick();
		// The intent is passed on so the day view opens with whatever extras the button put in it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		DayActivity day = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
		DaySlideView view = (DaySlideView) day.findViewById(R.id.day_slide_view);
		// Measured and laid out at exactly the bitmap's size, so the chart's margins and graphRoot
		// are worked out for 480 x 800 before drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		// Real pixels land in the bitmap only under native graphics, which is why the tests that
		// call this use GraphicsMode NATIVE.
		view.draw(new Canvas(bitmap));
		return view;
	}

	/** The colour drawn just above the chart's root in a five-minute slot. */
	private static int slotColour(Bitmap bitmap, DaySlideView view, int slot) {
		// 288 slots are 24 hours of twelve five-minute slots, and width is one slot's share of the
		// plot between the margins.
		float width = (view.rightMargin - view.leftMargin) / 288f;
		// x is the slot's left edge and y is one pixel above the root, so any bar drawn up from
		// the root covers it.
		return bitmap.getPixel((int) (view.leftMargin + slot * width), (int) view.graphRoot - 1);
	}

	/** Presses finish and opens the walk-completed screen that it starts. */
	private WalkCompletedActivity finishWalk() {
		activity.findViewById(R.id.finishButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails here, not later, if finish started some other screen.
		assertEquals(WalkCompletedActivity.class.getName(), intent.getComponent().getClassName());
		WalkCompletedActivity completed = Robolectric.buildActivity(WalkCompletedActivity.class, intent).setup().get();
		TestApp.idle();
		return completed;
	}

	@Test
	public void mainScreenShowsCountedStepsAndSwitchesMetric() {
		walk(10);
		int steps = service.getDailySteps();
		assertTrue(steps > 0);
		// The manual trip meter begins with the day, so the walk counter equals the daily count.
		assertEquals("" + steps, text(R.id.numberOfSteps));
		assertEquals("" + steps, text(R.id.walkSteps));
		// Monday's column: a US week starts on Sunday
		WeekFragment week = (WeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.weekContainer);
		assertEquals(steps, week.mWeekData[0][1]);
		// The charts take the units of the settings too
		assertEquals(SlideChartView.IMPERIAL, ((WeekSlideView) activity.findViewById(R.id.week_slide)).units);

		// Item 1 of the daily counter's menu shows distance, which is stored as the "metric"
		// preference.
		contextMenu(R.id.numberOfSteps, 1);
		assertEquals("distance", PreferenceManager.getDefaultSharedPreferences(app).getString("metric", null));
		walk(10);
		assertTrue(service.getDailyDistance() > 0);
		// With imperial units, the daily figure is metres over 1609, shown with two decimals.
		assertEquals(String.format("%.2f", service.getDailyDistance() / 1609f), text(R.id.numberOfSteps));
		assertEquals(activity.getString(R.string.miles_short), text(R.id.dailyDistanceLabel));
	}

	@Test
	public void eachMenuItemOpensItsScreen() {
		// While logged out, the account item opens the log-in screen; the same item is checked
		// again after signing up.
		assertEquals(Settings.class.getName(), menuOpens(R.id.menu_settings));
		assertEquals(HelpActivity.class.getName(), menuOpens(R.id.menu_help));
		assertEquals(LogInActivity.class.getName(), menuOpens(R.id.menu_account));
		assertEquals(SignUpActivity.class.getName(), menuOpens(R.id.menu_sign_up));
		assertEquals(AChartActivity.class.getName(), menuOpens(R.id.menu_charts));
		assertEquals(TimelineActivity.class.getName(), menuOpens(R.id.menu_timeline));

		ParseUser user = new ParseUser();
		user.setUsername("pedometer-activity-menu");
		user.setPassword("secret1");
		user.setEmail("pedometer-activity-menu@example.com");
		// The callback ignores the result, and idling lets the background sign-up finish so
		// ParseUser has a current user.
		user.signUpInBackground(e -> { });
		TestApp.idle();
		assertEquals(LoggedInActivity.class.getName(), menuOpens(R.id.menu_account));
	}

	@Test
	public void manualWalkFinishesIntoWalkCompletedAndDoneStoresTheTrip() {
		walk(10);
		// Read before finishing, because finish zeroes the walk counter, as the next assertion
		// shows.
		int steps = service.getWalkSteps();
		// Truncated to whole metres, the form the stored trip row is compared in below.
		int metres = (int) service.getWalkDistance();
		int kcal = service.getWalkCalories();
		assertTrue(steps > 0 && metres > 0);
		WalkCompletedActivity completed = finishWalk();
		assertEquals("0", text(R.id.walkSteps));
		assertEquals(steps + completed.getString(R.string.walk_completed_steps), text(completed, R.id.awcStepText));
		assertEquals(String.format("%.2f", metres / 1609f) + completed.getString(R.string.walk_completed_miles),
				text(completed, R.id.awcDistanceText));
		assertEquals(kcal + completed.getString(R.string.walk_completed_calories), text(completed, R.id.awcCalorieText));

		// Done stores the trip and closes the screen; idling lets that run.
		completed.findViewById(R.id.awcDoneButton).performClick();
		TestApp.idle();
		assertTrue(completed.isFinishing());
		// Exactly one row comes from the manual meter, so automatic is false.
		ArrayList<PhysicalActivity> trips = DatabaseHelper.getInstance(app).getAllActivities(DatabaseHelper.ORDER_ASCENDING);
		assertEquals(1, trips.size());
		assertEquals(steps, trips.get(0).steps);
		assertEquals(metres, trips.get(0).distance);
		assertFalse(trips.get(0).automatic);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dayViewDrawsTodaysFiveMinuteRows() {
		// 12:04:45: the walk crosses into the 12:05 row
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 285000);
		TestApp.idle();
		// 30 s from 12:04:45 runs until 12:05:15.
		walk(30);
		// Evening, so that today's live figure is drawn far from the walk
		SystemClock.setCurrentTimeMillis(TestApp.NOW + 6 * 3600000L);
		TestApp.idle();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		DaySlideView view = drawDay(bitmap);

		// TimeMaker for NOW gives today's year and day of year, the key of today's stored row.
		TimeMaker today = new TimeMaker(TestApp.NOW);
		assertTrue(view.totalSteps > 0);
		assertEquals(DatabaseHelper.getInstance(app).getDay(today.mYear, today.mYearDay).steps, view.totalSteps);
		int blue = activity.getResources().getColor(R.color.darker_blue);
		// 12:05 is five-minute slot 145; 03:20, slot 40, had no steps
		assertEquals(blue, slotColour(bitmap, view, 145));
		// 03:20 is 200 minutes, and 200 / 5 = 40; only blue is ruled out, because the empty colour
		// isn't fixed here.
		assertTrue(blue != slotColour(bitmap, view, 40));
	}

	/** Distance shown: the minute walked since noon's five-minute row is today's live point. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dayViewDrawsTheDistanceWalkedSinceTheLastRow() {
		// The clock stays at NOW, noon, so the 60 s walk ends at 12:01.
		contextMenu(R.id.numberOfSteps, 1);
		walk(60);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		DaySlideView view = drawDay(bitmap);
		// Slot 144 is 12:00 (720 / 5); it turns blue only if the distance since noon's row is
		// drawn there.
		assertEquals(activity.getResources().getColor(R.color.darker_blue), slotColour(bitmap, view, 144));
	}

	@Test
	public void resetZeroesTheWalkButNotTheDay() {
		walk(10);
		int before = service.getDailySteps();
		activity.findViewById(R.id.resetButton).performClick();
		TestApp.idle();
		assertEquals("0", text(R.id.walkSteps));
		walk(10);
		// The walked steps come from the service's own difference, so no exact step count is
		// assumed.
		int walked = service.getDailySteps() - before;
		assertTrue(walked > 0);
		// The daily counter carries on across the reset.
		assertEquals("" + (before + walked), text(R.id.numberOfSteps));
		assertEquals("" + walked, text(R.id.walkSteps));
	}

	@Test
	public void resumeGoesOnCountingTheFinishedWalk() {
		walk(10);
		// Resume on the completed screen, instead of done, keeps the finished walk going.
		finishWalk().findViewById(R.id.awcResumeButton).performClick();
		TestApp.idle();
		walk(10);
		assertTrue(service.getWalkSteps() > 0);
		// The walk began with the day, so it counts all the day's steps again
		assertEquals(text(R.id.numberOfSteps), text(R.id.walkSteps));
	}

	/**
	 * Automatic trip meter, distance shown, location granted: a walk with four fixes 45 m apart,
	 * then still, then seven minutes on a bicycle with a fix and an alarm-driven tick every half
	 * minute, then still.
	 */
	@Test
	public void automaticTripsShowTheServicesFiguresAndMeasureFromTheirFirstFix() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Item 0 of the trip meter's menu picks the automatic meter, then item 1 of the daily
		// counter's menu shows distance.
		contextMenu(R.id.walkSteps, 0);
		contextMenu(R.id.numberOfSteps, 1);
		walk(5);
		for (int i = 0; i < 4; i++) {
			// 0.0004 degrees of latitude is about 44.5 m, at roughly 111.2 km per degree.
			fix(60.1703 + 0.0004 * i);
			walk(20);
		}
		// Three gaps of about 44.5 m make 133.6 m, within 10 m; the 5 s walked before the first
		// fix adds nothing.
		assertEquals(133.6, service.getWalkDistance(), 10);
		assertEquals(trip(), text(R.id.walkSteps));
		// 300 still samples end the walk before the ride begins.
		TestApp.lieStill(sensors, accelerometer, 300);

		final ArrayList<String> announced = new ArrayList<String>();
		// Records each announcement in order and checks that the meter already matches the service
		// when it arrives.
		BroadcastReceiver meter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent.getAction());
				assertEquals(trip(), text(R.id.walkSteps));
			}
		};
		IntentFilter filter = new IntentFilter("com.telrelin.pedometer.BICYCLE_RIDE");
		filter.addAction("com.telrelin.pedometer.ACTIVITY_STOPPED");
		LocalBroadcastManager.getInstance(app).registerReceiver(meter, filter);
		// 30 ticks of 30 s each: the first 14, seven minutes, report a bicycle at confidence 80,
		// and the rest report still at 90.
		for (int i = 0; i < 30; i++) {
			DetectedActivity seen = i < 14 ? new DetectedActivity(DetectedActivity.ON_BICYCLE, 80)
					: new DetectedActivity(DetectedActivity.STILL, 90);
			Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
					new ActivityRecognitionResult(Arrays.asList(seen)));
			// The detection service is built and its onHandleIntent is called directly with a
			// recognition result.
			Robolectric.buildIntentService(ActivityDetectionService.class, result).create().get().onHandleIntent(result);
			if (i < 14)
				fix(60.1740 + 0.0010 * i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			// Sends the action the wake alarm would deliver, so the service ticks after each 30 s.
			service.onStartCommand(new Intent(app, PedometerService.class).setAction("WakeFromSleep"), 0, 2);
			TestApp.idle();
			assertEquals(trip(), text(R.id.walkSteps));
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(meter);
		// 14 bicycle results give one ride announcement and then one stop, in that order.
		assertEquals(Arrays.asList("com.telrelin.pedometer.BICYCLE_RIDE", "com.telrelin.pedometer.ACTIVITY_STOPPED"),
				announced);
	}

	/** A trip-meter type stored as another kind of value gives the manual meter. */
	@Test
	public void tripMeterTypeOfAnotherKindFallsBackToManual() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putInt("tripMeterType", 1).commit();
		PedometerActivity reopened = Robolectric.buildActivity(PedometerActivity.class).setup().get();
		assertNotNull(reopened.findViewById(R.id.finishButton));
		// getString would throw ClassCastException on an int, so this passing shows the value was
		// rewritten as the string "manual".
		assertEquals("manual", prefs.getString("tripMeterType", null));
	}

	/** Done pressed in a new process before the service has connected does nothing. */
	@Test
	public void doneBeforeTheServiceConnectsDoesNothing() {
		activity.findViewById(R.id.finishButton).performClick();
		// Taken before the service link is broken, so it still carries what finish put in it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Clearing the static service and making PedometerService unbindable leaves the completed
		// screen with no connection.
		WalkCompletedActivity.mService = null;
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PedometerService.class));
		WalkCompletedActivity completed = Robolectric.buildActivity(WalkCompletedActivity.class, intent).setup().get();
		completed.findViewById(R.id.awcDoneButton).performClick();
		// The screen is still open, so done did nothing without the service.
		assertFalse(completed.isFinishing());
	}

	/** The year chart's lines, once chosen, are drawn when the main screen opens again. */
	@Test
	public void yearChartShowsItsLinesWhenChosen() {
		// Set before building a new main screen, which reads it when created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("yearChartLines", true).commit();
		PedometerActivity reopened = Robolectric.buildActivity(PedometerActivity.class).setup().get();
		YearSlideView year = (YearSlideView) reopened.findViewById(R.id.year_slide_view);
		// showLines is private, so it is read by reflection.
		assertTrue(ReflectionHelpers.<Boolean>getField(year, "showLines"));
	}

	@Test
	public void tripMeterMenuSwitchesTheMeter() {
		walk(5);
		// Item 2 of the trip meter's menu turns the meter off and removes its view.
		contextMenu(R.id.walkSteps, 2);
		assertNull(activity.findViewById(R.id.walkSteps));
		assertEquals("" + service.getDailySteps(), text(R.id.numberOfSteps));
		// With the trip meter off, the daily counter's menu turns it back on
		contextMenu(R.id.numberOfSteps, 4);
		assertEquals("automatic", PreferenceManager.getDefaultSharedPreferences(app).getString("tripMeterType", null));
		// activityIcon appears once the automatic meter is on.
		assertNotNull(activity.findViewById(R.id.activityIcon));
	}
}
