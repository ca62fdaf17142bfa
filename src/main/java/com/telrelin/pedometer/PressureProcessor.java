/*
 * Converts a stream of timestamped pressure readings into height changes. processPressureSample
 * rejects jumps faster than 10 per second and fills long gaps with straight-line samples 15 s
 * apart. It hands each sample to shiftIn, which runs it through three identical cascaded biquad
 * low-pass filters and pushes the resulting height step into a seven-slot shift register.
 * acceptDelta then decides whether the middle slot is reported. prevTime, prevPressure and
 * prevFilteredPressure carry state between calls, so samples must arrive in time order.
 */
package com.telrelin.pedometer;

public class PressureProcessor {
    private static final String TAG = "PressureProcessor";

    /**
     * Spacing in milliseconds of the samples interpolated across a gap.
     */
    private static final int SAMPLE_DELAY = 15000;
    private static final float NOICE_FLOOR = 1.5f;
    private static final int TIMEOUT_TIME  = 60000;
    /**
     * A middle-slot height step of magnitude 25 or more is never reported by shiftIn.
     */
    private static final int DELTA_HEIGHT_LIMIT = 25;

    private long prevTime;
    private float prevPressure;

    private ShiftRegister shiftRegister = new ShiftRegister(7);

    private BiquadFilter filter1 = new BiquadFilter(0.2065712872626558, 0.4131425745253116, 0.2065712872626558,
                                                    0.3695259524151479, -0.19581110146577096);
    private BiquadFilter filter2 = new BiquadFilter(0.2065712872626558, 0.4131425745253116, 0.2065712872626558,
                                                    0.3695259524151479, -0.19581110146577096);
    private BiquadFilter filter3 = new BiquadFilter(0.2065712872626558, 0.4131425745253116, 0.2065712872626558,
                                                    0.3695259524151479, -0.19581110146577096);
    private boolean filtersFlushed = false;
    private float prevFilteredPressure;

    public float processPressureSample(float pressure, long sampleTime) {
        float deltaHeight = 0.0f;
        float result, dhdt;

        // basic check dp/dt
        float dpdt = (pressure - prevPressure) / ((sampleTime-prevTime)/1000);
        if (Math.abs(dpdt) > 10.0) {
            // A rejected sample advances the reference time but keeps the old pressure as the
            // reference.
            result = returnResult(0.0f, sampleTime, prevPressure);
        }
        else {
            // On the first accepted sample, the same pressure is fed 51 times with flush set,
            // settling the filters and filling the register while nothing is reported.
            if (!filtersFlushed) {
                for (int i=0 ; i <= 50; i++) {
                    double filtered = filter3.filter(filter2.filter(filter1.filter(pressure)));
                    shiftIn(sampleTime, filtered, true);
                    prevFilteredPressure = (float)filtered;
                }
                prevTime = sampleTime;
                prevPressure = pressure;
                filtersFlushed = true;
            }
            // Number of 15 s steps in the gap, rounded: a 40000 ms gap gives round(2.67) = 3.
            int ipSteps = Math.round((sampleTime - prevTime) / (float)SAMPLE_DELAY);

            if (ipSteps > 1) {
                // Step i feeds prevPressure plus 15*dpdt*i, a straight line from the last pressure
                // toward this one.
                for (int i=1; i<=ipSteps; i++) {
                    deltaHeight += shiftIn(prevTime+i*SAMPLE_DELAY, prevPressure + (SAMPLE_DELAY/1000)*dpdt*i, false);
                }

                // At five or more steps (a gap of at least 67500 ms) the summed height is dropped,
                // even though the filters have already taken the points.
                if (ipSteps >= 5) {
                    return returnResult(0.0f, sampleTime, pressure);
                }
            }
            else {
                deltaHeight += shiftIn(sampleTime, pressure, false);
            }
            dhdt = deltaHeight / ((sampleTime - prevTime) / 1000);
            // The summed height is kept only if its rate is below 1.0 per second.
            result = (dhdt < 1.0) ? returnResult(deltaHeight, sampleTime, pressure) : returnResult(0.0f, sampleTime, pressure);
        }

        return result;
    }

    /**
     * Stores the time and pressure that the next call measures its gap and slope from, and passes
     * result through unchanged.
     */
    private float returnResult(float result, long sampleTime, float pressure) {
        prevTime = sampleTime;
        prevPressure = pressure;
        return result;
    }

    private float shiftIn(long sampleTime, double pressure, boolean flush) {
        float deltaHeight = 0.0f;

        // Apply 3x 2nd order lowpass (Biquad) filters in a row
        float filteredPressure = (float)filter3.filter(filter2.filter(filter1.filter(pressure)));
        // A zero value means no filtered value exists yet, so the raw previous pressure serves as
        // the baseline.
        if (prevFilteredPressure == 0.0f) {
            prevFilteredPressure = prevPressure;
        }

        // calculate diff to get height change h
        float dh = -(8435.0f/prevFilteredPressure)*(filteredPressure-prevFilteredPressure);
        shiftRegister.shift(dh);

        prevFilteredPressure = filteredPressure;

        // The reported value is register slot 3, not the dh just computed; nothing is reported
        // while flushing.
        if (!flush && (Math.abs(shiftRegister.register[3]) < DELTA_HEIGHT_LIMIT) && acceptDelta()) {
            deltaHeight = (float)shiftRegister.register[3];
        }

        return deltaHeight;
    }

    /**
     * Accepts a middle-slot step that is exactly zero or larger than 1.5 in size; a smaller
     * nonzero step passes only if a running sum from slot 3 outward, in either direction, goes
     * past 1.5 with the same sign.
     */
    private boolean acceptDelta() {
        boolean accept = false;

        if (shiftRegister.register[3] == 0.0) {
            accept = true;
        }
        else if (Math.abs(shiftRegister.register[3]) > NOICE_FLOOR) {
            accept = true;
        }
        else {
            int sn = (int)Math.signum(shiftRegister.register[3]);
            if (sn == 1) {
                // Example: slots 3, 4 and 5 holding 0.8, 0.5 and 0.4 give sums 0.8, 1.3 and 1.7,
                // and 1.7 > 1.5 accepts.
                double sum = 0.0;
                for (int i=3; i<=6; i++) {
                    sum += shiftRegister.register[i];
                    if (sum > NOICE_FLOOR) {
                        accept = true;
                        break;
                    }
                }

                sum = 0.0;
                for (int i=3; i>=0; i--) {
                    sum += shiftRegister.register[i];
                    if (sum > NOICE_FLOOR) {
                        accept = true;
                        break;
                    }
                }

            }
            else if (sn == -1) {
                // Mirror of the rising case for falling steps: the sum must drop below -1.5.
                double sum = 0.0;
                for (int i=3; i<=6; i++) {
                    sum += shiftRegister.register[i];
                    if (sum < -NOICE_FLOOR) {
                        accept = true;
                        break;
                    }
                }

                sum = 0.0;
                for (int i=3; i>=0; i--) {
                    sum += shiftRegister.register[i];
                    if (sum < -NOICE_FLOOR) {
                        accept = true;
                        break;
                    }
                }

            }
        }

        return accept;
    }
}
