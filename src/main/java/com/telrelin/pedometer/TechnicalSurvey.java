/*
 * Holds one snapshot of app, device, sensor and sampling statistics as public fields that callers
 * read and may reassign directly. The constructor copies each of its arguments into the field of
 * the same name, with no checks or derived values.
 */
package com.telrelin.pedometer;

import android.text.format.Time;

public class TechnicalSurvey {

    private static final String TAG = "TechnicalSurvey";

    public int currentVersion;
    public int firstInstalledVersion;
    public Time firstRun;
    public int numberOfAppLoads;
    public String device;
    public String sensorName;
    public String sensorVendor;
    public int sensorVersion;
    public float sensorRange;
    public float sensorResolution;
    public float sensorPower;
    public int sensorMinDelay;
    public String sensitivity;
    public int allTimeSteps;
    public int days;

    public int minorSamplingFailures;
    public int majorSamplingFailures;
    public long totFailMs;
    public long scrOffFailMs;

    /**
     * The float statistics from here down are stored exactly as passed, with no range check.
     */
    public float keptAwakeFraq;
    public float sSwOn;
    public float sSwOff;
    public float sHwOn;
    public float sHwOff;

    public float sBarometer;

    /**
     * These three flags are not constructor parameters, so they stay false until a caller assigns
     * them.
     */
    public boolean isSmartWatch;
    public boolean nativeStepCounter;
    public boolean accBatchMode;

    /**
     * Arguments are positional and many share a type (nine floats, several ints and longs), so
     * swapping two of the same type compiles and silently fills the wrong fields.
     */
    public TechnicalSurvey(
            int currentVersion,
            int firstInstalledVersion,
            Time firstRun,
            int numberOfAppLoads,
            String device,
            String sensorName,
            String sensorVendor,
            int sensorVersion,
            float sensorRange,
            float sensorResolution,
            float sensorPower,
            int sensorMinDelay,
            String sensitivity,
            int allTimeSteps,
            int days,

            int minorSamplingFailures,
            int majorSamplingFailures,

            long totFailMs,
            long scrOffFailMs,

            float keptAwakeFraq,
            float sSwOn,
            float sSwOff,
            float sHwOn,
            float sHwOff,
            float sBarometer
    ) {

        this.currentVersion = currentVersion;
        this.firstInstalledVersion = firstInstalledVersion;
        // Stores the caller's Time reference, not a copy, so later changes to that object show
        // through this field.
        this.firstRun = firstRun;
        this.numberOfAppLoads = numberOfAppLoads;
        this.device = device;
        this.sensorName = sensorName;
        this.sensorVendor = sensorVendor;
        this.sensorVersion = sensorVersion;
        this.sensorRange = sensorRange;
        this.sensorResolution = sensorResolution;
        this.sensorPower = sensorPower;
        this.sensorMinDelay = sensorMinDelay;
        this.sensitivity = sensitivity;
        this.allTimeSteps = allTimeSteps;
        this.days = days;

        this.minorSamplingFailures = minorSamplingFailures;
        this.majorSamplingFailures = majorSamplingFailures;

        this.totFailMs = totFailMs;
        this.scrOffFailMs = scrOffFailMs;

        this.keptAwakeFraq = keptAwakeFraq;
        this.sSwOn = sSwOn;
        this.sSwOff = sSwOff;

        this.sHwOn = sHwOn;
        this.sHwOff = sHwOff;

        this.sBarometer = sBarometer;
    }
}
