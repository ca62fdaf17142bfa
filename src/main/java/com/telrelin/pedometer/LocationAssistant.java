package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Blends each location fix with the previous estimate, weighting each by its error, and adds to
 * the distance only when a blended position is accepted.
 */
public class LocationAssistant {
    /**
     * Logging tag
     */
    private static final String TAG = "LocationAssistant";
    /**
     * The LocationManager
     */
    private LocationManager mLocationManager;
    /**
     * Last 3 speed values measured
     */
    private float[] speed;
    /**
     * A 2 dimensional array of all coordinates that the algorithm takes into consideration
     * [i][0] - current [i][1] - 1 tick ago [i][2] - 2 ticks ago Latitude=0 Longitude=1 Accuracy=2
     */
    private double coordinates[][];
    /**
     * Did we get a moving indication from step detection in last while
     */
    private boolean mMoving = false;
    /**
     * Timepoint
     */
    private long[] timePoints;
    /**
     * Shared preferences to store the location state in
     */
    private SharedPreferences mPreferences;
    /**
     * Context
     */
    private Context mContext;

    /**
     * Leg of displacement
     */
    private long[] leg;

    /**
     * The time and place of the last accepted location
     */
    private Time lastTime;
    private double lastLat, lastLong;

    private int mTries;

    private boolean mRunning;
    private double distance;
    private int stepsSince;

    private int numberOfTicks;
    private Time mTickStart = new Time();
    private boolean mTickLock = false;

    /**
     * Creates a LocationAssistant object thats updating its knowledge about your location based on GPS and network reports
     *
     * @param context Context
     */
    public LocationAssistant(Context context) {
        // Rows are the quantity (0 latitude, 1 longitude, 2 accuracy in meters) and columns the
        // age (0 newest), as the shifts in update() use them.
        coordinates = new double[3][3];
        speed = new float[3];
        timePoints = new long[3];
        leg = new long[2];
        lastTime = new Time();
        Log.d(TAG, "Location assistant created");

        // Context
        mContext = context.getApplicationContext();

        // Default shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Both providers feed one listener, so network and GPS fixes are blended in arrival order;
        // zero time and distance ask for every update.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    /**
     * Array list for storing locations
     */
    private ArrayList<String> toBeStored = new ArrayList<String>();

    FileOutputStream fos;
    String filename = "ped_location_data.txt";
    File file = new File(Environment.getExternalStorageDirectory(), filename);

    /**
     * Stores the data to external storage
     *
     * @param store ArrayList where data (String) is located
     */
    private void storeData(ArrayList<String> store) {
        Log.d(TAG, "Storing data");
        // The file is opened in append mode and closed again for each entry, also after a failed
        // write; a failure is logged and the remaining entries are still attempted.
        for (int i = 0; i < store.size(); i++) {
            byte bytes[] = (
                    "\n" + store.get(i)
            ).getBytes();
            try {
                fos = new FileOutputStream(file, true);
                fos.write(bytes);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found");
            } catch (IOException e) {
                Log.e(TAG, "IO exception");
                try {
                    fos.close();
                } catch (IOException closing) {
                    Log.e(TAG, "IO exception");
                }
            }
        }
    }

    /**
     * Restores the stored state and starts a new tick
     */
    public void start() {
        Log.d(TAG, "Starting location assistant");

        // Preferences hold floats, so restored values have less precision than the double fields.
        // On a first run everything is 0, and update() treats a zero error as "no estimate".
        distance = mPreferences.getFloat("distance", 0);

        coordinates[0][0] = mPreferences.getFloat("latitude", 0);
        coordinates[1][0] = mPreferences.getFloat("longitude", 0);
        coordinates[2][0] = mPreferences.getFloat("accuracy", 0);

        // With no stored last point, none is known: the first accepted location adds no distance.
        lastLat = mPreferences.getFloat("lastLat", Float.NaN);
        lastLong = mPreferences.getFloat("lastLong", Float.NaN);


        Log.d(TAG, "Getting distance, fetched stored: " + distance);
        Log.d(TAG, "Fetched lat: " + (float) coordinates[0][0] + " long: " + (float) coordinates[1][0] + " error: " + (float) coordinates[2][0]);

        numberOfTicks = 0;

        // Locks tick creation until the first location update arrives.
        tick();
    }

    /**
     * Saves the state, stores the collected locations and stops location updates
     */
    public void stop() {
        Log.d(TAG, "Stopping location assistant");
        // Save all the values to shared preferences
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat("distance", (float) distance);
        editor.putFloat("latitude", (float) coordinates[0][0]);
        editor.putFloat("longitude", (float) coordinates[1][0]);
        editor.putFloat("accuracy", (float) coordinates[2][0]);
        editor.putFloat("lastLat", (float) lastLat);
        editor.putFloat("lastLong", (float) lastLong);
        editor.commit();

        storeData(toBeStored);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }
        Log.d(TAG, "Saved lat: " + (float) coordinates[0][0] + " long: " + (float) coordinates[1][0] + " error: " + (float) coordinates[2][0]);
    }


    public void setMovingTrue() {
        mMoving = true;
    }

    public void setMovingFalse() {
        mMoving = false;
    }

    public void resetDistance() {
        distance = 0;
        // No last point: the trip's distance counts from its own first accepted location
        lastLat = lastLong = Double.NaN;
    }



    /*
    * Returns the accumulated distance in meters.
    */

    public int getDistance() {
        // Counts calls since the last accepted location; update() resets it.
        stepsSince++;
        Log.d(TAG, "Get distance");
        Time currentTime = new Time();
        currentTime.setToNow();
        // Start a new tick if the current one is unlocked and older than 10 seconds
        if (!mTickLock) {
            if (currentTime.toMillis(false) - mTickStart.toMillis(false) > 10 * 1000) {
                Log.d(TAG, "Get distance, new tick");
                tick();
            }
        }
        Log.d(TAG, "Get distance, returning " + (int) distance);
        // Truncates to whole meters, e.g. 12.9 becomes 12.
        return (int) distance;
    }

    //location listener
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            Log.d(TAG, "Location provider: " + location.getProvider());

            Log.d(TAG, "Location lat/long: " + location.getLatitude() + " " + location.getLongitude());
            Log.d(TAG, "Location accuracy: " + location.getAccuracy());
            update(location);

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Updates the coordinate and other data, compares previous coordinates
     * with the current one and stores the better result in.
     *
     * @param location Location
     */
    private void update(Location location) {
        Log.d(TAG, "Got coordinates: " + location.getLatitude() + " " + location.getLongitude() + " error: " + location.getAccuracy() + " provider: " + location.getProvider());
        toBeStored.add(
            location.getLatitude() + "0" + "," +
            location.getLongitude());

        Time currentTime = new Time();
        currentTime.setToNow();

        Time oldTime = new Time();
        // timePoints[0] is not restored in start(), so the first update after creation sees a gap
        // far over 10 minutes and takes the else branch.
        oldTime.set(timePoints[0]);

        double error0;
        // Increase error linearly within first 10 minutes, unless not moving
        if (mMoving && (currentTime.toMillis(false) - oldTime.toMillis(false) < 10 * 60 * 1000)) {
            // Long division gives whole seconds: a 2.9 s gap counts as 2. Example: previous error
            // 10 m and 20 s gap gives 10 + 60 = 70 m.
            double secondsSinceLast = (currentTime.toMillis(false) - oldTime.toMillis(false)) / 1000;
            error0 = coordinates[2][0] + (3 * secondsSinceLast);
        } else {
            error0 = coordinates[2][0];
        }


        // A zero error means no previous estimate; making it huge gives the new fix almost all the
        // weight, e.g. with error1 = 10 nowFact is about 0.999999.
        if (error0 == 0) {
            error0 = 10000000;
        }

        Log.d(TAG, "Latitude, prev: " + coordinates[0][0] + " error: " + error0);

        double error1 = location.getAccuracy();
        // getAccuracy() returns 0 when the fix has no accuracy; such fixes are treated as 1000 m.
        if (error1 == 0) {
            error1 = 1000;
        }

        // Log the previous coordinates
        Log.d(TAG, "Previous coordinates: " + coordinates[0][0] + " " + coordinates[1][0] + " error: " + error0);

        // A 2 m floor keeps either weight from reaching 0 or 1 from a near-zero error.
        if (error0 < 2) {
            error0 = 2;
        }
        if (error1 < 2) {
            error1 = 2;
        }
        // The weights sum to 1 and favour the smaller error: error0 30 and error1 10 give prevFact
        // 0.25 and nowFact 0.75.
        double prevFact = (1 - (error0 / (error0 + error1)));
        double nowFact = (1 - (error1 / (error1 + error0)));

        Log.d(TAG, "coordinates: prevFact: " + prevFact + " nowFact: " + nowFact);

        double bestLat = coordinates[0][0] * prevFact + location.getLatitude() * nowFact;
        double bestLong = coordinates[1][0] * prevFact + location.getLongitude() * nowFact;

        Log.d(TAG, "coordinates: bestLat: " + bestLat + " bestLong: " + bestLong);

        // The new error is 80 % of the smaller one, floored at 5 m: min(30, 10) gives 8, raised to
        // 5 only below that.
        double bestErr;
        if (error0 <= error1) {
            bestErr = error0 * 0.8;
        } else {
            bestErr = error1 * 0.8;
        }

        if (bestErr < 5) {
            bestErr = 5;
        }

        Log.d(TAG, "Best estimate, lat: " + bestLat + ", long: " + bestLong + " error: " + bestErr);

        // Saved the latitude
        coordinates[0][2] = coordinates[0][1];
        // Each shift runs oldest slot first, so no value is overwritten before it moves.
        coordinates[0][1] = coordinates[0][0];
        coordinates[0][0] = bestLat;

        // Saved the longitude
        coordinates[1][2] = coordinates[1][1];
        coordinates[1][1] = coordinates[1][0];
        coordinates[1][0] = bestLong;

        // Saved the error/accuracy
        coordinates[2][2] = coordinates[2][1];
        coordinates[2][1] = coordinates[2][0];
        coordinates[2][0] = bestErr;

        // Saved the speed
        speed[2] = speed[1];
        speed[1] = speed[0];
        speed[0] = location.getSpeed();

        // Saved the timepoint of the location
        timePoints[2] = timePoints[1];
        timePoints[1] = timePoints[0];
        // The next update measures its error growth from this time.
        timePoints[0] = currentTime.toMillis(false);

        float[] diff = new float[3];
        // diff[0] is the distance in meters between the previous and the new blended estimate.
        Location.distanceBetween(coordinates[0][1], coordinates[1][1], coordinates[0][0], coordinates[1][0], diff);

        // Could perhaps also consider latitude longitude error
        // Accept the new location if it is accurate enough, or the tick is
        // old enough, or it is close enough to the previous estimate.
        if (bestErr <= 20 || currentTime.toMillis(false) - mTickStart.toMillis(false) >= 60 * 1000 || diff[0] <= 100) {
            float[] dist = new float[3];
            // Measured from the last accepted point, so movement across rejected updates is
            // counted when the next one is accepted.
            Location.distanceBetween(lastLat, lastLong, coordinates[0][0], coordinates[1][0], dist);
            Log.d(TAG, "Get distance, distance segment: " + dist[0]);
            if (!Double.isNaN(lastLat))
                distance += dist[0];
            Log.d(TAG, "Get distance, distance: " + distance);
            Log.d(TAG, "Get distance, new coordinates: " + coordinates[0][0] + " " + coordinates[1][0]);
            lastLat = coordinates[0][0];
            lastLong = coordinates[1][0];
            lastTime.setToNow();
            stepsSince = 0;
        }

        // Any update unlocks ticks, accepted or not, so getDistance() may start a new tick once
        // the current one is over 10 s old.
        mTickLock = false;
    }

    /**
     * Starts a new tick and locks tick creation until the next location update
     */
    private void tick() {
        numberOfTicks += 1;
        mTickLock = true;
        // Restarting mTickStart also restarts the 60-second acceptance window in update().
        mTickStart.setToNow();
    }
}
