/*
 * Pins down the results of StepInterpolator.calculatePreWakeUpSteps with fixed pairs of arguments
 * and the exact whole numbers each must return.
 */
package com.telrelin.pedometer.test;

import android.test.InstrumentationTestCase;

import com.telrelin.pedometer.StepInterpolator;

public class StepInterpolatorTest extends InstrumentationTestCase {


    public void testCalculatePreWakeUpSteps() throws Exception {
        int expected,actual;

        // When the second argument is 0.0, every first argument tried, from 0 up to 10000, must
        // give zero steps.
        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(0,0.0);
        assertEquals(expected,actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(1000L,0.0);
        assertEquals(expected,actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(2000L,0.0);
        assertEquals(expected,actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(5000L,0.0);
        assertEquals(expected,actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(10000L,0.0);
        assertEquals(expected,actual);

        // With 2.5 as the second argument, first arguments up to 2000 must still give zero.
        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(0,2.5);
        assertEquals(expected, actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(1000L,2.5);
        assertEquals(expected, actual);

        expected = 0;
        actual = StepInterpolator.calculatePreWakeUpSteps(2000L,2.5);
        assertEquals(expected, actual);


        // From 4000 the count must turn positive and then grow faster than the first argument:
        // doubling 4000 to 8000 at 2.5 takes it from 2 to 7.
        expected = 2;
        actual = StepInterpolator.calculatePreWakeUpSteps(4000L,2.5);
        assertEquals(expected, actual);

        expected = 7;
        actual = StepInterpolator.calculatePreWakeUpSteps(8000L,2.5);
        assertEquals(expected, actual);

        // Also covers a second value of 2.0, at 16000.
        expected = 14;
        actual = StepInterpolator.calculatePreWakeUpSteps(16000L,2.0);
        assertEquals(expected, actual);
    }
}
