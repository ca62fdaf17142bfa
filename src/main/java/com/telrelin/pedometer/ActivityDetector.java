package com.telrelin.pedometer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Connects to activity recognition, asks for updates every 30 seconds sent to
 * ActivityDetectionService, and passes the confidences that come back by local broadcast on to
 * PedometerService.
 */
public class ActivityDetector implements GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener {

	private Context mContext;
	private PedometerService mService;
	/**
	 * True while a connect() is pending, so start() never opens a second connection on top of it.
	 */
	private boolean mInProgress;
	/**
	 * Read in onConnected to choose between requesting and removing updates.
	 */
	private boolean mStopping;
	
	
	// PendingIntent used to request activity recognition updates
    private PendingIntent mActivityRecognitionPendingIntent;
	// Client used to request and remove activity recognition updates
    private ActivityRecognitionClient mActivityRecognitionClient;
    private static final String TAG = "ActivityDetector";
    
    
    /*
     * Constants
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int DETECTION_INTERVAL_SECONDS = 30;
    // Update frequency in milliseconds
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;
    
    
    
    public ActivityDetector(Context context, PedometerService service) {
    	mContext = context;
    	mService = service;
    	mInProgress = false;
    }
    
    public void start() {
    	
    	mStopping = false;
    	
    	// Each start() registers the receiver again, and stop() unregisters it.
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(mActivityDetectionReceiver, mActivityDetectionFilter);
    	
    	// Create the PendingIntent
        Intent intent = new Intent(mContext, ActivityDetectionService.class);
        // Same target class and request code 0, so repeated calls give the same PendingIntent, and
        // removeActivityUpdates matches the one used to request.
        mActivityRecognitionPendingIntent =
            PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!mInProgress) {
        	/*
        	 * Create a new activity recognition client, using the enclosing class to
        	 * handle callbacks. A connect still pending keeps its own client.
        	 */
        	mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
        	mInProgress = true;
        	mActivityRecognitionClient.connect();
        }
    }
    
    public void stop() {
    	// Sets the flag and drops the receiver; onConnected then removes updates instead of
    	// requesting them. With no connect pending, one is opened for that.
    	mStopping = true;
    	if (!mInProgress) {
    		mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
    		mInProgress = true;
    		mActivityRecognitionClient.connect();
    	}
    	
    	// Stop receiving detected activities
    	try {
            // Any exception is printed and ignored so stop() always finishes.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityDetectionReceiver);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    // Create an activity broadcast intent filter and a receiver
    private IntentFilter mActivityDetectionFilter = new IntentFilter("com.telrelin.pedometer.ACTIVITY_DETECTION_SERVICE");
    private BroadcastReceiver mActivityDetectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent != null) {
        		// Needs an int array of at least three entries under "confidences"; the whole
        		// array goes to the service.
        		int[] confidences = intent.getExtras().getIntArray("confidences");
        		int onBicycle = confidences[1];
        		int onFoot = confidences[2];
        		int inVehicle = confidences[0];
        		mService.handleDetectedActivity(confidences);
        	}            
        }
    }; 
    
    @Override
    public void onConnected(Bundle dataBundle) {
    	if (!mStopping) {
    		// Request the activity updates
	    	mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
	    
	        // Updates are tied to the PendingIntent, so the client is disconnected straight after
	        // requesting, and the flag is cleared so start() can connect again.
	        mInProgress = false;
	        mActivityRecognitionClient.disconnect();
    	}
    	else {
    		// Stopping, so stop listening for updates, and let start() connect again
    		mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
    		mInProgress = false;
    		mActivityRecognitionClient.disconnect();
    	}
    }
	
	@Override
    public void onDisconnected() {
		mInProgress = false;
        // start() builds a fresh client, so the old one is dropped here.
        mActivityRecognitionClient = null;
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Cleared so a later start() can try to connect again.
        mInProgress = false;
	}
    
}
