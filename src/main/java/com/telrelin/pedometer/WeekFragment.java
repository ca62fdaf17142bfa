/*
 * Fragment that shows a seven-day chart in a WeekSlideView for four series: steps, distance, net
 * calories and gross calories, held as a 4x7 int array. After re-creation the data comes from the
 * saved instance bundle, otherwise from default shared preferences. setData can replace it, and
 * every pause writes it back to preferences. Theme colour, units and the gridline setting are read
 * from preferences when the view is built and resumed. A long press on the chart opens a
 * contextual action bar whose one handled item flips both the stored line setting and the chart's
 * lines.
 */
package com.telrelin.pedometer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class WeekFragment extends SherlockFragment {
	private static final String TAG = "WeekFragment";
	/**
	 * Null until onCreateView runs, which is why every public method checks it.
	 */
	private WeekSlideView slideView;
	public int mDisplayMetric;
	/**
	 * Row 0 holds steps, 1 distance, 2 net calories and 3 gross calories; the column is the day
	 * index 0-6, matching the numeric suffix of the preference keys.
	 */
	public int[][] mWeekData;
	/**
	 * Only takes effect if setSquareLayout is called before onCreateView picks the layout.
	 */
	private boolean mSquareFragment;
	/**
	 * Non-null while a contextual action bar is open; onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	
	/**
	 * For the square variant, call setSquareLayout on the result before its view is created.
	 */
	static WeekFragment newInstance() {
		return new WeekFragment();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each row is saved under its own key and reassembled in onCreate.
		outState.putIntArray("weekSteps", mWeekData[0]);
		outState.putIntArray("weekDistance", mWeekData[1]);
		outState.putIntArray("weekNetCalories", mWeekData[2]);
		outState.putIntArray("weekGrossCalories", mWeekData[3]);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The freshly allocated rows are replaced by the saved arrays, so row lengths follow
			// what was saved.
			mWeekData = new int[4][7];
			mWeekData[0] = savedInstanceState.getIntArray("weekSteps");
			mWeekData[1] = savedInstanceState.getIntArray("weekDistance");
			mWeekData[2] = savedInstanceState.getIntArray("weekNetCalories");
			mWeekData[3] = savedInstanceState.getIntArray("weekGrossCalories");
		} else {
			mWeekData = new int[4][7];
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			for(int i = 0; i <= 6; i ++) {
				// Missing keys read as 0, so a first launch shows an empty week.
				mWeekData[0][i] = prefs.getInt("weekDaySteps" + i, 0);
				mWeekData[1][i] = prefs.getInt("weekDayDistance" + i, 0);
				mWeekData[2][i] = prefs.getInt("weekDayNetCal" + i, 0);
				mWeekData[3][i] = prefs.getInt("weekDayGrossCal" + i, 0);
			}
		}
		
		// The chart starts on steps after every creation, including re-creation.
		mDisplayMetric = SlideChartView.STEPS;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
		boolean lines = prefs.getBoolean("weekChartLines", false);
		View v;
		if (mSquareFragment)
			v = inflater.inflate(R.layout.week_slide_sq, container, false);
		else 
			v = inflater.inflate(R.layout.week_slide, container, false);
		slideView = (WeekSlideView) v.findViewById(R.id.week_slide);
		int version = Build.VERSION.SDK_INT;
		// Software rendering is applied only on API levels 11 through 15.
		if (version >= Build.VERSION_CODES.HONEYCOMB && version <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			slideView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Give view a software rendering layer type
		}
		// The stored gridline setting is applied when the view is built; the action-mode item
		// changes it later.
		slideView.drawLines(lines);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (slideView != null) {
			if (mWeekData != null) {
				// Colour and units are reapplied on every resume so preference changes made
				// elsewhere take effect; an unknown colour leaves the theme as it was.
				slideView.setChartPoints(mWeekData, mDisplayMetric);
				SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				String color = prefs.getString("color", "blue");
				if (color.equals("blue"))
					slideView.setThemeColor(SlideChartView.BLUE);
				else if (color.equals("purple"))
					slideView.setThemeColor(SlideChartView.PURPLE);
				else if (color.equals("red"))
					slideView.setThemeColor(SlideChartView.RED);
				else if (color.equals("green"))
					slideView.setThemeColor(SlideChartView.GREEN);
				String units = prefs.getString("units", "metric");
				if (units.equals("imperial")) {
					slideView.setUnits(SlideChartView.IMPERIAL);
				} else {
					slideView.setUnits(SlideChartView.METRIC);
				}
			}
			slideView.setOnLongClickListener(new View.OnLongClickListener() {
			    // Called when the user long-clicks on the chart
			    @Override
				public boolean onLongClick(View view) {
			    	// A long press while the bar is already open is not consumed, so no second
			    	// action mode starts.
			    	if (mActionMode != null) {
			    		return false;
			    	}
			    	// Start the CAB using the ActionMode.Callback defined below
			    	mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			    	view.setSelected(true);
			    	return true;
			    }
			});
			// Redraws after the data, colour and units have been pushed.
			slideView.refresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    for(int i = 0; i <= 6; i ++) {
	    	// When mWeekData is null nothing is put, but the empty edit is still committed.
	    	if (mWeekData != null) {
			    editor.putInt("weekDaySteps" + i, mWeekData[0][i]);
			    editor.putInt("weekDayDistance" + i, mWeekData[1][i]);
			    editor.putInt("weekDayNetCal" + i, mWeekData[2][i]);
			    editor.putInt("weekDayGrossCal" + i, mWeekData[3][i]);
	    	}
	    }
	    // commit writes synchronously, so the week data is on disk before the fragment goes
	    // further into the background.
	    editor.commit();
	}
	
	public void setData(int[][] data) {
		// The array is kept by reference, so later changes the caller makes to it are drawn on the
		// next refresh and saved in onPause.
		mWeekData = data;
		if (slideView != null)
			slideView.setChartPoints(data, mDisplayMetric);
	}
	
	public void refresh() {
		if (slideView != null)
			slideView.refresh();
	}
	
	public void finishActionMode() {
		if (mActionMode != null)
			mActionMode.finish();
	}
	
	public void setSquareLayout(){
		mSquareFragment = true;
	}
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    // Inflate a menu resource providing context menu items
		    MenuInflater inflater = mode.getMenuInflater();
		    inflater.inflate(R.menu.week_chart_menu, menu);
		    return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}
		
		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    switch (item.getItemId()) {
		        case R.id.menu_week_chart_lines:
		            boolean newState;
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
		            // The stored value is flipped while the view toggles its own state, so the two
		            // agree only because onCreateView built the view from this same stored value.
		            boolean statusQuo = prefs.getBoolean("weekChartLines", false);
		            if (statusQuo)
		            	newState = false;
		            else
		            	newState = true;
		            toggleLines();
		            SharedPreferences.Editor editor = prefs.edit();
				    editor.putBoolean("weekChartLines", newState);
				    editor.commit();
		            break;
		        default:
		            break;
		    }
		    return false;
		}
		
		private void toggleLines() {
			if (slideView != null) {
				slideView.toggleLines();
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		    // Clearing the field lets the next long press open a new action mode.
		    mActionMode = null;
		}
	};
}
