/*
 * Stores a pedometer's history in one SQLite database through a single helper that holds one
 * writable connection, mDb, opened in the constructor. days_table keeps daily totals and goals
 * keyed by year and day of year, trips_table keeps activities with start and finish stamps,
 * track_table keeps timestamped samples with activity confidences, and one table per day, named
 * year_<year>_day_<day>, keeps timed running counts for charts. Nothing stops two rows for the
 * same day or trip, so readers sort and keep only the first row of each repeated key. Most methods
 * are synchronized on the instance, log failures and return an empty or zeroed default instead of
 * throwing.
 */
package com.telrelin.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Table columns are read by position after SELECT *, so the column order in the CREATE statements
 * is part of every reader's contract.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "DatabaseHelper";
	/**
	 * Built on the first getInstance call and returned by every later call, whatever context is
	 * passed then.
	 */
	private static DatabaseHelper mInstance = null;
	/**
	 * The one connection every method uses; it stays null if opening failed in the constructor.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * schema step needs its own threshold check there.
	 */
	public static final int DB_VERSION = 55;
	public static final String DB_NAME = "PedometerDb";
	/**
	 * Sort selectors for getAllDays and getAllActivities; getAllActivities treats any value other
	 * than ORDER_DESCENDING as ascending.
	 */
	public static final int ORDER_ASCENDING = 1;
	public static final int ORDER_DESCENDING = 0;

	/**
	 * Passes the application context so the singleton never holds on to a shorter-lived context
	 * handed in by a caller.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Calling getWritableDatabase here opens or creates the file at once, so onCreate or onUpgrade
	 * runs inside this constructor, before any other method. Any failure is only logged and leaves
	 * mDb null.
	 */
	public DatabaseHelper(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		try {
			mDb = this.getWritableDatabase();
		} catch (Exception e) {
			Log.e(TAG, "DatabaseHelper: " + e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Column positions read back as indices: 1 year, 2 day, 3 steps, 4 step_goal, 5 distance,
        // 6 distance_goal, 7 net_calories, 8 net_calorie_goal, 9 gross_calories, 10
        // gross_calorie_goal, 11 active_time, 12 active_time_goal, 13 elevation_gained, 14
        // elevation_gained_goal. No unique constraint covers year and day.
        String CREATE_DAYS_TABLE = "CREATE TABLE days_table (_id INTEGER PRIMARY KEY, year INTEGER,day INTEGER, steps INTEGER, step_goal INTEGER, distance INTEGER, distance_goal INTEGER, net_calories INTEGER, net_calorie_goal INTEGER," +
				"gross_calories INTEGER, gross_calorie_goal INTEGER, active_time INTEGER, active_time_goal INTEGER, elevation_gained INTEGER, elevation_gained_goal INTEGER)";
        // Column positions read back as indices: 1 start_year, 2 start_day, 3 start_time, 4
        // finish_year, 5 finish_day, 6 finish_time, 7 steps, 8 distance, 9 net_calories, 10
        // gross_calories, 11 heartbeats, 12 activity, 13 automatic, 14 elevation_gained.
        String CREATE_TRIPS_TABLE = "CREATE TABLE trips_table (_id INTEGER PRIMARY KEY, start_year INTEGER,start_day INTEGER, start_time INTEGER, finish_year INTEGER," +
        		" finish_day INTEGER, finish_time INTEGER, steps INTEGER, distance INTEGER, net_calories INTEGER, gross_calories INTEGER, heartbeats INTEGER, activity INTEGER," +
        		"automatic BOOLEAN, elevation_gained INTEGER)";
        // Runs only when the file is first created; track_table and the per-day tables are made
        // later by createTrackTableIfNotExists and createDayIfNotExists, not here.
        db.execSQL(CREATE_DAYS_TABLE);
        db.execSQL(CREATE_TRIPS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "DatabaseHelper onUpgrade started");
		// The checks are independent ifs, not else-ifs, so every step above the stored version
		// runs in order: a database at version 50 runs all five, one at 53 runs only the last two.
		if (oldVersion < 51) {
			addNewColums_51(db);
		}
		if (oldVersion < 52) {
			addElevationGainedColumn(db);
		}
		if (oldVersion < 53) {
			addElevationGainedGoalColumn(db);
		}
		if (oldVersion < 54) {
			addNewColumElevationGained(db);
		}
		if (oldVersion < 55) {
			addElevationGainedColumnToActivityTable(db);
		}
	}
	
	/**
	 * Adds the confidence columns to track_table. Each ALTER throws if track_table is missing or
	 * already has the column; the exception is printed and the statements after the failing one
	 * are skipped, so the upgrade carries on with the next step.
	 */
	public synchronized void addNewColums_51 (SQLiteDatabase db) {
		Log.d(TAG, "Updating to version 51");
		String sql0 = "ALTER TABLE track_table ADD COLUMN in_vehicle_conf INTEGER";
		String sql1 = "ALTER TABLE track_table ADD COLUMN on_bicycle_conf INTEGER";
		String sql2 = "ALTER TABLE track_table ADD COLUMN on_foot_conf INTEGER";
		String sql3 = "ALTER TABLE track_table ADD COLUMN still_conf INTEGER";
		String sql4 = "ALTER TABLE track_table ADD COLUMN unknown_conf INTEGER";
		String sql5 = "ALTER TABLE track_table ADD COLUMN tilting_conf INTEGER";
		String sql7 = "ALTER TABLE track_table ADD COLUMN walking_conf INTEGER";
		String sql8 = "ALTER TABLE track_table ADD COLUMN running_conf INTEGER";
		try {
			db.execSQL(sql0);
			db.execSQL(sql1);
			db.execSQL(sql2);
			db.execSQL(sql3);
			db.execSQL(sql4);
			db.execSQL(sql5);
			db.execSQL(sql7);
			db.execSQL(sql8);
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds elevation_gained to days_table; a failure, such as the column already existing, is
	 * printed and the upgrade continues.
	 */
	public synchronized void addElevationGainedColumn (SQLiteDatabase db) {
		Log.d(TAG, "Updating to version 52");
		String sql = "ALTER TABLE days_table ADD COLUMN elevation_gained INTEGER";
		try {
			db.execSQL(sql);
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds elevation_gained_goal to days_table, with the same print-and-continue handling as the
	 * other upgrade steps.
	 */
	public synchronized void addElevationGainedGoalColumn (SQLiteDatabase db) {
		Log.d(TAG, "Updating to version 53");
		String sql = "ALTER TABLE days_table ADD COLUMN elevation_gained_goal INTEGER";
		try {
			db.execSQL(sql);
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds elevation_gained to track_table; if that table does not exist yet the ALTER fails and
	 * is printed, and createTrackTableIfNotExists later creates it with the column already
	 * present.
	 */
	public synchronized void addNewColumElevationGained (SQLiteDatabase db) {
		Log.d(TAG, "Updating to version 54");
		String sql = "ALTER TABLE track_table ADD COLUMN elevation_gained INTEGER";
		try {
			db.execSQL(sql);
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Adds elevation_gained to trips_table as its last column, matching index 14 used by the
	 * activity readers.
	 */
	public synchronized void addElevationGainedColumnToActivityTable (SQLiteDatabase db) {
		Log.d(TAG, "Updating to version 55");
		String sql = "ALTER TABLE trips_table ADD COLUMN elevation_gained INTEGER";
		try {
			db.execSQL(sql);
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}		
	
	public void logDatabaseInfo() {
		final File databaseFile = new File(mDb.getPath());
        databaseFile.length();

        // Walks through the table entries of sqlite_master
        Cursor cursor = mDb.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
        if (cursor != null && cursor.moveToFirst()) {
        	while (cursor.moveToNext()) {
        	}
        }
        if (cursor != null)
        	cursor.close();
	}

	/**
	 * Inserts a row for the day only when none exists yet; an existing row is left exactly as it
	 * is, so a second call with new numbers changes nothing. Goals, active time and elevation are
	 * not set here and stay NULL until later updates.
	 */
	public synchronized void createDailyCount(int year, int yearDay, int dailySteps, int dailyDistance, int dailyCalories, int dailyGrossCalories) {
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("day", yearDay);
		values.put("steps", dailySteps);
		values.put("distance", dailyDistance);
		values.put("net_calories", dailyCalories);
		values.put("gross_calories", dailyGrossCalories);
		Cursor cursor = null;
		try {
	        cursor = mDb.query("days_table", new String[] {
	                        "steps"},
	                        "year = ? and day = ?",
	                        new String[] {String.valueOf(year),
	                        String.valueOf(yearDay)}, null,
	                        null, null, null);
	        // A null cursor is treated like an empty result and also leads to an insert.
	        if (cursor != null) {
	        	if (!cursor.moveToFirst()) {
	        		mDb.insert("days_table", null, values);
	        	}
	        } else {
	        	mDb.insert("days_table", null, values);
	        }
		} catch (SQLiteException e) {
			Log.e(TAG, "createDailyCount: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "createDailyCount: " + e);
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}		
	
	// Returns 1 if a row exists for the day, 0 if not, -1 on error
	public synchronized int existsDailyCount(int year, int yearDay) {
		int result = 0;
		Cursor cursor = null;
		try {
	        cursor = mDb.query("days_table", new String[] {
	                        "steps"},
	                        "year = ? and day = ?",
	                        new String[] {String.valueOf(year),
	                        String.valueOf(yearDay)}, null,
	                        null, null, null);
	        // A null cursor leaves the result at 0, the same as a missing row.
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		result = 1;
	        	}
	        	// Closed here on the normal path; the finally block closes it only if an exception
	        	// skipped this step.
	        	if (!cursor.isClosed()) {
	        		cursor.close();
	        	}
	        }
		} catch (SQLiteException e) {
			Log.e(TAG, "existsDailyCount: " + e);
			result = -1;
		} catch (RuntimeException e) {
			Log.e(TAG, "existsDailyCount: " + e);
			result = -1;
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * With keepStoredIfHigher set, steps, distance and net calories never drop below what
	 * is stored for the day: stored 5200 steps and an incoming 4800 writes 5200. Gross calories,
	 * active time and elevation are written as given. Only an existing row is updated; nothing is
	 * inserted when the day is absent.
	 */
	public synchronized void updateDailyCount(int year, int yearDay, int dailySteps, int dailyDistance, int dailyCalories
			, int dailyGrossCalories, int dailyActiveTime, int dailyElevationGained, boolean keepStoredIfHigher) {
		if (keepStoredIfHigher) {
			// Each getDay call runs its own query, so the day is read three times; when no row
			// exists the values come from the freshly built Day in getDay.
			int prevDaySteps = getDay(year, yearDay).steps;
			int prevDayDistance = getDay(year, yearDay).distance;
			int prevDayCalories = (int)getDay(year, yearDay).net_calories;
			if (dailySteps < prevDaySteps) {
				dailySteps = prevDaySteps;
			}
			if (dailyDistance < prevDayDistance) {
				dailyDistance = prevDayDistance;
			}
			if (dailyCalories < prevDayCalories) {
				dailyCalories = prevDayCalories;
			}
		}
		// year and day are written back with the same values used in the WHERE clause, so they
		// never change.
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("day", yearDay);
		values.put("steps", dailySteps);
		values.put("distance", dailyDistance);
		values.put("net_calories", dailyCalories);
		values.put("gross_calories", dailyGrossCalories);
		values.put("active_time", dailyActiveTime);
		values.put("elevation_gained", dailyElevationGained);
		try {
			// Updates every row matching the year and day, so duplicated rows for a day all
			// receive the same values.
			mDb.update("days_table", values, "year = ? and day = ?",
		            new String[] {String.valueOf(year), String.valueOf(yearDay)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateDailyCount: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "updateDailyCount: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "updateDailyCount: " + e);
		}
	}
	
	/**
	 * Reads the first row matching the year and day into a Day built with that year and day; when
	 * no row matches only those two fields are set here. Without ORDER BY, when duplicates exist
	 * the row read is whichever SQLite returns first. On an exception it returns a Day from the
	 * no-argument constructor instead.
	 */
	public synchronized Day getDay(int year, int yearDay) {
		Day theDay;
		String query;
		try {
			query = "SELECT * from days_table WHERE year == ? AND day == ?";
			Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(year), String.valueOf(yearDay)});
			theDay = new Day(year, yearDay);
			theDay.year = year;
			theDay.yearDay = yearDay;
			if (cursor.moveToFirst()) {
				theDay.steps = cursor.getInt(3);
				theDay.step_goal = cursor.getInt(4);
				theDay.distance = cursor.getInt(5);
				theDay.distance_goal = cursor.getInt(6);
				theDay.net_calories = cursor.getInt(7);
				theDay.net_calorie_goal = cursor.getInt(8);
				theDay.gross_calories = cursor.getInt(9);
				theDay.gross_calorie_goal = cursor.getInt(10);
				theDay.active_time = cursor.getInt(11);
				theDay.active_time_goal = cursor.getInt(12);
				theDay.elevationGained = cursor.getInt(13);
				theDay.elevationGainedGoal = cursor.getInt(14);
			}
			cursor.close();
		} catch (IllegalStateException e) {
			Log.e(TAG, "getDay: " + e);
			theDay = new Day();
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getDay: " + e);
			theDay = new Day();
		} catch (RuntimeException e) {
			Log.e(TAG, "getDay: " + e);
			theDay = new Day();
		}
		return theDay;
	}
	
	/**
	 * Writes the step goal into an existing row only; if the day has no row yet nothing is stored,
	 * so createDailyCount must run first. The same holds for the distance and calorie goal setters
	 * below.
	 */
	public synchronized void updateStepGoal(int year, int yearDay, int target) {
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("day", yearDay);
		values.put("step_goal", target);
		try {
			mDb.update("days_table", values, "year = ? and day = ?",
		            new String[] {String.valueOf(year), String.valueOf(yearDay)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateStepGoal: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "updateStepGoal: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "updateStepGoal: " + e);
		}
	}
	
	/**
	 * Updates distance_goal on every row for the day; a missing day is left without a goal.
	 */
	public synchronized void updateDistanceGoal(int year, int yearDay, int target) {
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("day", yearDay);
		values.put("distance_goal", target);
		try {
			mDb.update("days_table", values, "year = ? and day = ?",
		            new String[] {String.valueOf(year), String.valueOf(yearDay)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateDistanceGoal: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "updateDistanceGoal: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "updateDistanceGoal: " + e);
		}
	}
	
	/**
	 * Updates net_calorie_goal, the column that getAllTimeTotals compares with net_calories.
	 */
	public synchronized void updateCalorieGoal(int year, int yearDay, int target) {
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("day", yearDay);
		values.put("net_calorie_goal", target);
		try {
			mDb.update("days_table", values, "year = ? and day = ?",
		            new String[] {String.valueOf(year), String.valueOf(yearDay)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateCalorieGoal: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "updateCalorieGoal: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "updateCalorieGoal: " + e);
		}
	}
	
	/**
	 * Returns up to 30 Days, newest first, for days on or before the given year and day. Because
	 * rows are sorted by steps descending within a day, the first row seen for each day is its
	 * highest-step row and later copies of that day are skipped. Returns an empty list on empty
	 * table, null cursor or error.
	 */
	public synchronized ArrayList<Day> getLatestDays(int thisYear, int thisDay) {
		String query;
		ArrayList<Day> result = new ArrayList<Day>(0);
		try {
			query = "SELECT * from days_table order by year DESC, day DESC, steps DESC";
			Cursor cursor = mDb.rawQuery(query, null);
			if (cursor == null) {
				return (new ArrayList<Day>(0));
			}
			if (cursor.moveToFirst()) {
				// Starting at year 0 and day 0 makes the first qualifying row always count as a
				// new day.
				int prevYear = 0, prevDay = 0, prevSteps = 0;
				int count = 0;
				// Newest days first, at most 30 entries
				for (int i = 0; i <= cursor.getCount() - 1; i++) {
					// A row is taken when it starts a new day that is not after thisYear/thisDay,
					// or when it repeats the last day with more steps. Example with thisYear 2015
					// and thisDay 40: (2015, 41) is skipped, (2015, 40) is taken, and (2014, 300)
					// is taken because its year is earlier. Skipped rows do not update prevYear,
					// prevDay or prevSteps.
					if ((cursor.getInt(1) != prevYear || cursor.getInt(2) != prevDay)
							&& ((cursor.getInt(1) <= thisYear && cursor.getInt(2) <= thisDay)
									|| cursor.getInt(1) < thisYear)  || (cursor.getInt(1) == prevYear
									&& cursor.getInt(2) == prevDay && cursor.getInt(3) > prevSteps)) {
						int year = cursor.getInt(1);
						int day = cursor.getInt(2);
						int steps = cursor.getInt(3);
						int step_goal = cursor.getInt(4);
						int distance = cursor.getInt(5);
						int distance_goal = cursor.getInt(6);
						int net_calories = cursor.getInt(7);
						int net_calorie_goal = cursor.getInt(8);
						int gross_calories = cursor.getInt(9);
						int gross_calorie_goal = cursor.getInt(10);
						int active_time = cursor.getInt(11);
						int active_time_goal = cursor.getInt(12);
						int elevation_gained = cursor.getInt(13);
						int elevation_gained_goal = cursor.getInt(14);
						Day theDay = new Day();
						theDay.year = year;
						theDay.yearDay = day;
						theDay.steps = steps;
						theDay.step_goal = step_goal;
						theDay.distance = distance;
						theDay.distance_goal = distance_goal;
						theDay.net_calories = net_calories;
						theDay.net_calorie_goal = net_calorie_goal;
						theDay.gross_calories = gross_calories;
						theDay.gross_calorie_goal = gross_calorie_goal;
						theDay.active_time = active_time;
						theDay.active_time_goal = active_time_goal;
						theDay.elevationGained = elevation_gained;
						theDay.elevationGainedGoal = elevation_gained_goal;
						result.add(theDay);
						prevYear = cursor.getInt(1);
						prevDay = cursor.getInt(2);
						prevSteps = cursor.getInt(3);
						count++;
					}
					// Ends at the last row or once 30 Days have been collected, whichever comes
					// first.
					if (!cursor.moveToNext() || count == 30) {
						break;
					}
				}
			} else {
				cursor.close();
				return (new ArrayList<Day>(0));
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getLatestDays: " + e);
			return (new ArrayList<Day>(0));
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getLatestDays: " + e);
			return (new ArrayList<Day>(0));
		} catch (RuntimeException e) {
			Log.e(TAG, "getLatestDays: " + e);
			return (new ArrayList<Day>(0));
		}
		return result;
	}
	
	/**
	 * Returns ten totals over all distinct days: [0] days, [1] steps, [2] step goals met, [3]
	 * gold, [4] silver, [5] bronze medal days, [6] distance, [7] distance goals met, [8] net
	 * calories, [9] calorie goals met. An empty table or any error yields ten zeros.
	 */
	public synchronized int[] getAllTimeTotals() {
		String query;
		int[] result = new int[10];
		try {
			// Sorted only by year and day, so among duplicate rows for a day the one counted is
			// whichever comes first in that order.
			query = "SELECT year, day, steps, step_goal, distance, distance_goal, net_calories, net_calorie_goal from days_table order by year DESC, day DESC";
			Cursor cursor = mDb.rawQuery(query, null);
			if (cursor == null) {
				return (new int[10]);
			}
			if (cursor.moveToFirst()) {
				int days = 1;
				int runningStepsTotal = cursor.getInt(2);
				int runningDistanceTotal = cursor.getInt(4);
				int runningCalorieTotal = cursor.getInt(6);
				int stepGoalAchievements = 0;
				int distanceGoalAchievements = 0;
				int calorieGoalAchievements = 0;
				// A goal counts as met only when it is nonzero and reached: 10000 steps against a
				// goal of 10000 counts, 8000 steps against a goal of 0 does not.
				if (cursor.getInt(2) >= cursor.getInt(3) && cursor.getInt(3) != 0) {
					stepGoalAchievements = 1;
				}
				if (cursor.getInt(4) >= cursor.getInt(5) && cursor.getInt(5) != 0) {
					distanceGoalAchievements  = 1;
				}
				if (cursor.getInt(6) >= cursor.getInt(7) && cursor.getInt(7) != 0) {
					calorieGoalAchievements  = 1;
				}
				// The first row is counted above: its copies are skipped, and its medal is counted here.
				int prevYear = cursor.getInt(0), prevDay = cursor.getInt(1);
				int goldMedals = 0, silverMedals = 0, bronzeMedals = 0;				
				// Limits are tested from gold downward, so each day earns at most one medal, the
				// highest whose limit its steps reach.
				if (cursor.getInt(2) >= SlideChartView.GOLD_MEDAL_LIMIT) {
					goldMedals = 1;
				} else if (cursor.getInt(2) >= SlideChartView.SILVER_MEDAL_LIMIT) {
					silverMedals = 1;
				} else if (cursor.getInt(2) >= SlideChartView.BRONZE_MEDAL_LIMIT) {
					bronzeMedals = 1;
				}
				while(cursor.moveToNext()) {
					// A repeat of the previous day's year and day is skipped entirely, so every
					// day adds to the totals once.
					if (cursor.getInt(0) == prevYear && cursor.getInt(1) == prevDay) {
						continue;
					}
					days += 1;
					runningStepsTotal += cursor.getInt(2);
					runningDistanceTotal += cursor.getInt(4);
					runningCalorieTotal += cursor.getInt(6);
					if (cursor.getInt(2) >= cursor.getInt(3) && cursor.getInt(3) != 0) {
						stepGoalAchievements += 1;
					}
					if (cursor.getInt(4) >= cursor.getInt(5) && cursor.getInt(5) != 0) {
						distanceGoalAchievements  += 1;
					}
					if (cursor.getInt(6) >= cursor.getInt(7) && cursor.getInt(7) != 0) {
						calorieGoalAchievements  += 1;
					}
					if (cursor.getInt(2) >= SlideChartView.GOLD_MEDAL_LIMIT) {
						goldMedals  += 1;
					} else if (cursor.getInt(2) >= SlideChartView.SILVER_MEDAL_LIMIT) {
						silverMedals  += 1;
					} else if (cursor.getInt(2) >= SlideChartView.BRONZE_MEDAL_LIMIT) {
						bronzeMedals  += 1;
					}
					prevYear = cursor.getInt(0);
					prevDay = cursor.getInt(1);
				}
			result = new int[]{days, runningStepsTotal, stepGoalAchievements, goldMedals, silverMedals, bronzeMedals, runningDistanceTotal
					, distanceGoalAchievements, runningCalorieTotal, calorieGoalAchievements};
			} else {
				return (new int[10]);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getAllTimeCount: " + e);
			return (new int[10]);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getAllTimeCount: " + e);
			return (new int[10]);
		} catch (RuntimeException e) {
			Log.e(TAG, "getAllTimeCount: " + e);
			return (new int[10]);
		}
		return result;
	}
	
	/**
	 * Returns four rows of nDays values for days firstDay to firstDay + nDays - 1 of one year: [0]
	 * steps, [1] distance, [2] net calories, [3] gross calories. A day maps to index day -
	 * firstDay, so with firstDay 32 and nDays 28 day 35 lands in slot 3. Days without data stay 0;
	 * any exception gives an all-zero array.
	 */
	public synchronized int[][] getMonth(int year, int firstDay, int nDays) {
		try {
			// The ORDER BY is appended to the selection text and orderBy is null, so it ends up
			// after the WHERE clause; steps DESC puts each day's highest-step row first.
			Cursor cursor = mDb.query("days_table", new String[] {
	                "day","steps","distance","net_calories","gross_calories"},
	                "year = ? and (day >= ? and day <= ?) order by day ASC, steps DESC",
	                new String[] {String.valueOf(year), String.valueOf(firstDay), String.valueOf(firstDay + nDays - 1)}, null,
	                null, null, null);
			int[][] res = new int[4][nDays];
			if (cursor == null) {
				for (int i = 0; i <= nDays - 1; i++) {
					res[0][i] = 0;
					res[1][i] = 0;
					res[2][i] = 0;
					res[3][i] = 0;
				}
				return res;
			} else if (!cursor.moveToFirst()) {
				for (int i = 0; i <= nDays - 1; i++) {
					res[0][i] = 0;
					res[1][i] = 0;
					res[2][i] = 0;
					res[3][i] = 0;
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return res;
			} else {
				// The first row is written unconditionally; later rows are written only when the
				// day changes, so each day keeps its highest-step row.
				res[0][cursor.getInt(0) - firstDay] = cursor.getInt(1);
				res[1][cursor.getInt(0) - firstDay] = cursor.getInt(2);
				res[2][cursor.getInt(0) - firstDay] = cursor.getInt(3);
				res[3][cursor.getInt(0) - firstDay] = cursor.getInt(4);
				int prevDay = cursor.getInt(0);
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) != prevDay) {
						res[0][cursor.getInt(0) - firstDay] = cursor.getInt(1);
						res[1][cursor.getInt(0) - firstDay] = cursor.getInt(2);
						res[2][cursor.getInt(0) - firstDay] = cursor.getInt(3);
						res[3][cursor.getInt(0) - firstDay] = cursor.getInt(4);
						prevDay = cursor.getInt(0);
					}
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return res;
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e);
			return (new int[4][nDays]);
		}
	}

	/**
	 * Same layout as getMonth but for a whole year, indexed directly by day number in 366 slots,
	 * so stored days must fall in 0 to 365. A day outside that throws
	 * ArrayIndexOutOfBoundsException, which is caught and returns an all-zero array.
	 */
	public synchronized int[][] getYear(int year) {
		try {
			int[][] resultArray = new int[4][366];
			Cursor cursor = mDb.query("days_table", new String[] {
                            "day","steps","distance","net_calories","gross_calories"},
                            "year = ? order by day ASC, steps DESC", new String[] {String.valueOf(year)}, null,
                            null, null, null);
            if (cursor != null) {
            	if (!cursor.moveToFirst()) {
                	if (!cursor.isClosed()) {
                		cursor.close();
                	}
                	return resultArray;
                } else {
                	// Rows arrive sorted by day and then by steps descending, so writing only on a
                	// change of day keeps each day's highest-step row.
                	resultArray[0][cursor.getInt(0)] = cursor.getInt(1);
                	resultArray[1][cursor.getInt(0)] = cursor.getInt(2);
                	resultArray[2][cursor.getInt(0)] = cursor.getInt(3);
                	resultArray[3][cursor.getInt(0)] = cursor.getInt(4);
                	int prevDay = cursor.getInt(0);
                	while (cursor.moveToNext()) {
                		if (cursor.getInt(0) != prevDay) {
                			resultArray[0][cursor.getInt(0)] = cursor.getInt(1);
                			resultArray[1][cursor.getInt(0)] = cursor.getInt(2);
                			resultArray[2][cursor.getInt(0)] = cursor.getInt(3);
                			resultArray[3][cursor.getInt(0)] = cursor.getInt(4);
                			prevDay = cursor.getInt(0);
                		}
                	}
                	if (!cursor.isClosed()) {
                		cursor.close();
                	}
                	return resultArray;
                }
            } else {
            	return resultArray;
            }
		} catch (IllegalStateException e) {
			Log.e(TAG, "Get year: " + e);
			return (new int[4][366]);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "Get year: " + e);
			return (new int[4][366]);
		} catch (RuntimeException e) {
			Log.e(TAG, "Get year: " + e);
			return (new int[4][366]);
		}
	}
	
	/**
	 * Fetches seven specific days given as parallel arrays, which must each hold at least seven
	 * entries. Returns [0] steps, [1] distance, [2] net calories, [3] gross calories, one column
	 * per position in the arrays; positions without data stay 0, and any exception returns zeros.
	 */
	public synchronized int[][] get7(int[] years, int[] days) {
		try {
			int[][] resultArray = new int[4][7];
			Cursor cursor = mDb.query("days_table", new String[] {
                            "day","steps","distance","net_calories","gross_calories"},
                            "(year = ? and day = ?) or (year = ? and day = ?) or (year = ? and day = ?) or (year = ? and day = ?)"
                            + "or (year = ? and day = ?) or (year = ? and day = ?) or (year = ? and day = ?) order by year ASC, day ASC, steps DESC", 
                            new String[] {String.valueOf(years[0]), String.valueOf(days[0]), String.valueOf(years[1]), 
                            String.valueOf(days[1]), String.valueOf(years[2]), String.valueOf(days[2])
                            ,String.valueOf(years[3]), String.valueOf(days[3]), String.valueOf(years[4])
                            ,String.valueOf(days[4]), String.valueOf(years[5]), String.valueOf(days[5])
                            ,String.valueOf(years[6]), String.valueOf(days[6])}, null,
                            null, null, null);
            if (cursor != null) {
            	if (!cursor.moveToFirst()) {
                	if (!cursor.isClosed()) {
                		cursor.close();
                	}
                	return resultArray;
                } else {
                	int i = 0;
                	// The slot is picked by matching the row's day number alone against days[] in
                	// order, first match winning; with days {360, 361, 362, 363, 364, 0, 1} a row
                	// for day 0 goes to slot 5.
                	if (cursor.getInt(0) == days[0]){
                		i = 0;
                	} else if (cursor.getInt(0) == days[1]) {
                		i = 1;
                	} else if (cursor.getInt(0) == days[2]) {
                		i = 2;
                	} else if (cursor.getInt(0) == days[3]) {
                		i = 3;
                	} else if (cursor.getInt(0) == days[4]) {
                		i = 4;
                	} else if (cursor.getInt(0) == days[5]) {
                		i = 5;
                	} else if (cursor.getInt(0) == days[6]) {
                		i = 6;
                	}
                	resultArray[0][i] = cursor.getInt(1);
                	resultArray[1][i] = cursor.getInt(2);
                	resultArray[2][i] = cursor.getInt(3);
                	resultArray[3][i] = cursor.getInt(4);
                	int prevDay = cursor.getInt(0);
                	// Later rows for the same day number are lower-step duplicates, so only a
                	// change of day writes a new slot.
                	while (cursor.moveToNext()) {
                		if (cursor.getInt(0) != prevDay) {
                			if (cursor.getInt(0) == days[0]){
                        		i = 0;
                        	} else if (cursor.getInt(0) == days[1]) {
                        		i = 1;
                        	} else if (cursor.getInt(0) == days[2]) {
                        		i = 2;
                        	} else if (cursor.getInt(0) == days[3]) {
                        		i = 3;
                        	} else if (cursor.getInt(0) == days[4]) {
                        		i = 4;
                        	} else if (cursor.getInt(0) == days[5]) {
                        		i = 5;
                        	} else if (cursor.getInt(0) == days[6]) {
                        		i = 6;
                        	}
                			resultArray[0][i] = cursor.getInt(1);
                			resultArray[1][i] = cursor.getInt(2);
                			resultArray[2][i] = cursor.getInt(3);
                			resultArray[3][i] = cursor.getInt(4);
                			prevDay = cursor.getInt(0);
                		}
                	}
                	if (!cursor.isClosed()) {
                		cursor.close();
                	}
                	return resultArray;
                }
            } else {
            	return resultArray;
            }
		} catch (IllegalStateException e) {
			Log.e(TAG, "Get week: " + e);
			return (new int[4][7]);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "Get week: " + e);
			return (new int[4][7]);
		} catch (RuntimeException e) {
			Log.e(TAG, "Get week: " + e);
			return (new int[4][7]);
		}
	}
	
	/**
	 * Inserts each Day as a new row without checking for an existing one, so importing over
	 * existing data adds duplicates that the deduplicating readers then pass over. Processing
	 * stops at the first exception and returns false, while rows already inserted stay.
	 */
	public synchronized boolean storeDays(ArrayList<Day> arr) {
		int upperBound = arr.size() - 1;
		for (int i = 0; i <= upperBound; i++){
			ContentValues values = new ContentValues();
			values.put("year", arr.get(i).year);
			values.put("day", arr.get(i).yearDay);
			values.put("steps", arr.get(i).steps);
			values.put("step_goal", arr.get(i).step_goal);
			values.put("distance", arr.get(i).distance);
			values.put("distance_goal", arr.get(i).distance_goal);
			values.put("net_calories", Float.valueOf(arr.get(i).net_calories));
			values.put("net_calorie_goal", arr.get(i).net_calorie_goal);
			values.put("gross_calories", Float.valueOf(arr.get(i).gross_calories));
			values.put("gross_calorie_goal", arr.get(i).gross_calorie_goal);
			values.put("active_time", arr.get(i).active_time);
			values.put("active_time_goal", arr.get(i).active_time_goal);
			values.put("elevation_gained", Float.valueOf(arr.get(i).elevationGained));
			values.put("elevation_gained_goal", Float.valueOf(arr.get(i).elevationGainedGoal));
			try {
				// SQLiteDatabase.insert reports most SQL errors by returning -1 rather than
				// throwing, so only errors thrown past it reach the catch blocks below.
				mDb.insert("days_table", null, values);
			} catch (IllegalStateException e) { 
				Log.e(TAG, "storeDays: " + e);
				return false;
			} catch (SQLiteMisuseException e) {
				Log.e(TAG, "storeDays: " + e);
				return false;
			} catch (RuntimeException e) {
				Log.e(TAG, "storeDays: " + e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns every days_table row, duplicates included, newest day first and highest steps first
	 * within a day. An empty table gives an empty list because the loop runs getCount() times.
	 */
	public synchronized ArrayList<Day> getAllDayEntries() {
		String query;
		ArrayList<Day> result = new ArrayList<Day>(0);
		try {
			query = "SELECT * from days_table order by year DESC, day DESC, steps DESC";
			Cursor cursor = mDb.rawQuery(query, new String[]{});
			if (cursor == null) {
				return (new ArrayList<Day>(0));
			} else {
				cursor.moveToFirst();
				for (int i = 0; i <= cursor.getCount() - 1; i++ ) {
					int year = cursor.getInt(1);
					int day = cursor.getInt(2);
					int steps = cursor.getInt(3);
					int step_goal = cursor.getInt(4);
					int distance = cursor.getInt(5);
					int distance_goal = cursor.getInt(6);
					int net_calories = cursor.getInt(7);
					int net_calorie_goal = cursor.getInt(8);
					int gross_calories = cursor.getInt(9);
					int gross_calorie_goal = cursor.getInt(10);
					int active_time = cursor.getInt(11);
					int active_time_goal = cursor.getInt(12);
					int elevation_gained = cursor.getInt(13);
					int elevation_gained_goal = cursor.getInt(14);
					Day theDay = new Day();
					theDay.year = year;
					theDay.yearDay = day;
					theDay.steps = steps;
					theDay.step_goal = step_goal;
					theDay.distance = distance;
					theDay.distance_goal = distance_goal;
					theDay.net_calories = net_calories;
					theDay.net_calorie_goal = net_calorie_goal;
					theDay.gross_calories = gross_calories;
					theDay.gross_calorie_goal = gross_calorie_goal;
					theDay.active_time = active_time;
					theDay.active_time_goal = active_time_goal;
					theDay.elevationGained = elevation_gained;
					theDay.elevationGainedGoal = elevation_gained_goal;
					result.add(theDay);
					cursor.moveToNext();
				}
				if (!cursor.isClosed()) {
        			cursor.close();
        		}
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getAllDayEntries: " + e);
			return (new ArrayList<Day>(0));
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getAllDayEntries: " + e);
			return (new ArrayList<Day>(0));
		} catch (RuntimeException e) {
			Log.e(TAG, "getAllDayEntries: " + e);
			return (new ArrayList<Day>(0));
		}
		return result;
	}
	
	/**
	 * Returns one Day per year and day in the chosen order, built from the first row for that day,
	 * which is the highest-step row because of steps DESC. order must be ORDER_ASCENDING or
	 * ORDER_DESCENDING.
	 */
	public synchronized ArrayList<Day> getAllDays(int order) {
		String query = "";
		ArrayList<Day> result = new ArrayList<Day>(0);
		try {
			if (order == ORDER_ASCENDING) {
				query = "SELECT * from days_table order by year ASC, day ASC, steps DESC";
			} else if (order == ORDER_DESCENDING) {
				query = "SELECT * from days_table order by year DESC, day DESC, steps DESC";
			}
			Cursor cursor = mDb.rawQuery(query, new String[]{});
			if (cursor == null) {
				return (new ArrayList<Day>(0));
			} else {
				if (cursor.moveToFirst()) {
				    Day firstDay = new Day(cursor.getInt(1), cursor.getInt(2));
				    firstDay.steps = cursor.getInt(3);
				    firstDay.step_goal = cursor.getInt(4);
				    firstDay.distance = cursor.getInt(5);
				    firstDay.distance_goal = cursor.getInt(6);
				    firstDay.net_calories = cursor.getInt(7);
				    firstDay.net_calorie_goal = cursor.getInt(8);
				    firstDay.gross_calories = cursor.getInt(9);
				    firstDay.gross_calorie_goal = cursor.getInt(10);
				    firstDay.active_time = cursor.getInt(11);
				    firstDay.active_time_goal = cursor.getInt(12);
				    firstDay.elevationGained = cursor.getInt(13);
				    firstDay.elevationGainedGoal = cursor.getInt(14);
				    result.add(firstDay);
				    int prevYear = cursor.getInt(1), prevDay = cursor.getInt(2);				    
					while (cursor.moveToNext()) {
						// Compared only with the last kept day, which is enough because the sort
						// places all rows of one day next to each other.
						if (cursor.getInt(1) == prevYear && cursor.getInt(2) == prevDay) {
							continue;
						}
						Day theDay = new Day(cursor.getInt(1), cursor.getInt(2));
						theDay.steps = cursor.getInt(3);
						theDay.step_goal = cursor.getInt(4);
						theDay.distance = cursor.getInt(5);
						theDay.distance_goal = cursor.getInt(6);
						theDay.net_calories = cursor.getInt(7);
						theDay.net_calorie_goal = cursor.getInt(8);
						theDay.gross_calories = cursor.getInt(9);
						theDay.gross_calorie_goal = cursor.getInt(10);
						theDay.active_time = cursor.getInt(11);
						theDay.active_time_goal = cursor.getInt(12);
						theDay.elevationGained = cursor.getInt(13);
						theDay.elevationGainedGoal = cursor.getInt(14);
						prevYear = cursor.getInt(1);
						prevDay = cursor.getInt(2);
						result.add(theDay);
					}
				}
				if (!cursor.isClosed()) {
        			cursor.close();
        		}
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getTimeLineDays: " + e);
			return (new ArrayList<Day>(0));
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getTimeLineDays: " + e);
			return (new ArrayList<Day>(0));
		} catch (RuntimeException e) {
			Log.e(TAG, "getTimeLineDays: " + e);
			return (new ArrayList<Day>(0));
		}
		return result;
	}
	
	/**
	 * Opens a trip with only its start stamp; finish fields and counts are zero and heartbeats is
	 * left unset. Its finish_year of 0 keeps it out of getLatestActivities and getAllActivities,
	 * which require finish_year of at least 2000. Returns true unless the insert throws.
	 */
	public synchronized boolean createTrip(int start_year, int start_day, int start_time, boolean automatic) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("start_year", start_year);
		values.put("start_day", start_day);
		values.put("start_time", start_time);
		values.put("finish_year", 0);
		values.put("finish_day", 0);
		values.put("finish_time", 0);
		values.put("steps", 0);
		values.put("activity", 0);
		values.put("distance", 0);
		values.put("net_calories", 0);
		values.put("gross_calories", 0);
		values.put("elevation_gained", 0);
		values.put("automatic", automatic);
		try {
			mDb.insert("trips_table", null, values);
			result = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "createTrip: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "createTrip: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "createTrip: " + e);
		}
		return result;
	}
	
	/**
	 * Stores a finished trip unless a row with the same finish year, day and time already exists,
	 * in which case it returns false. heartbeats is not written by this overload.
	 */
	public synchronized boolean createTrip(int start_year, int start_day, int start_time, int finish_year, int finish_day, int finish_time, int steps
			, int activity, int distance, int net_calories, int gross_calories, int elevation_gained, boolean automatic) {
		boolean result = false;
		Log.d(TAG, "Storing a row in the activity table");
		ContentValues values = new ContentValues();
		values.put("start_year", start_year);
		values.put("start_day", start_day);
		values.put("start_time", start_time);
		values.put("finish_year", finish_year);
		values.put("finish_day", finish_day);
		values.put("finish_time", finish_time);
		values.put("steps", steps);
		values.put("activity", activity);
		values.put("distance", distance);
		values.put("net_calories", net_calories);
		values.put("gross_calories", gross_calories);
		values.put("elevation_gained", elevation_gained);
		values.put("automatic", automatic);
		try {
			// existsTrip returns false when its own query fails, so an error there lets the insert
			// go ahead.
			if (!existsTrip(finish_year, finish_day, finish_time)) {
				mDb.insert("trips_table", null, values);
				result = true;
			}
		} catch (IllegalStateException e) { 
			e.printStackTrace();
		} catch (SQLiteMisuseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes every trip whose start stamp and step count all match. Returns true whenever no
	 * exception is thrown, including when no row matched.
	 */
	public synchronized boolean deleteTrip(int start_year, int start_day, int start_time, int steps) {
		boolean result = true;
		try {
			mDb.delete("trips_table", "start_year = ? and start_day = ? and start_time = ? and steps = ?",
		            new String[] {String.valueOf(start_year), String.valueOf(start_day),
				String.valueOf(start_time), String.valueOf(steps)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "createTrip: " + e);
			result = false;
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "createTrip: " + e);
			result = false;
		} catch (RuntimeException e) {
			Log.e(TAG, "createTrip: " + e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Resets counts on the trips matching both the start and finish stamps and clears automatic.
	 * With steps and activity both 0 the row no longer passes the filters of getLatestActivities
	 * or getAllActivities.
	 */
	public synchronized void zeroOutTrip(int start_year, int start_day, int start_time, int finish_year, int finish_day, int finish_time) {
		ContentValues values = new ContentValues();
		values.put("start_year", start_year);
		values.put("start_day", start_day);
		values.put("start_time", start_time);
		values.put("finish_year", finish_year);
		values.put("finish_day", finish_day);
		values.put("finish_time", finish_time);
		values.put("steps", 0);
		values.put("activity", 0);
		values.put("distance", 0);
		values.put("net_calories", 0);
		values.put("gross_calories", 0);
		values.put("elevation_gained", 0);
		values.put("automatic", false);
		try {
			mDb.update("trips_table", values, "start_year = ? and start_day = ? and start_time = ? and finish_year = ? and finish_day = ? and finish_time = ?",
		            new String[] {String.valueOf(start_year), String.valueOf(start_day),
				String.valueOf(start_time), String.valueOf(finish_year), String.valueOf(finish_day), String.valueOf(finish_time)});
			
		} catch (IllegalStateException e) {
			Log.e(TAG, "zeroOutTrip: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "zeroOutTrip: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "zeroOutTrip: " + e);
		}
	}
	
	/**
	 * True when any trip has this exact finish stamp; on an error it returns false.
	 */
	public synchronized boolean existsTrip(int finish_year, int finish_day, int finish_time) {
		boolean result = true;
		try {
			Cursor cursor = mDb.query("trips_table", new String[] {
	                        "steps"},
	                        "finish_year = ? and finish_day = ? and finish_time = ?",
	                        new String[] {String.valueOf(finish_year),
	                        String.valueOf(finish_day), String.valueOf(finish_time)}, null,
	                        null, null, null);
			result = cursor.getCount() >= 1;
			cursor.close();
		} catch (IllegalStateException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = false;
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = false;
		} catch (RuntimeException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = false;
		}
		return result;
	}
	
	/**
	 * True when trips_table has any row. An error returns true, while a null cursor returns false.
	 */
	public synchronized boolean existsTrip() {
		boolean result = false;
		try {
			Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM trips_table", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) == 0) {
						result = false;
					} else {
						result = true;
					}
        			if (!cursor.isClosed()) {
        				cursor.close();
        			}
				}
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = true;
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = true;
		} catch (RuntimeException e) {
			Log.e(TAG, "existsTrip: " + e);
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns up to n finished trips with nonzero steps, newest finish first: auto 1 keeps
	 * automatic trips only, 0 manual ones only, any other value both. Consecutive rows with
	 * identical start and finish stamps are collapsed into one. If n is 0 or negative the count
	 * never equals it, so every row is returned. An error returns null, not an empty list.
	 */
	public synchronized ArrayList<PhysicalActivity> getLatestActivities(int n, int auto) {
		String query;
		ArrayList<PhysicalActivity> result = null;
		try {
			if (auto == 1) {
				query = "SELECT * from trips_table WHERE finish_year >= 2000 and steps != 0 and automatic == true order by finish_year DESC, finish_day DESC, finish_time DESC, start_year DESC, start_day DESC, start_time DESC";
				Cursor cursor = mDb.rawQuery(query, null);
				result = new ArrayList<PhysicalActivity>(0);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int prevStartYear = 0, prevStartDay = 0, prevStartTime = 0
						, prevFinishYear = 0, prevFinishDay = 0, prevFinishTime = 0;
						int count = 0;
						for (int i = 0; i <= cursor.getCount() - 1; i++) {
							// Compared only with the previously kept row, which catches duplicates
							// because the sort on all six stamps places identical rows next to
							// each other.
							if (cursor.getInt(1) != prevStartYear || cursor.getInt(2) != prevStartDay
									|| cursor.getInt(3) != prevStartTime || cursor.getInt(4) != prevFinishYear
									|| cursor.getInt(5) != prevFinishDay || cursor.getInt(6) != prevFinishTime) {
								PhysicalActivity theActivity = new PhysicalActivity();
								theActivity.startYear = cursor.getInt(1);
								theActivity.startDay = cursor.getInt(2);
								theActivity.startTime = cursor.getInt(3);
								theActivity.finishYear = cursor.getInt(4);
								theActivity.finishDay = cursor.getInt(5);
								theActivity.finishTime = cursor.getInt(6);
								theActivity.steps = cursor.getInt(7);
								theActivity.distance = cursor.getInt(8);
								theActivity.net_calories = cursor.getInt(9);
								theActivity.gross_calories = cursor.getInt(10);
								theActivity.elevationGained = cursor.getInt(14);
								theActivity.heartbeats = cursor.getInt(11);
								theActivity.activity_code = cursor.getInt(12);
								// automatic is stored as 1 or 0, so any other value reads as
								// false.
								if ((cursor.getInt(13)) == 1) {
									theActivity.automatic = true;
								} else {
									theActivity.automatic = false;
								}
								result.add(theActivity);
								prevStartYear = cursor.getInt(1);
								prevStartDay = cursor.getInt(2);
								prevStartTime = cursor.getInt(3);
								prevFinishYear = cursor.getInt(4);
								prevFinishDay = cursor.getInt(5);
								prevFinishTime = cursor.getInt(6);
								count++;
							}
							// Returns as soon as n distinct trips have been kept or the cursor
							// runs out, closing the cursor first.
							if (!cursor.moveToNext() || count == n) {
								if (!cursor.isClosed()) {
				        			cursor.close();
				        		}
								return result;
							}
						}
						if (!cursor.isClosed()) {
		        			cursor.close();
		        		}
					}
				}
			} else if(auto == 0) {
				query = "SELECT * from trips_table WHERE finish_year >= 2000 and steps != 0 and automatic == false order by finish_year DESC, finish_day DESC, finish_time DESC, start_year DESC, start_day DESC, start_time DESC";
				Cursor cursor = mDb.rawQuery(query, null);
				result = new ArrayList<PhysicalActivity>(0);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int prevStartYear = 0, prevStartDay = 0, prevStartTime = 0
						, prevFinishYear = 0, prevFinishDay = 0, prevFinishTime = 0;
						int count = 0;
						for (int i = 0; i <= cursor.getCount() - 1; i++) {
							if (cursor.getInt(1) != prevStartYear || cursor.getInt(2) != prevStartDay
									|| cursor.getInt(3) != prevStartTime || cursor.getInt(4) != prevFinishYear
									|| cursor.getInt(5) != prevFinishDay || cursor.getInt(6) != prevFinishTime) {
								PhysicalActivity theActivity = new PhysicalActivity();
								theActivity.startYear = cursor.getInt(1);
								theActivity.startDay = cursor.getInt(2);
								theActivity.startTime = cursor.getInt(3);
								theActivity.finishYear = cursor.getInt(4);
								theActivity.finishDay = cursor.getInt(5);
								theActivity.finishTime = cursor.getInt(6);
								theActivity.steps = cursor.getInt(7);
								theActivity.distance = cursor.getInt(8);
								theActivity.net_calories = cursor.getInt(9);
								theActivity.gross_calories = cursor.getInt(10);
								theActivity.elevationGained = cursor.getInt(14);
								theActivity.heartbeats = cursor.getInt(11);
								theActivity.activity_code = cursor.getInt(12);
								if ((cursor.getInt(13)) == 1) {
									theActivity.automatic = true;
								} else {
									theActivity.automatic = false;
								}
								result.add(theActivity);
								prevStartYear = cursor.getInt(1);
								prevStartDay = cursor.getInt(2);
								prevStartTime = cursor.getInt(3);
								prevFinishYear = cursor.getInt(4);
								prevFinishDay = cursor.getInt(5);
								prevFinishTime = cursor.getInt(6);
								count++;
							}
							if (!cursor.moveToNext() || count == n) {
								if (!cursor.isClosed()) {
		        					cursor.close();
		        				}
								return result;
							}
						}
						if (!cursor.isClosed()) {
		        			cursor.close();
		        		}
					}
				}
			} else {
				// The unfiltered branch breaks out of the loop instead of returning, so it closes
				// the cursor after the loop.
				query = "SELECT * from trips_table WHERE finish_year >= 2000 and steps != 0 order by finish_year DESC, finish_day DESC, finish_time DESC, start_year DESC, start_day DESC, start_time DESC";
				Cursor cursor = mDb.rawQuery(query, null);
				result = new ArrayList<PhysicalActivity>(0);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int prevStartYear = 0, prevStartDay = 0, prevStartTime = 0
						, prevFinishYear = 0, prevFinishDay = 0, prevFinishTime = 0;
						int count = 0;
						for (int i = 0; i <= cursor.getCount() - 1; i++) {
							if (cursor.getInt(1) != prevStartYear || cursor.getInt(2) != prevStartDay
									|| cursor.getInt(3) != prevStartTime || cursor.getInt(4) != prevFinishYear
									|| cursor.getInt(5) != prevFinishDay || cursor.getInt(6) != prevFinishTime) {
								PhysicalActivity theActivity = new PhysicalActivity();
								theActivity.startYear = cursor.getInt(1);
								theActivity.startDay = cursor.getInt(2);
								theActivity.startTime = cursor.getInt(3);
								theActivity.finishYear = cursor.getInt(4);
								theActivity.finishDay = cursor.getInt(5);
								theActivity.finishTime = cursor.getInt(6);
								theActivity.steps = cursor.getInt(7);
								theActivity.distance = cursor.getInt(8);
								theActivity.net_calories = cursor.getInt(9);
								theActivity.gross_calories = cursor.getInt(10);
								theActivity.elevationGained = cursor.getInt(14);
								theActivity.heartbeats = cursor.getInt(11);
								theActivity.activity_code = cursor.getInt(12);
								if ((cursor.getInt(13)) == 1) {
									theActivity.automatic = true;
								} else {
									theActivity.automatic = false;
								}
								result.add(theActivity);
								prevStartYear = cursor.getInt(1);
								prevStartDay = cursor.getInt(2);
								prevStartTime = cursor.getInt(3);
								prevFinishYear = cursor.getInt(4);
								prevFinishDay = cursor.getInt(5);
								prevFinishTime = cursor.getInt(6);
								count++;
							}
							if (!cursor.moveToNext() || count == n) {
								break;
							}
						}
						if (!cursor.isClosed()) {
		        			cursor.close();
		        		}
					}
				}
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getLatestTrips: " + e);
			result = null;
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getLatestTrips: " + e);
			result = null;
		} catch (RuntimeException e) {
			Log.e(TAG, "getLatestTrips: " + e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns all finished trips, those with steps or with activity code 200, in either order. A
	 * row is dropped when its finish stamp equals the row just before it, whether or not that row
	 * was kept. Any error returns an empty list.
	 */
	public synchronized ArrayList<PhysicalActivity> getAllActivities(int order) {
		String query;
		ArrayList<PhysicalActivity> result = new ArrayList<PhysicalActivity>(0);
		try {
			if (order == ORDER_DESCENDING) {
				query = "SELECT * from trips_table WHERE finish_year >= 2000 and "
						+ "(steps != 0 or activity == 200) order by finish_year DESC, "
						+ "finish_day DESC, "
						+ "finish_time DESC, "
						+ "start_year DESC, "
						+ "start_day DESC, "
						+ "start_time DESC";
			} else {
				query = "SELECT * from trips_table WHERE finish_year >= 2000 and "
						+ "(steps != 0 or activity == 200) order by finish_year ASC, "
						+ "finish_day ASC, "
						+ "finish_time ASC, "
						+ "start_year ASC, "
						+ "start_day ASC, "
						+ "start_time ASC";
			}
			Cursor cursor = mDb.rawQuery(query, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
					return (new ArrayList<PhysicalActivity>(0));
				} else if (cursor.getCount() >= 1) {
					int rowCount = cursor.getCount();
					int prevFinishYear = 0;
					// Starting values of 0, -1 and -1 cannot match a real finish stamp, so the
					// first row is always kept.
					int prevFinishDay = -1;
					int prevFinishTime = -1;
					for (int i = 1; i <= rowCount; i++) {
						// The cursor starts before the first row, so moveToNext on the first pass
						// lands on row 0.
						cursor.moveToNext();
						if (cursor.getInt(4) != 0) {
							boolean uniqueRecord = (cursor.getInt(4)
									!= prevFinishYear
									|| cursor.getInt(5) != prevFinishDay
									|| cursor.getInt(6) != prevFinishTime);
							if (uniqueRecord) {
								PhysicalActivity activity = new PhysicalActivity();
								activity.startYear = cursor.getInt(1);
								activity.startDay = cursor.getInt(2);
								activity.startTime = cursor.getInt(3);
								activity.finishYear  = cursor.getInt(4);
								activity.finishDay  = cursor.getInt(5);
								activity.finishTime  = cursor.getInt(6);
								activity.steps = cursor.getInt(7);
								activity.distance  = cursor.getInt(8);
								activity.net_calories  = cursor.getInt(9);
								activity.gross_calories  = cursor.getInt(10);
								activity.elevationGained  = cursor.getInt(14);
								activity.heartbeats  = cursor.getInt(11);
								activity.activity_code  = cursor.getInt(12);
								// automatic is read as text: "0" and "1" set it, any other text
								// leaves the PhysicalActivity default, and a NULL value throws,
								// which makes the whole call return an empty list.
								if (cursor.getString(13).equals("0")) {
									activity.automatic = false;
								} else if (cursor.getString(13).equals("1")) {
									activity.automatic = true;
								}
								result.add(activity);
							}
						}
						// Updated on every row, including skipped ones, so only a trip's immediate
						// predecessor is compared.
						prevFinishYear = cursor.getInt(4);
						prevFinishDay = cursor.getInt(5);
						prevFinishTime = cursor.getInt(6);
					}
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} else if (!cursor.isClosed()) {
					cursor.close();
				}
			} else {
				return new ArrayList<PhysicalActivity>(0);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getAllActivities: " + e);
			return (new ArrayList<PhysicalActivity>(0));
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getAllActivities: " + e);
			return (new ArrayList<PhysicalActivity>(0));
		} catch (RuntimeException e) {
			Log.e(TAG, "getAllActivities: " + e);
			return (new ArrayList<PhysicalActivity>(0));
		}
		return result;
	}
	
	/**
	 * Inserts every activity as a new row without a duplicate check; null input returns false, and
	 * the first thrown exception stops processing with earlier rows kept.
	 */
	public synchronized boolean storeActivities(ArrayList<PhysicalActivity> arr) {
		if (arr != null) {
			for (int i = 0; i <= arr.size() - 1; i++){
				ContentValues values = new ContentValues();
				values.put("start_year", arr.get(i).startYear);
				values.put("start_day", arr.get(i).startDay);
				values.put("start_time", arr.get(i).startTime);
				values.put("finish_year", arr.get(i).finishYear);
				values.put("finish_day", arr.get(i).finishDay);
				values.put("finish_time", arr.get(i).finishTime);
				values.put("steps", arr.get(i).steps);
				values.put("distance", arr.get(i).distance);
				values.put("net_calories", Float.valueOf(arr.get(i).net_calories));
				values.put("gross_calories", Float.valueOf(arr.get(i).gross_calories));
				values.put("elevation_gained", Float.valueOf(arr.get(i).elevationGained));
				values.put("heartbeats", Float.valueOf(arr.get(i).heartbeats));
				values.put("activity", arr.get(i).activity_code);
				values.put("automatic", arr.get(i).automatic);
				try {
					mDb.insert("trips_table", null, values);
				} catch (IllegalStateException e) { 
					Log.e(TAG, "storeActivities: " + e);
					return false;
				} catch (SQLiteMisuseException e) {
					Log.e(TAG, "storeActivities: " + e);
					return false;
				} catch (RuntimeException e) {
					Log.e(TAG, "storeActivities: " + e);
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates the per-day sample table named from the two numbers, such as year_2015_day_40 for
	 * year 2015 and day 40. Does nothing when mDb is null or the table exists.
	 */
	public synchronized void createDayIfNotExists(int start_year, int start_day) {
		String CREATE_DAY_TABLE = "CREATE TABLE IF NOT EXISTS year_" + String.valueOf(start_year) + "_day_" + String.valueOf(start_day) + " (_id INTEGER PRIMARY KEY, time INTEGER, steps INTEGER, distance INTEGER, net_calories INTEGER, gross_calories INTEGER, heartbeats INTEGER)";
		try {
			if (mDb != null) {
				mDb.execSQL(CREATE_DAY_TABLE);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "createDayIfNotExists: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "createDayIfNotExists: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "createDayIfNotExists: " + e);
		}
	}
	
	/**
	 * Appends one sample to the per-day table; if createDayIfNotExists was not called first the
	 * table is missing, and insert logs the error and returns -1 without throwing.
	 */
	public synchronized void storeCountInDayTable(int year, int day, long time, int steps, int distance, int net_calories, int gross_calories) {
		ContentValues values = new ContentValues();
		// time is stored from a long, but every reader uses getInt, so values beyond int range do
		// not read back intact.
		values.put("time", time);
		values.put("steps", steps);
		values.put("distance", distance);
		values.put("net_calories", net_calories);
		values.put("gross_calories", gross_calories);
		try {
			mDb.insert("year_" + String.valueOf(year) + "_day_" + String.valueOf(day), null, values);
		} catch (IllegalStateException e) {
			Log.e(TAG, "storeCountInDayTable: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "storeCountInDayTable: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "storeCountInDayTable: " + e);
		}
	}
	
	/**
	 * Returns [0] times and [1] steps, one column per row of the per-day table in the order SQLite
	 * returns them. A missing table, an empty table or a SQLiteException gives an all-zero 2 by
	 * 288 array; other exception types are not caught.
	 */
	public synchronized int[][] getStepsFromDayTable(int year, int day) {
		try {
			int[][] res;
			if (existsDayTable(year, day)) {
				Cursor cursor = mDb.query("year_" + String.valueOf(year) + "_day_" + String.valueOf(day), new String[] {
						"time","steps"},
						null,
						null, null, null, null, null);
				if (cursor == null) {
					return (new int[2][288]);
				} else if (cursor.moveToFirst()) {
					// Sized to the row count, so a table with data returns as many columns as it
					// has samples rather than 288.
					res = new int[2][cursor.getCount()];
					res[0][0] = cursor.getInt(0);
					res[1][0] = cursor.getInt(1);
					for (int i = 1; i <= cursor.getCount()- 1; i++) {
						if (cursor.moveToNext()) {
							res[0][i] = cursor.getInt(0);
							res[1][i] = cursor.getInt(1);
						}
					}
					cursor.close();
				} else {
					res = new int[2][288];
					cursor.close();
				}
			} else {
				res = new int[2][288];
			}
			return res;
		} catch (SQLiteException e) { 
			Log.e(TAG, "getCountsFromDayTable" + e);
			return (new int[2][288]);
		}
	}
	
	/**
	 * Same as getStepsFromDayTable but returns the distance column in row [1].
	 */
	public synchronized int[][] getDistancesFromDayTable(int year, int day) {
		try {
			int[][] res;
			if (existsDayTable(year, day)) {
				Cursor cursor = mDb.query("year_" + String.valueOf(year) + "_day_" + String.valueOf(day), new String[] {
						"time","distance"},
						null,
						null, null, null, null, null);
				if (cursor == null) {
					return (new int[2][288]);
				} else if (cursor.moveToFirst()) {
					res = new int[2][cursor.getCount()];
					res[0][0] = cursor.getInt(0);
					res[1][0] = cursor.getInt(1);
					for (int i = 1; i <= cursor.getCount() - 1; i++) {
						if (cursor.moveToNext()) {
							res[0][i] = cursor.getInt(0);
							res[1][i] = cursor.getInt(1);
						}
					}
					cursor.close();
				} else {
					res = new int[2][288];
					cursor.close();
				}
			} else {
				res = new int[2][288];
			}
			return res;
		} catch (SQLiteException e) { 
			Log.e(TAG, "getCountsFromDayTable" + e);
			return (new int[2][288]);
		}
	}
	
	/**
	 * Same as getStepsFromDayTable but returns the net_calories column in row [1].
	 */
	public synchronized int[][] getNetCaloriesFromDayTable(int year, int day) {
		try {
			int[][] res;
			if (existsDayTable(year, day)) {
				Cursor cursor = mDb.query("year_" + String.valueOf(year) + "_day_" + String.valueOf(day), new String[] {
						"time","net_calories"},
						null,
						null, null, null, null, null);
				if (cursor == null) {
					return (new int[2][288]);
				} else if (cursor.moveToFirst()) {
					res = new int[2][cursor.getCount()];
					res[0][0] = cursor.getInt(0);
					res[1][0] = cursor.getInt(1);
					for (int i = 1; i <= cursor.getCount() - 1; i++) {
						if (cursor.moveToNext()) {
							res[0][i] = cursor.getInt(0);
							res[1][i] = cursor.getInt(1);
						}
					}
					cursor.close();
				} else {
					res = new int[2][288];
					cursor.close();
				}
			} else {
				res = new int[2][288];
			}
			return res;
		} catch (SQLiteException e) { 
			Log.e(TAG, "getCountsFromDayTable" + e);
			return (new int[2][288]);
		}
	}
	
	/**
	 * Same as getStepsFromDayTable but returns the gross_calories column in row [1].
	 */
	public synchronized int[][] getGrossCaloriesFromDayTable(int year, int day) {
		try {
			int[][] res;
			if (existsDayTable(year, day)) {
				Cursor cursor = mDb.query("year_" + String.valueOf(year) + "_day_" + String.valueOf(day), new String[] {
						"time","gross_calories"},
						null,
						null, null, null, null, null);
				if (cursor == null) {
					return (new int[2][288]);
				} else if (cursor.moveToFirst()) {
					res = new int[2][cursor.getCount()];
					res[0][0] = cursor.getInt(0);
					res[1][0] = cursor.getInt(1);
					for (int i = 1; i <= cursor.getCount() - 1; i++) {
						if (cursor.moveToNext()) {
							res[0][i] = cursor.getInt(0);
							res[1][i] = cursor.getInt(1);
						}
					}
					cursor.close();
				} else {
					res = new int[2][288];
					cursor.close();
				}
			} else {
				res = new int[2][288];
			}
			return res;
		} catch (SQLiteException e) { 
			Log.e(TAG, "getCountsFromDayTable" + e);
			return (new int[2][288]);
		}
	}
	
	/**
	 * Turns the running counts from the per-day tables into per-sample increments: each value
	 * minus the previous sample's, clamped at 0. Samples 120, 450 then 30 on the next day give
	 * 120, 330 and 0, because the previous value carries across day boundaries. Not synchronized
	 * itself, but the raw read it calls is.
	 */
	public ArrayList<TrackPacket> getAllChartPoints() {
		ArrayList<TrackPacket> rawPoints = getRawChartPoints();
		ArrayList<TrackPacket> trimmedPoints = new ArrayList<TrackPacket>(0);
		if (rawPoints.size() > 0) {
			// A zeroed starting packet makes the first increment equal the first sample's raw
			// value.
			TrackPacket previous = new TrackPacket(0, 0, 0, 0, 0, 0.0f, 0, new int[9], true);
			for(TrackPacket current: rawPoints) {
				int trimmedSteps = current.dailySteps - previous.dailySteps;
				if(trimmedSteps < 0) trimmedSteps = 0;
				int trimmedDistance = current.dailyDistance - previous.dailyDistance;
				if(trimmedDistance < 0) trimmedDistance = 0;
				int trimmedCalories = current.dailyCalories - previous.dailyCalories;
				if(trimmedCalories < 0) trimmedCalories = 0;
				int trimmedGrossCalories = current.dailyGrossCalories - previous.dailyGrossCalories;
				if(trimmedGrossCalories < 0) trimmedGrossCalories = 0;
				TrackPacket trimmed = new TrackPacket(current.timeMs, trimmedSteps, trimmedDistance, trimmedCalories, trimmedGrossCalories, 0.0f, 0, new int[9], true);
				trimmedPoints.add(trimmed);
				previous = current;
			}
		}
		return trimmedPoints;
	}
	
	/**
	 * Walks the distinct days oldest first, reading each existing per-day table in full: column 1
	 * is the time, turned into milliseconds with TimeMaker for that year and day, and columns 2 to
	 * 5 are steps, distance, net and gross calories.
	 */
	private synchronized ArrayList<TrackPacket> getRawChartPoints() {
		Cursor cursor = null;
		String query;
		ArrayList<TrackPacket> result = new ArrayList<TrackPacket>(0);
		ArrayList<Day> days = getAllDays(DatabaseHelper.ORDER_ASCENDING);
		if (days.size() > 0) {
			for(Day day : days) {
				if (existsDayTable(day.year, day.yearDay)) {
					query = "SELECT * from year_" + String.valueOf(day.year) + "_day_" + String.valueOf(day.yearDay);
					cursor = mDb.rawQuery(query, new String[]{});
					if(cursor != null) {
						if (cursor.moveToFirst()) {
							TimeMaker tm = new TimeMaker(day.year, day.yearDay, cursor.getInt(1));
							TrackPacket first = new TrackPacket(tm.getTime().toMillis(false), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), 0.0f, 0, new int[9], true);
							result.add(first);
							while (cursor.moveToNext()) {
								TimeMaker tmWhile = new TimeMaker(day.year, day.yearDay, cursor.getInt(1));
								TrackPacket next = new TrackPacket(tmWhile.getTime().toMillis(false), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), 0.0f, 0, new int[9], true);
								result.add(next);
							}
							if (!cursor.isClosed()) {
	        					cursor.close();
	        				}
						}
					}
				}
			}
		}
		return result;
	}


	@SuppressWarnings("unused")
	public synchronized ArrayList<TrackPacket> getFiveMinuteChartPoints(Time start, Time end) {
		Time today = new Time();
		today.setToNow();
		Cursor cursor = null;
		ArrayList<TrackPacket> result = new ArrayList<TrackPacket>(0);
		int nDays = Math.round((end.toMillis(false) - start.toMillis(false)) / (1000 * 60 * 60 * 24));
		Time tmpTime = new Time(start);
		long tmpTimeMs = tmpTime.toMillis(false);
		for (int i = 0; i <= nDays; i++) {
			tmpTime.set((i * 1000 * 60 * 60 * 24) + tmpTimeMs);
			if (existsDayTable(tmpTime.year, tmpTime.yearDay)) {
				cursor = mDb.query("year_" + String.valueOf(tmpTime.year) + "_day_" + String.valueOf(tmpTime.yearDay), new String[] {
						"time","steps","distance","net_calories","gross_calories"},
						null,
						null, null, null, null, null);
				if (cursor.moveToFirst()) {
					for (int j = 1; j <= cursor.getCount() - 1; j++ ) {
						if (cursor.moveToNext()) {
							TrackPacket current = new TrackPacket(0, cursor.getInt(1) ,cursor.getInt(2)
									, cursor.getInt(3), cursor.getInt(4), 0.0f, 0, new int[9], true);
							result.add(current);
						}
					}
				}
			}
		}
		
		return (new ArrayList<TrackPacket>(0));
	}
	
	/**
	 * Looks the per-day table name up in sqlite_master. It is not synchronized, but every method
	 * shown calling it is.
	 */
	private boolean existsDayTable(int year, int day) {
		boolean result = false;
		Cursor cursor = mDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'year_" + String.valueOf(year) + "_day_" + String.valueOf(day) + "'", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = true;
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} else {
				result = false;
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates track_table with positions read back as 1 timems, 2 steps, 3 distance, 4
	 * net_calories, 5 gross_calories, 6 active_time, 7 to 12 in_vehicle through tilting
	 * confidences, 13 walking, 14 running and 15 elevation_gained. Returns true unless execSQL
	 * throws.
	 */
	public synchronized boolean createTrackTableIfNotExists () {
		boolean result = false;
		String CREATE_TRACK_TABLE = "CREATE TABLE IF NOT EXISTS track_table (_id INTEGER PRIMARY KEY, timems INTEGER, steps INTEGER, distance INTEGER, net_calories INTEGER,"
				+ "gross_calories INTEGER, active_time INTEGER, in_vehicle_conf INTEGER,"
				+ "on_bicycle_conf INTEGER, on_foot_conf INTEGER, still_conf INTEGER, unknown_conf INTEGER, tilting_conf INTEGER, walking_conf INTEGER,"
				+ " running_conf INTEGER, elevation_gained INTEGER)";
		try {
			mDb.execSQL(CREATE_TRACK_TABLE);
			result = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "createTrackTableIfNotExists: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "createTrackTableIfNotExists: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "createTrackTableIfNotExists: " + e);
		}
		return result;
	}
	
	/**
	 * Inserts one track sample; the result is true whenever insert does not throw, even when it
	 * reports a failure by returning -1.
	 */
	public synchronized boolean createTrackRow(long timeMs, int dailySteps, int dailyDistance, int dailyCalories, int dailyGrossCalories, int elevationGained, int dailyActiveTime,
			int inVehicleConf, int onBicycleConf, int onFootConf, int stillConf, int unknownConf, int tiltingConf, int walkingConf, int runningConf) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("timems", timeMs);
		values.put("steps", dailySteps);
		values.put("distance", dailyDistance);
		values.put("net_calories", dailyCalories);
		values.put("gross_calories", dailyGrossCalories);
		values.put("elevation_gained", elevationGained);
		values.put("active_time", dailyActiveTime);
		values.put("in_vehicle_conf", inVehicleConf);
		values.put("on_bicycle_conf", onBicycleConf);
		values.put("on_foot_conf", onFootConf);
		values.put("still_conf", stillConf);
		values.put("unknown_conf", unknownConf);
		values.put("tilting_conf", tiltingConf);
		values.put("walking_conf", walkingConf);
		values.put("running_conf", runningConf);
		try {
			mDb.insert("track_table", null, values);
			result = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "createTrackPacket: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "createTrackPacket: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "createTrackPacket: " + e);
		}
		return result;
	}
	
	/**
	 * Loads the whole track_table, oldest first, into an ActivityTrack. Confidences are rebuilt
	 * into a 9-slot array with slot 6 set to 0, because the save methods write slots 0 to 5, 7 and
	 * 8 only. An empty table, a null cursor or any error gives an empty ActivityTrack.
	 */
	public synchronized ActivityTrack getTrack() {
		ActivityTrack result;
		try {
			String query = "SELECT * from track_table order by timeMs ASC";
			Cursor cursor = mDb.rawQuery(query, null);
			ArrayList<TrackPacket> trackList = new ArrayList<TrackPacket>(0);
			if (cursor == null) {
				return new ActivityTrack();
			} else if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// Elevation from column 15 fills the constructor's sixth argument, the slot the
				// chart readers pass 0.0f for.
				TrackPacket packet = new TrackPacket(cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(15)
						, cursor.getInt(6), new int[]{cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
						cursor.getInt(11), cursor.getInt(12), 0, cursor.getInt(13), cursor.getInt(14)}, true);
				trackList.add(packet);
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return (new ActivityTrack(trackList));
			} else if (cursor.getCount() >= 2) {
				cursor.moveToFirst();
				TrackPacket first = new TrackPacket(cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(15)
						, cursor.getInt(6), new int[]{cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
						cursor.getInt(11), cursor.getInt(12), 0, cursor.getInt(13), cursor.getInt(14)}, true);
				trackList.add(first);
				for (int i = 1; i <= cursor.getCount() - 1; i++) {
					cursor.moveToNext();
					TrackPacket next = new TrackPacket(cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(15)
							, cursor.getInt(6), new int[]{cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10)
							, cursor.getInt(11), cursor.getInt(12), 0, cursor.getInt(13), cursor.getInt(14)}, true);
					trackList.add(next);
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				result = new ActivityTrack(trackList);
			} else {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return new ActivityTrack();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "getTrack: " + e);
			return (new ActivityTrack());
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "getTrack: " + e);
			return (new ActivityTrack());
		} catch (RuntimeException e) {
			Log.e(TAG, "getTrack: " + e);
			return (new ActivityTrack());
		}
		return result;
	}
	
	/**
	 * Writes only packets whose saved flag is false and sets the flag after each successful row,
	 * so after a failure returning false a later call resumes with the packets still unsaved. A
	 * null confidence array is replaced by nine zeros, and elevation is rounded, so 12.6 is stored
	 * as 13.
	 */
	public synchronized boolean saveUnsavedTrackPackets(ActivityTrack track) {
		if (track == null) {
			return false;
		}
		int trackSize = track.size();
		for (int i = 0; i <= trackSize - 1; i++) {
			TrackPacket p = track.trackList.get(i);
			if (p.saved) {
				continue;
			} else {
				if (p.detectedConfidences == null) {
					p.detectedConfidences = new int[9];
				}
				if (createTrackRow(p.timeMs, p.dailySteps, p.dailyDistance, p.dailyCalories
						, p.dailyGrossCalories, Math.round(p.dailyElevationgained), p.dailyActiveTime, p.detectedConfidences[0], p.detectedConfidences[1]
								, p.detectedConfidences[2], p.detectedConfidences[3], p.detectedConfidences[4], p.detectedConfidences[5], p.detectedConfidences[7]
										, p.detectedConfidences[8])) {
					p.saved = true;
				} else return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes every packet regardless of its saved flag and leaves the flags unchanged, so running
	 * it after saveUnsavedTrackPackets stores those packets twice. Each packet needs a confidence
	 * array of at least nine entries, since nothing here replaces a null one.
	 */
	public synchronized boolean saveTrack(ActivityTrack track) {
		if (track != null) {
			int trackSize = track.size();
			for (int i = 0; i <= trackSize - 1; i++) {
				TrackPacket p = track.trackList.get(i);
				if (createTrackRow(p.timeMs, p.dailySteps, p.dailyDistance, p.dailyCalories
						, p.dailyGrossCalories, Math.round(p.dailyElevationgained), p.dailyActiveTime, p.detectedConfidences[0],
						p.detectedConfidences[1], p.detectedConfidences[2], p.detectedConfidences[3], p.detectedConfidences[4]
								, p.detectedConfidences[5], p.detectedConfidences[7]
										, p.detectedConfidences[8])) {
					continue;
				} else return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes samples whose timems is strictly below the cut-off, so a sample stamped exactly at
	 * the cut-off is kept. Returns true unless delete throws.
	 */
	public synchronized boolean trimTrackTable(long cutOffDate) {
		boolean result = true;
		try {
			mDb.delete("track_table", "timems < ?",
		            new String[] {String.valueOf(cutOffDate)});
		} catch (IllegalStateException e) {
			Log.e(TAG, "trimTrackTable: " + e);
			result = false;
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "trimTrackTable: " + e);
			result = false;
		} catch (RuntimeException e) {
			Log.e(TAG, "trimTrackTable: " + e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Deletes every track_table row but keeps the table; returns true unless delete throws.
	 */
	public synchronized boolean clearTrackTable() {
		boolean result = false;
		try {
			mDb.delete("track_table", null, null);
			result = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "clearTrackTable: " + e);
		} catch (SQLiteMisuseException e) {
			Log.e(TAG, "clearTrackTable: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "clearTrackTable: " + e);
		}
		return result;
	}
}
