package com.telrelin.pedometer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results for ActivityDetector and broadcasts their confidences
 * locally, indexed by DetectedActivity type (the order of the track table's columns).
 */
public class ActivityDetectionService extends IntentService {

	public ActivityDetectionService() {
		super("ActivityDetectionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ActivityRecognitionResult.hasResult(intent))
			return;
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
		int[] confidences = new int[9];
		for (DetectedActivity activity : result.getProbableActivities()) {
			int type = activity.getType();
			if (type >= 0 && type < confidences.length)
				confidences[type] = activity.getConfidence();
		}
		Intent broadcast = new Intent("com.telrelin.pedometer.ACTIVITY_DETECTION_SERVICE");
		broadcast.putExtra("confidences", confidences);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
