package com.telrelin.pedometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log In Activity
 */
public class LogInActivity extends SherlockFragmentActivity {
    private static final String TAG = "LogInActivity";

    private EditText mEmailEt;
    private EditText mPasswordEt;
    private Button mLogInButton;
    private Button mForgotPasswordButton;

    private String mDatabaseOwner;

    /**
     * Static, so shared by every instance of this activity and kept after it is destroyed; the
     * log-in callback checks both before use.
     */
    static PedometerService mService;
    static boolean mBound = false;

    private static ScrollView mScrollView;


    /**
     * Called on activity creation - initializes and assigns views, sets on click listeners and starts the pedometer service
     *
     * @param savedInstanceState Saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //color

        String color = PreferenceManager.getDefaultSharedPreferences(getApplication())
                .getString("color", "blue");

        // Any other stored value keeps the theme's default action bar background.
        if (color.equals("blue")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
        } else if (color.equals("purple")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
        } else if (color.equals("green")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
        } else if (color.equals("orange")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC6D00")));
        } else if (color.equals("red")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
        }



        // Start pedometer service
        startService(new Intent(this, PedometerService.class));

        // Assign the views
        mEmailEt = (EditText) findViewById(R.id.aliEmail);
        mPasswordEt = (EditText) findViewById(R.id.aliPassword);

        // The password variation only masks input when combined with the text class.
        mPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        mLogInButton = (Button) findViewById(R.id.aliLogInButton);
        mLogInButton.setOnClickListener(mLogInListener);
        mForgotPasswordButton = (Button) findViewById(R.id.aliForgotPasswordButton);
        mForgotPasswordButton.setOnClickListener(mForgotPasswordListener);

        // Check if someone has logged in on this device before
        mDatabaseOwner = PreferenceManager.getDefaultSharedPreferences(LogInActivity.this)
                .getString("databaseOwner", "not_claimed");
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
     * The on resume - bind to the pedometer service
     */
    @Override
    public void onResume() {
        super.onResume();
        // Bind to the PedometerService
        Intent intent = new Intent(this, PedometerService.class);
        // Bound in onResume and unbound in onPause so each bind is paired. The service was also
        // started in onCreate, so unbinding does not stop it. mBound is set at once, so onPause
        // unbinds even if the connection has not arrived yet.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    /**
     * The on pause - unbind the service
     */

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // guard.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Connection to the pedometer service
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;
            // The cast holds only for the service's local binder, i.e. while it runs in this
            // process.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service dies unexpectedly, not on unbindService().
            mBound = false;
        }
    };

    /**
     * The on stop method - reports the activity stop to analytics
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /*-----------------------------------------------------------------------*/
    /*------------------- Activity Related Methods --------------------------*/
    /*-----------------------------------------------------------------------*/

    private View.OnClickListener mForgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Go to the forgot password activity
            Intent forgotPasswordActivity = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
            startActivity(forgotPasswordActivity);
        }
    };

    /*-----------------------------------------------------------------------*/
    /*----------------------- Parse Related Methods -------------------------*/
    /*-----------------------------------------------------------------------*/

    /**
     * Logs in the user after checking the email address against a regex.
     * Tells the user if there are any errors in the email address
     */
    private View.OnClickListener mLogInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disables the log in button while executing
            mLogInButton.setEnabled(false);

            // Checks that the email address is correctly formatted
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(mEmailEt.getText()).matches()) {
                // Appending "" turns the Editable into a String.
                ParseUser.logInInBackground(mEmailEt.getText() + "", mPasswordEt.getText() + "",
                        new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                // On failure user is null and e carries the reason.
                                if (user != null) { // Log in successful

                                    // If no one has logged in on this device before, this person becomes
                                    // the user whose data will be stored locally
                                    if (mDatabaseOwner.equals("not_claimed")) {
                                        // No user claimed the current local data
                                        SharedPreferences mainPreferences = PreferenceManager.
                                                getDefaultSharedPreferences(LogInActivity.this);
                                        // Written only while still "not_claimed", so the first
                                        // successful log-in keeps ownership of the local data;
                                        // later users never replace it.
                                        SharedPreferences.Editor editor = mainPreferences.edit();
                                        editor.putString("databaseOwner", mEmailEt.getText() + "");
                                        editor.commit();
                                    }

                                    // Tells the pedometer service that a user logged in
                                    if (mBound && mService != null) {
                                        // The bind completes asynchronously; if it has not, the
                                        // service is not told about this log-in.
                                        mService.onLogIn();
                                    }

                                    //on log in success, Alert the user
                                    Context context = getApplicationContext();
                                    CharSequence text = getApplicationContext().
                                            getString(R.string.logged_in_toast);
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.show();
                                    Intent mainActivity = new Intent(getBaseContext(),
                                            PedometerActivity.class);
                                    // If PedometerActivity is already on the back stack, the
                                    // activities above it, this one included, are finished, so
                                    // Back does not return here.
                                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mainActivity);
                                } else {
                                    // Parse answers a wrong email or password with OBJECT_NOT_FOUND; other
                                    // errors show no toast but still re-enable the button.
                                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                        // Log in failed because of invalid email or password
                                        Context context = getApplicationContext();
                                        CharSequence text = getApplicationContext().
                                                getString(R.string.log_in_fail_toast);
                                        int duration = Toast.LENGTH_SHORT;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.show();
                                    }
                                    // Lets the user try again
                                    mLogInButton.setEnabled(true);
                                }
                            }
                        });
            } else {
                // Log in failed because of invalid email address format
                Context context = getApplicationContext();
                CharSequence text = getApplicationContext().
                        getString(R.string.log_in_fail_toast);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

                // Lets the user try again
                mLogInButton.setEnabled(true);
            }
        }
    };

    /**
     * The specified actions are taken when clicking on objects in the action bar
     *
     * @param item MenuItem
     * @return True if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the main screen instead of the previous one.
                Intent mainActivity = new Intent(getBaseContext(),
                        PedometerActivity.class);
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
