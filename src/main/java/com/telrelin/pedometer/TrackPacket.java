/*
 * Carries one snapshot of daily pedometer totals in public, mutable fields that callers read and
 * write directly.
 */
package com.telrelin.pedometer;

public class TrackPacket {
    public TrackPacket(long timeMs, int steps, int distance, int calories, int gross_calories, float elevationGained, int activeTime, int[] detectedConfidences, boolean saved) {
        this.timeMs  = timeMs;
        this.dailySteps = steps;
        this.dailyDistance = distance;
        this.dailyCalories = calories;
        this.dailyGrossCalories = gross_calories;
        this.dailyActiveTime = activeTime;
        this.dailyElevationgained = elevationGained;
        // Stores the caller's array itself, not a copy, so later writes to it by the caller show
        // through this packet.
        this.detectedConfidences = detectedConfidences;
        this.saved = saved;
    }

    /**
     * Leaves timeMs and dailyActiveTime at 0, saved at false and detectedConfidences at null.
     */
    public TrackPacket(int steps, int distance, int netCalories, int grossCalories, float elevationGained) {
        this.dailySteps = steps;
        this.dailyDistance = distance;
        this.dailyCalories = netCalories;
        this.dailyGrossCalories = grossCalories;
        this.dailyElevationgained = elevationGained;
    }
    public long timeMs;
    public int dailySteps;
    public int dailyDistance;
    public int dailyCalories;
    public int dailyGrossCalories;
    public int dailyActiveTime;
    public float dailyElevationgained;
    public int[] detectedConfidences;
    public boolean saved;
}
