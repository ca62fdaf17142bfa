/*
 * Writes three kinds of records, days, physical activities and chart points, as comma-separated
 * text files in the app's private files directory. Each kind follows the same chain: a create
 * method deletes any existing file of that name and calls the matching write method, which opens a
 * buffered writer, writes a header, appends one line per record and closes the writer. The File
 * and writer fields of each kind are state shared between those steps, and the File field is
 * non-null only during one write call. The create and write methods return a success flag, and I/O
 * errors are caught and logged.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DataExporter {
	
	private static final String TAG = "DataExporter";

	private Context mContext;
	
	/**
	 * Non-null exactly from openDaysFile until closeDaysFile, so it doubles as the flag telling
	 * writeDays whether a writer is already open; the activity and chart fields below work the
	 * same way.
	 */
	private File mDaysFile = null;
	private BufferedWriter mDaysBufferedWriter = null;
	
	private File mActsFile = null;
	private BufferedWriter mActsBufferedWriter = null;
	
	private File mChartPointsFile = null;
	private BufferedWriter mChartPointsWriter = null;
	
	
	public DataExporter(Context context) {
		mContext = context;
	}

	
	/*
	 * Write Days to comma-delimited text file
	 */
	public boolean createDaysFile(ArrayList<Day> days, String filename) {
		
		boolean ok = true;
		File file = new File(mContext.getFilesDir(), filename);
		
		// The writers open in append mode, so deleting first is what makes this export replace an
		// older file rather than add a second header and set of rows after it; both branches then
		// write the same way.
		if (file.exists()) {
			
			//overwrite
			mContext.deleteFile(filename);
			ok = writeDays(days, filename);
			
		} else {
			
			//file does not exist, create new
			ok = writeDays(days, filename);
		}
		
		return ok;
	}
	
	
	/**
	 * Called directly, it skips the deletion done by createDaysFile, so with an existing file of
	 * that name the new header and rows are appended after the old contents.
	 */
	public boolean writeDays(ArrayList<Day> rows, String filename) {
		
		// The writer is opened only while mDaysFile is null, and closeDaysFile clears that field
		// again, so a later export on this exporter opens a fresh file.
		boolean ok = true;
		if (mDaysFile == null) {
			
			openDaysFile(filename);
		}
		
		//write all the Days
		for (Day row : rows) {
			
			// Day.month counts from 0, so it is shifted for the file: a day in January, stored
			// with month 0, is written as 1. The twelve fields follow the header's column order.
			String line = row.year + "," +
						  (row.month + 1) + "," +
						  row.monthDay + "," +
						  row.steps + "," +
						  row.distance + "," + 
						  row.net_calories + "," +
						  row.gross_calories + "," +
						  row.elevationGained + "," +
						  row.active_time + "," +
						  row.step_goal + "," + 
						  row.distance_goal + "," +
						  row.net_calorie_goal;
			
			// The &= keeps writing later rows after a failed one while still remembering the
			// failure.
			ok &= writeDaysRow(line, filename);
		}
		
		// A row that could not be written, or a failed close, gives false; errors while opening
		// are logged only. An empty list still yields a file holding just the header.
		return closeDaysFile() && ok;
	}
	
	
    private boolean writeDaysRow(String line, String filename) {
    	
    	try {
    		
    		mDaysBufferedWriter.append(line);
			mDaysBufferedWriter.newLine();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mDaysFile, e);
			return false;
		}
    	return true;
    }
    

    private void openDaysFile(String filename) {
    	
        mDaysFile = new File(mContext.getFilesDir(), filename);
        
		try {
	        // Opening with append set to true keeps any content already in the file in front of
	        // the new header.
	        mDaysBufferedWriter = new BufferedWriter(new FileWriter(mDaysFile, true));
	        String header = "Year,Month,Day,Steps,Distance,NetCal,GrossCal,Elevation,ActTime,StepGoal,DistanceGoal,NetCalGoal";
	        mDaysBufferedWriter.append(header);
	        mDaysBufferedWriter.newLine();
	        
		} catch(IOException e) {
			
			Log.w("Error writing " + mDaysFile, e);
		}
    }


    private boolean closeDaysFile() {
    	
    	boolean ok = true;
    	
    	try {
    		
			// Closing flushes the buffered lines to disk; until this call some rows may exist only
			// in memory.
			mDaysBufferedWriter.close();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mDaysFile, e);
			ok = false;
		}
    	// Cleared even when close fails, so the next write call opens a writer again instead of
    	// reusing this one.
    	mDaysFile = null;
    	
    	return ok;
    }

    
	/*
	 * Write PhysicalActivities to comma-delimited text file
	 */
	public boolean createActivitiesFile(ArrayList<PhysicalActivity> rows, String filename) {
		
		boolean ok = true;
		File file = new File(mContext.getFilesDir(), filename);
		
		if (file.exists()) {
			
			//overwrite
			mContext.deleteFile(filename);
			ok = writeActivities(rows, filename);
				
		} else {

			//file does not exist, create new
			ok = writeActivities(rows, filename);
		}
		
		return ok;
	}
	
	
	public boolean writeActivities(ArrayList<PhysicalActivity> rows, String filename) {
		
		boolean ok = true;
		if (mActsFile == null) {
			
			openActivitiesFile(filename);
		}
		
		//write all the PhysicalActivities
		for (PhysicalActivity row : rows) {
			
			// Twelve fields in the order of the header in openActivitiesFile; unlike days, every
			// value is written as stored, with no shift.
			String line = row.startYear + "," +
					  	  row.startDay + "," +
					  	  row.startTime + "," +
					  	  row.finishYear + "," +
					  	  row.finishDay + "," +
					      row.finishTime + "," +
						  row.steps + "," +
						  row.distance + "," +
						  row.net_calories + "," +
						  row.gross_calories + "," +
						  row.elevationGained + "," +
						  row.activity_code;
			
			ok &= writeActivityRow(line, filename);
		}
		
		// As with days, a failed row or close makes this return false.
		return closeActivitiesFile() && ok;
	}
	
	
    private boolean writeActivityRow(String line, String filename) {
    	
    	try {
    		
    		mActsBufferedWriter.append(line);
			mActsBufferedWriter.newLine();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mActsFile, e);
			return false;
		}
    	return true;
    }
    

    private void openActivitiesFile(String filename) {
    	
        mActsFile = new File(mContext.getFilesDir(), filename);
        
		try {
	        mActsBufferedWriter = new BufferedWriter(new FileWriter(mActsFile, true));
	        String header = "startYear,startDay,startSecond,finishYear,finishDay,finishSecond,steps,meters,netCal,grossCal,elevation,actType";
	        mActsBufferedWriter.append(header);
	        mActsBufferedWriter.newLine();
	        
		} catch(IOException e) {
			
			Log.w("Error writing " + mActsFile, e);
		}
    }


    private boolean closeActivitiesFile() {
    	
    	boolean ok = true;
    	
    	try {
    		
			mActsBufferedWriter.close();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mActsFile, e);
			ok = false;
		}
    	// Reset whether or not close succeeded, so a later writeActivities reopens the file.
    	mActsFile = null;
    	
    	return ok;
    }

    
	/*
	 * Write chartPoints to comma-delimited text file
	 */
	public boolean createChartPointsFile(ArrayList<TrackPacket> points, String filename) {
		
		boolean ok = true;
		File file = new File(mContext.getFilesDir(), filename);
		
		// Deleting first keeps the append-mode writer from adding to a previous chart export.
		if (file.exists()) {
			
			//overwrite
			mContext.deleteFile(filename);
			ok = writeChartPoints(points, filename);
			
		} else {
			
			//file does not exist, create new
			ok = writeChartPoints(points, filename);
		}
		
		return ok;
	}
	
	
	public boolean writeChartPoints(ArrayList<TrackPacket> points, String filename) {
		
		boolean ok = true;
		if (mChartPointsFile == null) {
			
			openChartPointsFile(filename);
		}
		
		//write all the TrackPackets
		for (TrackPacket point : points) {
			
			// Five fields per point, in the column order of the header written by
			// openChartPointsFile.
			String line = point.timeMs + "," +
					      point.dailySteps + "," +
					      point.dailyDistance + "," +
					      point.dailyCalories + "," +
					      point.dailyGrossCalories;
			ok &= writeChartPointsRow(line);
		}
		
		// closeChartPointsFile is evaluated first in this expression, so the writer is closed even
		// when rows failed; ok is only read when the close succeeded.
		return closeChartPointsFile() && ok;
	}
	
	
    private boolean writeChartPointsRow(String row) {
    	
    	try {
    		
			mChartPointsWriter.append(row);
			mChartPointsWriter.newLine();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mChartPointsFile, e);
			return false;
		}
    	return true;
    }
    

    private void openChartPointsFile(String filename) {
    	
        mChartPointsFile = new File(mContext.getFilesDir(), filename);
        
		try {
	        mChartPointsWriter = new BufferedWriter(new FileWriter(mChartPointsFile, true));
	        String header = "timeMs,dSteps,dMeters,dNetCal,dGrossCal";
	        mChartPointsWriter.append(header);
	        mChartPointsWriter.newLine();
	        
		} catch(IOException e) {
			
			Log.w("Error writing " + mChartPointsFile, e);
		}
    }


    private boolean closeChartPointsFile() {
    	
    	boolean ok = true;
    	
    	try {
    		
			// An error here is logged and turns the method's result false.
			mChartPointsWriter.close();
			
		} catch(IOException e) {
			
			Log.w("Error writing " + mChartPointsFile, e);
			ok = false;
		}
    	mChartPointsFile = null;
    	
    	return ok;
    }
}
