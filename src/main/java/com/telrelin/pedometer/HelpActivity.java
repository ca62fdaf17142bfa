/*
 * Help screen that counts its own loads in preferences and tints its action bar and section
 * headings from the color preference. It offers two actions: one opens an email chooser addressed
 * to support, and the other starts PedometerService with the "exportData" action, then disables
 * its button and shows a spinner. When the service sends a local broadcast that exported files are
 * ready, the receiver registered in onCreate restores the button, hides the spinner and shares
 * those files as attachments through a chooser. The receiver stays registered from onCreate to
 * onDestroy.
 */
package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class HelpActivity extends SherlockFragmentActivity {

	private static final String TAG = "HelpActivity";

	private boolean mBound;

	/**
	 * Action that a local broadcast must carry for mFilesExportReceiver to run.
	 */
	private IntentFilter mFilesExpFilter = new IntentFilter(
			"com.telrelin.pedometer.EXPORTED_FILES_AVAILABLE");

	/**
	 * Without the super call, not even view state, such as the export button's enabled flag, goes
	 * into the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView commonIssuesTv = (TextView)findViewById(R.id.ahCommonIssues);
		TextView tipsTv = (TextView)findViewById(R.id.ahTips);
		TextView faqTv = (TextView)findViewById(R.id.ahFAQ);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication());		
		// Counts every creation of this activity, including recreation after a configuration
		// change; commit writes synchronously.
		int activityLoadsHelp = pref.getInt("activityLoadsHelp", 0);
		activityLoadsHelp += 1;
		SharedPreferences.Editor editor = pref.edit();	
		editor.putInt("activityLoadsHelp", activityLoadsHelp);
		editor.commit();

		// Only four color names are handled here; any other value, such as "orange", keeps the
		// default bar and text colors.
		String color = pref.getString("color", "blue");
		if (color.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
			commonIssuesTv.setTextColor(getResources().getColor(R.color.darker_blue));
			tipsTv.setTextColor(getResources().getColor(R.color.darker_blue));
			faqTv.setTextColor(getResources().getColor(R.color.darker_blue));
		}
		else if (color.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
			commonIssuesTv.setTextColor(getResources().getColor(R.color.darker_violet));
			tipsTv.setTextColor(getResources().getColor(R.color.darker_violet));
			faqTv.setTextColor(getResources().getColor(R.color.darker_violet));
		}
		else if (color.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
			commonIssuesTv.setTextColor(getResources().getColor(R.color.darker_green));
			tipsTv.setTextColor(getResources().getColor(R.color.darker_green));
			faqTv.setTextColor(getResources().getColor(R.color.darker_green));
		}
		else if (color.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
			commonIssuesTv.setTextColor(getResources().getColor(R.color.darker_red));
			tipsTv.setTextColor(getResources().getColor(R.color.darker_red));
			faqTv.setTextColor(getResources().getColor(R.color.darker_red));
		}

		Button sendButton = (Button)findViewById(R.id.ahEmailButton);
		sendButton.setOnClickListener(mButtonListener);
		Button exportDataButton = (Button)findViewById(R.id.ahExportDataButton);
		exportDataButton.setOnClickListener(mExportButtonListener);

		ProgressBar pb = (ProgressBar) findViewById(R.id.ahProgressBar);
		// The spinner starts hidden and is shown only while an export is pending.
		pb.setVisibility(ProgressBar.GONE);

		// Registered on the application context and unregistered in onDestroy, so broadcasts after
		// onDestroy are no longer delivered here.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFilesExportReceiver,
				mFilesExpFilter);
	}

	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// EXTRA_EMAIL takes an array of recipients; the chooser lets the user pick the mail
			// app.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, 
					new String[]{"support@mail.example"});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TelreLin");
			// Any failure to start the chooser is swallowed, so the button then does nothing.
			try{
				startActivity(Intent.createChooser(sendIntent, getResources()
						.getString(R.string.help_activity_email_button)));
			}
			catch(Exception e){
			}
		}
	};

	private View.OnClickListener mExportButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The service first gets a plain start, then a second start whose action "exportData"
			// asks it to export.
			startService(new Intent(getApplicationContext(),PedometerService.class));

			Intent intent = new Intent(HelpActivity.this, PedometerService.class);
			intent.setAction("exportData");
			startService(intent);

			// The button stays disabled until the files-exported broadcast arrives; if none comes,
			// it stays disabled for the life of this activity instance.
			Button b = (Button) findViewById(R.id.ahExportDataButton);
			b.setEnabled(false);

			ProgressBar pb = (ProgressBar) findViewById(R.id.ahProgressBar);
			pb.setVisibility(ProgressBar.VISIBLE);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Any exception from unregistering is logged and ignored, so onDestroy still
			// completes.
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFilesExportReceiver);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent goHome = new Intent(getBaseContext(), PedometerActivity.class);
			// CLEAR_TOP returns to an existing PedometerActivity in this task and drops the
			// activities above it, this one included.
			goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goHome);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private BroadcastReceiver mFilesExportReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts without extras are ignored and leave the button disabled.
			if (intent != null && intent.getExtras() != null) {

				// Send all exported files together in one message
				String[] filenames = intent.getExtras().getStringArray("filenames");
				// All files go out through one chooser as multiple attachments.
				email(HelpActivity.this, filenames );

				Button b = (Button) findViewById(R.id.ahExportDataButton);
				b.setEnabled(true);

				ProgressBar pb = (ProgressBar) findViewById(R.id.ahProgressBar);
				pb.setVisibility(ProgressBar.GONE);
			}
		}
	};

	private void email(Context context, String[] filenames ) {
		// Share the exported files as multiple attachments
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/csv");

		ArrayList<Uri> uris = new ArrayList<Uri>();

		for (String filename : filenames) {
			Uri uri = Uri.parse("content://com.telrelin.pedometer/"+ filename);
			uris.add(uri);
		}

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Lets the chosen app read those content URIs; setFlags replaces any flags set earlier on
		// the intent.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The chooser title comes from a string resource, and the passed-in context starts the
		// chooser.
		context.startActivity(Intent.createChooser(emailIntent, this.getResources()
				.getString(R.string.send_activity_data)));
	}
}
