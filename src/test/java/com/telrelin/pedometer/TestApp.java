package com.telrelin.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
		SystemClock.setCurrentTimeMillis(NOW);
		try {
			Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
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
					if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().matches("still2not|not2still"))
						continue;
					f.setAccessible(true);
					if (f.getType() == boolean.class)
						f.set(engine, false);
					else if (f.getType().isPrimitive())
						f.set(engine, 0);
					else if (f.getType() == Time.class)
						f.set(engine, new Time());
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
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PedometerService.class), service.onBind(null));
		idle();
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
