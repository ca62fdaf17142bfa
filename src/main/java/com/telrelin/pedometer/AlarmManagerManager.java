/*
 * Schedules and cancels two wake-up alarms that start PedometerService: a wake-from-sleep alarm
 * and a failsafe alarm. The two PendingIntents share request code 0 and differ only by action,
 * which is enough for Android to tell them apart. Both are rebuilt on demand. The static list
 * filled by the constructor holds one of each so that cancelAll can reach them.
 */
package com.telrelin.pedometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class AlarmManagerManager {

    private Context context;
    
    private static ArrayList<PendingIntent> activeAlarmIntents;
    
    public AlarmManagerManager(Context context) {
        this.context = context;
        activeAlarmIntents = new ArrayList<PendingIntent>(0);
        activeAlarmIntents.add(getWakeFromSleepIntent());
        activeAlarmIntents.add(getFailsafeAlarmIntent());
    }

    /**
     * This uses the elapsed-realtime clock, so nowMs must come from that clock. Setting again with
     * the same intent replaces the pending wake alarm.
     */
    public void setWakeFromSleepAlarm(long nowMs, int sleepMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowMs + sleepMs, getWakeFromSleepIntent());
    }
    
    private PendingIntent getWakeFromSleepIntent() {
        // Intent that starts the pedometer service when the alarm fires
        Intent intent = new Intent(context, PedometerService.class);
        intent.putExtra("com.telrelin.pedometer.ResetWalk", false);
        intent.setAction("WakeFromSleep");
        return PendingIntent.getService(context, 0, intent, 0);
    }

    public void resetFailsafeAlarm(long nowMs, int sleepMs) {
        // Set an alarm to run X time from now, cancelling any existing failsafe alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent failsafeAlarmIntent = getFailsafeAlarmIntent();
        alarmManager.cancel(failsafeAlarmIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowMs + sleepMs, failsafeAlarmIntent);
    }
    
    private PendingIntent getFailsafeAlarmIntent() {
        // Intent that starts the pedometer service when the alarm fires
        Intent intent = new Intent(context, PedometerService.class);
        intent.putExtra("com.telrelin.pedometer.ResetWalk", false);
        intent.setAction("Failsafe");
        return PendingIntent.getService(context, 0, intent, 0);
    }
    
    public void cancelAll() {
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// Cancelling with an equal PendingIntent removes the alarm, even though these objects were
    	// built in the constructor and not in the set calls.
    	for (PendingIntent pi : activeAlarmIntents) {
            alarmManager.cancel(pi);
    	}
    }
    
}
