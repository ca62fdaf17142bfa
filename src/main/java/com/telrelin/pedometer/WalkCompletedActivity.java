/*
 * Summary screen for a finished manual walk: it starts and binds to PedometerService, and once the
 * binding connects it reads the current manual activity array, fills the step, distance, calorie,
 * duration and speed views, and decides whether to load a banner ad. The Done button asks the
 * service to upload the activity and the Resume button asks it to keep counting; both then close
 * the screen. Shown values are also copied into static fields so the share menu item can build its
 * message from them. Theme colour and units come from default shared preferences.
 */
package com.telrelin.pedometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class WalkCompletedActivity extends SherlockFragmentActivity {
	private static final String TAG = "WalkCompletedActivity";
	/**
	 * Static reference filled in onServiceConnected; the button listeners treat null as not yet
	 * connected.
	 */
	static PedometerService mService;
	static boolean mBound = false;
	private Button mDoneButton, mResumeButton;
    private static AdView mAdView = null;
    private static AdAbuseDetector mAdAbuseDetector;
    /**
     * These three are written by setTextViews and read by shareStuff, so a share reflects whatever
     * was last displayed.
     */
    private static int mStepsLastActivity;
    private static float mDistanceLastActivity;
    private static String mLastActTimeString;
    private static SharedPreferences mMainPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walk_completed);	
		
		// Set action bar background color
		SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
		// A colour value matching none of the branches leaves the action bar and title at their
		// layout defaults.
		String color = prefs.getString("color", "blue");
		
		TextView titleTextView = (TextView) findViewById(R.id.awcTitle);
		if (color.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
			titleTextView.setTextColor(getResources().getColor(R.color.darker_blue));
		} else if (color.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
			titleTextView.setTextColor(getResources().getColor(R.color.darker_violet));
		} else if (color.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
			titleTextView.setTextColor(getResources().getColor(R.color.darker_green));
		} else if (color.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
			titleTextView.setTextColor(getResources().getColor(R.color.darker_red));
		}
		
		// Show the up caret
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Starting the service as well as binding keeps it running after onPause unbinds, so the
		// manual activity outlives this screen.
		startService(new Intent(this, PedometerService.class));

		// Done button uploads the activity and closes this screen
		mDoneButton = (Button) findViewById (R.id.awcDoneButton);
		mDoneButton.setOnClickListener(mDoneListener);
		
		// Resume button simply continues step counting
		mResumeButton = (Button) findViewById (R.id.awcResumeButton);
		mResumeButton.setOnClickListener(mResumeListener);
		
		// Small screens will not accommodate the ads, so don't show them there.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // The ad view and its listener are wired only on this branch; elsewhere the null
            // checks on mAdView skip all ad calls.
            mAdView = (AdView) findViewById(R.id.adView);
            mAdAbuseDetector = new AdAbuseDetector(getApplicationContext());
            mAdAbuseDetector.updateStatus();
            mAdView.setAdListener(mAdAbuseDetector);
        }		
	}
	
	  @Override
	    public void onResume() {
	        super.onResume();
	        if (mAdView != null) {
	            mAdView.resume();
	        }
	        
	      Intent intent = new Intent(this, PedometerService.class);
	      // Binding in onResume and unbinding in onPause means the stats are read again from the
	      // service each time the screen returns to the foreground.
	      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	      mBound = true;
	  }

	  @Override
	  public void onStart() {
	      super.onStart();
	      GoogleAnalytics.getInstance(this).reportActivityStart(this);
		  
	  }

	  @Override
	  public void onPause() {
	      if (mAdView != null) {
	          mAdView.pause();
	      }
	      super.onPause();
	      // mBound keeps unbindService from being called on a connection that is not bound, which
	      // the platform rejects with an exception.
	      if (mBound) {
	          unbindService(mConnection);
	          mBound = false;
	      }
	  }

	  @Override
	  protected void onStop() {
	      super.onStop();
	      GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  }

	  /**
	   * Called before the activity is destroyed.
	   */
	  @Override
	  public void onDestroy() {
	      if (mAdView != null) {
	          // mAdView is static, so it is destroyed and cleared here to keep it from outliving
	          // this activity instance.
	          mAdView.destroy();
	          mAdView = null;
	      }
	      super.onDestroy();
	  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getSupportMenuInflater().inflate(R.menu.activity_walk_completed, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent homeActivity = new Intent(getBaseContext(), PedometerActivity.class);
				// CLEAR_TOP brings back an existing PedometerActivity from the back stack and
				// drops the screens above it, instead of stacking a new copy.
				homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeActivity);
				break;
			case R.id.menu_walk_completed_share:
				shareStuff();
				// falls through to the default handling
			default:
				// For the share item, the return value comes from the superclass rather than being
				// a fixed true.
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds a plain-text message from the static values last set by setTextViews and opens a
	 * chooser. Because those fields are static, sharing before the service connects uses defaults
	 * or values from an earlier visit. Distance is formatted with one decimal here but two on
	 * screen.
	 */
	private void shareStuff() {
		SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(this);
		String units = prefs.getString("units", "metric");
		
		String distanceMetric = new String();
		if (units.equals("metric")) {
			distanceMetric = getString(R.string.kilometers_long);
		} else if (units.equals("imperial")) {
			distanceMetric = getString(R.string.miles_long);
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_activity_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, 
						getString(R.string.share_activity_i_walked)
						+ mStepsLastActivity
						+ getString(R.string.share_activity_steps_and)
						+ String.format("%.1f", mDistanceLastActivity) + " " + distanceMetric
						+ getString(R.string.share_activity_in) + mLastActTimeString
						+ getString(R.string.share_activity_with_telrelin));
		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}
	
	/**
	 * Fills every stat view from the service's manual-activity array. Indices 0-2 hold the start
	 * time parts, 3-5 the end time parts, 6 steps, 7 distance in metres, 8 net calories and 9
	 * gross calories. It also stores steps, converted distance and duration text for shareStuff.
	 * It is called from onServiceConnected, which runs on the main thread as view updates require.
	 */
	private void setTextViews(int[] activityData) {
		Typeface lightRoboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(this);
		String units = prefs.getString("units", "metric");
		
		// Title
		TextView mTitleTextView = (TextView) findViewById (R.id.awcTitle);
		mTitleTextView.setTypeface(lightRoboto);
		
		// Steps
		mStepsLastActivity = activityData[6];
		TextView mStepsTextView = (TextView) findViewById (R.id.awcStepText);
		mStepsTextView.setTypeface(lightRoboto);
		mStepsTextView.setText(activityData[6] + getApplicationContext().getString(R.string.walk_completed_steps));
		
		// Distance
		TextView mDistanceTextView = (TextView) findViewById (R.id.awcDistanceText);
		mDistanceTextView.setTypeface(lightRoboto);
		if (units.equals("metric")) {
			// Metres become kilometres, e.g. 2450 gives 2.45; the imperial branch divides by 1609
			// for miles, so 2450 gives 1.52.
			mDistanceLastActivity = (float) activityData[7]/1000;
			mDistanceTextView.setText((String.format("%.2f", (float) activityData[7]/1000) + getApplicationContext().getString(R.string.walk_completed_kilometers)));
		} else {
			mDistanceLastActivity = (float) activityData[7]/1609;
			mDistanceTextView.setText((String.format("%.2f", (float) activityData[7]/1609) + getApplicationContext().getString(R.string.walk_completed_miles)));
		}
		
		// Net Calories
		TextView mNetCalorieTextView = (TextView) findViewById (R.id.awcCalorieText);
		mNetCalorieTextView.setTypeface(lightRoboto);
		mNetCalorieTextView.setText(activityData[8] + getApplicationContext().getString(R.string.walk_completed_calories));
		
		// Gross Calories
		TextView mGrossCalorieTextView = (TextView) findViewById (R.id.awcGrossCalorieText);
		mGrossCalorieTextView.setTypeface(lightRoboto);
		mGrossCalorieTextView.setText(activityData[9] + getApplicationContext().getString(R.string.walk_completed_gross_calories));
				
		// Time taken
		TimeMaker startTime = new TimeMaker(activityData[0], activityData[1] + 1, activityData[2] + 1);
		TimeMaker endTime = new TimeMaker(activityData[3], activityData[4] + 1, activityData[5] + 1);
		int timeDiff;
		// Duration in seconds: on the same day the seconds-of-day are subtracted; on a later day
		// of the same year 86400 is added per day crossed, e.g. day 100 at 86000 s to day 101 at
		// 400 s gives 400 + 86400 - 86000 = 800; across a year change it falls back to 10.
		if (endTime.mYear == startTime.mYear && endTime.mYearDay == startTime.mYearDay)
			timeDiff = endTime.mDaySeconds - startTime.mDaySeconds;
		else if (endTime.mYear == startTime.mYear)
			timeDiff = (endTime.mDaySeconds) + (86400 * (endTime.mYearDay - startTime.mYearDay)) - startTime.mDaySeconds;
		else
			timeDiff = 10;
		// The 10-second floor also catches negative results, such as an end time earlier than the
		// start.
		if (timeDiff < 10)
			timeDiff = 10;
		int[] durationHms = TimeMaker.secondsToHoursMinutesSeconds(timeDiff);
		String hourString, minuteString, secondString;
		if (durationHms[0] > 9)
			hourString = "" + durationHms[0];
		else
			hourString = "0" + durationHms[0];
		if (durationHms[1] > 9)
			minuteString = "" + durationHms[1];
		else
			minuteString = "0" + durationHms[1];
		if (durationHms[2] > 9)
			secondString = "" + durationHms[2];
		else
			secondString = "0" + durationHms[2];
		
		TextView mTimeTextView = (TextView) findViewById (R.id.awcTimeText);
		mTimeTextView.setTypeface(lightRoboto);
		mTimeTextView.setText(TimeMaker.secondsToReadable(timeDiff));
		mLastActTimeString = TimeMaker.secondsToReadable(timeDiff);
		
		// Calculate speed in kph
		float kph, mph, secondsPerKm, secondsPerMile;
		// Speed is metres per second times 3.6, e.g. 1500 m in 900 s is 1.667 m/s, shown as 6.0
		// kph.
		if (timeDiff != 0) {
			mph = ((float) activityData[7]/ (float) timeDiff) * 2.2374146f;
			kph = ((float) activityData[7]/ (float) timeDiff) * 3.6f;
		} else {
			kph = 0;
		}
		// Pace inverts the ratio, e.g. 900 s over 1500 m times 1000 gives 600 s per km; zero
		// distance gives a pace of 0 instead of an infinite float.
		if (activityData[7] != 0) {
			secondsPerKm = ((float) timeDiff/ (float) activityData[7]) * 1000f;
			secondsPerMile = ((float) timeDiff/ (float) activityData[7]) * 1609f;
		} else {
			secondsPerKm = 0;
			secondsPerMile = 0;
		}
		
		// Display speed
		TextView mSpeedTextView = (TextView) findViewById (R.id.awcSpeedText);
		mSpeedTextView.setTypeface(lightRoboto);
		String speedText = new String();
		// A units value other than metric or imperial leaves the speed view untouched.
		if (units.equals("metric")) {
			// The pace seconds go in as TimeMaker's third argument and are read back through
			// getTimeStringMinSec for the pace part of the text.
			TimeMaker time = new TimeMaker(0, 0, (int) secondsPerKm);
			speedText = String.format("%.1f", kph)+ 
					getApplicationContext().getString(R.string.walk_completed_kph) + 
					time.getTimeStringMinSec()+
					getApplicationContext().getString(R.string.walk_completed_min_pk);
			mSpeedTextView.setText(speedText);
		} else if (units.equals("imperial")) {
			TimeMaker time = new TimeMaker(0, 0, (int) secondsPerMile);
			// The imperial figure is kph divided by 1.61, e.g. 6.0 kph shows as 3.7.
			speedText = String.format("%.1f", kph/1.61f)+ 
					getApplicationContext().getString(R.string.walk_completed_mph) + 
					time.getTimeStringMinSec()+
					getApplicationContext().getString(R.string.walk_completed_min_pm);
			mSpeedTextView.setText(speedText);
						
		}
	}
	
	 /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to PedometerService, cast the IBinder and get the service instance
            PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;
            // The stored service is the instance the button listeners and later callbacks use.
            mService = binder.getService();
        	setTextViews(mService.getCurrentManualActivityData());
        	
            // An ad is requested only once today's steps reach 1000 and the isBannedFromAds
            // preference is false; for a flagged user the ad view is destroyed instead.
            if (mService != null && mService.getDailySteps() >= 1000) {
            	AdRequest adRequest = new AdRequest.Builder().build();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WalkCompletedActivity.this);
                if (!sharedPreferences.getBoolean("isBannedFromAds", false)) {
                    if (mAdView != null) {
                        try {
                            mAdView.loadAd(adRequest);
                        }
                        catch (NullPointerException npe) {
                            // Failures inside the ad view are logged so they do not abort the rest
                            // of the callback.
                            Log.e(TAG, "" + npe);
                        }
                    }
                } else {
                    if (mAdView != null) {
                    	// Disable the ad view if the user has shown abusive behaviour
                        try {
							mAdView.destroy();
                        } catch (NullPointerException npe) {
                            Log.e(TAG, "" + npe);
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; mService keeps its last reference.
            mBound = false;
        }
    };
    
    /**
     * Done and Resume both close the screen after their service call; they differ only in which
     * call they make.
     */
    private View.OnClickListener mDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// As with Resume, the button does nothing until the service has connected.
			if (mService != null) {
				mService.uploadPhysicalActivity();
				WalkCompletedActivity.this.finish();
			}
		}
	};
	
	private View.OnClickListener mResumeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mService != null) {
				mService.resumeManualActivity();
				WalkCompletedActivity.this.finish();
			}
		}
	};

}
