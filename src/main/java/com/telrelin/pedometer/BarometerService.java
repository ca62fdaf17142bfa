/*
 * Takes one air-pressure reading on request and broadcasts it locally. Each intent registers a
 * listener on the default pressure sensor at the fastest rate. After skipping early events, the
 * listener sends the value in pascals as a PRESSURE_MEASURED broadcast with a "pressure" extra,
 * then unregisters itself.
 */
package com.telrelin.pedometer;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

public class BarometerService extends IntentService {

	private static final String TAG = "BarometerService";
	
	private SensorManager sensorManager;
	/**
	 * This is kept on the service instance and is not reset in onHandleIntent. So the skip of two
	 * readings counts events across every registration this instance makes.
	 */
	private int eventCount = 0;

	public BarometerService() {
		super("BarometerServiceThread");
	}

	public BarometerService(String name) {
		super("BarometerServiceThread");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		
		Sensor barometer;
		barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		BarometerListener bl = new BarometerListener();
		// The listener stays registered after this method returns.
		sensorManager.registerListener(bl, barometer, SensorManager.SENSOR_DELAY_FASTEST);
		
	}

	class BarometerListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor s, int a) {}
		
		
		
		public void onSensorChanged(SensorEvent event) {
			if (event != null) {
				// Only pressure readings are handled; the first two are skipped
				if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
					
					// Sensor pressure arrives in hPa, and multiplying by 100 gives pascals, so
					// 1013.25 becomes 101325.
					final float pressure = event.values[0]*100;

					if (eventCount >= 2) {
						// Broadcast the resulting pressure to the pedometer service
						Intent mIntent = new Intent();
						mIntent.putExtra("pressure", pressure);
						mIntent.setAction("com.telrelin.pedometer.PRESSURE_MEASURED");
						LocalBroadcastManager.getInstance(BarometerService.this).sendBroadcast(mIntent);

						// unregister the listener!
						sensorManager.unregisterListener(this);
						
					}
					eventCount++;

				}
			}
		}
		
		

	}

}
