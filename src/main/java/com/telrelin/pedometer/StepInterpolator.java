package com.telrelin.pedometer;

/**
 * Estimates step frequency from the spacing of the first steps after init. It also estimates how
 * many steps to assume for a sleep period.
 */
public class StepInterpolator {

    private static final String TAG = "StepInterpolator";

    private ShiftRegister timestamps;
    private int stepsRegistered;
    private double detectedFequency;

    public StepInterpolator() {
        // Frequency is computed from the first and last of three timestamps
        timestamps = new ShiftRegister(3);
    }

    public void init() {
        timestamps.setAll(0.0);
        stepsRegistered = 0;
        detectedFequency = 0.0;
    }


    public void registerSteps(long timestamp) {
        stepsRegistered++;
        timestamps.shift(timestamp);
        double freq = getCurrentStepFrequency();
        // Only the third step sets detectedFequency. Before that, the register still holds zeros
        // from init. Later steps leave the value unchanged.
        if (stepsRegistered == 3) {
            detectedFequency = freq;
        }
    }


    // Steps per second over the last two step intervals
    private double getCurrentStepFrequency() {
        //detect frequency
        double delay = (timestamps.register[0] - timestamps.register[2]);
        // Two step intervals divided by their span in ms gives steps per second, so a 1000 ms span
        // gives 2.0. A zero span gives Infinity, not an exception.
        return 2 * 1000.0 / delay;
    }

    public int getStepsRegistered() {
        return stepsRegistered;
    }

    public double getDetectedFequency() {
        return detectedFequency;
    }


    public static int calculatePreWakeUpSteps(long sleepMs, double stepFrequency) {
        // Cap the step frequency at 3 steps per second
        if(stepFrequency > 3.0) stepFrequency = 3.0;
        double sleepNow = sleepMs / 1000.0;
        // Not unreasonable that preWakeUpSteps increase for long sleep
        final double startT = 2.0;

        double preWakeUpSteps = 0.0;
        // Don't do any prewakeup if sleep very short (especial to avoid initial false alarms)
        // Also the step frequency might be too unreliable for low steps frequencies
        if(!(sleepNow < startT + 2.0 || stepFrequency < 0.5)) {
            // 10 s of sleep at 1.5 steps per second gives 2 + 1.5 * (5 - 2) = 6.5, which rounds to
            // 7.
            preWakeUpSteps = startT + stepFrequency*(sleepNow/2.0 - startT);
        }
        return (int)Math.round(preWakeUpSteps);
    }

}
