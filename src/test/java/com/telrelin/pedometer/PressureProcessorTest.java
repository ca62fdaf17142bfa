/*
 * Feeds PressureProcessor synthetic barometer samples 15 s apart and sums the climb it returns per
 * sample. A steady fall adds height, a flat series adds none, and a sudden drop is discarded.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PressureProcessorTest {

	private static final long START = 1700000000000L;

	/** A steady fall of 12 Pa per 15 s sample is about one metre of climb a sample. */
	@Test
	public void steadyPressureFallBecomesClimb() {
		PressureProcessor processor = new PressureProcessor();
		float climbed = 0;
		for (int i = 0; i < 40; i++) {
			// 39 falls of 12 Pa would be about 39 m; the 25 to 40 bounds allow for a shortfall.
			climbed += processor.processPressureSample(101325f - 12f * i, START + 15000L * i);
		}
		assertTrue("climbed " + climbed, climbed > 25 && climbed < 40);
	}

	@Test
	public void steadyPressureAddsNothing() {
		PressureProcessor processor = new PressureProcessor();
		float climbed = 0;
		for (int i = 0; i < 20; i++) {
			climbed += processor.processPressureSample(101325f, START + 15000L * i);
		}
		assertEquals(0f, climbed, 0.01f);
	}

	@Test
	public void pressureSpikeIsRejected() {
		PressureProcessor processor = new PressureProcessor();
		for (int i = 0; i < 10; i++) {
			processor.processPressureSample(101325f, START + 15000L * i);
		}
		// 300 Pa in 15 s is 20 Pa/s, above the spike limit
		assertEquals(0f, processor.processPressureSample(101025f, START + 150000L), 0f);
	}
}
