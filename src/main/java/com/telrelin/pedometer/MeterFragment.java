/*
 * Shows today's step count and an optional walk counter, using one of three layouts chosen from
 * the "tripMeterType" preference: automatic, manual with reset and finish buttons, or none.
 * onCreateView resolves that mode, inflates the matching layout (a square variant once
 * setSquareLayout has run), and wires the buttons and long-press menus. The public display, colour
 * and figure methods update the views from outside and check each view for null, because they may
 * run before creation, after onDestroyView, or in a mode that lacks that view. Long-press choices
 * store preferences and send a PREFERENCE_CHANGED broadcast, while reset and finish act on
 * PedometerActivity's static counters and methods.
 */
package com.telrelin.pedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.crittercism.app.Crittercism;

public class MeterFragment extends SherlockFragment{

	private static final String TAG = "MeterFragment";

	private TextView mDailyStepsTv;
	private TextView mDailyDistanceLabelTv;
	public TextView mWalkStepsTv;
	private TextView mWalkDistanceLabelTv;
	public ImageButton mResetButton;
	public ImageButton mFinishButton;
	private ImageButton mTodayButton;
	private ImageView mManImageView;

	/**
	 * Frame animation of the walking figure. animateFigure caches it so later calls can restart it
	 * instead of reloading the background, and stopFigure clears it again.
	 */
	private AnimationDrawable mFrameAnimation;

	/**
	 * Ids for context menu items. The first four choose what the large counters show, and the last
	 * three choose the trip meter mode.
	 */
	private static final int MENU_SHOW_STEPS = Menu.FIRST;
	private static final int MENU_SHOW_DIST = Menu.FIRST + 1;
	private static final int MENU_SHOW_NET_CAL = Menu.FIRST + 2;
	private static final int MENU_SHOW_GROSS_CAL = Menu.FIRST + 3;
	private static final int MENU_METER_AUTO = Menu.FIRST + 4;
	private static final int MENU_METER_MAN = Menu.FIRST + 5;
	private static final int MENU_METER_NONE = Menu.FIRST + 6;
	/**
	 * Internal codes for mTripMeterType, mapped in onCreateView from the stored strings
	 * "automatic", "manual" and "none".
	 */
	private static final int TRIP_METER_AUTO = 0;
	private static final int TRIP_METER_MAN = 1;
	private static final int TRIP_METER_NONE = 2;
    
	/**
	 * Right and bottom padding of the walk counter in pixels, converted from dp in onCreateView
	 * for the auto and manual layouts. The right padding depends on the unit so the number leaves
	 * room for its label.
	 */
	private int walkTvPaddingRightMetric;
	private int walkTvPaddingRightImperial;
	private int walkTvPaddingRightCalories;
	private int walkTvPaddingBottom;

	/**
	 * Set only in onCreateView. The context menu can change the stored preference but not this
	 * field, so a new mode appears only once the view is recreated.
	 */
	private int mTripMeterType;
	/**
	 * Opaque text colours chosen by the "color" preference. Each _tl constant has the same RGB
	 * with alpha 0x40 in place of 0xFF.
	 */
	private static final int darker_blue = 0xFF0086B3;
	private static final int darker_blue_tl = 0x400086B3;
	private static final int darker_violet = 0xFF8800CC;
	private static final int darker_violet_tl = 0x408800CC;
	private static final int darker_green = 0xFF336600;
	private static final int darker_green_tl = 0x40336600;
	private static final int darker_red = 0xFF990000;
	private static final int darker_red_tl = 0x40990000;
	
	/**
	 * Static, so once setSquareLayout sets it, every instance that inflates its view afterwards in
	 * the same process uses the square layouts. Nothing resets it to false.
	 */
	private static boolean mSquareFragment = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = null;
		// The light Roboto face is loaded from assets on every view creation and applied to each
		// counter and label.
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		String color = prefs.getString("color", "blue");

		try {
			// getString throws ClassCastException if the key holds a non-string value. That case
			// lands in the catch below, which forces manual mode and overwrites the stored value.
			String tripMeter = prefs.getString("tripMeterType", "undefined");
			// First run with no stored mode: installs whose recorded first version is 40 or lower,
			// or that have none recorded (default 0), get the manual meter, and newer ones get
			// automatic. The choice is written back, so this branch is taken only while the key is
			// missing.
			if (tripMeter.equals("undefined")) {
				int firstInstalledVersion = prefs.getInt("firstInstalledVersion", 0);
				if (firstInstalledVersion <= 40) {
					mTripMeterType = TRIP_METER_MAN;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("tripMeterType", "manual");
					editor.commit();
				} else {
					mTripMeterType = TRIP_METER_AUTO;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("tripMeterType", "automatic");
					editor.commit();
				}
			} else if (tripMeter.equals("manual")){
				mTripMeterType = TRIP_METER_MAN;
			} else if (tripMeter.equals("automatic")) {
				mTripMeterType = TRIP_METER_AUTO;
			} else if (tripMeter.equals("none")) {
				mTripMeterType = TRIP_METER_NONE;
			}
		} catch (Exception e) {
			mTripMeterType = TRIP_METER_MAN;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("tripMeterType", "manual");
			editor.commit();
		}

		// A stored value other than the three known strings sets nothing above and leaves the
		// field as it was. On a new instance that is 0, the automatic code.
		if (mTripMeterType == TRIP_METER_AUTO){
			if (mSquareFragment) {
				view = inflater.inflate(R.layout.fragment_meter_auto_sq, container, false);
			} else {
				view = inflater.inflate(R.layout.fragment_meter_auto, container, false);
			}
			mWalkStepsTv = (TextView) view.findViewById(R.id.walkSteps);
			mWalkStepsTv.setTypeface(tf);
			mWalkDistanceLabelTv = (TextView) view.findViewById(R.id.walkDistanceLabel);
			mWalkDistanceLabelTv.setTypeface(tf);

			// Get dp density 
			float scale = getResources().getDisplayMetrics().density;
			Resources res = getResources();
			// Converts dp to pixels with rounding. For example, 15 dp at density 1.5 gives 22.5 +
			// 0.5 = 23.0, cast to 23 px. The manual branch computes the same four values again.
			walkTvPaddingRightMetric = (int) (res.getInteger(R.integer.walk_distance_metric_padding_right) * scale + 0.5f);
			walkTvPaddingRightImperial = (int) (res.getInteger(R.integer.walk_distance_imperial_padding_right) * scale + 0.5f);
			walkTvPaddingRightCalories = (int) (res.getInteger(R.integer.walk_distance_calories_padding_right) * scale + 0.5f);
			walkTvPaddingBottom = (int) (res.getInteger(R.integer.walk_distance_padding_bottom) * scale + 0.5f);
			
			// Only the automatic layout has the figure image, so mManImageView stays null in the
			// other modes and the figure and bicycle methods then leave it alone.
			mManImageView = (ImageView) view.findViewById(R.id.activityIcon);
			mManImageView.setBackgroundResource(R.drawable.standing_man);
			// The tag records which image is showing. hideBicycleIcon acts only when the tag reads
			// "bicycle_icon".
			mManImageView.setTag("figure");
			// Long-pressing the walk counter or the figure opens the trip meter mode menu.
			registerForContextMenu(mWalkStepsTv);
			registerForContextMenu(mManImageView);

		} else if (mTripMeterType == TRIP_METER_MAN){
			if (mSquareFragment) {
				view = inflater.inflate(R.layout.fragment_meter_sq, container, false);
			} else {
				view = inflater.inflate(R.layout.fragment_meter, container, false);
			}		
			mWalkStepsTv = (TextView) view.findViewById(R.id.walkSteps);
			mWalkStepsTv.setTypeface(tf);
			mWalkDistanceLabelTv = (TextView) view.findViewById(R.id.walkDistanceLabel);
			mWalkDistanceLabelTv.setTypeface(tf);						

			// Get dp density
			float scale = getResources().getDisplayMetrics().density;
			Resources res = getResources();
			walkTvPaddingRightMetric = (int) (res.getInteger(R.integer.walk_distance_metric_padding_right) * scale + 0.5f);
			walkTvPaddingRightImperial = (int) (res.getInteger(R.integer.walk_distance_imperial_padding_right) * scale + 0.5f);
			walkTvPaddingRightCalories = (int) (res.getInteger(R.integer.walk_distance_calories_padding_right) * scale + 0.5f);
			walkTvPaddingBottom = (int) (res.getInteger(R.integer.walk_distance_padding_bottom) * scale + 0.5f);

			// Only the manual layout has the reset and finish buttons, and both handlers disable
			// the pair after acting.
			mResetButton = (ImageButton) view.findViewById(R.id.resetButton);
			mResetButton.setOnClickListener(resetListener);
			mFinishButton = (ImageButton) view.findViewById(R.id.finishButton);
			mFinishButton.setOnClickListener(finishListener);			

			// In manual mode only the walk counter opens the mode menu, since there is no figure
			// view.
			registerForContextMenu(mWalkStepsTv);
		} else if (mTripMeterType == TRIP_METER_NONE){
			// With no trip meter the walk views are never looked up and stay null, so every walk
			// update elsewhere is skipped.
			if (mSquareFragment) {
				view = inflater.inflate(R.layout.fragment_meter_none_sq, container, false);
			} else {
				view = inflater.inflate(R.layout.fragment_meter_none, container, false);	
			}
		} else {
			view = inflater.inflate(R.layout.fragment_meter, container, false);
		}

		// Every layout has these views, so they are looked up in all modes.
		mTodayButton = (ImageButton) view.findViewById(R.id.todayButton);
		mTodayButton.setOnClickListener(todayListener);
		// The date icon is set here and again in onResume, so it shows the current day when the
		// screen comes back after midnight.
		setTodayIcon();
		
		mDailyStepsTv = (TextView) view.findViewById(R.id.numberOfSteps);
		mDailyStepsTv.setTypeface(tf);		
		registerForContextMenu(mDailyStepsTv);
		mDailyDistanceLabelTv = (TextView) view.findViewById(R.id.dailyDistanceLabel);
		mDailyDistanceLabelTv.setTypeface(tf);	
				
		// Colour is applied after all views are found so both the daily and the walk text receive
		// it. Passing false selects the opaque colours.
		setTextviewColors(color, false);
		
		return view;
	}

	// Release view references
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Display methods called after this find null views and skip their updates.
		mDailyStepsTv = null;
		mDailyDistanceLabelTv = null;
		mWalkStepsTv = null;
		mWalkDistanceLabelTv = null;
		mFinishButton = null;
		mResetButton = null;
		mFrameAnimation = null;
		mManImageView = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTodayIcon();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		// The stored mode, not mTripMeterType, decides whether the daily menu offers the extra
		// item that turns the trip meter back on.
		String tripMeter = prefs.getString("tripMeterType", "undefined");

		// Daily counter with a trip meter: the menu offers four display choices.
		if (v.getId() == R.id.numberOfSteps && !tripMeter.equals("none")) {
			menu.setHeaderTitle(R.string.long_press_show);
			menu.add(0, MENU_SHOW_STEPS, 0, R.string.long_press_steps);
			menu.add(0, MENU_SHOW_DIST, 0, R.string.long_press_distance);
			menu.add(0, MENU_SHOW_NET_CAL, 0, R.string.long_press_calories);
			menu.add(0, MENU_SHOW_GROSS_CAL, 0, R.string.long_press_gross_calories);
		} else if (v.getId() == R.id.numberOfSteps && tripMeter.equals("none")) {
			menu.setHeaderTitle(R.string.long_press_show);
			menu.add(0, MENU_SHOW_STEPS, 0, R.string.long_press_steps);
			menu.add(0, MENU_SHOW_DIST, 0, R.string.long_press_distance);
			menu.add(0, MENU_SHOW_NET_CAL, 0, R.string.long_press_calories);
			menu.add(0, MENU_SHOW_GROSS_CAL, 0, R.string.long_press_gross_calories);			
			menu.add(0, MENU_METER_AUTO, 0, R.string.capitalized_trip_meter);
		} else if (v.getId() == R.id.walkSteps || v.getId() == R.id.activityIcon) {
			menu.setHeaderTitle(R.string.capitalized_trip_meter);
			menu.add(0, MENU_METER_AUTO, 0, R.string.capitalized_automatic);
			menu.add(0, MENU_METER_MAN, 0, R.string.capitalized_manual);		
			menu.add(0, MENU_METER_NONE, 0, R.string.capitalized_none);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);	

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		String units = prefs.getString("units", "metric");
		String color = prefs.getString("color", "blue");
		// Each branch only stages its change on this editor. The single commit at the end writes
		// it, after broadcastPreferenceChanged has sent the broadcast.
		SharedPreferences.Editor editor = prefs.edit();

		// Colours are reset to the opaque preference colour before any branch runs, which undoes
		// the grey set by finish.
		setTextviewColors(color, false);
		
		if (item.getItemId() == MENU_SHOW_STEPS) {
			editor.putString("metric", "steps");
			mDailyStepsTv.setText(PedometerActivity.mDailySteps + "");
			mDailyDistanceLabelTv.setText("");
			// This method updates the walk counter only in the manual layout. In automatic mode it
			// leaves the walk views untouched.
			if (mTripMeterType == TRIP_METER_MAN){
				if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
					mWalkStepsTv.setText(PedometerActivity.mWalkSteps + "");
					// Steps carry no label, so the right padding is removed and only the bottom
					// padding is kept.
					mWalkStepsTv.setPadding(0, 0, 0, walkTvPaddingBottom);
					mWalkDistanceLabelTv.setText("");					
				}
			}
			broadcastPreferenceChanged();
		} else if (item.getItemId() == MENU_SHOW_DIST) {
			editor.putString("metric", "distance");
			if (units.equals("metric")) {
				// The static distance is treated as metres, so 2500 shows as "2.50" with the
				// kilometre label. String.format uses the default locale, so the decimal separator
				// may be a comma.
				mDailyStepsTv.setText(String.format("%.2f", PedometerActivity.mDailyDistance / 1000f));
				mDailyDistanceLabelTv.setText(R.string.kilometers_short);
				if (mTripMeterType == TRIP_METER_MAN){
					if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
						mWalkStepsTv.setText(String.format("%.2f", PedometerActivity.mWalkDistance / 1000f));
						// The metric right padding leaves room for the kilometre label beside the
						// number.
						mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightMetric, walkTvPaddingBottom);
						mWalkDistanceLabelTv.setText(R.string.kilometers_short);
					}
				}
			} else {
				// Miles use a divisor of 1609, so 2500 metres shows as "1.55".
				mDailyStepsTv.setText(String.format("%.2f", PedometerActivity.mDailyDistance / 1609f));
				mDailyDistanceLabelTv.setText(R.string.miles_short);
				if (mTripMeterType == TRIP_METER_MAN){
					if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
						mWalkStepsTv.setText(String.format("%.2f", PedometerActivity.mWalkDistance / 1609f));
						mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightImperial, walkTvPaddingBottom);
						mWalkDistanceLabelTv.setText(R.string.miles_short);
					}
				}
			}			
			broadcastPreferenceChanged();

		} else if (item.getItemId() == MENU_SHOW_NET_CAL) {
			editor.putString("metric", "net_calories");
			// Calories come from the hosting activity, which must be a PedometerActivity or the
			// cast throws.
			mDailyStepsTv.setText(((PedometerActivity) getActivity()).getDailycalories() + "");
			mDailyDistanceLabelTv.setText(R.string.calories_short);
			if (mTripMeterType == TRIP_METER_MAN){
				if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
					mWalkStepsTv.setText(((PedometerActivity) getActivity()).getWalkcalories() + "");
					mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightCalories, walkTvPaddingBottom);
					mWalkDistanceLabelTv.setText(R.string.calories_short);
				}
			}			
			broadcastPreferenceChanged();

		} else if (item.getItemId() == MENU_SHOW_GROSS_CAL) {
			editor.putString("metric", "gross_calories");
			mDailyStepsTv.setText(((PedometerActivity) getActivity()).getDailyGrossCalories() + "");
			mDailyDistanceLabelTv.setText(R.string.calories_short);
			if (mTripMeterType == TRIP_METER_MAN){
				if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
					mWalkStepsTv.setText(((PedometerActivity) getActivity()).getWalkGrossCalories() + "");
					mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightCalories, walkTvPaddingBottom);
					mWalkDistanceLabelTv.setText(R.string.calories_short);
				}	
			}
			broadcastPreferenceChanged();

		} else if (item.getItemId() == MENU_METER_AUTO) {
			editor.putString("tripMeterType", "automatic");
			broadcastPreferenceChanged();

		} else if (item.getItemId() == MENU_METER_MAN) {
			editor.putString("tripMeterType", "manual");
			broadcastPreferenceChanged();

		} else if (item.getItemId() == MENU_METER_NONE) {
			editor.putString("tripMeterType", "none");
			broadcastPreferenceChanged();

		}

		editor.commit();

		// Returns true for every item, including ids this fragment did not add, so the event is
		// consumed here.
		return true;
	}

	private void broadcastPreferenceChanged() {
		// Sends an implicit broadcast with no extras through the application context. Receivers
		// learn only that some preference changed and must read the values themselves.
		Intent intent = new Intent();
		intent.setAction("com.telrelin.pedometer.PREFERENCE_CHANGED");
		getActivity().getApplicationContext().sendBroadcast(intent);
	}

	private View.OnClickListener resetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
			String metricOptions = prefs.getString("metric", "steps");
			String units = prefs.getString("units", "metric");
			String color = prefs.getString("color", "blue");

			// The static walk counters are cleared before resetWalk, so anything that reads them
			// during that call already sees zero.
			PedometerActivity.mWalkSteps = 0;
			PedometerActivity.mWalkDistance = 0;
			((PedometerActivity)getActivity()).resetWalk();

			setTextviewColors(color, false);

			// The counter shows "0" for steps and for both calorie choices, and "0.00" for
			// distance in either unit.
			if (metricOptions.equals("steps") && mWalkStepsTv != null){
				mWalkStepsTv.setText("0");

			} else if (metricOptions.equals("distance") && mWalkStepsTv != null){
				if (units.equals("metric")){
					mWalkStepsTv.setText(String.format("%.2f", 0f));
				} else {
					mWalkStepsTv.setText(String.format("%.2f", 0f));
				}

			} else if (mWalkStepsTv != null){
				mWalkStepsTv.setText("0");

			}

			// Both buttons are disabled after a reset, and nothing in this class enables them
			// again.
			if (mFinishButton != null && mResetButton != null){
				mFinishButton.setEnabled(false);
				mResetButton.setEnabled(false);
			}
		}
	};

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((PedometerActivity)getActivity()).finishWalk();
			if (mWalkStepsTv != null && mWalkDistanceLabelTv != null && mFinishButton != null && mResetButton != null){
				// Grey marks a finished walk. A reset or a menu choice calls setTextviewColors and
				// restores the preference colour.
				mWalkStepsTv.setTextColor(0xFFA0A0A0);
				mWalkDistanceLabelTv.setTextColor(0xFFA0A0A0);
				mFinishButton.setEnabled(false);
				mResetButton.setEnabled(false);
			}

			// Open the walk completed screen
			Intent intent = new Intent(getActivity().getApplicationContext(), WalkCompletedActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener todayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Android Time's yearDay counts from 0, so 1 February is day 31. DayActivity receives
			// it together with the year.
			Time time = new Time(); 
			time.setToNow(); 
			int currentYear = time.year;
			int currentYearDay = time.yearDay;
			Intent intent = new Intent(getActivity().getApplicationContext(), DayActivity.class);
			intent.putExtra("year", currentYear);
			intent.putExtra("yearDay", currentYearDay);
			startActivity(intent);

		}
	};

	private void setTodayIcon() {
		Time time = new Time(); 
		time.setToNow(); 
		// The day of the month, 1 to 31. Anything outside that range shows ic_date_1.
		int currentMonthDay = time.monthDay;
		// onDestroyView does not clear mTodayButton, so this check matters only for calls made
		// before the first onCreateView.
		if (mTodayButton != null){

			if (currentMonthDay == 1) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_1));

			} else if (currentMonthDay == 2) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_2));

			} else if (currentMonthDay == 3) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_3));

			} else if (currentMonthDay == 4) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_4));

			} else if (currentMonthDay == 5) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_5));

			} else if (currentMonthDay == 6) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_6));

			} else if (currentMonthDay == 7) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_7));

			} else if (currentMonthDay == 8) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_8));

			} else if (currentMonthDay == 9) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_9));

			} else if (currentMonthDay == 10) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_10));

			} else if (currentMonthDay == 11) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_11));

			} else if (currentMonthDay == 12) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_12));

			} else if (currentMonthDay == 13) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_13));

			} else if (currentMonthDay == 14) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_14));

			} else if (currentMonthDay == 15) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_15));

			} else if (currentMonthDay == 16) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_16));

			} else if (currentMonthDay == 17) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_17));

			} else if (currentMonthDay == 18) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_18));

			} else if (currentMonthDay == 19) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_19));

			} else if (currentMonthDay == 20) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_20));

			} else if (currentMonthDay == 21) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_21));

			} else if (currentMonthDay == 22) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_22));

			} else if (currentMonthDay == 23) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_23));

			} else if (currentMonthDay == 24) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_24));

			} else if (currentMonthDay == 25) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_25));

			} else if (currentMonthDay == 26) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_26));

			} else if (currentMonthDay == 27) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_27));

			} else if (currentMonthDay == 28) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_28));

			} else if (currentMonthDay == 29) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_29));

			} else if (currentMonthDay == 30) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_30));

			} else if (currentMonthDay == 31) {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_31));

			} else {
				mTodayButton.setImageDrawable((getActivity().getResources()).getDrawable(R.drawable.ic_date_1));
			}
		}
	}

	public void displaySteps(int dailySteps, int activitySteps) {
		if (mDailyStepsTv != null){
			// Concatenation turns the int into text. The walk label is cleared because steps have
			// no unit.
			mDailyStepsTv.setText("" + dailySteps);
		}
		// Walk views are updated only when they exist and a trip meter is enabled. In manual mode
		// the step figure gets zero right padding because no label sits beside it.
		if (mWalkStepsTv != null && mWalkDistanceLabelTv != null && mTripMeterType != TRIP_METER_NONE){
			mWalkStepsTv.setText("" + activitySteps);	
			mWalkDistanceLabelTv.setText("");
		}
		if (mTripMeterType == TRIP_METER_MAN) {
			if (mWalkStepsTv != null){
				mWalkStepsTv.setPadding(0, 0, 0, walkTvPaddingBottom);
			}
		}
	}
	
	/**
	 * Shows daily steps and blanks the walk counter. All three views must exist, so in a layout
	 * without walk views even the daily count is left unchanged.
	 */
	public void displaySteps(int dailySteps) {
		if (mDailyStepsTv != null && mWalkStepsTv != null && mWalkDistanceLabelTv != null){
			mDailyStepsTv.setText("" + dailySteps);
			mWalkStepsTv.setText("");
			mWalkDistanceLabelTv.setText("");
		}
	}

	/**
	 * Callers pass text that is already formatted, plus the unit label. metrics chooses between
	 * the metric and imperial right padding for the manual walk counter.
	 */
	public void displayDistance(String dailyDistance, String activityDistance, String units, boolean metrics) {
		if (mDailyStepsTv != null && mDailyDistanceLabelTv != null){
			mDailyStepsTv.setText(dailyDistance);
			mDailyDistanceLabelTv.setText(units);
		}
		if (mWalkStepsTv != null && mWalkDistanceLabelTv != null && mTripMeterType != TRIP_METER_NONE){
			mWalkStepsTv.setText(activityDistance);
			mWalkDistanceLabelTv.setText(units);
		}
		if (mTripMeterType == TRIP_METER_MAN) {
			if (mWalkStepsTv != null){
				if (metrics){
					mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightMetric, walkTvPaddingBottom);
				} else {
					mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightImperial, walkTvPaddingBottom);
				}
			}
		}
	}

	/**
	 * The net and gross calorie methods differ only in the values passed. Both use the calorie
	 * right padding in manual mode.
	 */
	public void displayNetCalories(int dailyCalories, int activityCalories, String units) {
		if (mDailyStepsTv != null && mDailyDistanceLabelTv != null){
			mDailyStepsTv.setText(dailyCalories + "");
			mDailyDistanceLabelTv.setText(units);
		}
		if (mWalkStepsTv != null && mWalkDistanceLabelTv != null && mTripMeterType != TRIP_METER_NONE){
			mWalkStepsTv.setText("" + activityCalories);
			mWalkDistanceLabelTv.setText(units);
		}
		if (mTripMeterType == TRIP_METER_MAN) {
			if (mWalkStepsTv != null){
				mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightCalories, walkTvPaddingBottom);
			}
		}
	}

	public void displayGrossCalories(int dailyCalories, int activityCalories, String units) {
		if (mDailyStepsTv != null && mDailyDistanceLabelTv != null){
			mDailyStepsTv.setText(dailyCalories + "");
			mDailyDistanceLabelTv.setText(units);
		}
		if (mWalkStepsTv != null && mWalkDistanceLabelTv != null && mTripMeterType != TRIP_METER_NONE){
			mWalkStepsTv.setText("" + activityCalories);	
			mWalkDistanceLabelTv.setText(units);
		}
		if (mTripMeterType == TRIP_METER_MAN) {
			if (mWalkStepsTv != null) {
				mWalkStepsTv.setPadding(0, 0, walkTvPaddingRightCalories, walkTvPaddingBottom);
			}
		}
	}

	/**
	 * An unrecognised colour name leaves selectedColor at 0, which as ARGB is fully transparent.
	 */
	public void setTextviewColors(String color, boolean translucent) {
		int selectedColor = 0;
		if (!translucent){
			if (color.equals("blue")) {
				selectedColor = darker_blue;
			} else if (color.equals("purple")) {
				selectedColor = darker_violet;
			} else if (color.equals("green")) {
				selectedColor = darker_green;
			} else if (color.equals("red")) {
				selectedColor = darker_red;
			}
		} else {
			if (color.equals("blue")) {
				selectedColor = darker_blue_tl;
			} else if (color.equals("purple")) {
				selectedColor = darker_violet_tl;
			} else if (color.equals("green")) {
				selectedColor = darker_green_tl;
			} else if (color.equals("red")) {
				selectedColor = darker_red_tl;
			}
		}

		// Walk text is coloured only when a trip meter is on, while the daily views are coloured
		// in every mode.
		if (mTripMeterType == TRIP_METER_MAN || mTripMeterType == TRIP_METER_AUTO) {
			if (mWalkStepsTv != null && mWalkDistanceLabelTv != null){
				mWalkStepsTv.setTextColor(selectedColor);
				mWalkDistanceLabelTv.setTextColor(selectedColor);
			}
		}
		if (mDailyStepsTv != null){
			mDailyStepsTv.setTextColor(selectedColor);
		}
		if (mDailyDistanceLabelTv != null){
			mDailyDistanceLabelTv.setTextColor(selectedColor);
		}
	}

	public void animateFigure(){
		// Any bicycle icon is first swapped back to the figure, so the animation goes onto the
		// standing figure's position.
		hideBicycleIcon();

		if (mManImageView != null){
			// First call: load the looping animation background, keep it and start it. Later calls
			// restart it only if it has stopped.
			if (mFrameAnimation == null) {
				mManImageView.setBackgroundResource(R.drawable.brisk_walk_animation);
				mManImageView.setTag("figure");
				mFrameAnimation = (AnimationDrawable) mManImageView.getBackground();
				mFrameAnimation.setOneShot(false);
				mFrameAnimation.start();	
			} else {
				if (!mFrameAnimation.isRunning()){
					mFrameAnimation.setOneShot(false);
					mFrameAnimation.start();	
				}
			}
		}
	}

	public void stopFigure(){
		hideBicycleIcon();

		// A running animation is stopped, started and stopped again as one-shot, then forgotten so
		// the next animateFigure reloads the background. When nothing is cached, the animation
		// drawable is set as the background without being started.
		if (mFrameAnimation != null && mFrameAnimation.isRunning()){
			mFrameAnimation.stop();
			mFrameAnimation.setOneShot(true);
			mFrameAnimation.start();
			mFrameAnimation.stop();
			mFrameAnimation = null;
		} else if (mFrameAnimation == null && mManImageView != null) {
			mManImageView.setBackgroundResource(R.drawable.brisk_walk_animation);
			mManImageView.setTag("figure");
		}
	}

	public void standFigure(){
		// Stops any animation, then replaces the background with the standing image.
		stopFigure();
		if (mManImageView != null){
			mManImageView.setBackgroundResource(R.drawable.standing_man);
			mManImageView.setTag("figure");
		}
	}

	public void showBicycleIcon() {
		// Resize the figure image for the screen size and show the bicycle icon in it
		hideBicycleIcon();

		ImageView manImageView = mManImageView;
		try {
			if (manImageView != null){
				int height = 68;
				// Icon size in dp by screen size code: 36 for 1, 48 for 2, and 68 for 3 or any
				// other value. The size is converted to pixels for both width and height.
				if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 1){
					height = 36;
				} else if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 2){
					height = 48;
				} else if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 3){
					height = 68;
				}

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.convertDpToPx(getActivity().getApplicationContext(), height), CommonUtils.convertDpToPx(getActivity().getApplicationContext(), height)); 
				// The icon is centred below the daily counter, unlike the figure, which
				// hideBicycleIcon places to the left of the walk counter.
				lp.addRule(RelativeLayout.BELOW, mDailyStepsTv.getId());
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mManImageView.setLayoutParams(lp);

				mManImageView.setBackgroundResource(R.drawable.bicycle_icon);
				mManImageView.setTag("bicycle_icon");
			}
		} catch (NullPointerException e) {
			// A NullPointerException, for example from getActivity() after detaching or from a
			// null daily counter, is logged as handled instead of ending the app.
			Crittercism.logHandledException(e);
		}
	}

	private void hideBicycleIcon() {
		ImageView manImageView = mManImageView;
		// Acts only when the tag shows the bicycle, so the calls from the figure methods do
		// nothing while the figure is already showing.
		if (manImageView != null && manImageView.getTag() != null && (((String) manImageView.getTag()).equals("bicycle_icon"))) {
			int height = 68;
			try {
				if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 1){
					height = 36;
				} else if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 2){
					height = 48;
				} else if (CommonUtils.getScreenSize(getActivity().getApplicationContext()) == 3){
					height = 68;
				}

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.convertDpToPx(getActivity().getApplicationContext(), height), CommonUtils.convertDpToPx(getActivity().getApplicationContext(), height)); 
				lp.addRule(RelativeLayout.BELOW, mDailyStepsTv.getId());
				// Puts the figure back to the left of the walk counter. A null walk or daily view
				// raises the NullPointerException caught below.
				lp.addRule(RelativeLayout.LEFT_OF, mWalkStepsTv.getId());
				manImageView.setLayoutParams(lp);

				manImageView.setBackgroundResource(R.drawable.standing_man);
				manImageView.setTag("figure");
			} catch (NullPointerException e) {
				Crittercism.logHandledException(e);
			}
		}
	}
	
	public void setSquareLayout() {
		// Takes effect only if called before onCreateView, since that is the only place the flag
		// is read.
		mSquareFragment = true;
	}

}
