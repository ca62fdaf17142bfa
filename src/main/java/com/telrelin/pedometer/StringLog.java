/*
 * Records pedometer events as a single growing string of entries, each an integer message code, an
 * optional long argument and the milliseconds elapsed since a start time. Nothing is recorded
 * until activate() is called, and while the screen is on entries are kept only if logWhileScreenOn
 * was set. clear restarts the log with a new start time.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.os.PowerManager;
import android.text.format.Time;

public class StringLog {

    private static final String TAG = "StringLog";

    // Constants
    public final static int BUFFER_SIZE = 1000;

    // Log messages
    public final static int STEP_COUNTER_CREATED = 0;
    /**
     * Entries hold just these numbers, so changing a value changes what existing entries mean.
     */
    public final static int STEP_COUNTER_STARTING = 1;
    public final static int STEP_COUNTER_STOPPING = 2;
    public final static int STEP_COUNTER_PAUSING = 3;
    public final static int STEP_COUNT = 4;
    public final static int DELTA_STEPS = 5;
    public final static int BIG_DIP = 6;
    public final static int BIG_JUMP = 7;
    public final static int PREV_VALID_STEP_COUNT = 8;
    public final static int VALID_DELTA = 9;
    public final static int FIRST_IN_SERIES_PREL = 10;
    public final static int PRELIMINARY_STEPS = 11;
    public final static int TIMEOUT = 12;
    public final static int NOT_TO_MAYBE = 13;
    public final static int TO_WALKING = 14;
    public final static int DAILY_STEPS = 15;
    public final static int POSTING_DELTA = 16;
    public final static int SENDING_DELTA = 17;
    public final static int SUBTRACTING_STEPS = 18;
    public final static int RESET = 19;
    public final static int SET_STEPS = 20;
    public final static int TIMEOUT_TO_NOT = 21;
    public final static int START_TICKING = 22;
    public final static int STOP_TICKING = 23;
    public final static int SET_WAKEUP_ALARM = 24;
    public final static int WAKING_UP = 25;
    public final static int AQCUIRING_WAKELOCK = 26;
    public final static int RELEASING_WAKELOCK = 27;
    public final static int SCREEN_SW_ON = 28;
    public final static int SCREEN_SW_OFF = 29;
    public final static int FLUSH_COMPLETED = 30;
    public final static int TURNING_ON_STEP_DETECTOR = 31;
    public final static int TYPE_STEP_DETECTOR = 32;
    public final static int WAKELOCK_WAS_NOT_RELEASED = 33;
    public final static int KEPT_AWAKE_TIME = 34;
    public final static int STATE_NOT_WALKING = 35;
    public final static int STATE_MAYBE_WALKING = 36;
    public final static int STATE_WALKING = 37;
    public final static int STATE_ON_BICYCLE = 38;
    public final static int STATE_IN_VEHICLE = 39;
    public final static int STATE_STILL = 40;
    public final static int STATE_SHALLOW_SLEEP = 41;
    public final static int STATE_SITTING = 42;

    // Private members
    private Context context;
    private String title;
    private long startTimeMS;
    private String logString;
    private int nMessages;
    private boolean logWhileScreenOn;
    /**
     * Defaults to false, so logM calls made before activate() are ignored.
     */
    private boolean active;

    public StringLog(Context context, String title, Time startTime, boolean logWhileScreenOn) {
        this.context = context;
        logString = "";
        this.title = title;
        // Converted once to milliseconds; every entry's offset is measured from it.
        startTimeMS = startTime.toMillis(false);
        nMessages = 0; // Number of messages logged since start
        this.logWhileScreenOn = logWhileScreenOn;
    }

    public void activate() {
        active = true;
    }

    public void inactivate() {
        active = false;
    }

    public void logM(int message) {
        if (active) {
            // The code alone becomes the entry text, e.g. STEP_COUNT gives "4".
            appendLogString(message + "");
        }
    }

    public void logM(int message, long argument) {
        if (active) {
            // Example: logM(STEP_COUNT, 120) produces the text "4 120".
            appendLogString(message + " " + argument);
        }
    }

    private void appendLogString(String message) {
        Time t = new Time();
        // The screen state is looked up on every call rather than cached.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        // While the screen is on, entries are dropped unless logWhileScreenOn is set.
        if (!screenOn || logWhileScreenOn) {
            t.setToNow();
            long tOffs = t.toMillis(false) - startTimeMS;
            // Each entry is prefixed with ';', so the string itself starts with one; the entry
            // above, logged 2500 ms after start, appends ";2500 4 120".
            logString = logString + ";" + tOffs + " " + message;

            // Counts only entries actually appended, not those dropped while the screen was on.
            nMessages++;
        }
    }

    public int getSize() {
        return nMessages;
    }

    public String getTitle() {
        return title;
    }

    public String getLogString() {
        return logString;
    }

    public long getStartTimeMS() {
        return startTimeMS;
    }

    public void clear(Time time) {
        logString = "";
        // Later offsets are measured from the new time, so entries stay relative to the most
        // recent clear.
        startTimeMS = time.toMillis(false);
        nMessages = 0;
    }
}
