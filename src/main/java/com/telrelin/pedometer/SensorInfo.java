/*
 * Plain holder for the seven accelerometer attributes that SensorSampler.sendSensorInfo puts in
 * its Bundle: name, vendor, version, range, resolution, power and minimum delay.
 */
package com.telrelin.pedometer;

public class SensorInfo {
    public String sensorName;
    public String sensorVendor;
    public int sensorVersion;
    public float sensorRange;
    public float sensorResolution;
    public float sensorPower;
    public int sensorMinDelay;

    public SensorInfo() {
        // Defaults are empty strings and zeros, so no field starts out null.
        sensorName = "";
        sensorVendor = "";
        sensorVersion = 0;
        sensorRange = 0.0f;
        sensorResolution = 0.0f;
        sensorPower = 0.0f;
        sensorMinDelay = 0;
    }

    public SensorInfo(String sensorName, String sensorVendor, int sensorVersion,
                      float sensorRange, float sensorResolution, float sensorPower, int sensorMinDelay) {
        this.sensorName = sensorName;
        this.sensorVendor = sensorVendor;
        this.sensorVersion = sensorVersion;
        this.sensorRange = sensorRange;
        this.sensorResolution = sensorResolution;
        this.sensorPower = sensorPower;
        this.sensorMinDelay = sensorMinDelay;
    }
}
