package com.telrelin.pedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * One day's chart of five-minute points, for the extras "year" and "yearDay" (0-based).
 */
public class DayActivity extends SherlockFragmentActivity {
	private static final String TAG = "DayActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String color = prefs.getString("color", "blue");
		if (color.equals("blue")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#173F4C")));
		} else if (color.equals("purple")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#412A4C")));
		} else if (color.equals("green")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#446600")));
		} else if (color.equals("red")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4C1717")));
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
		Time now = new Time();
		now.setToNow();
		int year = getIntent().getIntExtra("year", now.year);
		int yearDay = getIntent().getIntExtra("yearDay", now.yearDay);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		DaySlideView slideView = (DaySlideView) findViewById(R.id.day_slide_view);
		String color = prefs.getString("color", "blue");
		if (color.equals("purple")) {
			slideView.setThemeColor(SlideChartView.PURPLE);
		} else if (color.equals("red")) {
			slideView.setThemeColor(SlideChartView.RED);
		} else if (color.equals("green")) {
			slideView.setThemeColor(SlideChartView.GREEN);
		} else {
			slideView.setThemeColor(SlideChartView.BLUE);
		}
		if (prefs.getString("units", "metric").equals("imperial")) {
			slideView.setUnits(SlideChartView.IMPERIAL);
		} else {
			slideView.setUnits(SlideChartView.METRIC);
		}

		DatabaseHelper db = DatabaseHelper.getInstance(this);
		Day day = db.getDay(year, yearDay);
		slideView.setTotalSteps(day.steps);
		slideView.setTotalDistance(day.distance);
		slideView.setCalories(day.net_calories);
		Time date = new Time();
		date.set(yearDay + 1, 0, year);
		String dateString = DateUtils.formatDateTime(this, date.normalize(true),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
		slideView.setPeriodLabel(getString(R.string.day_period_label, dateString));

		// The chart shows the quantity the meter shows
		String metric = prefs.getString("metric", "steps");
		int[][] rows;
		int chartMetric;
		if (metric.equals("distance")) {
			rows = db.getDistancesFromDayTable(year, yearDay);
			chartMetric = SlideChartView.DISTANCE;
		} else if (metric.equals("net_calories")) {
			rows = db.getNetCaloriesFromDayTable(year, yearDay);
			chartMetric = SlideChartView.NET_CALORIES;
		} else if (metric.equals("gross_calories")) {
			rows = db.getGrossCaloriesFromDayTable(year, yearDay);
			chartMetric = SlideChartView.GROSS_CALORIES;
		} else {
			rows = db.getStepsFromDayTable(year, yearDay);
			chartMetric = SlideChartView.STEPS;
		}
		// Rows hold the second of the day and the day's running total; each goes to its five-minute slot
		int[] points = new int[288];
		for (int i = 0; i < rows[0].length; i++) {
			int slot = rows[0][i] / 300;
			if (slot >= 0 && slot <= 287) {
				points[slot] = rows[1][i];
			}
		}
		slideView.setChartPoints(points, chartMetric, year == now.year && yearDay == now.yearDay);
		slideView.refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent homeActivity = new Intent(getBaseContext(), PedometerActivity.class);
			homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeActivity);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
