// Stand-in for the Play services activity recognition client: no recognition service exists here,
// so connect() reports success on the main thread and no detection is ever sent. As with the real
// client, updates must be asked for and removed while connected, and stay requested for their
// PendingIntent until removed.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashSet;
import java.util.Set;

public class ActivityRecognitionClient {

	/** The PendingIntents that the recognition service would deliver results to. */
	private static final Set<PendingIntent> sRequested = new HashSet<PendingIntent>();

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;

	/**
	 * The context and the failure listener are ignored, so onConnectionFailed never comes, unlike
	 * the real client when Play services are missing.
	 */
	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mHandler.post(() -> {
			mConnected = true;
			mCallbacks.onConnected(null);
		});
	}

	/** Drops a connection report still pending; like the real client, it calls no callback. */
	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		mConnected = false;
	}

	/**
	 * The interval is ignored here; the real client spaces its detections by it.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected();
		sRequested.add(callbackIntent);
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		checkConnected();
		sRequested.remove(callbackIntent);
	}

	/** Whether updates are requested for the intent, by any client. */
	public static boolean isRequested(PendingIntent callbackIntent) {
		return sRequested.contains(callbackIntent);
	}

	private void checkConnected() {
		if (!mConnected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
	}
}
