/*
 * Application subclass that, at process start, turns on Parse automatic anonymous users and sets a
 * default ACL that, by its second argument, also grants the current user access. It keeps a flag
 * that other components can set and read for whether the step service runs. It builds one shared
 * analytics tracker on first request.
 */
package com.telrelin.pedometer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseACL;
import com.parse.ParseUser;

public class TelrelinApplication extends Application {
    private static final String TAG = "TelrelinApplication"; 
    private boolean serviceIsRunning;
    private Tracker mTracker = null;
    
	public void setServiceIsRunning(boolean newState) {
		serviceIsRunning = newState;
	}
	
	public boolean getServiceIsRunning() {
		return serviceIsRunning;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        ParseUser.enableAutomaticUser();
        ParseACL.setDefaultACL(new ParseACL(), true);
    }
        
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized Tracker getTracker() {
      if (mTracker == null) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(R.xml.app_tracker);
      }
      return mTracker;
    }

}
