/*
 * Shows a year of daily readings in a YearSlideView and lets a long press switch the chart's
 * reference lines on and off. The data is four 366-entry rows: steps, distance, net calories and
 * gross calories. onCreate restores these rows or allocates empty ones. onCreateView picks the
 * square or regular layout and applies the stored "yearChartLines" flag. onResume pushes the rows,
 * theme colour and units into the view and installs the long-press handler that opens the action
 * mode. setSquareLayout only has an effect if it is called before onCreateView.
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

public class YearFragment extends SherlockFragment {
	private static final String TAG = "YearFragment";
	
	private YearSlideView slideView;
	/**
	 * Row 0 holds steps, row 1 distance, row 2 net calories and row 3 gross calories, matching the
	 * keys used for saving and restoring.
	 */
	public int[][] mYearData;
	/**
	 * Chosen by the view as a row index into the data; onCreate resets it to steps every time the
	 * fragment is created.
	 */
	public int mDisplayMetric;
	private boolean mSquareFragment;
    
    /**
     * Non-null only while the contextual bar is open; onDestroyActionMode clears it so a later
     * long press can open a new one.
     */
    private ActionMode mActionMode;
    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          MenuInflater inflater = mode.getMenuInflater();
          inflater.inflate(R.menu.year_chart_menu, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          // Returning false tells the action mode the menu did not change.
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.menu_year_chart_lines:
                Log.d(TAG, "Chart lines pressed");

            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
            	// onCreateView seeds the view from this same key, so negating the stored value
            	// keeps the saved flag in step with the view after the toggle.
            	boolean drawLines = !prefs.getBoolean("yearChartLines", false);
            	toggleLines();
            	SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean("yearChartLines", drawLines);
        		edit.commit();
                return false;
            default:
                return false;
            }
        }

        private void toggleLines() {
            Log.d(TAG, "Drawing lines");

            // Null until onCreateView has run.
            if(slideView != null)
            	slideView.toggleLines();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };
	
	
	@SuppressWarnings("unused")
	static YearFragment newInstance() {
		return new YearFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
    	// The keys and row order here must match what onCreate reads back.
    	outState.putIntArray("yearSteps", mYearData[0]);
    	outState.putIntArray("yearDistance", mYearData[1]);
    	outState.putIntArray("yearNetCalories", mYearData[2]);
    	outState.putIntArray("yearGrossCalories", mYearData[3]);
    	
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplication());
		boolean showLines = prefs.getBoolean("yearChartLines", false);
		
    	View result; 
		// mSquareFragment is only read here, so setSquareLayout must come first.
		if(mSquareFragment)
        	result = inflater.inflate(R.layout.year_slide_sq, container, false);
    	else
    		result = inflater.inflate(R.layout.year_slide, container, false);
		
		slideView = (YearSlideView)result.findViewById(R.id.year_slide_view);
		// The view has not been drawn yet, so setting the flag without a redraw is enough.
		slideView.drawLines(showLines);
		        
		return result;
	}
	
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState != null) {
	        // The freshly allocated rows are replaced by the restored arrays on the following
	        // lines.
	        mYearData = new int[4][366];
	    	
	    	mYearData[0] = savedInstanceState.getIntArray("yearSteps");
	    	mYearData[1] = savedInstanceState.getIntArray("yearDistance");
	    	mYearData[2] = savedInstanceState.getIntArray("yearNetCalories");
	    	mYearData[3] = savedInstanceState.getIntArray("yearGrossCalories");
        }
        else
        	mYearData = new int[4][366];   	
        
        mDisplayMetric = SlideChartView.STEPS;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(slideView != null) {			
			
			if(mYearData != null) {
				// The view copies the rows and rescales, so later changes to mYearData need
				// another setChartPoints call.
				slideView.setChartPoints(mYearData, mDisplayMetric);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				
				// Any colour value other than the four listed leaves the view's current theme
				// colour unchanged.
				String pref = prefs.getString("color", "blue");
				if(pref.equals("blue"))
					slideView.setThemeColor(SlideChartView.BLUE);
				else if(pref.equals("purple"))
					slideView.setThemeColor(SlideChartView.PURPLE);
				else if(pref.equals("red"))
					slideView.setThemeColor(SlideChartView.RED);
				else if(pref.equals("green"))
					slideView.setThemeColor(SlideChartView.GREEN);
				
				// Every value other than "imperial" falls back to metric.
				String units = prefs.getString("units", "metric");
				if(units.equals("imperial"))
					slideView.setUnits(SlideChartView.IMPERIAL);
				else
					slideView.setUnits(SlideChartView.METRIC);}
			
			// This runs on each resume and replaces the previous listener rather than adding
			// another.
			slideView.setOnLongClickListener(new View.OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View view) {
			        boolean result = true;

			        // While a mode is already open the press is not consumed and no second mode is
			        // started.
			        if (mActionMode != null) {
			            result = false;
			        } else {
			        	mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			        	view.setSelected(true);
			        }
			        
			        return result;
			      }
			    });
			
			slideView.refresh();
		}
	}
	
	/**
	 * Stores the caller's array itself; the view only gets a copy, and only if it already exists,
	 * otherwise onResume pushes it later.
	 */
	public void setData(int[][] newData) {
		mYearData = newData; 
		if(slideView != null)
			slideView.setChartPoints(mYearData, mDisplayMetric);
	}

	public void refresh() {
		if(slideView != null)
			slideView.refresh();
	}
	
	/**
	 * Finishing the mode ends in onDestroyActionMode, which clears mActionMode.
	 */
	public void finishActionMode() {
		if(mActionMode != null)
			mActionMode.finish();
	}
	
	public void setSquareLayout() {
		mSquareFragment = true;
	}
}
