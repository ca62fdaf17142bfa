/*
 * Starts PedometerService, with no action or extras, each time this receiver gets a broadcast of
 * any kind.
 */
package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, PedometerService.class);
        context.startService(myIntent);
    }

}
