/*
 * Checks BackendManager.syncDays against the Parse SDK as the tests run it. Days on the backend
 * that the device lacks come back for the device, a day only on the device is saved to the
 * backend, and with no user nothing moves either way. setClock fixes the wall clock before each
 * test. logOut clears the current user after each test, so the next test starts with no one signed
 * in.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackendManagerTest {

	/**
	 * Uses the address as both user name and email. It idles the main looper so the background
	 * sign-up has run before getCurrentUser is read. The callback ignores any error.
	 */
	static ParseUser signUp(String email) {
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword("secret1");
		user.signUpInBackground(new SignUpCallback() {
			public void done(ParseException e) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return ParseUser.getCurrentUser();
	}

	@Before
	public void setClock() {
		// Robolectric's clock starts in 1970; the sync rules look at days before today
		SystemClock.setCurrentTimeMillis(1781524800000L);
	}

	@After
	public void logOut() {
		ParseUser.logOut();
	}

	private static Day day(int year, int yearDay, int steps) {
		Day d = new Day(year, yearDay);
		d.steps = steps;
		return d;
	}

	@Test
	public void syncDaysExchangesMissingDays() throws ParseException {
		ParseUser user = signUp("sync.days@example.com");
		Time now = new Time();
		now.setToNow();
		// Last year's days fall before today whatever the current date, so they come under the
		// sync rules for earlier days.
		int year = now.year - 1;

		ParseObject onBackend = new ParseObject("Day");
		onBackend.put("year", year);
		onBackend.put("yearDay", 10);
		onBackend.put("steps", 4321);
		onBackend.put("user", user);
		onBackend.save();
		// A day of this year too: the two are sorted across years
		ParseObject thisYear = new ParseObject("Day");
		thisYear.put("year", now.year);
		thisYear.put("yearDay", 5);
		thisYear.put("user", user);
		thisYear.save();

		ArrayList<Day> device = new ArrayList<Day>();
		device.add(day(year, 20, 1234));

		// Only the device's missing days come back, oldest first: last year's day 10, then this
		// year's day 5. The device's day 20 is uploaded instead.
		ArrayList<Day> forDevice = new BackendManager(user).syncDays(device, new Time());

		assertEquals(2, forDevice.size());
		assertEquals(10, forDevice.get(0).yearDay);
		assertEquals(4321, forDevice.get(0).steps);
		// January 11 and January 6, as the days were made
		assertEquals(11, forDevice.get(0).monthDay);
		assertEquals(6, forDevice.get(1).monthDay);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Day");
		query.whereEqualTo("yearDay", 20);
		List<ParseObject> uploaded = query.find();
		assertEquals(1, uploaded.size());
		assertEquals(1234, uploaded.get(0).getInt("steps"));
	}

	@Test
	public void noUserSyncsNothing() throws ParseException {
		ArrayList<Day> device = new ArrayList<Day>();
		device.add(day(2020, 20, 1234));
		// A BackendManager made without a user returns an empty list, and the query below shows it
		// saved no day of 2020 either.
		assertTrue(new BackendManager().syncDays(device, new Time()).isEmpty());
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Day");
		query.whereEqualTo("year", 2020);
		assertTrue(query.find().isEmpty());
	}
}
