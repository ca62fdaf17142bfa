// Stand-in for the Play services activity recognition client: no recognition service exists here,
// so connect() reports success on the main thread and no detection is ever sent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient {

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mHandler.post(() -> mCallbacks.onConnected(null));
	}

	/** Drops a connection report still pending; like the real client, it calls no callback. */
	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
	}
}
