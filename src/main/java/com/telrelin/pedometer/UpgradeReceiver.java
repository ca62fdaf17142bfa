package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *         Receiver that starts up the pedometer service when it receives a broadcast.
 */

public class UpgradeReceiver extends BroadcastReceiver {
	
	
	/**
	 * Starts PedometerService for any broadcast delivered here, whatever its action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Start the pedometer service
		Intent myIntent = new Intent(context, PedometerService.class);
		context.startService(myIntent);

	}

}
