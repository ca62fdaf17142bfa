package com.telrelin.pedometer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseUser;

/**
 * Logged In Activity - lets the user log out
 */
public class LoggedInActivity extends SherlockFragmentActivity {

    /**
     * Same tag as LogInActivity, so log lines from both share it.
     */
    private static final String TAG = "LogInActivity";


    /**
     * Called on activity creation - initializes and assigns views, sets on click listeners
     *
     * @param savedInstanceState Saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in_li);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //color

        String color = PreferenceManager.getDefaultSharedPreferences(getApplication())
                .getString("color", "blue");

        // No orange branch here: "orange" and unknown values keep the default background.
        if (color.equals("blue")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
        } else if (color.equals("purple")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
        } else if (color.equals("green")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
        } else if (color.equals("red")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
        }


        // Assign the views
        Button logOutButton = (Button)findViewById(R.id.log_out_button);
        logOutButton.setOnClickListener(mButtonListener);
    }

    /**
     * The on start - reports the activity start to analytics
     */
    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * The on stop method - reports the activity stop to analytics
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the cached current user before the log-in screen opens; no flags are set, so
            // this activity stays on the back stack.
            ParseUser.logOut();
            // Go to the log in activity
            Intent logInActivity = new Intent(getApplicationContext(), LogInActivity.class);
            startActivity(logInActivity);
        }
    };

    /**
     * Called when choosing items in the action bar, handles the different options
     *
     * @param item MenuItem
     * @return True if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainActivity = new Intent(getBaseContext(),
                        PedometerActivity.class);
                // Finishes the activities above an existing PedometerActivity, so Back does not
                // return here.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
                rValue = true;
                break;
            default:
                rValue = super.onOptionsItemSelected(item);
                break;
        }
        return rValue;
    }

}
