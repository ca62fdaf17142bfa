package com.telrelin.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.ParseException;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchServiceCheck2 {

	@Test
	public void tripBarometerSync() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(365L * 54 + 100));
		Time t = new Time(); t.setToNow();
		long now = t.toMillis(false);
		System.out.println("date " + t.year + "/" + t.yearDay + " " + t.hour + ":" + t.minute);
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		db.createTrackTableIfNotExists();
		int steps = 0;
		for (int i = 0; i < 60; i++) {
			long ts = now - (60 - i) * 30000L;
			if (i >= 20 && i < 36) steps += 50;
			db.createTrackRow(ts, steps, (int) (steps * 0.75), steps / 20, steps / 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}
		// yesterday stored day
		db.createDailyCount(t.year, t.yearDay - 3, 4321, 3000, 100, 150);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useBarometer", true)
				.putBoolean("defaultUseBarometerSet", true).putString("dailyStepGoal", "8000").commit();
		ServiceController<PedometerService> c = Robolectric.buildService(PedometerService.class, new Intent()).create().startCommand(0, 1);
		PedometerService s = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (PhysicalActivity a : db.getAllActivities(DatabaseHelper.ORDER_ASCENDING))
			System.out.println("trip " + a.steps + " code " + a.activity_code + " auto " + a.automatic);
		System.out.println("goal " + db.getDay(t.year, t.yearDay).step_goal);
		// pressure: climb
		for (int i = 0; i < 40; i++) {
			Intent p = new Intent("com.telrelin.pedometer.PRESSURE_MEASURED");
			p.putExtra("pressure", 101325f - 12f * i);
			LocalBroadcastManager.getInstance(app).sendBroadcast(p);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		}
		c.withIntent(new Intent(app, PedometerService.class)).startCommand(0, 2);
		System.out.println("elev row " + db.getDay(t.year, t.yearDay).elevationGained + " attempts " + PreferenceManager.getDefaultSharedPreferences(app).getLong("barometerAttemps", -1));
		// preference change
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dailyStepGoal", "9000").commit();
		app.sendBroadcast(new Intent("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("goal after change " + db.getDay(t.year, t.yearDay).step_goal);
		// sync
		ParseUser u = new ParseUser();
		u.setUsername("a@b.com"); u.setEmail("a@b.com"); u.setPassword("pw");
		u.signUpInBackground(new SignUpCallback() { public void done(ParseException e) { System.out.println("signed up " + e); } });
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("user " + ParseUser.getCurrentUser());
		ParseObject remote = new ParseObject("Day");
		remote.put("year", t.year); remote.put("yearDay", t.yearDay - 10); remote.put("steps", 777);
		remote.put("user", ParseUser.getCurrentUser());
		remote.save();
		s.onLogIn();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		for (Day d : db.getAllDays(DatabaseHelper.ORDER_ASCENDING))
			System.out.println("local day " + d.yearDay + " steps " + d.steps);
		for (ParseObject o : new ParseQuery<ParseObject>("Day").find())
			System.out.println("remote day " + o.getInt("yearDay") + " steps " + o.getInt("steps"));
		System.out.println("lastSync " + PreferenceManager.getDefaultSharedPreferences(app).getLong("lastSyncTime", -1));
		c.destroy();
	}
}
