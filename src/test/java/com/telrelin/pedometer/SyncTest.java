/*
 * Checks, under Robolectric, how the pedometer service exchanges data with Parse. A log-in should
 * pull backend days into the local database and push local past days up. A finished walk should be
 * uploaded only while someone is logged in, and storing a day again should leave the all-time
 * totals unchanged. Each test starts from TestApp.reset and a new DatabaseHelper, and logOut
 * clears the Parse user afterwards. Because the service works off the main thread, results are
 * polled with waitFor, which also drains the main looper where Parse callbacks run; find then
 * reads back what reached Parse for the current user.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The service's exchange with the Parse stand-in: the sync a log-in starts and the Done walk.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	// Today is 2026 day 165 (0-based)
	private static final int YEAR = 2026;

	private DatabaseHelper mDb;

	@Before
	public void setUp() {
		TestApp.reset();
		// This runs after reset, which clears the singleton field, so getInstance builds a new
		// helper for this test's application instead of handing back an earlier test's.
		mDb = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void logOut() {
		// The current Parse user is static, so without this a log-in from one test would still be
		// in effect in the next, and find would filter by that user.
		ParseUser.logOut();
	}

	/** The service works on its own thread: waits a few seconds at most. */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 20 ms, about two seconds. Each round also runs main-looper posts,
		// such as Parse callbacks, that the condition may be waiting on.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			TestApp.idle();
		}
		// Checked once more so that a condition which turned true during the last round still
		// passes. After a timeout this returns false, which callers put inside assertTrue.
		return condition.getAsBoolean();
	}

	/** The current user's objects, or those with no user while logged out. */
	private static List<ParseObject> find(String className, String key, int value) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(className);
		query.whereEqualTo(key, value);
		// With nobody logged in, the value here is null, which matches only objects that have no
		// user field at all.
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		try {
			return query.find();
		} catch (ParseException e) {
			// BooleanSupplier cannot throw checked exceptions, so a query failure becomes a test
			// failure, and the lambdas in waitFor can call find.
			throw new AssertionError(e);
		}
	}

	private static void logIn(String email) {
		// The callback is empty on purpose: the current user is already set when logInInBackground
		// returns, and idling only runs the posted callback.
		ParseUser.logInInBackground(email, "secret1", (user, e) -> { });
		TestApp.idle();
	}

	/** Walks some steps, finishes the walk as the main screen does and presses Done. */
	private static void doneWalk(PedometerService service, int steps) {
		service.handleNewStepReceived(steps, steps, steps, steps, steps);
		service.finishWalk();
		// The completed-walk screen is set up as the app would show it, and idling lets its
		// start-up work finish before Done is clicked.
		WalkCompletedActivity activity = Robolectric.buildActivity(WalkCompletedActivity.class).setup().get();
		TestApp.idle();
		activity.findViewById(R.id.awcDoneButton).performClick();
		// Runs what the Done click posted to the main looper, such as the hand-off to the service.
		TestApp.idle();
	}

	@Test
	public void logInSyncsPastDayUpAndBackendDayDown() throws Exception {
		AccountsTest.createAccount("sync.login@example.com", "sync.login@example.com");
		logIn("sync.login@example.com");
		// The backend day for day 160 is saved while logged in so that it belongs to this account.
		// The test then logs out, so only the app's own log-in can start the sync.
		ParseObject backendDay = new ParseObject("Day");
		backendDay.put("year", YEAR);
		backendDay.put("yearDay", 160);
		backendDay.put("steps", 4321);
		backendDay.put("user", ParseUser.getCurrentUser());
		backendDay.save();
		ParseUser.logOut();
		// Stored while logged out, so only the log-in sync can upload this past day, which falls
		// two days before the fixed today.
		mDb.createDailyCount(YEAR, 163, 1234, 900, 40, 60);

		// Started before the log-in screen, so the screen's bind reaches this service through the
		// binder that startService registers.
		TestApp.startService();
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		TestApp.idle();
		AccountsTest.submit(activity, R.id.aliEmail, "sync.login@example.com", R.id.aliPassword, "secret1",
				R.id.aliLogInButton);

		// The download lands in the local database. Polling is needed because the sync runs on the
		// service's own thread.
		assertTrue(waitFor(() -> mDb.getDay(YEAR, 160).steps == 4321));
		// Exactly one row is expected, so the upload must create day 163 once and not repeat it.
		assertTrue(waitFor(() -> find("Day", "yearDay", 163).size() == 1));
		assertEquals(1234, find("Day", "yearDay", 163).get(0).getInt("steps"));
	}

	@Test
	public void doneWalkIsUploadedWhileLoggedIn() throws Exception {
		PedometerService service = TestApp.startService();
		AccountsTest.createAccount("sync.walk@example.com", "sync.walk@example.com");
		logIn("sync.walk@example.com");

		doneWalk(service, 123);

		// The walk row must carry the logged-in user, since find filters on that user.
		assertTrue(waitFor(() -> find("PhysicalActivity", "steps", 123).size() == 1));
	}

	@Test
	public void nothingIsSentWhileLoggedOut() throws Exception {
		// A past day of the kind the log-in test sees uploaded, used here to show that none goes
		// up without a log-in.
		mDb.createDailyCount(YEAR, 150, 5555, 4000, 200, 300);
		PedometerService service = TestApp.startService();

		doneWalk(service, 137);

		// The walk is still kept locally. In a new database it is the only activity, so it is the
		// first one in ascending order.
		assertEquals(137, mDb.getAllActivities(DatabaseHelper.ORDER_ASCENDING).get(0).steps);
		// time for a stray background upload to land
		waitFor(() -> false);
		// While logged out, find matches only rows that have no user, so these checks catch any
		// upload made without a log-in.
		assertTrue(find("Day", "steps", 5555).isEmpty());
		assertTrue(find("PhysicalActivity", "steps", 137).isEmpty());
	}

	/** The newest day counts once and gets its medal, also when a sync has stored it again. */
	@Test
	public void allTimeTotalsCountEachDayOnceWithItsMedal() {
		Day older = new Day(YEAR, 100);
		older.steps = 9000;
		Day newest = new Day(YEAR, 101);
		newest.steps = 12000;
		mDb.storeDays(new ArrayList<Day>(Arrays.asList(older, newest)));
		int[] totals = mDb.getAllTimeTotals();
		// The first two entries are two days and 9000 + 12000 = 21000 steps.
		assertArrayEquals(new int[] {2, 21000, 0, 1, 1, 0, 0, 0, 0, 0}, totals);

		// Storing the newest day again, as a repeated sync would, must leave every total
		// unchanged.
		mDb.storeDays(new ArrayList<Day>(Arrays.asList(newest)));
		assertArrayEquals(totals, mDb.getAllTimeTotals());
	}
}
