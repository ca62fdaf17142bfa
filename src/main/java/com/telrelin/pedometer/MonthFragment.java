/*
 * Fragment that shows one month of daily figures in a MonthSlideView chart. It keeps a 4x31 int
 * array whose rows are saved under steps, distance, net and gross calorie keys, and this array
 * survives recreation through the instance-state bundle. setData replaces the array and pushes it
 * to the view if the view exists; onResume pushes it again together with the theme colour and
 * units read from default shared preferences. A long press opens an action mode whose menu item
 * flips the chart's guide lines and stores the flipped "monthChartLines" preference, which
 * onCreateView reads back. setSquareLayout only has an effect if it is called before onCreateView.
 */
package com.telrelin.pedometer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MonthFragment extends SherlockFragment {
	
	private static final String TAG = "MonthFragment"; 
	private MonthSlideView slideView;
	private ActionMode mActionMode;
	/**
	 * Four rows indexed like the saved keys (steps, distance, net calories, gross calories), each
	 * holding one value per day of the month.
	 */
	public int[][] mMonthData;
	/**
	 * Passed to the view as the row to chart; it is reset to steps on every onCreate and is not
	 * saved.
	 */
	public int mDisplayMetric;
	/**
	 * Set only by setSquareLayout and read only in onCreateView to pick the layout.
	 */
	private boolean mSquareFragment;
	
	static MonthFragment newInstance() {
		return new MonthFragment();
	}
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Requires mMonthData to hold four rows, which onCreate always allocates.
        savedInstanceState.putIntArray("monthSteps", mMonthData[0]);
        savedInstanceState.putIntArray("monthDistance", mMonthData[1]);
        savedInstanceState.putIntArray("monthNetCalories", mMonthData[2]);
        savedInstanceState.putIntArray("monthGrossCalories", mMonthData[3]);
        super.onSaveInstanceState(savedInstanceState);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mMonthData = new int[4][31];
			 // The restored arrays replace the freshly allocated rows, so their length is whatever
			 // length was saved.
			 mMonthData[0] = savedInstanceState.getIntArray("monthSteps");
			 mMonthData[1] = savedInstanceState.getIntArray("monthDistance");
			 mMonthData[2] = savedInstanceState.getIntArray("monthNetCalories");
			 mMonthData[3] = savedInstanceState.getIntArray("monthGrossCalories");
		}else{
			mMonthData = new int[4][31];
		}
		 
		mDisplayMetric = SlideChartView.STEPS;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View slideLayout;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
		// Same key the action-mode item flips, so a recreated view starts in the last toggled
		// state.
		boolean drawLines = settings.getBoolean("monthChartLines", false);
		
		if (mSquareFragment) {
			slideLayout = inflater.inflate(R.layout.month_slide_sq, container, false);
		} else {
			slideLayout = inflater.inflate(R.layout.month_slide, container, false);
		}
         
        // Both layouts must contain a MonthSlideView with this id, or the cast throws
        // ClassCastException.
        slideView = (MonthSlideView) slideLayout.findViewById(R.id.month_slide_view);
        slideView.drawLines(drawLines);
		return slideLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// slideView stays null until onCreateView has run.
		if (slideView != null) {
			if (mMonthData != null) {
				slideView.setChartPoints(mMonthData, mDisplayMetric);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	        	String theme = settings.getString("color", "blue");
	        	// An unrecognised theme value leaves the view's current colour unchanged.
	        	if (theme.equals("blue")) {
	        		slideView.setThemeColor(SlideChartView.BLUE);
	        	}else if (theme.equals("purple")) {
	        		slideView.setThemeColor(SlideChartView.PURPLE);
	        	}else if (theme.equals("red")) {
	        		slideView.setThemeColor(SlideChartView.RED);
	        	}else if (theme.equals("green")) {
	        		slideView.setThemeColor(SlideChartView.GREEN);
	        	}
	        	
	        	String units = settings.getString("units", "metric");
	        	// Any value other than "imperial" selects metric.
	        	if (units.equals("imperial")) {
	        		slideView.setUnits(SlideChartView.IMPERIAL);
	        	}else{
	        		slideView.setUnits(SlideChartView.METRIC);
	        	}
			}
			// Reassigned on every resume, replacing the previous listener.
			slideView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					//return false if context menu should be displayed instead of action mode.
					boolean returnVar = true;
					//action mode is already showing
					if (mActionMode != null) {
						returnVar = false;
					}else{
						// Keeping the mode means a second long press does not start another one;
						// onDestroyActionMode clears it again.
						mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
						v.setSelected(true);
					}
					return returnVar;
				}
			});
			// Redraws once data, colour and units are all set.
			slideView.refresh();
		}
	}
	
	/**
	 * Keeps the caller's array reference; the view copies the values into its own storage.
	 */
	public void setData(int[][] chartPoints) {
		mMonthData = chartPoints;
		if (slideView != null) {
			slideView.setChartPoints(chartPoints, mDisplayMetric);
		} 
	}
	
	public void refresh(){
		if (slideView != null) {
			slideView.refresh();
		}
	}
	
	public void finishActionMode(){
		if (mActionMode != null) {
			// Finishing the mode triggers onDestroyActionMode, which sets mActionMode back to
			// null.
			mActionMode.finish();
		}
	}
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

	    // Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.month_chart_menu, menu);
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
	            case R.id.menu_month_chart_lines:
	            	Log.d(TAG, "Chart lines pressed");
	            	boolean drawLines;
	            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
	        		// The stored flag and the view's own flag are flipped separately, so they stay
	        		// in step only because onCreateView initialised the view from this same
	        		// preference.
	        		drawLines = settings.getBoolean("monthChartLines", false);
	        		if (drawLines) {
	        			drawLines = false;
	        		}else{
	        			drawLines = true;
	        		}
	            	toggleLines();
	        		SharedPreferences.Editor editor = settings.edit();
	        		editor.putBoolean("monthChartLines", drawLines);
	        		editor.commit();
	                // Returning false in both branches leaves the action mode open after the
	                // click.
	                return false;
	            default:
	                return false;
	        }
	    }

		private void toggleLines() {
			if (slideView != null) {
				slideView.toggleLines();
			}
		}

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	        mActionMode = null;
	    }
	};

	/**
	 * Must be called before onCreateView, since only that method reads the flag.
	 */
	public void setSquareLayout() {
		mSquareFragment = true;
	}
}
