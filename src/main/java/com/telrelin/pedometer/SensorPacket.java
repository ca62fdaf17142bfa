/*
 * Mutable holder for one sensor reading: accuracy, sensor type, timestamp and value array, set
 * through the constructor or setters and read back through getters.
 */
package com.telrelin.pedometer;

public class SensorPacket {
	private int mAccuracy;
	private int mSensorType;
	private long mTimestamp;
	private float mValues[];
	
	public SensorPacket() {
		mAccuracy = 0;
		mSensorType = 0;
		mTimestamp = 0;
		// A default packet has no values, so getValues returns null until setValues is called.
		mValues = null;
	}
	
	public SensorPacket(int accuracy, int type, long timestamp, float[] values) {
		mAccuracy = accuracy;
		mSensorType = type;
		mTimestamp = timestamp;
		// The array is kept by reference, so later changes by the caller show through getValues.
		mValues = values;
	}
	
	public void setAccuracy(int accuracy) {
		mAccuracy = accuracy;	
	}
	
	public void setSensorType(int type) {
		mSensorType = type;
	}
	
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	
	public void setValues(float[] values) {
		mValues = values;
	}
	
	public int getAccuracy() {
		return mAccuracy;
	}
	
	public int getSensorType() {
		return mSensorType;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public float[] getValues() {
		return mValues;
	}
}
