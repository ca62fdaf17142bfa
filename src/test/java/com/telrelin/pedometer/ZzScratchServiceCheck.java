package com.telrelin.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchServiceCheck {

	@Test
	public void walk() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);
		ServiceController<PedometerService> c = Robolectric.buildService(PedometerService.class, new Intent()).create().startCommand(0, 1);
		PedometerService s = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 1200; i++) {
			double v = 9.8 + 4 * Math.sin(2 * Math.PI * 2 * i * 0.05);
			SensorEvent e = SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(i * 50000000L)
					.setValues(new float[] {0f, (float) v, 0.5f}).build();
			SensorSampler.INSTANCE.onSensorChanged(e);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("steps=" + s.getDailySteps() + " dist=" + s.getDailyDistance() + " cal=" + s.getDailyCalories()
				+ " gross=" + s.getDailyGrossCalories() + " walk=" + s.getWalkSteps());
		TimeMaker tm = new TimeMaker(0); Time t = new Time(); t.setToNow();
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		Day d = db.getDay(t.year, t.yearDay);
		System.out.println("row steps=" + d.steps + " dist=" + d.distance + " cal=" + d.net_calories + " gross=" + d.gross_calories);
		int[][] rows = db.getStepsFromDayTable(t.year, t.yearDay);
		System.out.println("5min rows=" + rows[0].length + " last=" + rows[1][rows[1].length - 1]);
		System.out.println("allTime=" + PreferenceManager.getDefaultSharedPreferences(app).getInt("allTimeStepsCount", -1)
				+ " sw off=" + PreferenceManager.getDefaultSharedPreferences(app).getInt("allTimeStepsSoftwareScrOff", -1)
				+ " sensor=" + PreferenceManager.getDefaultSharedPreferences(app).getString("sensorName", "?"));
		// still signal
		for (int i = 1200; i < 3000; i++) {
			SensorEvent e = SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(i * 50000000L)
					.setValues(new float[] {0f, 9.8f + (float) (0.03 * Math.sin(i * 1.7)), 0.5f}).build();
			SensorSampler.INSTANCE.onSensorChanged(e);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (!SignalProcessor.INSTANCE.running()) { System.out.println("slept at " + i); break; }
		}
		ShadowAlarmManager sam = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms())
			System.out.println("alarm " + a.operation);
		c.withIntent(new Intent(app, PedometerService.class).setAction("WakeFromSleep")).startCommand(0, 2);
		System.out.println("state=" + SignalProcessor.INSTANCE.getState() + " running after wake=" + SignalProcessor.INSTANCE.running());
		// finish walk
		s.finishWalk();
		int[] data = s.getCurrentManualActivityData();
		System.out.println("walk data=" + java.util.Arrays.toString(data));
		s.uploadPhysicalActivity();
		System.out.println("trips=" + db.getAllActivities(DatabaseHelper.ORDER_ASCENDING).size());
		// export
		c.withIntent(new Intent(app, PedometerService.class).setAction("exportData")).startCommand(0, 3);
		try { Thread.sleep(1500); } catch (InterruptedException ie) {}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("files=" + java.util.Arrays.toString(app.getFilesDir().list()));
		System.out.println("timeline=" + s.getTimeLineDays().size());
		c.destroy();
	}

	@Test
	public void hardware() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sc = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sm).addSensor(sc);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useHwStepCounter", true)
				.putBoolean("defaultuseHwStepCounterSet", true).commit();
		ServiceController<PedometerService> c = Robolectric.buildService(PedometerService.class, new Intent()).create().startCommand(0, 1);
		PedometerService s = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 60; i++) {
			SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sc).setTimestamp(i * 500000000L)
					.setValues(new float[] {1000 + i * 2}).build();
			NativeStepCounter.INSTANCE.onSensorChanged(e);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		System.out.println("hw steps=" + s.getDailySteps() + " dist=" + s.getDailyDistance() + " cal=" + s.getDailyCalories());
		// day change
		for (int h = 0; h < 24; h++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		System.out.println("time now hour " + new TimeMaker(0).mYear);
		System.out.println("after day change steps=" + s.getDailySteps());
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		for (Day d : db.getAllDays(DatabaseHelper.ORDER_ASCENDING))
			System.out.println("day " + d.year + "/" + d.yearDay + " steps=" + d.steps);
		c.destroy();
	}
}
