package com.telrelin.pedometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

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
 * Shows one week of step counts as a bar chart. All chart state is static, so it outlives a single
 * instance of this activity and is shared by the static listeners and changeData().
 */
public class TimelineActivity extends Activity {

	private static final String TAG = "TimelineActivity";
	private static final int NUM_OF_DAYS = 7;

	private static XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private static XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private static XYSeries mTopSeries;
	private static XYSeriesRenderer mTopRenderer;
	private static XYSeriesRenderer mCurrentRenderer;
	private static XYSeries mMiddleSeries;
	private static XYSeriesRenderer mMiddleRenderer;
	private static XYSeries mBottomSeries;
	private static XYSeriesRenderer mBottomRenderer;
	private static boolean mZoomedOut;

	private static EditText mX, mY;
	private static Button mAdd, mNewSeries;
	private static GraphicalView mChartView;
	private static LinearLayout mLayout;
	private static ArrayList<Integer> mDailyAverage;
	private static ArrayList<Integer> mHourlyAverage;
	private static Context mContext;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putSerializable needs these chart model and renderer objects to be Serializable.
		outState.putSerializable("dataset", mDataset);
		outState.putSerializable("renderer", mRenderer);
		outState.putSerializable("current_series", mTopSeries);
		outState.putSerializable("current_renderer", mTopRenderer);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Android calls this after onCreate, so these restored objects replace the ones onCreate
		// just set up.
		mDataset = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
		mRenderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
		mTopSeries = (XYSeries) savedState.getSerializable("current_series");
		mTopRenderer = (XYSeriesRenderer) savedState.getSerializable("current_renderer");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline);
		
		mContext = this;
		// The chart container on screen, where changeData puts the rebuilt chart
		mLayout = (LinearLayout) findViewById(R.id.chart);

		// Basic settings for the XY multiple series renderer
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setShowLegend(false);
		mRenderer.setBackgroundColor(Color.argb(100, 195, 195, 195));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setMargins(new int[] {0, 0, 0, 0});
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setZoomEnabled(true, false);

		// Hard limits
		mRenderer.setZoomLimits(new double[] {0, 2016, 1, 15000});
		mRenderer.setPanLimits(new double[] {0, 2016, 1, 15000});

		// Set up the data set
		Log.d(TAG, "Dataset series count: " + mDataset.getSeriesCount());

		// A new series is created only when none is left from an earlier instance or a restore.
		if (mTopSeries == null) {
			String seriesTitle = "Series " + (mDataset.getSeriesCount() + 1);
			XYSeries series = new XYSeries(seriesTitle);
			mDataset.addSeries(series);
			mTopSeries = series;
		}

		mRenderer.setYAxisMax(15000);

		// Random sample data, one value per 5-minute period
		ArrayList<Integer> rawData = new ArrayList<Integer>();
		Random rgen = new Random();

		// The <= bound gives 2017 values (indexes 0..2016), but the averages only read 0..2015.
		// nextInt(12000) yields 0..11999.
		for (int i = 0; i <= 2016; ++i) {
			rawData.add(rgen.nextInt(12000));
		}

		// Get daily and hourly averages
		mDailyAverage = new ArrayList<Integer>();
		mHourlyAverage = new ArrayList<Integer>();

		// This walks 7 days × 24 hours × 12 five-minute slots. For example, day 1, hour 2, slot 3
		// reads index 288 + 24 + 3 = 315.
		for (int i = 0; i <= 6; ++i) {
			int dayAvg = 0;

			for (int j = 0; j <= 23; ++j) {
				int hourlyAvg = 0;

				for (int k = 0; k <= 11; ++k) {
					hourlyAvg += rawData.get(i * 24 * 12 + (j * 12) + k);
					dayAvg += rawData.get(i * 24 * 12 + (j * 12) + k);
				}

				// The cast truncates, so a sum of 100 gives 8.33, stored as 8.
				mHourlyAverage.add((int) (hourlyAvg / 12.0));
			}

			// Each day has 288 samples (24 × 12).
			mDailyAverage.add((int) (dayAvg / 288.0));
		}

		// Add data to the series, replacing the week an earlier instance left in it
		mTopSeries.clear();
		for (int i = 0; i <= 6; ++i) {
			// Each day's bar sits at that day's first period: 0, 288, ..., 1728.
			mTopSeries.add(i * 24 * 12, mDailyAverage.get(i));
		}

		Log.d(TAG, "Dataset series count: " + mDataset.getSeriesCount());

		// Series renderer
		mTopRenderer = new XYSeriesRenderer();
		mTopRenderer.setColor(getResources().getColor(R.color.darker_blue));

		XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
				XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
		fill.setColor(getResources().getColor(R.color.darker_blue));
		mTopRenderer.addFillOutsideLine(fill);

		// Replaces the renderer an earlier instance added for the same series
		mRenderer.removeAllRenderers();
		mRenderer.addSeriesRenderer(mTopRenderer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static fields would otherwise keep this activity and its views
		mContext = null;
		mLayout = null;
		mChartView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "On resume, hourly average list size: " + mHourlyAverage.size());
		// The view is built once per activity: a view left from an earlier instance sits in that
		// instance's layout. Later resumes just repaint it.
		if (mChartView == null || mChartView.getContext() != this) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			mChartView = ChartFactory.getBarChartView(this, mDataset, mRenderer, BarChart.Type.DEFAULT);
			mChartView.addZoomListener(mZoomListener, true, true);
			mChartView.addPanListener(mPanListener);

			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		} else {
			mChartView.repaint();
		}
	}

	/**
	 * The two thresholds are in five-minute periods. A width above 110 sets mZoomedOut. Only a
	 * later width below 100 triggers a rebuild, and it then clears the flag, so widths between 100
	 * and 110 never toggle anything.
	 */
	private static ZoomListener mZoomListener = new ZoomListener() {
		@Override
		public void zoomReset() {
		}

		@Override
		public void zoomApplied(ZoomEvent zoomEvent) {
			Log.d(TAG, "zoomApplied");

			// If the visible width is greater than 110 points, remember that we're zoomed out
			if ((mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) > 110) {
				Log.d(TAG, "zoomApplied, width > 110");
				mZoomedOut = true;
			}
			// If we were zoomed out and the width is now less than 100 points...
			if ((mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) < 100 && mZoomedOut) {
				mZoomedOut = false;
				Log.d(TAG, "zoomApplied, width < 100");

				// Disable pan and zoom, then rebuild the chart on a background task
				mRenderer.setZoomEnabled(false, false);
				mRenderer.setPanEnabled(false);

				changeData();
			}
		}
	};

	private static PanListener mPanListener = new PanListener() {
		@Override
		public void panApplied() {
			Log.d(TAG, "Width: " + (mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) + " points");
		}
	};

	// Waits briefly, then replaces the chart with a new one
	public static void changeData() {
		final class ChangeDataTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
				// Just wait
				try {
					Log.d(TAG, "Sleeping 100 ms");
					Thread.sleep(100);
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// When finished, reset the chart
				try {
					// Remove the view from the layout
					Log.d(TAG, "Done sleeping, removing view from layout...");
					mLayout.removeView(mChartView);

					// Delete points from existing series
					Log.d(TAG, "Clearing the series...");
					// This empties the old series object, even though the old dataset may still
					// reference it.
					mTopSeries.clear();

					// Empty the dataset
					Log.d(TAG, "Creating a new data set...");
					mDataset = new XYMultipleSeriesDataset();

					// Get a new series
					String seriesTitle = "Series " + (mDataset.getSeriesCount() + 1);
					XYSeries series = new XYSeries(seriesTitle);
					mDataset.addSeries(series);
					Log.d(TAG, "Creating a new series...");
					mTopSeries = series;
					
					// Add some points
					Log.d(TAG, "Adding data to the series...");
					// The rebuilt chart holds a single point, x = 1, y = 100.
					mTopSeries.add(1, 100);

					// Create a new series renderer
					Log.d(TAG, "Creating a new renderer...");
					mTopRenderer = new XYSeriesRenderer();
					mTopRenderer.setColor(mContext.getResources().getColor(R.color.darker_blue));
					
					XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
							XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
					fill.setColor(mContext.getResources().getColor(R.color.darker_blue));
					mTopRenderer.addFillOutsideLine(fill);
					mRenderer.addSeriesRenderer(mTopRenderer);

					// Over-ride the old multiple series renderer
					Log.d(TAG, "Getting a new multiple series renderer...");
					mRenderer = new XYMultipleSeriesRenderer();
					
					// Basic settings for the XY multiple series renderer
					mRenderer.setApplyBackgroundColor(true);
					mRenderer.setShowLegend(false);
					mRenderer.setBackgroundColor(Color.argb(100, 195, 195, 195));
					mRenderer.setAxisTitleTextSize(16);
					mRenderer.setChartTitleTextSize(20);
					mRenderer.setLabelsTextSize(15);
					mRenderer.setMargins(new int[] {0, 0, 0, 0});
					mRenderer.setZoomButtonsVisible(false);
					mRenderer.setPanEnabled(true, false);
					mRenderer.setZoomEnabled(true, false);

					// Hard limits
					mRenderer.setZoomLimits(new double[] {0, 2016, 1, 15000});
					mRenderer.setPanLimits(new double[] {0, 2016, 1, 15000});

					mRenderer.setYAxisMax(15000);

					// Add the series renderer to the multiple series renderer
					mRenderer.removeAllRenderers();
					Log.d(TAG, "Adding the series renderer to the multiple series renderer");
					mRenderer.addSeriesRenderer(mTopRenderer);
					
					mRenderer.setZoomEnabled(true, false);
					mRenderer.setPanEnabled(true);

					// Get a new chart view
					Log.d(TAG, "Getting a new chart view...");
					// The new view is bound to the new dataset and renderer. The listeners have to
					// be attached again because they were registered on the old view.
					mChartView = ChartFactory.getBarChartView(mContext, mDataset, mRenderer, BarChart.Type.DEFAULT);
					Log.d(TAG, "Got a new chart view, adding listeners to it...");
					mChartView.addZoomListener(mZoomListener, true, true);
					mChartView.addPanListener(mPanListener);

					// Add the view to the layout
					Log.d(TAG, "Adding view to layout...");
					mLayout.addView(mChartView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					
					// Repaint
					Log.d(TAG, "Repainting the view...");
					mChartView.repaint();
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
			}
		}

		new ChangeDataTask().execute();
	}
}
