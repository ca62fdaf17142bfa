/*
 * Shows the pedometer's step history as a stacked bar chart that switches between day, month and
 * year bars as the user zooms sideways. onCreate builds or restores the chart models and view.
 * onResume binds to PedometerService, whose connection callback fetches the days, rolls them up
 * into months and years, and loads the current level into the one series. Zoom and pan listeners
 * keep the shared static window (center, span), label level and x-axis title in step, and reload a
 * coarser or finer level when the span crosses a threshold. The load methods rely on addNewSeries
 * having set mCurrentSeries and mCurrentRenderer first.
 */
package com.telrelin.pedometer;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * A SherlockActivity, so the support action bar can be hidden in onCreate and by mDelayRunnable.
 */
public class AChartActivity extends SherlockActivity {
	private static final String TAG = "AChartActivity";
	
	/**
	 * Read once; zoomApplied resizes the value text less eagerly when this is 15.
	 */
	private static final int API_VERSION = Build.VERSION.SDK_INT;
	
	/**
	 * Default window width, in days, used when the service connects and no window is known yet.
	 */
	private static final int MIN_DISPLAY_DAYS = 30;
	
	/**
	 * Values of mBarLevel. As a static int it starts at 0, so a fresh process opens on
	 * SHOWING_DAYS; each load method sets its own level.
	 */
	private static final int SHOWING_DAYS = 0;
	private static final int SHOWING_WEEKS = 1;
	private static final int SHOWING_MONTHS = 2;
	private static final int SHOWING_YEARS = 3;
	
	/**
	 * Values of mLabelLevel, starting at NO_BAR_LABELS (0). zoomApplied moves it one step per zoom
	 * event, depending on the visible span.
	 */
	private static final int NO_BAR_LABELS = 0;
	private static final int SHORT_BAR_LABELS = 1;
	private static final int MEDIUM_BAR_LABELS = 2;
	private static final int LONG_BAR_LABELS = 3;

	/**
	 * Chart state is static so it outlives one Activity instance. onCreate only builds the
	 * dataset, renderer and series when they are still null, after taking a saved state's
	 * ones.
	 */
	private static XYMultipleSeriesDataset mDataset;
	private static XYMultipleSeriesRenderer mRenderer;
	private static XYSeries mCurrentSeries;
	private static XYSeriesRenderer mCurrentRenderer;
	/**
	 * An instance field, so it is null on each new Activity and onCreate always builds a fresh
	 * view over the static models.
	 */
	private GraphicalView mChartView;
	/**
	 * Given a listener that does nothing; onTouchEvent feeds it events that reach the Activity.
	 */
	private GestureDetectorCompat mDetector;

	/**
	 * Reset to empty lists in onCreate and replaced from the service in onServiceConnected; months
	 * and years are totals built from the days.
	 */
	private static ArrayList<Day> mDays;
	private static ArrayList<Month> mMonths;
	private static ArrayList<Year> mYears;
	/**
	 * Which bar unit is loaded; it decides how mCenter and mSpan are read.
	 */
	private static int mBarLevel;
	private static int mLabelLevel;
	/**
	 * Midpoint and width of the visible x window, in the current bar unit (day, month or year
	 * number since 1970). A zero in either one tells onServiceConnected to pick a default window.
	 */
	private static double mCenter;
	private static double mSpan;
	private static Handler mHandler;
	/**
	 * Screen size in pixels from getDisplayDimensions; it drives text sizes, margins and
	 * getBarWidth.
	 */
	private static int mWidth;
	private static int mHeight;
	
	/**
	 * Shared by all instances; mBound pairs each bindService in onResume with one unbindService in
	 * onPause.
	 */
	static PedometerService mService;
	static boolean mBound = false;
	
	@Override
	protected void onSaveInstanceState(Bundle icicle)
	{
		Log.d(TAG, "Storing center: " + mCenter + " span: " + mSpan);
		// This saves the chart models and the visible window so onCreate and onRestoreInstanceState
		// can rebuild the same view. The current series and renderer are the models' last ones.
		icicle.putSerializable("dataset", mDataset);
		icicle.putSerializable("renderer", mRenderer);
		icicle.putInt("barLevel", mBarLevel);
		icicle.putInt("labelLevel", mLabelLevel);
		icicle.putDouble("center", mCenter);
		icicle.putDouble("span", mSpan);
		super.onSaveInstanceState(icicle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) 
	{
		super.onRestoreInstanceState(icicle);
		// The chart objects are restored in onCreate, before the chart view is built on them.
		if (icicle != null)
		{
			// This runs after onCreate and before onResume, so the service connection that follows
			// starts from the restored level and window.
			mBarLevel = icicle.getInt("barLevel");
			mLabelLevel = icicle.getInt("labelLevel");
			mCenter = icicle.getDouble("center");
			mSpan = icicle.getDouble("span");
		}
	}

	/*-------------------------
	 * Called when Activity is first created. Here you specify the 
	 * layout you want to use (Activity is considered a View), get 
	 * references to layout elements and do other initialization tasks
	 * ------------------------
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// The theme must be set before setContentView to take effect; a colour not listed here
		// leaves the manifest theme.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String color = prefs.getString("color", "blue");

		if (color.equals("blue"))
			this.setTheme(R.style.Theme_Wl_blue_overlay);
		else if (color.equals("purple"))
			this.setTheme(R.style.Theme_Wl_violet_overlay);
		else if (color.equals("green"))
			this.setTheme(R.style.Theme_Wl_green_overlay);
		else if (color.equals("red"))
			this.setTheme(R.style.Theme_Wl_red_overlay);

		setContentView(R.layout.activity_achart);

		mHandler = new Handler();
		mDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener());

		// Empty rather than null, so the load and label methods can run safely before the service
		// delivers data.
		mDays = new ArrayList<Day>(0);
		mMonths = new ArrayList<Month>(0);
		mYears = new ArrayList<Year>(0);

		if (savedInstanceState != null)
		{
			// After the process was killed each saved object is a copy of its own: the current
			// series and renderer are taken as the dataset's and renderer's last ones, as
			// addNewSeries made them.
			mDataset = (XYMultipleSeriesDataset)savedInstanceState.getSerializable("dataset");
			mRenderer = (XYMultipleSeriesRenderer)savedInstanceState.getSerializable("renderer");
			mCurrentSeries = mDataset.getSeriesAt(mDataset.getSeriesCount() - 1);
			mCurrentRenderer = mRenderer.getSeriesRendererAt(mRenderer.getSeriesRendererCount() - 1);
		}
		// Without saved state, models left in the static fields by an earlier instance in this
		// process are reused; only the first start creates new ones.
		if (mDataset == null) 
			mDataset = new XYMultipleSeriesDataset();
		if (mRenderer == null)
			mRenderer = new XYMultipleSeriesRenderer();

		getSupportActionBar().hide();
		// Must come before initRenderer, which sizes text from mWidth (a width of 1080 gives axis
		// titles 32.4 and labels 27).
		getDisplayDimensions();
		initRenderer();

		if (mChartView == null) {
			Log.d(TAG, "mChartView == null");
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

			// The view draws straight from mDataset and mRenderer, so later changes to them show
			// after repaint.
			mChartView = ChartFactory.getBarChartView(this, mDataset, mRenderer, BarChart.Type.STACKED);
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);
			// Every touch on the chart is passed to the chart view and consumed, so the Activity's
			// onTouchEvent does not see it.
			mChartView.setOnTouchListener(new View.OnTouchListener() {
				@TargetApi(19)
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "Touch event: " + MotionEvent.actionToString(event.getAction()));

					mChartView.onTouchEvent(event);
					return true;
				}
			});
			
			// Registered for both the zoom buttons and pinch; a zoom changes the window, so
			// everything derived from the span is recomputed here.
			mChartView.addZoomListener(new ZoomListener() {
				public void zoomApplied(ZoomEvent event) {
					Log.d(TAG, "zoomApplied: " + (mRenderer.getXAxisMax() - mRenderer.getXAxisMin()));
					mCenter = (mRenderer.getXAxisMax() + mRenderer.getXAxisMin()) / 2d;
					mSpan = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
					
					/*
					 * Set the text size depending on how wide
					 * bars there are. Wider bars means larger
					 * text
					 */
					if (API_VERSION == 15)
					{
						// On API 15 the text is resized only when the new size would differ by
						// more than -30% or +50%. Example: width 1080, span 30 gives a bar width
						// of 29 and a target size of 11.6.
						float sizeDiff = ((0.40f * getBarWidth(mSpan)) / mCurrentRenderer.getChartValuesTextSize());
						Log.d(TAG, "Size diff: " + sizeDiff);
						if (sizeDiff < 0.7 || sizeDiff > 1.5)
							mCurrentRenderer.setChartValuesTextSize(0.40f * getBarWidth(mSpan));
					} else {
						mCurrentRenderer.setChartValuesTextSize(0.40f * getBarWidth(mSpan));
					}
					
					// Pan limits are set by the load methods, so they are null until data has been
					// loaded.
					double [] panLimits = mRenderer.getPanLimits();
					if (panLimits != null)
					{
						// The window has left the pan limits. It is moved back inside, keeping its
						// width where the limits allow; otherwise it is stretched to one unit
						// inside the far limit.
						if ((mCenter - (mSpan / 2.0)) < panLimits[0])
						{
							double rightEdge;
							
							if (panLimits[0] + 1 + mSpan <= panLimits[1])
							{
								rightEdge = panLimits[0] + 1 + mSpan;
							} else {
								rightEdge = panLimits[1] - 1;
							}
							setXAxis(panLimits[0] + 1, rightEdge);
						}
						else if ((mCenter + (mSpan / 2)) > panLimits[1])
						{
							double leftEdge;
							if ((panLimits[1] - 1 - mSpan) >= panLimits[0])
							{
								leftEdge = panLimits[1] - 1 - mSpan;
							} else {
								leftEdge = panLimits[0] + 1;
							}
							setXAxis(leftEdge, panLimits[1] - 1);
						}
					}
					// The gaps between the thresholds (4/6, 8/10, 30/33) keep the level from
					// flipping back and forth near one boundary; the else-if chain moves at most
					// one step per event.
					boolean labelChange = false;
					if (mLabelLevel == MEDIUM_BAR_LABELS && mSpan < 4)
					{
						Log.d(TAG, "MEDIUM_BAR_LABELS --> LONG_BAR_LABELS");
						mLabelLevel = LONG_BAR_LABELS;
						labelChange = true;
					} 
					else if (mLabelLevel == LONG_BAR_LABELS && mSpan > 6)
					{
						Log.d(TAG, "LONG_BAR_LABELS --> MEDIUM_BAR_LABELS");
						mLabelLevel = MEDIUM_BAR_LABELS;
						labelChange = true;
					}
					else if (mLabelLevel == SHORT_BAR_LABELS && mSpan < 8)
					{
						Log.d(TAG, "SHORT_BAR_LABELS --> MEDIUM_BAR_LABELS");
						mLabelLevel = MEDIUM_BAR_LABELS;
						labelChange = true;
					}
					else if (mLabelLevel == MEDIUM_BAR_LABELS && mSpan > 10)
					{
						Log.d(TAG, "MEDIUM_BAR_LABELS --> SHORT_BAR_LABELS");
						mLabelLevel = SHORT_BAR_LABELS;
						labelChange = true;
					} 
					else if (mLabelLevel == SHORT_BAR_LABELS && mSpan > 33)
					{
						Log.d(TAG, "SHORT_BAR_LABELS --> NO_BAR_LABELS");
						mLabelLevel = NO_BAR_LABELS;
						labelChange = true;
					} 
					else if (mLabelLevel == NO_BAR_LABELS && mSpan < 30)
					{
						Log.d(TAG, "NO_BAR_LABELS --> SHORT_BAR_LABELS");
						mLabelLevel = SHORT_BAR_LABELS;
						labelChange = true;
					}
					
					// A bar-level switch converts the center to the new unit and loads a span that
					// lies inside the new level's band, so the next zoom does not switch back: 90
					// days (below 110), 3.67 or 48 months (between 3 and 50), 4 years (not below
					// 4). Example: month 516 becomes day 15720.75.
					if (mBarLevel == SHOWING_MONTHS && mSpan < 3) 
					{
						Log.d(TAG, "SHOWING_MONTHS --> SHOWING_DAYS");
						Log.d(TAG, "Center in days: " + monthsToDays(mCenter));
						mLabelLevel = NO_BAR_LABELS;
						double [] daySpan = loadDaysIntoSeries(mDays, monthsToDays(mCenter), 90, mLabelLevel);
						setXAxisHintForDays(mBarLevel, daySpan[0], daySpan[1]);
					}
					else if (mBarLevel == SHOWING_DAYS && mSpan > 110)
					{						
						Log.d(TAG, "SHOWING_DAYS --> SHOWING_MONTHS");
						Log.d(TAG, "Center in months: " + daysToMonths(mCenter));
						double [] monthSpan = loadMonthsIntoSeries(mMonths, daysToMonths(mCenter), 3.67 , mLabelLevel);
						setXAxisHintForMonths(mBarLevel, monthSpan[0], monthSpan[1]);
					}
					else if (mBarLevel == SHOWING_YEARS && mSpan < 4)
					{
						Log.d(TAG, "SHOWING_YEARS --> SHOWING_MONTHS");
						Log.d(TAG, "Center in months: " + yearsToMonths(mCenter));
						mLabelLevel = NO_BAR_LABELS;
						double [] yearsMonthSpan = loadMonthsIntoSeries(mMonths, yearsToMonths(mCenter), 48, mLabelLevel);
						setXAxisHintForMonths(mBarLevel, yearsMonthSpan[0], yearsMonthSpan[1]);
					} 
					else if (mBarLevel == SHOWING_MONTHS && mSpan > 50)
					{
						Log.d(TAG, "SHOWING_MONTHS --> SHOWING_YEARS");
						Log.d(TAG, "Center in years: " + monthsToYears(mCenter));
						double [] yearSpan = loadYearsIntoSeries(mYears, monthsToYears(mCenter), 4, mLabelLevel);
						setXAxisHintForYears(mBarLevel, yearSpan[0], yearSpan[1]);
					}
					// In the unit of the bars now shown, for the next zoom and for saved state
					mCenter = (mRenderer.getXAxisMax() + mRenderer.getXAxisMin()) / 2d;
					mSpan = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
					
					// Labels are rebuilt only when the level changed, for whichever unit is loaded
					// now.
					if (labelChange)
					{
						if (mBarLevel == SHOWING_DAYS)
							loadDayLabels(mDays, mLabelLevel);
						else if (mBarLevel == SHOWING_MONTHS)
							loadMonthLabels(mMonths, mLabelLevel);
						else if (mBarLevel == SHOWING_YEARS)
							loadYearLabels(mYears, mLabelLevel);
					}
					
					// The title follows the final window; the years title is set only on the
					// switch to years.
					if (mBarLevel == SHOWING_DAYS)
						setXAxisHintForDays(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
					else if (mBarLevel == SHOWING_MONTHS)
						setXAxisHintForMonths(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
					
					Log.d(TAG, "Bar type: " + mBarLevel + " label level: " + mLabelLevel);
				}
				public void zoomReset() 
				{
				}
			}, true, true);
			
			// Panning keeps the width, so only the center is refreshed before the title is
			// updated.
			mChartView.addPanListener(new PanListener() {
				public void panApplied() {
					mCenter = (mRenderer.getXAxisMax() + mRenderer.getXAxisMin()) / 2d;
					if (mBarLevel == SHOWING_DAYS)
						setXAxisHintForDays(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
					else if (mBarLevel == SHOWING_MONTHS)
						setXAxisHintForMonths(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
				}
			});

			layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}

		if (mCurrentSeries == null) 
		{
			Log.d(TAG, "mCurrentSeries == null");
			// addNewSeries repaints mChartView, so it can only run after the view above exists.
			addNewSeries();
			if (mMonths != null && mMonths.size() != 0)
			{
				loadMonthsIntoSeries(mMonths, mMonths.get(mMonths.size() - 1).getMonthNumberSince1970(), 4, mLabelLevel);
			}
		}
		
		mChartView.repaint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// BIND_AUTO_CREATE starts the service if it is not running; the data arrives later, in
		// onServiceConnected.
		Intent intent = new Intent(this, PedometerService.class);
		// mBound is set at once, so onPause unbinds even if the connection has not arrived yet.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	private ServiceConnection mConnection = 
			new ServiceConnection() {
		// Runs on the main thread after bindService. It replaces all data and reloads the chart at
		// the saved level and window.
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			Log.d(TAG, "Connected to service");
			PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

			// The result may be null or empty; then months and years keep their earlier values
			// (the empty lists from onCreate on a fresh start).
			mDays = mService.getTimeLineDays();

			if (mDays != null && mDays.size() != 0) {
				Log.d(TAG, "Got " + mDays.size() + " days from the service");
				mMonths = getMonths(mDays);
			} else {
				Log.w(TAG, "mDays == null");
			}

			if (mMonths != null && mMonths.size() != 0) {
				Log.d(TAG, "Got " + mMonths.size() + " months from the service");
				mYears = getYears(mMonths);
			} else {
				Log.d(TAG, "mMonths == null");
			}

			if (mYears != null) {
				Log.d(TAG, "Got " + mYears.size() + " years from the service");
			} else {
				Log.d(TAG, "mYears == null");
			}

			// With no saved window, the newest bar is centred: last year with 5 years, last month
			// with 6 months, or last day with MIN_DISPLAY_DAYS days.
			if (mDays != null && mDays.size() != 0) 
			{
				if (mBarLevel == SHOWING_YEARS)
				{
					if (mCenter == 0 || mSpan == 0)
					{
						//Set center to last year
						mCenter = mYears.get(mYears.size() - 1).getYearNumberSince1970();
						mSpan = 5;
					}
										
					Log.d(TAG, "Showing years, center: " + mCenter);
					loadYearsIntoSeries(mYears, mCenter, mSpan, mLabelLevel);
				} else if (mBarLevel == SHOWING_MONTHS)
				{
					if (mCenter == 0 || mSpan == 0)
					{
						mCenter = mMonths.get(mMonths.size() - 1).getMonthNumberSince1970();
						mSpan = 6;
					}
										
					Log.d(TAG, "Showing months, center: " + mCenter);
					loadMonthsIntoSeries(mMonths, mCenter, mSpan, mLabelLevel);
				} else if (mBarLevel == SHOWING_DAYS)
				{
					if (mCenter == 0 || mSpan == 0)
					{
						Log.d(TAG, "Center or span was zero, setting to default values");
						mCenter = mDays.get(mDays.size() - 1).getDayNumberSince1970();
						mSpan = MIN_DISPLAY_DAYS;
					}
					
					Log.d(TAG, "Showing days, center: " + mCenter);
					loadDaysIntoSeries(mDays, mCenter, mSpan, mLabelLevel);
				}
				
			}
			
			// Sets the axis title from the window the load just chose.
			if (mBarLevel == SHOWING_DAYS)
				setXAxisHintForDays(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
			else if (mBarLevel == SHOWING_MONTHS)
				setXAxisHintForMonths(mBarLevel, mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
			
			mChartView.repaint();
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// Only clears the flag; the service reference and loaded data stay.
			mBound = false;
		}
	};	

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Each bind in onResume is paired with this unbind; onResume binds again.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
		
	/**
	 * Sums consecutive days into one Month per run of equal month values. The days must be in date
	 * order. Example: Mar 30, Mar 31, Apr 1 gives March (two days' totals) and April (one).
	 * Returns null for null or empty input.
	 */
	private ArrayList<Month> getMonths(ArrayList<Day> days) {
		ArrayList<Month> months = null;
		if (days != null && days.size() > 0) {
			Month currentMonth = new Month(days.get(0).year, days.get(0).month);
			months = new ArrayList<Month>(0);
			months.add(currentMonth);
			int prevMonthNum = currentMonth.monthNumber;
			for (Day d : days) {
				if (d.month != prevMonthNum) {
					currentMonth = new Month(d.year, d.month);
					months.add(currentMonth);
					prevMonthNum = currentMonth.monthNumber;
				}
				
				currentMonth.steps += d.steps;
				currentMonth.distance += d.distance;
				currentMonth.net_calories += d.net_calories;
				currentMonth.gross_calories += d.gross_calories;
				currentMonth.active_time += d.active_time;
			}
		}
		return months;
	}
	
	/**
	 * Sums consecutive months into one Year per run of equal year values, in input order; returns
	 * null for null or empty input.
	 */
	private ArrayList<Year> getYears(ArrayList<Month> months) {
		ArrayList<Year> years = null;
		if (months != null && months.size() > 0) {
			Year currentYear = new Year(months.get(0).year);
			years = new ArrayList<Year>(0);
			years.add(currentYear);
			int prevYear = currentYear.year;
			for (Month m : months) {
				if (m.year != prevYear) {
					currentYear = new Year(m.year);
					years.add(currentYear);
					prevYear = currentYear.year;
				}
				
				currentYear.steps += m.steps;
				currentYear.distance += m.distance;
				currentYear.net_calories += m.net_calories;
				currentYear.gross_calories += m.gross_calories;
				currentYear.active_time += m.active_time;
			}
		}
		return years;
	}

	/**
	 * Creates the only series and its renderer and appends both last, which is where onCreate
	 * looks for them after a restore. Chart values are drawn on the bars.
	 */
	private void addNewSeries() 
	{
		Log.d(TAG, "Creating and adding series to dataset");
		XYSeries series = new XYSeries("Steps");
		mDataset.addSeries(series);
		mCurrentSeries = series;
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(renderer);
		renderer.setDisplayChartValues(true);
		renderer.setColor(this.getResources().getColor(R.color.darker_blue));
		XYSeriesRenderer.FillOutsideLine fol = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
		fol.setColor(this.getResources().getColor(R.color.darker_blue));
		renderer.addFillOutsideLine(fol);
		mCurrentRenderer = renderer;
		
		mChartView.repaint();
	}


	/**
	 * Adds one x text label per day, at its day number. initRenderer turns off numeric x labels,
	 * so these are the only ones. With NO_BAR_LABELS only the 15th gets the month name, so the
	 * name sits mid-month.
	 */
	private static void loadDayLabels(ArrayList<Day> days, int labelLength)
	{
		if (days == null || days.size() == 0)
			return;
		
		for (Day d : days)
		{
			double dayX = d.getDayNumberSince1970();
			
			if (labelLength == SHORT_BAR_LABELS)
			{
				mRenderer.addXTextLabel(dayX, "" + d.monthDay);
			}
			else if (labelLength == MEDIUM_BAR_LABELS)
			{
				mRenderer.addXTextLabel(dayX, TimeMaker.getMonthDescr(d.month, 1) + " " + d.monthDay);
			}
			else if (labelLength == LONG_BAR_LABELS)
			{
				mRenderer.addXTextLabel(dayX, TimeMaker.getMonthDescr(d.month, 2) + " " + d.monthDay);
			}
			else if (labelLength == NO_BAR_LABELS)
			{
				if (d.monthDay == 15)
				{
					mRenderer.addXTextLabel(dayX, "" + TimeMaker.getMonthDescr(d.month, 2));
				}
				else
				{
					mRenderer.addXTextLabel(dayX, "");
				}
			} 
		}
	}
	
	/**
	 * One label per month at its month number. monthNumber counts from 0, as the +1 shows; with
	 * NO_BAR_LABELS the year is put under month 6, roughly mid-year.
	 */
	private static void loadMonthLabels(ArrayList<Month> months, int labelLength)
	{
		if (months == null || months.size() == 0)
			return;
		
		for (Month m : months)
		{
			double monthX = m.getMonthNumberSince1970();
			
			if (labelLength == SHORT_BAR_LABELS)
			{
				mRenderer.addXTextLabel(monthX, "" + (m.monthNumber + 1));
			}
			else if (labelLength == MEDIUM_BAR_LABELS)
			{
				mRenderer.addXTextLabel(monthX, TimeMaker.getMonthDescr(m.monthNumber, 1));
			}
			else if (labelLength == LONG_BAR_LABELS)
			{
				mRenderer.addXTextLabel(monthX, TimeMaker.getMonthDescr(m.monthNumber, 2));
			}
			else if (labelLength == NO_BAR_LABELS)
			{
				if ((m.monthNumber + 1) == 6)
				{
					mRenderer.addXTextLabel(monthX, "" + m.year);
				}
				else
				{
					mRenderer.addXTextLabel(monthX, "");
				}
			} 
		}
	}

	/**
	 * The short form drops the century (2013 gives "13"); the medium and long forms both show the
	 * full year.
	 */
	private static void loadYearLabels(ArrayList<Year> years, int labelLength)
	{
		if (years == null || years.size() == 0)
			return;
		
		for (Year year : years)
		{
			double yearX = year.getYearNumberSince1970();
			
			if (labelLength == SHORT_BAR_LABELS)
			{
				mRenderer.addXTextLabel(yearX, "" + (year.year - 2000));
			}
			else if (labelLength == MEDIUM_BAR_LABELS)
			{
				mRenderer.addXTextLabel(yearX, "" + year.year);
			}
			else if (labelLength == LONG_BAR_LABELS)
			{
				mRenderer.addXTextLabel(yearX, "" + year.year);
			}
			else if (labelLength == NO_BAR_LABELS)
			{
				mRenderer.addXTextLabel(yearX, "");
			} 
		}
	}

	/**
	 * Clears old data from the series and renderers and loads the data into the series.
	 * Returns the actual min and max x-value which are shown on screen.
	 */
	private static double [] loadDaysIntoSeries(ArrayList<Day> days, double center, double span, int labelLength) 
	{
		
		Log.d(TAG, "Loading days, num of days: " + days.size() + " center: " + center + " span: " + span);
		
		//Clear the series and the text labels
		if (mCurrentSeries != null && mCurrentSeries.getItemCount() != 0)
		{
			Log.d(TAG, "Clearing series and text labels");
			mCurrentSeries.clear();
			mRenderer.clearXTextLabels();
		}

		if (days.size() > 0) {
			// Starts one before the first day, so the gap fill adds no bar before the data.
			int lastDayNumber = days.get(0).getDayNumberSince1970() - 1;
			double maxsteps = 0;
			
			for (int i = 0; i <= days.size() - 1; ++i) 
			{
				Day currentDay = days.get(i);
				int currentDayNumberSince1970 = currentDay.getDayNumberSince1970();
				
				//Add value 0 to the days between the last seen day and this day
				for (int j = lastDayNumber + 1; j <= currentDayNumberSince1970 - 1; ++j) {
					mCurrentSeries.add(j, 0);
				}
				
				lastDayNumber = currentDayNumberSince1970;
				
				double nsteps = currentDay.steps;
				
				mCurrentSeries.add(currentDayNumberSince1970, nsteps);
				
				// The compare is against the already scaled maximum, so the y max ends between the
				// largest value and 1.1 times it. Example: 1000 then 1050 gives 1100.
				if (nsteps > maxsteps) 
					maxsteps = nsteps * 1.1;
			}

			loadDayLabels(days, labelLength);
			
			//Set the min and max values
			double min = days.get(0).getDayNumberSince1970() - 60;
			double max = days.get(days.size() - 1).getDayNumberSince1970() + 60;
			
			double [] panLimits = {min, max, 0d, 0d};
			Log.d(TAG, "Pan limits: " + panLimits[0] + " " + panLimits[1]);
			mRenderer.setPanLimits(panLimits);

			//Set the amount of days shown on the screen when loaded
			if (center - (span / 2) <= panLimits[0])
				center = panLimits[0] + (span / 2) + 1;
			if (center + (span / 2) >= panLimits[1])
				center = panLimits[1] - (span / 2) - 1;
			
			setXAxis(center - (span / 2), center + (span / 2));
			mRenderer.setYAxisMax(maxsteps);
			mRenderer.setBarSpacing(0.2);
			// The level is set only when there is data; with an empty list nothing but the
			// clearing changes.
			mBarLevel = SHOWING_DAYS;
			
			Log.d(TAG, "setChartValuesTextSize: " + (0.40f * getBarWidth(span)));
			// Sized from the span loaded, in the unit of these bars.
			mCurrentRenderer.setChartValuesTextSize(0.40f * getBarWidth(span));
		}

		// The clamped center is returned, so callers title the window actually shown.
		double min = center - (span / 2);
		double max = center + (span / 2);
		return new double[] {min, max};
	}

	/**
	 * Same steps as loadDaysIntoSeries, over month numbers, with a pan margin of 16 months.
	 * Returns the min and max x of the window set.
	 */
	private static double [] loadMonthsIntoSeries(ArrayList<Month> months, double center, double span, int labelLength) 
	{
		Log.d(TAG, "Loading months");
		
		if (mCurrentSeries != null && mCurrentSeries.getItemCount() != 0)
		{
			mCurrentSeries.clear();
			mRenderer.clearXTextLabels();
		}

		if (months.size() > 0) {
			int lastMonthNumber = months.get(0).getMonthNumberSince1970();
			double maxsteps = 0;
			for (int i = 0; i <= months.size() - 1; ++i) 
			{
				Month currentMonth = months.get(i);
				int currentMonthNumberSince1970 = currentMonth.getMonthNumberSince1970();
				for (int j = lastMonthNumber + 1; j <= currentMonthNumberSince1970 - 1; ++j) {
					mCurrentSeries.add(j, 0);
				}
				lastMonthNumber = currentMonthNumberSince1970;
				
				double nsteps = currentMonth.steps;
				
				mCurrentSeries.add(currentMonthNumberSince1970, nsteps);
				if (nsteps > maxsteps) maxsteps = nsteps * 1.1;
			}	

			loadMonthLabels(months, labelLength);
			
			double min = months.get(0).getMonthNumberSince1970() - 16;
			double max = months.get(months.size() - 1).getMonthNumberSince1970() + 16;
			
			double [] panLimits = {min, max, 0d, 0d};
			Log.d(TAG, "Pan limits: " + panLimits[0] + " " + panLimits[1]);
			mRenderer.setPanLimits(panLimits);
			
			if (center - (span / 2) <= panLimits[0])
				center = panLimits[0] + (span / 2) + 1;
			if (center + (span / 2) >= panLimits[1])
				center = panLimits[1] - (span / 2) - 1;
			
			setXAxis(center - (span / 2), center + (span / 2));
			mRenderer.setYAxisMax(maxsteps);
			mRenderer.setBarSpacing(0.2);
			mBarLevel = SHOWING_MONTHS;

			mCurrentRenderer.setChartValuesTextSize(0.40f * getBarWidth(span));
		}

		double min = center - (span / 2);
		double max = center + (span / 2);
		return new double[] {min, max};
	}
	
	
	/**
	 * Clears old data from the series and renderers and loads the data into the series.
	 * Returns the actual min and max x-value which are shown on screen.
	 */
	private static double [] loadYearsIntoSeries(ArrayList<Year> years, double center, double span, int labelLength) 
	{
		Log.d(TAG, "Loading years");
		
		//Clear the series and the text labels
		if (mCurrentSeries != null && mCurrentSeries.getItemCount() != 0)
		{
			mCurrentSeries.clear();
			mRenderer.clearXTextLabels();
		}

		if (years.size() > 0) {
			int lastYearNumber = years.get(0).getYearNumberSince1970();
			double maxsteps = 0;
			
			for (int i = 0; i <= years.size() - 1; ++i) 
			{
				Year currentYear = years.get(i);
				int currentYearNumberSince1970 = currentYear.getYearNumberSince1970();
				
				//Add value 0 to the years between the last seen year and this year
				for (int j = lastYearNumber + 1; j <= currentYearNumberSince1970 - 1; ++j) {
					mCurrentSeries.add(j, 0);
				}
				
				lastYearNumber = currentYearNumberSince1970;
				
				double nsteps = currentYear.steps;
				
				mCurrentSeries.add(currentYearNumberSince1970, nsteps);
				
				if (nsteps > maxsteps) 
					maxsteps = nsteps * 1.1;
			}

			loadYearLabels(years, labelLength);
			
			// Pan margin of 3 years on each side.
			double min = years.get(0).getYearNumberSince1970() - 3;
			double max = years.get(years.size() - 1).getYearNumberSince1970() + 3;
			
			double [] panLimits = {min, max, 0d, 0d};
			Log.d(TAG, "Pan limits: " + panLimits[0] + " " + panLimits[1]);
			mRenderer.setPanLimits(panLimits);
			
			if (center - (span / 2) <= panLimits[0])
				center = panLimits[0] + (span / 2) + 1;
			if (center + (span / 2) >= panLimits[1])
				center = panLimits[1] - (span / 2) - 1;
			
			setXAxis(center - (span / 2), center + (span / 2));
			mRenderer.setYAxisMax(maxsteps);
			mRenderer.setBarSpacing(0.2);
			mBarLevel = SHOWING_YEARS;

			mCurrentRenderer.setChartValuesTextSize(0.40f * getBarWidth(span));
		}

		double min = center - (span / 2);
		double max = center + (span / 2);
		return new double[] {min, max};
	}
	
	/**
	 * The listeners read this window back from the renderer to update mCenter and mSpan.
	 */
	private static void setXAxis(double x1, double x2)
	{
		mRenderer.setXAxisMin(x1);
		mRenderer.setXAxisMax(x2);
	}
	
	/**
	 * Rounds both ends to whole days and titles one month and year when they fall in the same
	 * month, or a range otherwise.
	 */
	private static void setXAxisHintForDays(int timeType, double firstDay, double lastDay)
	{
		Time time1 = TimeMaker.daySince1970ToTime((int)Math.round(firstDay));
		
		Time time2 = TimeMaker.daySince1970ToTime((int)Math.round(lastDay));

		if (time1.month != time2.month) 
		{
			mRenderer.setXTitle(TimeMaker.getMonthDescr(time1.month, 2) + " " + time1.year + " - " 
					+ TimeMaker.getMonthDescr(time2.month, 2) + " " + time2.year);
		}
		else
		{
			mRenderer.setXTitle(TimeMaker.getMonthDescr(time1.month, 2) + " " + time1.year);
		}
	}
	
	private static void setXAxisHintForMonths(int timeType, double firstMonth, double lastMonth)
	{
		// Truncation of monthsToYears(m) + 1970.54 gives the calendar year, taking month 0 as
		// January 1970. Example: 516 gives 2013.04, so 2013; 527 gives 2013.96, still 2013; 528
		// gives 2014.
		int y1 = (int)(monthsToYears(firstMonth) + 1970 + 0.54);
		int y2 = (int)(monthsToYears(lastMonth) + 1970 + 0.54);
		
		// Keeps the title inside the years that have data, since the window can pan past them.
		if (mYears != null)
		{
			int smallestYear = mYears.get(0).year;
			int largestYear = mYears.get(mYears.size() - 1).year;
			
			if (y1 < smallestYear)
				y1 = smallestYear;
			if (y2 > largestYear)
				y2 = largestYear;
		}
		
		if (y1 != y2) 
		{
			mRenderer.setXTitle(y1 + " - " + y2);
		}
		else 
		{
			mRenderer.setXTitle("" + y1);
		}
	}

	private static void setXAxisHintForYears(int timeType, double firstYear, double lastYear)
	{
		mRenderer.setXTitle("");
	}
	
	private static double daysToMonths(double days)
	{
		// The cast drops the fraction before the multiply, which is done in long arithmetic.
		long millisecondsFrom1970 = (long) days * 24 * 3600 * 1000;
		TimeMaker tm = new TimeMaker(millisecondsFrom1970);
		// The month number minus half a month.
		return (tm.getMonthNumberSince1970() - 0.5);
	}
	
	private static double monthsToYears(double months)
	{
		// Example: 18 months gives 1.0.
		return ((months / 12d) - 0.5);
	}
	
	private static double yearsToMonths(double years)
	{
		// Lands mid-year. Example: year 43 gives month 522.
		return ((years * 12d) + 6);
	}
	
	private static double monthsToDays(double months)
	{
		double years = months / 12d;
		// Average year length plus half a month. Example: month 516 gives day 15720.75.
		return ((years * 365.25) + 15);
	}
	
	/**
	 * 80% of the pixels per item, leaving room for the bar spacing. Example: width 1080 with 30
	 * items gives 29. Below 0.1 items it returns 1, which avoids dividing by a tiny or zero count.
	 */
	private static int getBarWidth(double items)
	{
		if (items < 0.1)
			return 1;
		else
			return (int) Math.round(((mWidth/items) * 0.8));
	}
	
	/**
	 * Zero x and y label counts leave only the text labels; pan and zoom work on x only, and y
	 * starts at 0. The bottom margin is 2% of the screen height.
	 */
	private void initRenderer()
	{
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.argb(100, 210, 210, 210));
		mRenderer.setAxisTitleTextSize(0.03f * mWidth);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(0.025f * mWidth);
		mRenderer.setShowLegend(false);	
		mRenderer.setMargins(new int[]{0, 0, (int)(0.02 * mHeight), 0});
		mRenderer.setMarginsColor(this.getResources().getColor(R.color.darker_blue));
		mRenderer.setXTitle("");
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		mRenderer.setYAxisMin(0);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setYLabelsPadding(-(int)(0.01 * mWidth));
		mRenderer.setXLabelsColor(this.getResources().getColor(R.color.white));
		mRenderer.setYLabelsColor(0, this.getResources().getColor(R.color.darker_blue));
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setZoomEnabled(true, false);
		mRenderer.setLabelsColor(this.getResources().getColor(R.color.white));
	}
	
	/**
	 * Fills mWidth and mHeight from the default display's metrics.
	 */
	private void getDisplayDimensions()
	{
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics widthAndHeight = new DisplayMetrics();
		display.getMetrics(widthAndHeight);
		mWidth = widthAndHeight.widthPixels;
		mHeight = widthAndHeight.heightPixels;
	}
	/**
	 * Hides the support action bar each time it runs.
	 */
	final Runnable mDelayRunnable = new Runnable() {
		@Override
		public void run() {
			getSupportActionBar().hide();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is fed first; the event then gets the Activity's default handling, whose
		// result is returned.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
