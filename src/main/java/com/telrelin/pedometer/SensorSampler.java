/*
 * Singleton that samples the accelerometer and forwards each reading to the handler given to init,
 * as a Message with arg1 100 whose Bundle holds the timestamp and three axis values; init also
 * sends the sensor's attributes once with arg1 10. init must run before start, since start and
 * stop use its context, sensor manager and handler. Between start and stop a watchdog runs on that
 * handler every 2 s. Receivers for screen-off and a local sleep broadcast re-register the listener
 * or call stop. The running flag gates both forwarding and delayed re-registration.
 */
package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

public enum SensorSampler implements SensorEventListener {
    INSTANCE;

    private static final String TAG = "SensorSampler";

    /**
     * Period in milliseconds between watchdog runs, and the window over which mDogCount is
     * compared with 8.
     */
    private static final int WATCHDOG_DELAY_MS = 2000;
    private static final int MINIMUM_ACCEPTABLE_SAMPLES_PER_SECOND = 4;

    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    private PowerManager mPowerManager;
    private boolean mScreenWasOn;
    private Handler mMainHandler;
    private Context context;

    private boolean running = false;

    /**
     * Set by stop so that a watchdog run already executing does not post itself again.
     */
    private boolean mDogShouldSleep;
    private boolean mDogRunning;
    /**
     * Samples received since the last watchdog run; each run resets it.
     */
    private int mDogCount;
    private static IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    private boolean scrOffRecIsRegistered;
    private boolean mAccIsRegistered;

    /**
     * Delivered through LocalBroadcastManager, so only senders in this process reach
     * mSleepReceiver, which calls stop.
     */
    private IntentFilter mSleepFilter = new IntentFilter("com.telrelin.pedometer.SAMPLER_SLEEP");

    /**
     * On screen-off the listener is unregistered and registered again 1000 ms later, unless stop
     * has cleared running by then.
     */
    private BroadcastReceiver mScreenOffRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i ){
            mSensorManager.unregisterListener(SensorSampler.this, mAccelerometer);
            mAccIsRegistered = false;
            Handler h = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // Not after stop() within the second
                    if (running) {
                        mSensorManager.registerListener(SensorSampler.this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                        mAccIsRegistered = true;
                    }
                }
            };
            h.postDelayed(r, 1000);
        }
    };

    private BroadcastReceiver mSleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop();
        }
    };

    public void init(Context ctx, Handler handler) {
        context = ctx.getApplicationContext();

        mMainHandler = handler;
        mPowerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        // Seeds the screen state that onSensorChanged compares against to detect an on-to-off
        // change.
        mScreenWasOn = mPowerManager.isScreenOn();
        mSensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);

        sendSensorInfo();
    }

    public void start() {
        running = true;

        LocalBroadcastManager.getInstance(context).registerReceiver(mSleepReceiver, mSleepFilter);
        // Lets stop skip unregistering a receiver that start never registered.
        scrOffRecIsRegistered = true;
        context.registerReceiver(mScreenOffRec, mScreenOffFilter);

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mAccIsRegistered = true;

        // Start watchdog
        if (!mDogRunning) {
            mDogRunning = true;
            mDogShouldSleep = false;
            mDogCount = 0;
            mMainHandler.postDelayed(mDogRunnable, WATCHDOG_DELAY_MS);
        }
    }

    public void stop() {
        mDogShouldSleep = true;
        // Removing pending callbacks ends the chain; mDogShouldSleep covers a run that is
        // executing now.
        mMainHandler.removeCallbacks(mDogRunnable);
        mSensorManager.unregisterListener(this, mAccelerometer);
        mAccIsRegistered = false;
        if (scrOffRecIsRegistered) {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // ignored here.
            try {
                context.unregisterReceiver(mScreenOffRec);
                scrOffRecIsRegistered = false;
            } catch(IllegalArgumentException iae) {
                // noop
            }
        }
        mDogRunning = false;
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mSleepReceiver);
        running = false;
    }

    private void sendSensorInfo() {
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is sent, so the handler gets no arg1 10 message.
        if (mAccelerometer != null) {
            Bundle data = new Bundle();
            data.putString("sensorName",  mAccelerometer.getName());
            data.putString("vendor", mAccelerometer.getVendor());
            data.putInt("version", mAccelerometer.getVersion());
            data.putFloat("range", mAccelerometer.getMaximumRange());
            data.putFloat("resolution", mAccelerometer.getResolution());
            data.putFloat("power", mAccelerometer.getPower());
            data.putInt("minDelay", mAccelerometer.getMinDelay());

            Message msg = mMainHandler.obtainMessage();
            msg.arg1 = 10;
            msg.setData(data);
            mMainHandler.sendMessage(msg);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // noop
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean screenOn = mPowerManager.isScreenOn();

        // Only the change from screen on to off unregisters here, and the event that reveals it is
        // not forwarded.
        if (!screenOn && mScreenWasOn) {
            mSensorManager.unregisterListener(this, mAccelerometer);
            mAccIsRegistered = false;
        }
        else {
            // ignore samples while not running
            if (!running) return;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Counted only while the watchdog runs, so mDogCount holds the samples of one
                // watchdog period.
                if (mDogRunning) {
                    mDogCount++;
                }

                double value0 = event.values[0];
                double value1 = event.values[1];
                double value2 = event.values[2];
                long timeStamp = event.timestamp;

                // The watchdog sends a message with these same keys and arg1, but with timestamp 1
                // and all values 1.
                Bundle data = new Bundle(4);
                data.putLong("timestamp", timeStamp);
                data.putDouble("value0", value0);
                data.putDouble("value1", value1);
                data.putDouble("value2", value2);

                Message msg = mMainHandler.obtainMessage();
                msg.arg1 = 100;
                msg.setData(data);
                mMainHandler.sendMessage(msg);
            }
        }

        // Skipped when an event is dropped for not running, so the stored screen state then stays
        // unchanged.
        mScreenWasOn = screenOn;
    }

    final Runnable mDogRunnable = new Runnable() {
        public void run() {
            mDogRunning = true;

            if (!mDogShouldSleep) {
                // More than 8 samples in the 2000 ms period counts as healthy, and the count just
                // resets.
                if (mDogCount > 8) {
                    mDogCount = 0;
                } else {
                    // Each period counts its own samples
                    mDogCount = 0;
                    // Otherwise a synthetic sample is sent, and the listener is registered again
                    // if screen-off handling left it off.
                    Bundle data = new Bundle();
                    data.putLong("timestamp", 1);
                    data.putDouble("value0", 1);
                    data.putDouble("value1", 1);
                    data.putDouble("value2", 1);

                    Message msg = mMainHandler.obtainMessage();
                    msg.arg1 = 100;
                    msg.setData(data);
                    mMainHandler.sendMessage(msg);

                    if (!mAccIsRegistered) {
                        mSensorManager.registerListener(SensorSampler.this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                        mAccIsRegistered = true;
                    }
                }
                // Reposts itself every 2000 ms until mDogShouldSleep is set.
                mMainHandler.postDelayed(this, WATCHDOG_DELAY_MS);
            }
        }
    };
}
