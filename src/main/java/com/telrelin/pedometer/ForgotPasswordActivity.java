/*
 * Screen where a user enters an email address and asks Parse to send password reset instructions,
 * with the action bar tinted from the stored color preference. Submitting sends the request in the
 * background. On success the callback shows a toast and closes the screen; on failure it shows a
 * toast and stays open for another try. Activity start and stop are reported to Google Analytics.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ForgotPasswordActivity extends SherlockFragmentActivity {


	private EditText mEmailEt;
	private Button mSubmitButton;
	private static final String TAG = "ForgotPasswordActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// A missing preference falls back to "blue"; a value that matches none of the five names
		// keeps the theme's default action bar.
		String color = prefs.getString("color", "blue");
		if (color.equals("blue"))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
		else if (color.equals("purple"))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
		else if (color.equals("green"))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
		else if (color.equals("orange"))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC6D00")));
		else if (color.equals("red"))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));

		mEmailEt = (EditText) findViewById(R.id.afpEmail);
		mSubmitButton = (Button) findViewById(R.id.afpSubmitButton);
		// The listener field is assigned during construction, before onCreate runs, so it is
		// non-null here.
		mSubmitButton.setOnClickListener(mSubmitListener);
	}



	/**
	 * Submit the email to Parse, and if successful pop a Toast confirming and then finish this Activity.
	 */
	private View.OnClickListener mSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Prepending "" turns the Editable into a String, and the text goes to Parse
			// unchecked, which decides whether the address is known.
			ParseUser.requestPasswordResetInBackground(""+mEmailEt.getText(), new RequestPasswordResetCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						// An email was successfully sent with reset instructions.
						Context context = getApplicationContext();
						// The field is read again when the callback runs, so the toast shows its
						// text at that moment.
						CharSequence text = "Reset instructions sent to " + mEmailEt.getText();
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						// Closing only on success leaves the typed address in place after a
						// failure.
						finish();
					} else {
						// The reset request failed.
						Context context = getApplicationContext();
						CharSequence text = "Email not recognized, did you mistype?";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
				}
			});
		}
	};


	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so Analytics sees each visible session.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
