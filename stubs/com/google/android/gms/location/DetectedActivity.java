// Stand-in for Play services activity recognition: one detected activity and its confidence.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable here; the real class is Parcelable.
 */
public class DetectedActivity implements Serializable {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;
	public static final int WALKING = 7;
	public static final int RUNNING = 8;

	private final int mType;
	private final int mConfidence;

	public DetectedActivity(int type, int confidence) {
		mType = type;
		mConfidence = confidence;
	}

	public int getType() {
		return mType;
	}

	public int getConfidence() {
		return mConfidence;
	}
}
