package com.telrelin.pedometer;

import android.os.Build;
import android.text.format.Time;

import com.crittercism.app.Crittercism;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Syncs daily step totals and physical activities between the device and Parse. With no user
 * passed in, sync, update and delete calls do nothing.
 */
public class BackendManager {
	
	/**
	 * Not used in this class.
	 */
	private static final String TAG = "BackendManager";
	
	/** The default limit for how many rows will be returned by a Query. */
	private static final int RETURN_LIMIT = 500;
	
	// Database:
	ParseUser mUser;			// (when user logs in, populate this variable - else it runs in "offline" mode.)
	
	// Counters:
	public static int numberOfQueries = 0;
	
	/**
	 * The default constructor (used when user is not logged in).
	 */
	public BackendManager() {
	}
	
	/**
	 * The constructor invoked when the user is logged in. The logged in ParseUser object is taken as input to this constructor.
	 */
	public BackendManager(ParseUser inUser) {
		mUser = inUser;
		
		/*
		 * Set the access control list (so that using public data in a Parse database accessible by anyone
		 * is not a security breach).
		 */
		ParseACL defAcl = new ParseACL();
		// Objects created afterwards default to an empty ACL with read and write access for the
		// current user. The public gets no access to the user's rows.
		ParseACL.setDefaultACL(defAcl, true);
	}
	
	/**
	 * The constructor invoked when the user is logged in. The logged in ParseUser object is taken as input to this constructor.
	 * The times when daily data and activity logs, respectively, were last synced are accepted as well but not used.
	 */
	public BackendManager(ParseUser inUser, Time lastDailyDataSync, Time lastActivitySync) {
		mUser = inUser;
		
		/*
		 * Set the access control list (so that using public data in a Parse database accessible by anyone
		 * is not a security breach).
		 */
		ParseACL defAcl = new ParseACL();
		// Same default ACL as the single-argument constructor; the two sync times are ignored.
		ParseACL.setDefaultACL(defAcl, true);
	}
	
	/**
	 * Helper method to set the query counter before operations that make a lot of queries.
	 */
	public static void setQueryCount(int numOfQueries) {
		// numberOfQueries is static, so this resets the count shared by every instance. It is
		// incremented both on the calling thread and in background callbacks.
		numberOfQueries = numOfQueries;
	}
	
	/**
	 * Returns the amount of time the system should wait before retrying to sync with the Parse backend. The value in the return
	 * is adapted with the amount of time that has passed since the last successful upload (synchronisation).
	 * @param lastSuccess Time value of the last successful upload.
	 */
	public static long getRetryDelay(Time lastSuccess) {
		long retryDelay;
		
		Time t = new Time();
		t.setToNow();
		
		long difference = getTimeDifferenceMs(lastSuccess,t);
		
		// The wait grows with the time since the last success. Example: 20 hours is 72,000,000 ms,
		// which is at least 64,800,000 and below 108,000,000, so the delay is 24 hours. A
		// lastSuccess in the future gives a negative difference and so 12 hours.
		if(difference < 64800000) {			// 18 hours
			retryDelay = 43200000;			// 12 hours
		}
		else if (difference < 108000000) {	// 30 hours
			retryDelay = 86400000;			// 24 hours
		}
		else if (difference < 151200000) {	// 42 hours
			retryDelay = 129600000;			// 36 hours
		}
		else if (difference < 259200000) {	// 72 hours
			retryDelay = 172800000;			// 48 hours
		}
		else {								// more than 72 hours have passed
			retryDelay = 345600000;			// 96 hours
		}
		
		return retryDelay;
	}
	
	
	/**
	 * Syncs daily measured data from the device to the Parse backend as well as vice versa.
	 * @param measuredStepsInFloris Day objects in this ArrayList provide the counts recorded on the device.
	 * @param changeTime Time of the last sync.
	 * @return These Day objects provide step-counts from the Parse backend (NOT step-counts from the device, but step-counts uploaded earlier
	 * 		   to the backend).
	 */
	public ArrayList<Day> syncDays(ArrayList<Day> measuredStepsInFloris, Time changeTime) throws ParseException {
		// Initialisation:
		ArrayList<Day> floris = new ArrayList<Day>(0);			// empty list;
		List<ParseObject> floris0 = null;						// (data from Parse database before it is converted to floris list)
		
		/*
		 * Get the current time and save it to "now":
		 */
		Time now = new Time();
		now.setToNow();
		
		// Without a logged-in user nothing is downloaded or uploaded, and an empty list is
		// returned. mUser only gates the sync; queries and uploads use ParseUser.getCurrentUser().
		if(mUser != null) {
			// Before uploading, download data from Parse to compare downloaded data against measuredStepsInFloris:
			/*
			 *  1st step: Get data from ParseObjects:
			 */
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Day");
			// find() below blocks on the network, so this method must run off the UI thread.
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			
			// A last sync before 2013 triggers a full download of the user's rows. This is 500 per
			// page and at most 21 pages, so 10,500 rows.
			if(changeTime.year < 2013) {									// i.e. no sync has been done since December 2012
		    	/*
		    	 * The whole table is read. If a query returns the full limit of rows, up to 20 further
		    	 * pages are fetched until a page returns fewer rows than the limit.
		    	 */
		    	query.setLimit(RETURN_LIMIT);
		    	floris0 = query.find();
		    	numberOfQueries ++;
		    	// Further pages are requested only when the first page came back exactly full.
		    	// Paging stops at the first short page.
		    	if(floris0.size() == RETURN_LIMIT) {
		    		List<ParseObject> tempMeasuredSteps = new ArrayList<ParseObject>(0);		// temp object for measuredSteps
		    		for(int i=1;i<=20;i++) {
		    			query.setLimit(RETURN_LIMIT);										// sets query search limit
		    			// Each page skips the rows already read. For example, i = 3 skips 1,500
		    			// rows and returns rows 1,501 to 2,000.
		    			query.setSkip(i*RETURN_LIMIT);										// sets search to start at this skip
		    			tempMeasuredSteps = query.find();									// finds up to 500 objects per query
		    			numberOfQueries ++;
		    			floris0.addAll(tempMeasuredSteps);									// joins two ArrayLists.
		    			if(tempMeasuredSteps.size() < RETURN_LIMIT) {
		    				// exit for-loop:
		    				break;
		    			}
		    		}
		    	}
			} else {																		
				// Android Time yearDay is 0-based, so this covers the first six days of the year.
				// The two lists are matched independently, so any listed yearDay in either year
				// qualifies.
				if(now.yearDay <= 5) { 										// First days of the year, so the system should get data from the current year, and the previous year
					// Parameters in query include a list based array for both year and yearDay, respectively.
					
					List<Integer> years = new ArrayList<Integer>(0);
					years.add(now.year);
					years.add(now.year-1);
					
					List<Integer> yearDays = new ArrayList<Integer>(0);
					yearDays.add(361);
					yearDays.add(362);
					yearDays.add(363);
					yearDays.add(364);
					yearDays.add(365);
					yearDays.add(0);
					yearDays.add(1);
					yearDays.add(2);
					yearDays.add(3);
					yearDays.add(4);
					// Adds day 0 up to today's yearDay, so today is included.
					for(int i=0;i<=now.yearDay;i++) {
						yearDays.add(i);
					}
					
					query.whereContainedIn("year", years);
					query.whereContainedIn("yearDay", yearDays);
					
					query.setLimit(RETURN_LIMIT);									// set query limit
					floris0 = query.find();
					numberOfQueries ++;
						
				} else { 													// This if-section downloads only data of the three days before today (in the same year)
					query.whereEqualTo("year", now.year);
					// Only the three days before today are fetched, with today excluded. For
					// yearDay 100 that is days 97 to 99 of the current year.
					query.whereGreaterThanOrEqualTo("yearDay", now.yearDay - 3);
					query.whereLessThanOrEqualTo("yearDay", now.yearDay - 1);
					
					query.setLimit(RETURN_LIMIT);									// set query limit
					floris0 = query.find();
					numberOfQueries ++;
				}
			}
			/*
			 *  2nd step: Convert Parse objects to local objects:
			 */
			ArrayList<Day> floris00 = new ArrayList<Day>(0);
			// Each listed field of a Day is copied from the backend row.
			for(int i=0;i<=floris0.size()-1;i++) {
				Day dD0 = new Day();
				dD0.year = floris0.get(i).getInt("year");
				dD0.yearDay = floris0.get(i).getInt("yearDay");
				dD0.steps = floris0.get(i).getInt("steps");
				dD0.step_goal = floris0.get(i).getInt("step_goal");
				dD0.distance = floris0.get(i).getInt("distance");
				dD0.distance_goal = floris0.get(i).getInt("distance_goal");
				dD0.net_calories = floris0.get(i).getInt("net_calories");
				dD0.net_calorie_goal = floris0.get(i).getInt("net_calorie_goal");
				dD0.gross_calories = floris0.get(i).getInt("gross_calories");
				dD0.gross_calorie_goal = floris0.get(i).getInt("gross_calorie_goal");
				dD0.active_time = floris0.get(i).getInt("active_time");
				dD0.active_time_goal = floris0.get(i).getInt("active_time_goal");
				dD0.elevationGained = floris0.get(i).getInt("elevation_gained");
				dD0.elevationGainedGoal = floris0.get(i).getInt("elevation_gained_goal");
				
				floris00.add(dD0);
			}
			
			/*
			 *  3rd step: Sort the objects before returning them.
			 */
			Collections.sort(floris00);
			
			/*
			 *  4th step: Remove any duplicates next:
			 */
			ArrayList<Day> floris2 = new ArrayList<Day>(0);
			// Starting values that no real record can equal, so the first record is always added.
			int lastYear = 0;
			int lastDay = -1;
			// Relies on the sort above to bring duplicates together.
			for(int i = 0;i<=floris00.size()-1;i++) {	// Skip adding duplicate records:
				if(floris00.get(i).year != lastYear || floris00.get(i).yearDay != lastDay) {
					floris2.add(floris00.get(i));
				} else {
					/*
					 *  Compare whether the record is greater than the latest record in the list. If so,
					 *  then replace the record with a more complete duplicate:
					 */
					if(floris00.get(i).steps > floris2.get(floris2.size()-1).steps)
					{
						floris2.remove(floris2.size()-1);
						floris2.add(floris00.get(i));
					}
				}
				
				// Reset the setup variables:
				lastYear = floris00.get(i).year;
				lastDay = floris00.get(i).yearDay;
			}
			
			/*
			 * Days are uploaded to the Parse database from this method (compared against all downloaded records):
			 */
			ArrayList<Day> destinedForBackend = listDaysDestinedForBackend(measuredStepsInFloris, floris00, changeTime);
			// Uploads finish before the device list is built, but that list comes only from the
			// earlier download. Days just uploaded are not returned.
			uploadDaysToBackend(destinedForBackend);
			
			// Populate the corresponding ArrayList for floris:
			floris = listDaysDestinedForDevice(measuredStepsInFloris, floris2);
		}
		
		return floris;
	}
	
	/**
	 * Returns daily records before they are uploaded to the Parse backend.
	 * @param measuredStepsInFloris2 Daily records recorded on the device.
	 * @param measuredStepsInFloris0 Daily records found on the backend.
	 * @param lastDailyDataSync Time when the (daily data) sync last occurred.
	 * @return Daily records that should be uploaded to the backend.
	 */
	private ArrayList<Day> listDaysDestinedForBackend(ArrayList<Day> measuredStepsInFloris2, ArrayList<Day> measuredStepsInFloris0, Time lastDailyDataSync) {
		/*
		 * Initialisation:
		 */
		ArrayList<Day> bB;
		
		// Check for if the device list is empty:
		if(measuredStepsInFloris2 == null || measuredStepsInFloris2.size() == 0) {
			bB = new ArrayList<Day>(0);
		} else {
			
			/*
			 * Get the current time and save it to "now":
			 */
			Time now = new Time();
			now.setToNow();
	
			// Logic: IF a date has NOT been synced before lastDailyDataSync and IS NOT TODAY, then it should be synced (push steps up).
			bB = new ArrayList<Day>(0);
			for(int i = 0;i<=measuredStepsInFloris2.size()-1;i++) {
				// FIRST CHECK: if the Day objects are from the last sync onwards.
				if(((measuredStepsInFloris2.get(i).year == lastDailyDataSync.year) && (measuredStepsInFloris2.get(i).yearDay >= lastDailyDataSync.yearDay)) || measuredStepsInFloris2.get(i).year > lastDailyDataSync.year) {
					// SECOND CHECK: if the Day objects are in dates before today.
					if(((measuredStepsInFloris2.get(i).year == now.year) && (measuredStepsInFloris2.get(i).yearDay < now.yearDay)) || measuredStepsInFloris2.get(i).year < now.year) {
						// THIRD CHECK: the Day object is not on the backend already.
						boolean foundInFloris = false;
						// A device day counts as already on the backend only if year, yearDay and
						// steps all match. A day whose count changed since its last upload is
						// therefore saved again as an extra row, which is why syncDays keeps only
						// the highest-step copy per day.
						for(int j = 0;j<=measuredStepsInFloris0.size()-1;j++) {
							if(	
									(measuredStepsInFloris2.get(i).year == measuredStepsInFloris0.get(j).year) &&					// year check
									(measuredStepsInFloris2.get(i).yearDay == measuredStepsInFloris0.get(j).yearDay) &&				// day check
									(measuredStepsInFloris2.get(i).steps == measuredStepsInFloris0.get(j).steps)				// step check
									)
							{
								foundInFloris = true;
							}
						}
						
						if(!foundInFloris) {
							bB.add(measuredStepsInFloris2.get(i));
						}
					}
				}
			}
		}
		
		return bB;
	}
	
	/**
	 * Uploads Day objects to the Parse backend.
	 * @param destinedForBackend Daily records destined to the Parse backend.
	 */
	private void uploadDaysToBackend(ArrayList<Day> destinedForBackend) throws ParseException {
		ParseException failure = null;
		if(destinedForBackend.size() >= 1) {
			for(int i=0;i<=destinedForBackend.size()-1;i++) {
				ParseObject dD = new ParseObject("Day");
				dD.put("year", destinedForBackend.get(i).year);
				dD.put("yearDay", destinedForBackend.get(i).yearDay);
				dD.put("steps", destinedForBackend.get(i).steps);
				dD.put("step_goal", destinedForBackend.get(i).step_goal);
				dD.put("distance", destinedForBackend.get(i).distance);
				dD.put("distance_goal", destinedForBackend.get(i).distance_goal);
				dD.put("net_calories", destinedForBackend.get(i).net_calories);
				dD.put("net_calorie_goal", destinedForBackend.get(i).net_calorie_goal);
				dD.put("gross_calories", destinedForBackend.get(i).gross_calories);
				dD.put("gross_calorie_goal", destinedForBackend.get(i).gross_calorie_goal);
				dD.put("active_time", destinedForBackend.get(i).active_time);
				dD.put("active_time_goal", destinedForBackend.get(i).active_time_goal);
				dD.put("elevation_gained", destinedForBackend.get(i).elevationGained);
				dD.put("elevation_gained_goal", destinedForBackend.get(i).elevationGainedGoal);
				
				ParseUser user = ParseUser.getCurrentUser();		// add this data to a pointer field:
				dD.put("user", user);
				
				try {
					// A blocking save per day. A failed save is printed and skipped, so the
					// remaining days are still tried; the failure is then thrown, so that the
					// sync time stays and the failed day is compared again on the next sync.
					dD.save();
					numberOfQueries ++;
				} catch (ParseException e) {
					e.printStackTrace();
					failure = e;
				}
			}
		}
		if (failure != null)
			throw failure;
	}
	
	/**
	 * Syncs physical activities between the device and the Parse database. Any objects found in Parse.com's database are not saved again.
	 * @param measuredExercisesInFloris Complete list of physical activities measured on the device.
	 * @param changeTime Time of the last sync.
	 */
	public ArrayList<PhysicalActivity> syncActivities(ArrayList<PhysicalActivity> measuredExercisesInFloris, Time changeTime) throws ParseException {
		// Initialisation:
		ArrayList<PhysicalActivity> floris = new ArrayList<PhysicalActivity>(0);
		List<ParseObject> floris00 = null;
		
    	/*
    	 * Get the current time and save it to "now":
    	 */
    	Time now = new Time();
    	now.setToNow();
		
		if(mUser != null) {
			// Before uploading, download data from Parse to compare downloaded data against measuredExercisesInFloris:
			/*
			 *  1st step: Get data from ParseObjects:
			 */
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PhysicalActivity");
			query.whereEqualTo("user", ParseUser.getCurrentUser());

			if(changeTime.year < 2013) {										// i.e. no sync has been done since December 2012
		    	// With this setup, only activities with steps performed should be identified:
		    	query.whereGreaterThan("steps", 0);
		    	
		    	// A fixed descending order keeps skip-based paging consistent and puts the most
		    	// recent activities first.
		    	query.addDescendingOrder("finishYear");
		    	query.addDescendingOrder("finishDay");
		    	query.addDescendingOrder("finishTime");
		    	query.setLimit(RETURN_LIMIT);									// set limit
		    	floris00 = query.find();
		    	numberOfQueries ++;
		    	if(floris00.size() == RETURN_LIMIT) {
		    		// The limit was reached, so up to 20 further pages are fetched.
		    		List<ParseObject> tempMeasuredSteps = new ArrayList<ParseObject>(0);		// temp object for measuredSteps
		    		for(int i=1;i<=20;i++) {
		    			query.setLimit(RETURN_LIMIT);										// sets query search limit
		    			query.setSkip(i*RETURN_LIMIT);										// sets search to start at this skip
		    			tempMeasuredSteps = query.find();									// finds up to 500 objects per query
		    			numberOfQueries ++;
		    			floris00.addAll(tempMeasuredSteps);									// joins two ArrayLists.
		    			if(tempMeasuredSteps.size() < RETURN_LIMIT) {
		    				// exit for-loop:
		    				break;
		    			}
		    		}
		    	}
			} else {
				if(now.yearDay <= 5) {										// First days of the year, so the system should get data from the current year, and the previous year
					// Parameters in query include a list based array for both year and yearDay, respectively.
					
					List<Integer> years = new ArrayList<Integer>(0);
					years.add(now.year);
					years.add(now.year-1);
					
					List<Integer> yearDays = new ArrayList<Integer>(0);
					// The activity query also accepts day 360, unlike the daily query.
					yearDays.add(360);
					yearDays.add(361);
					yearDays.add(362);
					yearDays.add(363);
					yearDays.add(364);
					yearDays.add(365);
					yearDays.add(0);
					yearDays.add(1);
					yearDays.add(2);
					yearDays.add(3);
					yearDays.add(4);
					for(int i=0;i<=now.yearDay;i++) {
						yearDays.add(i);
					}
					
					// With this setup, only activities with steps performed should be identified:
			    	query.whereGreaterThan("steps", 0);
			    	
					query.whereContainedIn("finishYear", years);
					query.whereContainedIn("finishDay", yearDays);
			    	query.addDescendingOrder("finishYear");
			    	query.addDescendingOrder("finishDay");
			    	query.addDescendingOrder("finishTime");
					query.setLimit(RETURN_LIMIT);			// set query limit
					floris00 = query.find();
					numberOfQueries ++;
					
				} else {																	// This if-section downloads only data of the three days before today
					// With this setup, only activities with steps performed should be identified:
			    	query.whereGreaterThan("steps", 0);
			    	
					query.whereGreaterThanOrEqualTo("finishYear", now.year);
					// Fetches activities that finished in the three days before today. For yearDay
					// 100 that is finishDay 97 to 99.
					query.whereGreaterThanOrEqualTo("finishDay", now.yearDay - 3);
					query.whereLessThanOrEqualTo("finishDay", now.yearDay - 1);
					
			    	query.addDescendingOrder("finishYear");
			    	query.addDescendingOrder("finishDay");
			    	query.addDescendingOrder("finishTime");
					query.setLimit(RETURN_LIMIT);			// set query limit
					floris00 = query.find();
					numberOfQueries ++;
				}
			}

			
			/*
			 *  2nd step: Skip adding duplicate records (i.e. if a record with the same finish time has just been added):
			 */
			ArrayList<ParseObject> oldActivities = new ArrayList<ParseObject>(0);
			// Starting values that never equal a stored finish time, so the first record is always
			// kept.
			int fYear = 0;
			int fDay = -1;
			int fTime = -1;
			// Equal finish times end up adjacent because the query sorts descending on finishYear,
			// finishDay and finishTime. Only the first record of each run is kept. Start times and
			// other fields are not compared here.
			for(int i = 0;i<=floris00.size()-1;i++) {
				if(floris00.get(i).getInt("finishYear") != fYear || floris00.get(i).getInt("finishDay") != fDay || floris00.get(i).getInt("finishTime") != fTime) {
					oldActivities.add(floris00.get(i));
				}
				fYear = floris00.get(i).getInt("finishYear");
				fDay = floris00.get(i).getInt("finishDay");
				fTime = floris00.get(i).getInt("finishTime");
			}
			
			// The upload check receives the full downloaded list, duplicates included. The device
			// list is built from the de-duplicated one.
			ArrayList<PhysicalActivity> destinedForBackend = listActivitiesDestinedForBackend(measuredExercisesInFloris, floris00, changeTime);

			uploadActivitiesToBackend(destinedForBackend);
			
			// Populate the corresponding ArrayList for floris:
			floris = listActivitiesDestinedForDevice(measuredExercisesInFloris, oldActivities);
		}
		
		return floris;
	}
	
	/**
	 * Returns physical activities about to be uploaded in the Parse backend.
	 * @param measuredExercisesInFloris Complete list of physical activities measured on the device.
	 * @param measuredExercisesInFloris0 Complete list of physical activities downloaded from Parse.
	 * @param changeTime Time of the last sync.
	 */
	private ArrayList<PhysicalActivity> listActivitiesDestinedForBackend(ArrayList<PhysicalActivity> measuredExercisesInFloris, List<ParseObject> measuredExercisesInFloris0, Time changeTime) {
		/*
		 * Initialisation:
		 */
		ArrayList<PhysicalActivity> bA;
		
		// Check for if the device list is empty:
		if(measuredExercisesInFloris == null || measuredExercisesInFloris.size() == 0) {
			bA = new ArrayList<PhysicalActivity>(0);
		} else {
			// Logic: if an activity has NOT been synced before changeTime and IS NOT TODAY, then it should be synced (push steps up).
			bA = new ArrayList<PhysicalActivity>(0);
			
			/*
			 * Get the current time and save it to "now":
			 */
			Time now = new Time();
			now.setToNow();
			
			// Same three checks as for days, but based on each activity's finish date.
			for(int i = 0;i<=measuredExercisesInFloris.size()-1;i++) {
				// FIRST CHECK: if the PA objects are finished from the last sync onwards.
				if(((measuredExercisesInFloris.get(i).finishYear == changeTime.year) && (measuredExercisesInFloris.get(i).finishDay >= changeTime.yearDay))
						|| measuredExercisesInFloris.get(i).finishYear > changeTime.year) {
					// SECOND CHECK: if the PA objects are in dates before today.
					if(((measuredExercisesInFloris.get(i).finishYear == now.year) && (measuredExercisesInFloris.get(i).finishDay < now.yearDay)) || measuredExercisesInFloris.get(i).finishYear < now.year) {
						// THIRD CHECK: the PA object is not on the backend already.
						boolean foundInFloris = false;
						for(int j = 0;j<=measuredExercisesInFloris0.size()-1;j++) {
							// An activity is identified only by its six start and finish fields.
							// Steps and other values are not compared, so a changed activity with
							// the same times is not uploaded again.
							if(	
									(measuredExercisesInFloris.get(i).startYear == measuredExercisesInFloris0.get(j).getInt("startYear")) &&				// startyear check
									(measuredExercisesInFloris.get(i).startDay == measuredExercisesInFloris0.get(j).getInt("startDay")) &&				// startday check
									(measuredExercisesInFloris.get(i).startTime == measuredExercisesInFloris0.get(j).getInt("startTime")) &&				// starttime check
									(measuredExercisesInFloris.get(i).finishYear == measuredExercisesInFloris0.get(j).getInt("finishYear")) &&				// finishyear check
									(measuredExercisesInFloris.get(i).finishDay == measuredExercisesInFloris0.get(j).getInt("finishDay")) &&				// finishday check
									(measuredExercisesInFloris.get(i).finishTime == measuredExercisesInFloris0.get(j).getInt("finishTime"))					// finishtime check
									)
							{
								foundInFloris = true;
							}
						}
						
						if(!foundInFloris) {
							bA.add(measuredExercisesInFloris.get(i));
						}
					}
				}
			}
		}
		
		return bA;
	}
	
	
	/**
	 * Uploads physical activities in destinedForBackend to the backend.
	 */
	private void uploadActivitiesToBackend(ArrayList<PhysicalActivity> destinedForBackend) throws ParseException {
		ParseException failure = null;
		if(destinedForBackend.size() >= 1) {
			for(int i=0;i<=destinedForBackend.size()-1;i++) {
				ParseObject pA = new ParseObject("PhysicalActivity");
				pA.put("startYear", destinedForBackend.get(i).startYear);
				pA.put("startDay", destinedForBackend.get(i).startDay);

				pA.put("startTime", destinedForBackend.get(i).startTime);
				pA.put("finishYear", destinedForBackend.get(i).finishYear);

				pA.put("finishDay", destinedForBackend.get(i).finishDay);
				pA.put("finishTime", destinedForBackend.get(i).finishTime);
				pA.put("steps", destinedForBackend.get(i).steps);
				pA.put("distance", destinedForBackend.get(i).distance);
				pA.put("net_calories", destinedForBackend.get(i).net_calories);
				pA.put("gross_calories", destinedForBackend.get(i).gross_calories);
				pA.put("elevation_gained", destinedForBackend.get(i).elevationGained);
				pA.put("heartbeats", destinedForBackend.get(i).heartbeats);
				pA.put("activity", destinedForBackend.get(i).activity_code);
				pA.put("automatic", destinedForBackend.get(i).automatic);
				
				ParseUser user = ParseUser.getCurrentUser();
				pA.put("user", user);
				
				try {
					// A blocking save per activity. A failure is printed and the loop continues
					// with the next activity; it is thrown at the end, as for days.
					pA.save();
					numberOfQueries ++;
				} catch (ParseException e) {
					e.printStackTrace();
					failure = e;
				}
			}
		}
		if (failure != null)
			throw failure;
	}
	
	/**
	 * Uploads a single physical activity to the backend. [Synchronously.]
	 */
	public void uploadActivity(PhysicalActivity a) {
		// Nothing is uploaded without an activity.
		if(a != null) {
			// Upload steps from a to the Parse backend.
			ParseObject pA = new ParseObject("PhysicalActivity");
			pA.put("startYear", a.startYear);
			pA.put("startDay", a.startDay);
			pA.put("startTime", a.startTime);
			pA.put("finishYear", a.finishYear);
			pA.put("finishDay", a.finishDay);
			pA.put("finishTime", a.finishTime);
			pA.put("steps", a.steps);
			pA.put("distance", a.distance);
			pA.put("net_calories", a.net_calories);
			pA.put("gross_calories", a.gross_calories);
			pA.put("elevation_gained", a.elevationGained);
			pA.put("heartbeats", a.heartbeats);
			pA.put("activity", a.activity_code);
			pA.put("automatic", a.automatic);
			
			ParseUser user = ParseUser.getCurrentUser();
			pA.put("user", user);
			
			try {
				// Blocks on the network. A failure is printed and swallowed, and the counter is
				// raised only on success.
				pA.save();
				numberOfQueries ++;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns physical activities to be stored on the device.
	 * @param measuredExercisesInFloris Complete list of physical activities measured on the device.
	 * @param measuredExercisesInFloris0 Complete list of physical activities downloaded from Parse.
	 */
	private ArrayList<PhysicalActivity> listActivitiesDestinedForDevice(ArrayList<PhysicalActivity> measuredExercisesInFloris, List<ParseObject> measuredExercisesInFloris0) {
		/*
		 * Initialisation:
		 */
		ArrayList<PhysicalActivity> activitiesB;
		
		// Check for if either list is missing:
		if(measuredExercisesInFloris == null || measuredExercisesInFloris0 == null) {
			activitiesB = new ArrayList<PhysicalActivity>(0);
		} else {
		
			// With nothing on the backend the device gets nothing. With an empty device list every
			// backend activity is returned, with no year filter. Otherwise a match must also agree
			// on the automatic flag, and only activities finishing after 2013 are returned.
			if(measuredExercisesInFloris0.size() == 0) {
				activitiesB = new ArrayList<PhysicalActivity>(0);
			} else if (measuredExercisesInFloris.size() == 0) {
				// The backend list is not empty, but the device list is:
				activitiesB = new ArrayList<PhysicalActivity>(0);
				
				for(int i=0;i<=measuredExercisesInFloris0.size()-1;i++) {
					PhysicalActivity pA0 = new PhysicalActivity();
					
					pA0.startYear = measuredExercisesInFloris0.get(i).getInt("startYear");
					pA0.startDay = measuredExercisesInFloris0.get(i).getInt("startDay");
					pA0.startTime = measuredExercisesInFloris0.get(i).getInt("startTime");
					pA0.finishYear = measuredExercisesInFloris0.get(i).getInt("finishYear");
					pA0.finishDay = measuredExercisesInFloris0.get(i).getInt("finishDay");
					pA0.finishTime = measuredExercisesInFloris0.get(i).getInt("finishTime");
					pA0.steps = measuredExercisesInFloris0.get(i).getInt("steps");
					pA0.distance = measuredExercisesInFloris0.get(i).getInt("distance");
					pA0.net_calories = measuredExercisesInFloris0.get(i).getInt("net_calories");
					pA0.gross_calories = measuredExercisesInFloris0.get(i).getInt("gross_calories");
					pA0.elevationGained = measuredExercisesInFloris0.get(i).getInt("elevation_gained");
					pA0.heartbeats = measuredExercisesInFloris0.get(i).getInt("heartbeats");
					pA0.activity_code = measuredExercisesInFloris0.get(i).getInt("activity");
					pA0.automatic = measuredExercisesInFloris0.get(i).getBoolean("automatic");
					
					activitiesB.add(pA0);
				}
			} else {
		
				activitiesB = new ArrayList<PhysicalActivity>(0);
				for(int i = 0;i<=measuredExercisesInFloris0.size()-1;i++) {
					// Check that the backend object is not on the device already.
					boolean foundInFloris = false;
					for(int j = 0;j<=measuredExercisesInFloris.size()-1;j++) {
						if(	
								(measuredExercisesInFloris.get(j).startYear == measuredExercisesInFloris0.get(i).getInt("startYear")) &&				// startyear check
								(measuredExercisesInFloris.get(j).startDay == measuredExercisesInFloris0.get(i).getInt("startDay")) &&				// startday check
								(measuredExercisesInFloris.get(j).startTime == measuredExercisesInFloris0.get(i).getInt("startTime")) &&				// starttime check
								(measuredExercisesInFloris.get(j).finishYear == measuredExercisesInFloris0.get(i).getInt("finishYear")) &&				// finishyear check
								(measuredExercisesInFloris.get(j).finishDay == measuredExercisesInFloris0.get(i).getInt("finishDay")) &&				// finishday check
								(measuredExercisesInFloris.get(j).finishTime == measuredExercisesInFloris0.get(i).getInt("finishTime")) &&				// finishtime check
								(measuredExercisesInFloris.get(j).automatic == measuredExercisesInFloris0.get(i).getBoolean("automatic"))
								)
						{
							foundInFloris = true;
						}
					}
					
					if(!foundInFloris) {
						
						PhysicalActivity pA0 = new PhysicalActivity();

						pA0.startYear = measuredExercisesInFloris0.get(i).getInt("startYear");
						pA0.startDay = measuredExercisesInFloris0.get(i).getInt("startDay");
						pA0.startTime = measuredExercisesInFloris0.get(i).getInt("startTime");
						pA0.finishYear = measuredExercisesInFloris0.get(i).getInt("finishYear");
						pA0.finishDay = measuredExercisesInFloris0.get(i).getInt("finishDay");
						pA0.finishTime = measuredExercisesInFloris0.get(i).getInt("finishTime");
						pA0.steps = measuredExercisesInFloris0.get(i).getInt("steps");
						pA0.distance = measuredExercisesInFloris0.get(i).getInt("distance");
						pA0.net_calories = measuredExercisesInFloris0.get(i).getInt("net_calories");
						pA0.gross_calories = measuredExercisesInFloris0.get(i).getInt("gross_calories");
						pA0.elevationGained = measuredExercisesInFloris0.get(i).getInt("elevation_gained");
						pA0.heartbeats = measuredExercisesInFloris0.get(i).getInt("heartbeats");
						pA0.activity_code = measuredExercisesInFloris0.get(i).getInt("activity");
						pA0.automatic = measuredExercisesInFloris0.get(i).getBoolean("automatic");
						
						// Only activities finishing after 2013 are returned from this branch.
						if(pA0.finishYear > 2013) {
							activitiesB.add(pA0);
						}
					}
				}
				
			}
		}
		return activitiesB;
	}
	
	/**
	 * Returns daily records to be stored on the device.
	 * @param measuredStepsInFloris Daily records recorded on the device.
	 * @param measuredStepsInFloris0 Daily records found on the backend.
	 * @return Backend records whose year and yearDay are not on the device.
	 */
	private ArrayList<Day> listDaysDestinedForDevice(ArrayList<Day> measuredStepsInFloris, ArrayList<Day> measuredStepsInFloris0) {
		ArrayList<Day> daysB = new ArrayList<Day>(0);
		
		// Check for if either list is missing:
		if(measuredStepsInFloris != null && measuredStepsInFloris0 != null) {
			for(int i = 0;i<=measuredStepsInFloris0.size()-1;i++) {
				// Check that the backend day is not on the device already.
				boolean foundInFloris = false;
				for(int j = 0;j<=measuredStepsInFloris.size()-1;j++) {
					if(	
							(measuredStepsInFloris.get(j).year == measuredStepsInFloris0.get(i).year) &&				// year check
							(measuredStepsInFloris.get(j).yearDay == measuredStepsInFloris0.get(i).yearDay)				// day check
							)
					{
						foundInFloris = true;
					}
				}
				
				if(!foundInFloris) {
					daysB.add(measuredStepsInFloris0.get(i));
				}
			}
		}
		return daysB;
	}
	
	/**
	 * Updates an existing data entry (where year and yearDay are identical), and replaces all steps-related
	 * data with the newly recorded ones in this objects.
	 * @param statsToUpload A Day object to upload to the backend.
	 */
	public void updateDay(final Day statsToUpload) throws ParseException {
		if(mUser != null) {
			/*
			 * 1st step: Get data from ParseObjects:
			 */
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Day");
			query.whereEqualTo("year", statsToUpload.year);
			query.whereEqualTo("yearDay", statsToUpload.yearDay);
			
			// Pre-finding, increase the numberOfQueries counter.
			numberOfQueries ++;
			// The find runs in the background, so this method returns before any update happens.
			// It never throws the declared ParseException: failures go to Crittercism instead.
			query.findInBackground(new FindCallback<ParseObject>() {
			  @Override
			  public void done(List<ParseObject> objects, ParseException e) {
			    if (e == null) {
			    	// Only update if a matching record was found:
			    	if(objects.size() >= 1) {
				        // Start by updating this Day's data manually.
			    		objects.get(0).put("steps", statsToUpload.steps);
				        objects.get(0).put("distance", statsToUpload.distance);
				        objects.get(0).put("net_calories", statsToUpload.net_calories);
				        objects.get(0).put("gross_calories", statsToUpload.gross_calories);
				        objects.get(0).put("active_time", statsToUpload.active_time);
				        objects.get(0).put("elevation_gained", statsToUpload.elevationGained);
				        
				        // Count saved queries here by assigning increasing numberofQueries properly:
						numberOfQueries ++;
				        
				         // ...and process the result.
				        objects.get(0).saveEventually();
			    	}
			    } else {
			    	// Failures are reported as handled exceptions and are not retried.
			    	Crittercism.logHandledException(e);
				}
			  }
			});
		}
	}
	
	/**
	 * Deletes the physical activities corresponding to the input start and finish times.
	 */
	public void deletePhysicalActivity(int startYear,int startDay,int startTime,int finishYear,int finishDay,int finishTime) throws ParseException { 
		if(mUser != null) {
			/*
			 * 1st step: Get data from ParseObjects:
			 */
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PhysicalActivity");
			query.whereEqualTo("startYear", startYear);
			query.whereEqualTo("startDay", startDay);
			query.whereEqualTo("startTime", startTime);
			query.whereEqualTo("finishYear", finishYear);
			query.whereEqualTo("finishDay", finishDay);
			query.whereEqualTo("finishTime", finishTime);
			
			// Pre-finding, increase the numberOfQueries counter.
			numberOfQueries ++;

			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
				    if (e == null) {
				    	if(objects.size() >= 1) {
				    		// Start erasing one by one:
							for(int i=0;i<=objects.size()-1;i++) {
						        // Each delete is issued in the background without waiting. The
						        // counter counts requests sent, not deletions confirmed.
						        objects.get(i).deleteInBackground();
						         // Count saved queries here by assigning increasing numberofQueries properly:
								numberOfQueries ++;
							}
				    	}
				    } else {
				    	Crittercism.logHandledException(e);    	
				    }
				  }
				});
		}
	}
    
    /**
     * This method is used to debug crashes and logs on the backend.
     * @param title The name of the table and the title of the log.
     * @param startTime Start time of the log in milliseconds.
     * @param log The log-file as a String object.
     */
    public void uploadLog(String title, long startTime, String log)
    {
        // The log is saved in a table named after its title:
        ParseObject o = new ParseObject(title);
        o.put("title", title);
        o.put("device", Build.MODEL);
        o.put("startTimeMs", startTime);
        o.put("log", log);
        // Saved in the background; the result is not checked.
        o.saveInBackground();
    }
	
	/*
	 * HELPER METHODS:
	 */
	
	/**
	 * Returns differences between two Time objects in milliseconds.
	 */
	private static long getTimeDifferenceMs(Time a, Time b) {
		// Passing false makes toMillis use each Time's isDst field. The result is negative when a
		// is later than b.
		return b.toMillis(false) - a.toMillis(false);
	}
}
