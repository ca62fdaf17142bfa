/*
 * Collects an email and password, checks the email format on the device, and registers a new Parse
 * user with the email as both username and email address. The request runs in the background; on
 * success the callback stores the email as "databaseOwner" if that preference still read
 * "not_claimed" when the activity was created, shows a toast and finishes. On failure it shows a
 * toast chosen by the Parse error code and clears the email field. The action bar takes its
 * background from the stored "color" preference through the same five-name mapping as the settings
 * screen.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignUpActivity extends SherlockFragmentActivity {
    private final static String TAG = "SignUpActivity";
    
    private EditText mEmailEt;
    private EditText mPasswordEt;
    private Button mSignUpButton;
    /**
     * Read once in onCreate, so signUpSuccess tests the owner as it was when this activity was
     * created, not the value stored at callback time.
     */
    private String mDatabaseOwner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        //ActionBar for sign up activity
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        //Color change ActionBar
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// Defaults to "blue" when nothing is stored; an unknown name sets no background.
		String currentColor = prefs.getString("color", "blue");
		if (currentColor.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
		} 
		else if (currentColor.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
		}
		else if (currentColor.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
		}
		else if (currentColor.equals("orange")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC6D00")));
		}
		else if (currentColor.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
		}
		
        //Initialize views
        mEmailEt = (EditText) findViewById(R.id.asuEmail);
        mPasswordEt = (EditText) findViewById(R.id.asuPassword);
        // Combining the text class with the password variation masks the typed characters.
        mPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mSignUpButton = (Button) findViewById(R.id.asuSignUpButton);
        mSignUpButton.setOnClickListener(mSignUpListener);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// "not_claimed" marks that no account has been recorded as owner of the local data yet.
		mDatabaseOwner = prefs.getString("databaseOwner", "not_claimed");
    }


	/**
	 * A field initializer runs before onCreate, so this listener already exists when onCreate
	 * attaches it to the button.
	 */
	private View.OnClickListener mSignUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        		// Disabled to block repeat submits while the request is pending. It is re-enabled
        		// after a failed callback, an invalid email or a refused call, and it stays off on
        		// success because the activity finishes.
        		mSignUpButton.setEnabled(false);
            // Only exceptions thrown while building or starting the request are caught here;
            // errors from the background call arrive later through the callback's ParseException.
            try {
            		//Check if the username is a valid email address
            		
            		if (Patterns.EMAIL_ADDRESS.matcher(mEmailEt.getText()).matches()) {
                		ParseUser user = new ParseUser();
                		// Concatenating with "" turns the Editable into a String; the email
                		// doubles as the username.
                		user.setUsername("" + mEmailEt.getText());
                		user.setPassword("" + mPasswordEt.getText());
                		user.setEmail("" + mEmailEt.getText());
                	
                		//Sign up new User
                		user.signUpInBackground(new SignUpCallback() {
                			@Override
                			public void done(ParseException e) {
                				// A null exception is how the callback reports success.
                				if (e == null) {
                					//Sign up succeeded
                					signUpSuccess();
                				} 
                				else {
                					signUpFailure(e);
                				}
                			}
                			
		                			//Successfully sign up - toast message & updates UI
        	        			private void signUpSuccess() {
    								// Update prefs if not claimed before
    				        		if (mDatabaseOwner.equals("not_claimed")) {
    				        			// Update SharedPreferences
    				        			SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
    				        			// Only the first successful sign-up on a device with no
    				        			// owner records one; later sign-ups leave the stored owner
    				        			// unchanged.
    				        			SharedPreferences.Editor editor = mainPreferences.edit();
    				        			// The email is read from the field when the callback runs,
    				        			// not when the button was pressed.
    				        			editor.putString("databaseOwner", "" + mEmailEt.getText());	
    				        			editor.commit();
    				        		}
    				        		
    	                			//Toast message
    	                			Context context = getApplicationContext();
    	                			// The email is appended directly after the resource text, with
    	                			// no separator added here.
    	                			CharSequence text = getApplicationContext().getString(R.string.signed_up_toast) + mEmailEt.getText();
    	                			int duration = Toast.LENGTH_LONG;

    	                			Toast toast = Toast.makeText(context, text, duration);
    	                			toast.show();

    	                			//Finish Sign Up Activity
    	                			finish();
    		        			}
                			
        	        			//Failure to sign up - toast message
        	        			private void signUpFailure(ParseException e) {
        	        				//Code 202/203:  Username or email already being used
        	        				if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN)  {
        	        					// The server already has this username or email, so the
        	        					// field is cleared for a different address.
        	        					Context context = getApplicationContext();
        	        					CharSequence text = getApplicationContext().getString(R.string.username_taken);
        	        					int duration = Toast.LENGTH_LONG;
        	        					Toast toast = Toast.makeText(context, text, duration);
        	        					toast.show();
        	        					mEmailEt.setText("");
        	        				}
        	        				//Code 125:  Invalid username format
        	        				else if (e.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
        	        					// The server rejected the address format even though the
        	        					// local pattern check passed.
        	        					Context context = getApplicationContext();
        	        					CharSequence text = getApplicationContext().getString(R.string.username_invalid);
        	        					int duration = Toast.LENGTH_LONG;
        	        					Toast toast = Toast.makeText(context, text, duration);
        	        					toast.show();
        	        					mEmailEt.setText("");
        	        				}
        	        				//Sign up failed for another reason
        	        				else {
        	                			//Toast message
        	                			Context context = getApplicationContext();
        	                			// Any other error code shows this fixed text rather than a
        	                			// string resource.
        	                			CharSequence text = "Sign up failed";
        	                			int duration = Toast.LENGTH_LONG;

        	                			Toast toast = Toast.makeText(context, text, duration);
        	                			toast.show();
        	                			mEmailEt.setText("");
        	                		}
        	        				// Reached on every failure branch, so the user can submit
        	        				// again.
        	        				mSignUpButton.setEnabled(true);
        	        			}
                  		});
            			
            		}
            		else {
            			//Toast message
            			Context context = getApplicationContext();
            			// The local pattern check failed, so no request is sent.
            			CharSequence text = getApplicationContext().getString(R.string.username_invalid);
            			int duration = Toast.LENGTH_LONG;

            			Toast toast = Toast.makeText(context, text, duration);
            			toast.show();
            			mEmailEt.setText("");
            			mSignUpButton.setEnabled(true);
            		}
            	} 
            catch (Exception e) {
            	//Toast message
            			Context context = getApplicationContext();
            			// Shown for exceptions raised before the background request started.
            			CharSequence text = "Sign up failed, try again";
            			int duration = Toast.LENGTH_LONG;

            			Toast toast = Toast.makeText(context, text, duration);
            			toast.show();
            			mSignUpButton.setEnabled(true);
                 	}
            	}
            };

	//Google Analytics
        @Override
        public void onStart() {
        super.onStart();
	
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// CLEAR_TOP removes activities above an existing PedometerActivity in the task instead
        	// of stacking another copy.
        	Intent homeActivity = new Intent(getBaseContext(),PedometerActivity.class);
            homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeActivity);
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
