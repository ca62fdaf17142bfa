// Stand-in for Play services activity recognition: the result an update intent carries, as a
// Serializable extra under EXTRA_RESULT (intent.putExtra(EXTRA_RESULT, result)).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

	public static final String EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final ArrayList<DetectedActivity> mProbableActivities;

	/**
	 * The real result also carries detection times, is Parcelable and has getMostProbableActivity.
	 */
	public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
		mProbableActivities = new ArrayList<DetectedActivity>(probableActivities);
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
	}

	public List<DetectedActivity> getProbableActivities() {
		return mProbableActivities;
	}
}
