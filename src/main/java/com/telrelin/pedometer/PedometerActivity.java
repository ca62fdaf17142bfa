package com.telrelin.pedometer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseUser;

import java.util.Calendar;

/**
 * Main screen: the meter above the week, month and year charts, kept current from PedometerService.
 */
public class PedometerActivity extends SherlockFragmentActivity {
	private static final String TAG = "PedometerActivity";

	/**
	 * Today's and the walk's figures as last read from the service. MeterFragment reads them.
	 */
	public static int mDailySteps;
	public static int mWalkSteps;
	public static float mDailyDistance;
	public static float mWalkDistance;
	private static int mDailyCalories, mWalkCalories, mDailyGrossCalories, mWalkGrossCalories;

	private PedometerService mService;
	private boolean mBound = false;

	private MeterFragment mMeterFragment;
	private WeekFragment mWeekFragment;
	private MonthFragment mMonthFragment;
	private YearFragment mYearFragment;
	private String mTripMeterType;

	private int[][] mWeekData, mMonthData, mYearData;
	private int mWeekIndex, mMonthIndex, mYearIndex;
	private int mLoadedYear = -1, mLoadedYearDay = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);

		// Started as well as bound, so the service keeps counting after onPause unbinds.
		startService(new Intent(this, PedometerService.class));

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			mMeterFragment = new MeterFragment();
			mWeekFragment = WeekFragment.newInstance();
			mMonthFragment = MonthFragment.newInstance();
			mYearFragment = YearFragment.newInstance();
			setSquareLayouts();
			fm.beginTransaction()
					.add(R.id.meterContainer, mMeterFragment)
					.add(R.id.weekContainer, mWeekFragment)
					.add(R.id.monthContainer, mMonthFragment)
					.add(R.id.yearContainer, mYearFragment)
					.commit();
		} else {
			// Restored fragments create their views in onStart, after this.
			mMeterFragment = (MeterFragment) fm.findFragmentById(R.id.meterContainer);
			mWeekFragment = (WeekFragment) fm.findFragmentById(R.id.weekContainer);
			mMonthFragment = (MonthFragment) fm.findFragmentById(R.id.monthContainer);
			mYearFragment = (YearFragment) fm.findFragmentById(R.id.yearContainer);
			setSquareLayouts();
		}
	}

	private void setSquareLayouts() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (Math.max(dm.widthPixels, dm.heightPixels) <= 1.25f * Math.min(dm.widthPixels, dm.heightPixels)) {
			mMeterFragment.setSquareLayout();
			mWeekFragment.setSquareLayout();
			mMonthFragment.setSquareLayout();
			mYearFragment.setSquareLayout();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each return, for a colour chosen in Settings meanwhile
		String color = PreferenceManager.getDefaultSharedPreferences(this).getString("color", "blue");
		if (color.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
		} else if (color.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
		} else if (color.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
		} else if (color.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
		}
		bindService(new Intent(this, PedometerService.class), mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telrelin.pedometer.STEPS_UPDATED");
		filter.addAction("com.telrelin.pedometer.ACTIVITY_STARTED");
		filter.addAction("com.telrelin.pedometer.ACTIVITY_STOPPED");
		filter.addAction("com.telrelin.pedometer.BICYCLE_RIDE");
		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
		registerReceiver(mPreferenceReceiver, new IntentFilter("com.telrelin.pedometer.PREFERENCE_CHANGED"));
		SignalProcessor.INSTANCE.setMainActivityVisible(true);

		mTripMeterType = PreferenceManager.getDefaultSharedPreferences(this).getString("tripMeterType", "undefined");
		// Reread the charts from the database, which the service updated meanwhile
		mLoadedYear = -1;
		showFigures();
	}

	@Override
	public void onPause() {
		super.onPause();
		SignalProcessor.INSTANCE.setMainActivityVisible(false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
		unregisterReceiver(mPreferenceReceiver);
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		mService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((PedometerService.LocalBinder) service).getService();
			showFigures();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};

	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.telrelin.pedometer.ACTIVITY_STARTED")) {
				mMeterFragment.animateFigure();
			} else if (action.equals("com.telrelin.pedometer.ACTIVITY_STOPPED")) {
				mMeterFragment.standFigure();
			} else if (action.equals("com.telrelin.pedometer.BICYCLE_RIDE")) {
				mMeterFragment.showBicycleIcon();
			}
			// A trip's start and end change its figures too
			showFigures();
		}
	};

	private BroadcastReceiver mPreferenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tripMeterType = PreferenceManager.getDefaultSharedPreferences(PedometerActivity.this)
					.getString("tripMeterType", "undefined");
			if (!tripMeterType.equals(mTripMeterType)) {
				// MeterFragment picks its layout from the trip-meter type only when its view is created
				mTripMeterType = tripMeterType;
				mMeterFragment = new MeterFragment();
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction().replace(R.id.meterContainer, mMeterFragment).commit();
				fm.executePendingTransactions();
			}
			showFigures();
		}
	};

	/**
	 * Reads the figures from the service when bound and shows them after the "metric" setting.
	 */
	private void showFigures() {
		if (mService != null) {
			mDailySteps = mService.getDailySteps();
			mWalkSteps = mService.getWalkSteps();
			mDailyDistance = mService.getDailyDistance();
			mWalkDistance = mService.getWalkDistance();
			mDailyCalories = mService.getDailyCalories();
			mWalkCalories = mService.getWalkCalories();
			mDailyGrossCalories = mService.getDailyGrossCalories();
			mWalkGrossCalories = mService.getWalkGrossCalories();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String metric = prefs.getString("metric", "steps");
		String units = prefs.getString("units", "metric");
		mMeterFragment.setTextviewColors(prefs.getString("color", "blue"), false);
		int chartMetric;
		if (metric.equals("distance")) {
			chartMetric = SlideChartView.DISTANCE;
			if (units.equals("metric")) {
				mMeterFragment.displayDistance(String.format("%.2f", mDailyDistance / 1000f),
						String.format("%.2f", mWalkDistance / 1000f), getString(R.string.kilometers_short), true);
			} else {
				mMeterFragment.displayDistance(String.format("%.2f", mDailyDistance / 1609f),
						String.format("%.2f", mWalkDistance / 1609f), getString(R.string.miles_short), false);
			}
		} else if (metric.equals("net_calories")) {
			chartMetric = SlideChartView.NET_CALORIES;
			mMeterFragment.displayNetCalories(getDailycalories(), getWalkcalories(), getString(R.string.calories_short));
		} else if (metric.equals("gross_calories")) {
			chartMetric = SlideChartView.GROSS_CALORIES;
			mMeterFragment.displayGrossCalories(getDailyGrossCalories(), getWalkGrossCalories(), getString(R.string.calories_short));
		} else {
			chartMetric = SlideChartView.STEPS;
			mMeterFragment.displaySteps(mDailySteps, mWalkSteps);
		}
		// MeterFragment disables reset and finish after use; a walk with steps can be reset or
		// finished again.
		if (mMeterFragment.mResetButton != null && mMeterFragment.mFinishButton != null) {
			mMeterFragment.mResetButton.setEnabled(mWalkSteps > 0);
			mMeterFragment.mFinishButton.setEnabled(mWalkSteps > 0);
		}
		showCharts(chartMetric);
	}

	private void showCharts(int chartMetric) {
		Time today = new Time();
		today.setToNow();
		if (today.year != mLoadedYear || today.yearDay != mLoadedYearDay) {
			loadCharts(today);
		}
		// Today's column follows the service, which stores it in the database only now and then
		if (mService != null) {
			int[] figures = {mDailySteps, (int) mDailyDistance, mDailyCalories, mDailyGrossCalories};
			for (int i = 0; i <= 3; i++) {
				mWeekData[i][mWeekIndex] = figures[i];
				mMonthData[i][mMonthIndex] = figures[i];
				mYearData[i][mYearIndex] = figures[i];
			}
		}
		mWeekFragment.mDisplayMetric = chartMetric;
		mMonthFragment.mDisplayMetric = chartMetric;
		mYearFragment.mDisplayMetric = chartMetric;
		mWeekFragment.setData(mWeekData);
		mMonthFragment.setData(mMonthData);
		mYearFragment.setData(mYearData);
		mWeekFragment.refresh();
		mMonthFragment.refresh();
		mYearFragment.refresh();
	}

	/**
	 * Day numbers are 0-based, as the days table stores them.
	 */
	private void loadCharts(Time today) {
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		mLoadedYear = today.year;
		mLoadedYearDay = today.yearDay;

		// The week starts on the locale's first day, as WeekSlideView labels its columns (Time counts
		// week days from 0, Calendar from 1)
		mWeekIndex = (today.weekDay + 1 - Calendar.getInstance().getFirstDayOfWeek() + 7) % 7;
		Time day = new Time(today);
		day.monthDay -= mWeekIndex;
		int[] years = new int[7];
		int[] days = new int[7];
		for (int i = 0; i <= 6; i++) {
			day.normalize(true);
			years[i] = day.year;
			days[i] = day.yearDay;
			day.monthDay++;
		}
		mWeekData = db.get7(years, days);

		// MonthSlideView keeps 31 slots and overwrites only as many as it is given
		mMonthIndex = today.monthDay - 1;
		int nDays = today.getActualMaximum(Time.MONTH_DAY);
		int[][] month = db.getMonth(today.year, today.yearDay - mMonthIndex, nDays);
		mMonthData = new int[4][31];
		for (int i = 0; i <= 3; i++) {
			System.arraycopy(month[i], 0, mMonthData[i], 0, nDays);
		}

		mYearIndex = today.yearDay;
		mYearData = db.getYear(today.year);
	}

	public int getDailycalories() {
		return mDailyCalories;
	}

	public int getWalkcalories() {
		return mWalkCalories;
	}

	public int getDailyGrossCalories() {
		return mDailyGrossCalories;
	}

	public int getWalkGrossCalories() {
		return mWalkGrossCalories;
	}

	public void resetWalk() {
		mWalkCalories = 0;
		mWalkGrossCalories = 0;
		if (mService != null) {
			mService.resetWalk();
		}
	}

	public void finishWalk() {
		if (mService != null) {
			mService.finishWalk();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_pedometer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, Settings.class));
				return true;
			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				return true;
			case R.id.menu_account:
				if (ParseUser.getCurrentUser() != null) {
					startActivity(new Intent(this, LoggedInActivity.class));
				} else {
					startActivity(new Intent(this, LogInActivity.class));
				}
				return true;
			case R.id.menu_sign_up:
				startActivity(new Intent(this, SignUpActivity.class));
				return true;
			case R.id.menu_charts:
				startActivity(new Intent(this, AChartActivity.class));
				return true;
			case R.id.menu_timeline:
				startActivity(new Intent(this, TimelineActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
