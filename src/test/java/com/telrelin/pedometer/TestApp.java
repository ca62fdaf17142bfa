/*
 * Prepares each test as a freshly started app. reset fixes the clock, forgets the DatabaseHelper
 * singleton and, through reflection, blanks the engine enums that live as long as the JVM.
 * startService creates and starts PedometerService and registers its binder, so activities that
 * bind get that same instance. walk and lieStill hand synthetic accelerometer readings to the
 * registered listeners and move the main looper on 50 ms after each reading; idle runs whatever is
 * due on the main looper.
 */
package com.telrelin.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.Time;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

/**
 * Test helper: a fixed date, an empty database, and the pedometer service started and bound as the
 * app joins it.
 */
final class TestApp {

	/** Monday 2026-06-15, 12:00 UTC. Robolectric's clock would start in 1970. */
	static final long NOW = 1781524800000L;

	private TestApp() {
	}

	/**
	 * Sets the clock, drops the database singleton that an earlier test opened and blanks the
	 * engines.
	 */
	static void reset() {
		// Robolectric's clock is set, so every date the app reads comes from NOW.
		SystemClock.setCurrentTimeMillis(NOW);
		try {
			Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Setting the static field to null makes the next getInstance create a helper bound to
			// the current test's application.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		newProcess();
	}

	/**
	 * The engine enums outlive a test in this JVM, holding that test's clock and counts (init does
	 * not clear them all): they start blank, as in a new process.
	 */
	static void newProcess() {
		try {
			for (Enum<?> engine : new Enum<?>[] {SensorSampler.INSTANCE, SignalProcessor.INSTANCE,
					NativeStepCounter.INSTANCE}) {
				for (Field f : engine.getClass().getDeclaredFields()) {
					int m = f.getModifiers();
					// Only instance state is blanked. String.matches needs the whole name to
					// match, so exactly these two fields keep their values.
					if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().matches("still2not|not2still"))
						continue;
					f.setAccessible(true);
					// Booleans become false and other primitives zero. The boxed 0 is an Integer,
					// which Field.set widens for long, float and double fields. Time fields get a
					// new Time, wake locks become null, and fields of any other type are left as
					// they are.
					if (f.getType() == boolean.class)
						f.set(engine, false);
					else if (f.getType().isPrimitive())
						f.set(engine, 0);
					else if (f.getType() == Time.class)
						f.set(engine, new Time());
					else if (f.getType() == PowerManager.WakeLock.class)
						f.set(engine, null);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the service as a plain start does and lets activities bind to it. */
	static PedometerService startService() {
		Application app = RuntimeEnvironment.getApplication();
		PedometerService service = Robolectric.buildService(PedometerService.class,
				new Intent(app, PedometerService.class)).create().startCommand(0, 1).get();
		// From now on Robolectric answers any bindService for this component with this binder, so
		// activities reach the returned instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PedometerService.class), service.onBind(null));
		// Runs what onCreate and onStartCommand posted to the main looper.
		idle();
		return service;
	}

	/**
	 * A phone in a pocket: two steps a second bounce the reading along gravity; readings 50 ms
	 * apart, the spacing SignalProcessor filters at.
	 */
	static void walk(SensorManager sensors, Sensor accelerometer, int seconds) {
		for (int i = 0; i < seconds * 20; i++) {
			// i * 0.05 is the time in seconds, so sin(2π·2·t) gives two cycles a second. Ten
			// seconds give 200 readings. z then swings between 6.2 and 13.2 around 9.7, and x
			// moves with it at 0.3 times the bounce.
			double bounce = 3.5 * Math.sin(2 * Math.PI * 2 * i * 0.05);
			send(sensors, accelerometer, (float) (0.4 + 0.3 * bounce), 1.1f, (float) (9.7 + bounce));
		}
	}

	/** A phone on a table: gravity and a little sensor noise, readings 50 ms apart. */
	static void lieStill(SensorManager sensors, Sensor accelerometer, int samples) {
		for (int i = 0; i < samples; i++)
			send(sensors, accelerometer, 0.12f + 0.01f * (i % 2), 0.31f, 9.79f - 0.01f * (i % 3));
	}

	private static void send(SensorManager sensors, Sensor accelerometer, float... values) {
		// The timestamp comes from Robolectric's clock, which idleFor then moves on by 50 ms, so
		// consecutive events are exactly 50 ms apart.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void idle() {
		// Runs the tasks already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
