package com.telrelin.pedometer;

import java.util.Random;

/*
 * Test helper that randomly resets a value to 0 to simulate daily counter resets,
 * so that the graphs can be checked against missing data.
 */
public class ErrorGenerator {

	public static int randomReset(int input, double chance) {
		
		Random randomGenerator = new Random();
		
		// chance is the probability of keeping the value: 0.9 resets about 10% of calls.
		if (randomGenerator.nextDouble() > chance)
			input = 0;
			
		return input;
	}
}
