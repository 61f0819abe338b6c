/*
 * Stores workout rows in the Workoutitem SQLite table and answers the date-filtered queries behind
 * the daily, weekly, monthly and chart screens. Each row has fitnessID, startTime in Unix seconds,
 * duration, count, distance, calorie and a free-text meta column. Every date filter turns
 * startTime into a local date with 'unixepoch','localtime', so days follow the device clock. Most
 * public methods call open() first and close() at the end. getMonth(int,int,int), getStartEndWeek,
 * getWeeklyView, getDailyView, getRequestedDaySum, getTupleRequestedDay and getTupleRequestedDay2
 * do neither, so the caller must already have opened the database. Branches on fitnessID and
 * Config.FITNESS_SCORE choose which column is summed and which Config conversion scales it.
 */
package com.obdenor.fitnessmate2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkoutItemDBUtil {

	/**
	 * Built once in the constructor; its close() also closes the database that getWritableDatabase
	 * handed out.
	 */
	private WorkoutItemDBHelper dbHelper;
	
	/**
	 * Reassigned by every open(); after close() it refers to a closed database, so the methods
	 * that never call open() depend on the caller's open/close pairing.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Aggregate expressions picked by the column argument of the view and sum methods: 0 calorie
	 * sum, 1 duration sum, 2 count sum, 3 distance sum, 4 row count. Any index outside 0..4 throws
	 * ArrayIndexOutOfBoundsException when the SQL is built.
	 */
	private String[] columns = {
			 "Sum(calorie)",
			 "Sum(duration)",
			 "Sum(count)",
			 "Sum(distance)",
			 "Count(*)"
	};
	
	public WorkoutItemDBUtil(Context context) {
		
		dbHelper = new WorkoutItemDBHelper(context);
		
	}

	/**
	 * Each call fetches the helper's writable database; getWritableDatabase throws if the database
	 * cannot be opened.
	 */
	public void open () throws SQLException {
		
		database = dbHelper.getWritableDatabase();
		
	}
	
	public void close () {
		
		dbHelper.close();
		
	}
	
	/**
	 * Returns every row for one fitnessID whose local start date equals the given day, newest
	 * first. month is zero-based, as Calendar.MONTH is.
	 */
	public List<WorkoutItemDBTuple> getDate(int fitnessID, int year, int month, int day) {
		
        open();
    
        // The quotes are part of the literal, so it lands in the SQL as a string to compare with
        // strftime('%Y:%m:%d'). For example, month 0 and day 5 give ':01:05' after the four-digit
        // year.
        String startDate = String.format("'%04d:%02d:%02d'", year, month + 1, day);
		
		List<WorkoutItemDBTuple> tuples = new ArrayList<WorkoutItemDBTuple>();

		String sql = "select * from Workoutitem where fitnessID="+ fitnessID + " AND strftime('%Y:%m:%d',datetime(startTime, 'unixepoch', 'localtime')) = " + startDate + " order by startTime DESC";
                
		Cursor cursor = database.rawQuery(sql, null);

		// On an empty result moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty list comes back.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			WorkoutItemDBTuple tuple = cursorToTuple(cursor);
			
			tuples.add(tuple);
			
			cursor.moveToNext();

		}

		cursor.close();

		close();
		
		return tuples;
			
	}
	
	/**
	 * Threshold test on a float value. op 0 returns x >= y and any other op returns x < y. For
	 * example, op(7.5f, 8, 0) is false and op(7.5f, 8, 1) is true. Calls that pass a long, such as
	 * cursor.getLong(0), resolve to this overload because long widens to float but not to int.
	 */
	private boolean op(float x, int y, int op) {
		
		boolean result = true;
		
		if (op == 0)
			if (x >= y)
				result = true;
			else
				result = false;
		else
			if (x < y)
				result = true;
			else
				result = false;
		
		return result;
		
	}
	
	/**
	 * Same rule for int values: op 0 gives true when x >= y, and any other op gives true when x <
	 * y.
	 */
	private boolean op(int x, int y, int op) {
		
		boolean result = true;
		
		if (op == 0)
			if (x < y)
				result = false;
			else
				result = true;
		else
			if (x >= y)
				result = false;
			else
				result = true;
		
		return result;
		
	}
	
	/**
	 * Returns one startTime per local day of the given month whose per-day value passes op(value).
	 * month is zero-based. Rows are grouped by local date. Where the projection is a bare column
	 * such as duration or count, SQLite takes it from one row of each day's group, and startTime
	 * likewise comes from one row of the group.
	 */
	public List<Long> getMonth(int fitnessID, int month, int year, int op, int value) {
		
        open();
        
		List<Long> tuples = new ArrayList<Long>();
		
		// Produces 'YYYY:MM' in quotes, compared with strftime('%Y:%m') in the WHERE clause.
		String startDate = String.format("'%04d:%02d'", year, month + 1);
		
		String project = "count", groupby = " group by date(startTime, 'unixepoch', 'localtime')";
		// Ids 8 to 13 get fixed projections. Any other id, 7 included, takes its projection from
		// Config.FITNESS_SCORE (TIME, DIST or REPS) and keeps the plain count column when none of
		// these matches.
		if (fitnessID == 9)
			project = "duration";
		else if (fitnessID == 11) 
			project = "count(*)";
		else if (fitnessID == 10)
			project = "sum(distance)";
		else if (fitnessID == 8 || fitnessID == 13)
			project = "CAST(meta AS real)";
		else if (fitnessID == 12)
			project = "sum(duration)";
		else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME"))
			project = "sum(duration)";
		else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST"))
			project = "sum(distance)";
		else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS"))
			project = "sum(count)";
		
		String sql;
		sql = "SELECT " + project + ", startTime from Workoutitem where strftime('%Y:%m',datetime(startTime, 'unixepoch', 'localtime')) = " + startDate + " AND fitnessID=" + fitnessID + groupby;

		Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();

		// Id 7 reads column 0 with getInt, so the int overload of op decides.
		if (fitnessID == 7) {
			while (!cursor.isAfterLast()) {
				if (op(cursor.getInt(0), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		}
		else if (fitnessID == 9) {
			while (!cursor.isAfterLast()) {
				// Seconds are divided by 3600 to give hours. For example, 27000 s is 7.5 h, which
				// fails op 0 with value 8 and passes op 1.
				if (op(cursor.getLong(0)/3600.0f, value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (fitnessID == 11) {
			while (!cursor.isAfterLast()) {
				// getLong here selects the float overload of op, and the comparison is the same.
				if (op(cursor.getLong(0), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (fitnessID == 10) {
			while (!cursor.isAfterLast()) {
				// The summed distance passes through Config.DistK before the comparison, so value
				// must be in the units DistK returns.
				if (op(Config.DistK(cursor.getFloat(0)), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (fitnessID == 8) {
			while (!cursor.isAfterLast()) {
				// The meta value cast to real passes through Config.WeightFloat(float) before the
				// comparison.
				if (op(Config.WeightFloat(cursor.getFloat(0)), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (fitnessID == 13) {
			while (!cursor.isAfterLast()) {
				if (op(cursor.getFloat(0), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (fitnessID == 12) {
			while (!cursor.isAfterLast()) {
				// The day's duration sum is divided by 60. For example, 5400 s gives 90.0, which
				// passes op 0 with value 60.
				if (op(cursor.getInt(0)/60.f, value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")) {
			while (!cursor.isAfterLast()) {
				if (op(cursor.getInt(0)/60.f, value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")) {
			while (!cursor.isAfterLast()) {
				if (op(Config.DistK(cursor.getFloat(0)), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		} else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS")) {
			while (!cursor.isAfterLast()) {
				if (op(cursor.getInt(0), value, op)) {
					tuples.add(cursor.getLong(1));
				}
				cursor.moveToNext();
			}
		}
		
		// An id whose score is none of TIME, DIST or REPS matches no loop above, and the list
		// returned is empty.
		cursor.close();

		close();
		
		return tuples;
			
	}
	
	/**
	 * Compares values with the goals kept in Config instead of an op/value pair, and never opens
	 * the database itself. Only ids 7, 9, 10 and 11 add anything. Ids 10 and 11 are grouped by day
	 * and give one entry per day. Ids 7 and 9 have no GROUP BY, so each row is tested alone and
	 * one day can yield several start times.
	 */
	public List<Long> getMonth(int fitnessID, int month, int year) {
		
		List<Long> tuples = new ArrayList<Long>();
		
		String startDate = String.format("'%04d:%02d'", year, month + 1);

		String project = "count", groupby = "";
		if (fitnessID == 9)
			project = "duration";
		else if (fitnessID == 11) {
			project = "count(*)";
			groupby = " group by date(startTime, 'unixepoch', 'localtime')";
		} else if (fitnessID == 10) {
			project = "sum(distance)";
			groupby = " group by date(startTime, 'unixepoch', 'localtime')";
		}
		
		String sql;
		sql = "SELECT " + project + ", startTime from Workoutitem where strftime('%Y:%m',datetime(startTime, 'unixepoch', 'localtime')) = " + startDate + " AND fitnessID=" + fitnessID + groupby;

		Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			if (fitnessID == 7) {
				// Each row's count must reach Config.walkGoal.
				if (cursor.getInt(0) >= Config.walkGoal) {
					tuples.add(cursor.getLong(1));
				}
			} else if (fitnessID == 9) {
				// Seconds converted to hours must fall inside [sleepGoalMin, sleepGoalMax], both
				// ends included. For example, 28800 s is 8.0 h, which passes a 7 to 9 range.
				if (cursor.getLong(0)/3600.0 >= Config.sleepGoalMin && cursor.getLong(0)/3600.0 <= Config.sleepGoalMax) {
					tuples.add(cursor.getLong(1));
				}
			} else if (fitnessID == 11) {
				// The day's row count must reach Config.placeGoal.
				if (cursor.getLong(0) >= Config.placeGoal) {
					tuples.add(cursor.getLong(1));
				}
			} else if (fitnessID == 10) {
				// The day's distance, after Config.DistK, must reach Config.travelGoal.
				if (Config.DistK(cursor.getFloat(0)) >= Config.travelGoal) {
					tuples.add(cursor.getLong(1));
				}
			}
			
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return tuples;
			
	}
	
	/**
	 * meta is split on commas, with latitude, longitude and place name in fields 0, 1 and 3. Rows
	 * run oldest first, so the result is the _id of the newest matching row, narrowed to int. The result is -1 when no row with the same name lies within 150 m.
	 */
	public int getFirstMatchingPlace(int fitnessID, int num_days, Context context, String target_placename, double target_lat, double target_lng) {
		
		open();
		
		int addreturn = -1;
		
		Calendar c = Calendar.getInstance();
		int day_of_week = c.get(Calendar.DAY_OF_WEEK);
		
		// The windows of 7, 30 and 90 days are widened back to a week start. DAY_OF_WEEK runs from
		// 1 on Sunday to 7 on Saturday, so on a Wednesday (4) a request for 7 becomes 11 days.
		// Other values are used unchanged. getTotalTime and getViewTuples use the same rule.
		if (num_days == 7) num_days = day_of_week + 7;
		else if (num_days == 30) num_days = day_of_week + 28;
		else if (num_days == 90) num_days = day_of_week + 84;
		
		long tupleId = -1;
		String sql = sqlStat("meta, _id", "", fitnessID, num_days);

		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			// meta needs at least four comma-separated fields, the first two numeric. A shorter
			// split throws ArrayIndexOutOfBoundsException, a non-numeric field throws
			// NumberFormatException, and a NULL meta fails on split.
			String strs[] = cursor.getString(0).split(",");
			Double latitude = Double.parseDouble(strs[0]), longitude = Double.parseDouble(strs[1]);
			String placename = strs[3];
			
			// The place-name test ignores case, and the distance must be strictly under 150 m.
			if (target_placename.equalsIgnoreCase(placename) && GisMath.getDistMeter(target_lat, target_lng, latitude, longitude)<150) {
				tupleId = cursor.getLong(1);
			}

			cursor.moveToNext();
			
		}

		cursor.close();
		
		close();
		
		addreturn = (int)tupleId;
		
		return addreturn;
		
	}

	/**
	 * Returns the first and last local dates of a Sunday-to-Saturday week as two 'YYYY-MM-DD'
	 * strings, computed by SQLite. currentWeek 0 is this week and -1 is last week. At 0, start is
	 * 6 days back moved forward to Sunday, which is the Sunday on or before today. End is today
	 * moved forward to Saturday. The database must already be open.
	 */
	public List<String> getStartEndWeek(int currentWeek) {
		
		String startDate = "DATE('now', 'localtime', '" + (currentWeek * 7 - 6) + " days', 'weekday 0')";
		
		String endDate = "DATE('now', 'localtime', '" + (currentWeek * 7) + " days', 'weekday 6')";

		List<String> tuples = new ArrayList<String>();

		String sql = "SELECT " + startDate + ", " + endDate;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		tuples.add(cursor.getString(0));
		tuples.add(cursor.getString(1));
		
		cursor.close();
		
		return tuples;
		
		
	}
	
	/**
	 * Builds one value per weekday (0 = Sunday to 6, from strftime('%w')) for the week picked by
	 * currentWeek, with the same bounds as getStartEndWeek. Days with no rows produce no entry, so
	 * the list can hold fewer than seven tuples. The database must already be open.
	 */
	public List<WeeklyViewTuple> getWeeklyView(int currentWeek, int column) {

		List<WeeklyViewTuple> tuples = new ArrayList<WeeklyViewTuple>();
        
		String startDate = "DATE('now', 'localtime', '" + (currentWeek * 7 - 6) + " days', 'weekday 0')";
		
		String endDate = "DATE('now', 'localtime', '" + (currentWeek * 7) + " days', 'weekday 6')";

		String sql;

		// Default query: the chosen aggregate over ids 7 to 12, grouped by weekday.
		sql = "SELECT strftime('%w', datetime(startTime, 'unixepoch', 'localtime')) AS weekday, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') >= " + startDate + " AND date(startTime, 'unixepoch', 'localtime') <= " + endDate + " AND fitnessID >= 7 AND fitnessID <= 12 Group by weekday";
		
		// Column 0 also selects Sum(duration) as column 2. The resting-calorie estimate below
		// needs it.
		if (column == 0)
			sql = "SELECT strftime('%w', datetime(startTime, 'unixepoch', 'localtime')) AS weekday, " + columns[column] + ", Sum(duration) from Workoutitem where date(startTime, 'unixepoch', 'localtime') >= " + startDate + " AND date(startTime, 'unixepoch', 'localtime') <= " + endDate + " AND fitnessID >= 7 AND fitnessID <= 12 Group by weekday";
		
		if (column == 2) {
			// Column 2 counts only id 7.
			sql = "SELECT strftime('%w', datetime(startTime, 'unixepoch', 'localtime')) AS weekday, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') >= " + startDate + " AND date(startTime, 'unixepoch', 'localtime') <= " + endDate + " AND fitnessID == 7";
			sql += " Group by weekday";
		}
		else if (column == 3) {
			// Column 3 sums distance over ids 7 to 12, leaving out 9.
			sql = "SELECT strftime('%w', datetime(startTime, 'unixepoch', 'localtime')) AS weekday, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') >= " + startDate + " AND date(startTime, 'unixepoch', 'localtime') <= " + endDate + " AND fitnessID >= 7 AND fitnessID <= 12";
			sql += " AND fitnessID != 9";
			sql += " Group by weekday";
		}

		// Calendar counts Sunday as 1, so subtracting 1 matches the %w numbering used in the
		// query.
		int day_of_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		
		Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			WeeklyViewTuple tuple  = new WeeklyViewTuple();

			tuple.weekday = cursor.getInt(0);
			
			if (column == 0) {
				// Today in the current week shows only the recorded calories. Other days add (24 −
				// recorded hours) × 1.2 × Config.weight, reduced by a further 0.9 when more than
				// 15 hours are unrecorded. For example, 3600 s recorded and weight 70 gives 23 h,
				// and 23 × 1.2 × 0.9 × 70 = 1738.8 is added.
				if (tuple.weekday == day_of_week && currentWeek == 0)
					tuple.value = cursor.getFloat(1);
				else {
					// add resting calories for the hours not covered by recorded activity
					if ((24 - cursor.getFloat(2)/60/60) > 15)
						tuple.value = cursor.getFloat(1) + (24 - cursor.getFloat(2)/60/60)*1.2f*.90f*Config.weight;
					else 
						tuple.value = cursor.getFloat(1) + (24 - cursor.getFloat(2)/60/60)*1.2f*Config.weight;
				}
			}
			else if (column == 1) {
				
				// Column 1 shows real recorded hours only for today in the current week. Every
				// other day that has rows is set to a flat 24.
				if (tuple.weekday == day_of_week && currentWeek == 0)
					tuple.value =  cursor.getFloat(1)/60/60;
				else 
					tuple.value = 24f;
				
			} else if (column == 3)
				tuple.value =  Config.DistK(cursor.getFloat(1));
			else 
				tuple.value =  cursor.getFloat(1);

			tuples.add(tuple);
			
			cursor.moveToNext();
		}

		cursor.close();
		
		return tuples;
			
	}

	/**
	 * Sum for local today for one fitnessID. The aggregate returns one row even when no rows
	 * match, and its NULL sum reads back as 0.
	 */
	public float getTodaySum(int fitnessID, int column) {
		
		open();
		
		String startDate = "DATE('now', 'localtime')";

		String sql;
		sql = "SELECT " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		float retVal = cursor.getFloat(0);
		
		cursor.close();
		
		close();
		
		return retVal;
		
	}
	
	/**
	 * Finds the local calendar day of the Unix-second time, using the JVM default time zone
	 * through SimpleDateFormat. Returns an _id from that day's rows when the chosen aggregate is
	 * positive, and 0 otherwise. _id is a bare column beside an aggregate, so SQLite takes it from
	 * one of the day's rows.
	 */
	public long getDaySum(int fitnessID, int column, long time) {
		
		open();
		
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  

	    // time is a long, so 1000 * time is done in long arithmetic and yields milliseconds for
	    // Date.
	    String timeDate = sdf.format(new Date(1000 * time));

	    String startDate = "DATE('" + timeDate + "')";
		
		String sql;
		sql = "SELECT " + columns[column] + ", _id from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		long id = 0;

		if (cursor.getFloat(0) > 0)
			id = cursor.getLong(1);
		
		cursor.close();
		
		close();
		
		return id;		
		
	}
	
	/**
	 * Same as getTodaySum but for the local day before today.
	 */
	public float getYesterdaySum(int fitnessID, int column) {
		
		open();
		
		String startDate = "DATE('now', 'localtime', '-1 day')";

		String sql;
		sql = "SELECT " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		float retVal = cursor.getFloat(0);
		
		cursor.close();
		
		close();
		
		return retVal;
		
	}
	
	/**
	 * Totals per fitnessID for the day strDay shifted by add days. strDay must be a date string
	 * that SQLite's DATE() accepts. For example, add -1 selects the day before strDay. The
	 * database must already be open.
	 */
	public List<DailyViewTuple> getDailyView(String strDay, int add, int column) {

		List<DailyViewTuple> tuples = new ArrayList<DailyViewTuple>();
        
		// the day string is bound as a query argument
		String startDate = "DATE(?, '" + add + " days')";
		
		String sql;
		// Default: the chosen aggregate over ids 7 to 12, one row per fitnessID.
		sql = "SELECT fitnessID, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID >= 7 AND fitnessID <= 12 Group by fitnessID";
		
		if (column == 2) {
			sql = "SELECT fitnessID, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID == 7";
			sql += " Group by fitnessID";
		}
		
		else if (column == 3) {
			sql = "SELECT fitnessID, " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID >= 7 AND fitnessID <= 12";
			sql += " AND fitnessID != 9";
			sql += " Group by fitnessID";
		}
		
		Cursor cursor = database.rawQuery(sql, new String[] {String.valueOf(strDay)});

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			DailyViewTuple tuple  = new DailyViewTuple();

			tuple.fitnessID = cursor.getInt(0);  
			
			// Column 1 turns seconds into hours. For example, 5400 s gives 1.5.
			if (column == 1)
				tuple.value =  cursor.getFloat(1)/60/60;
			else if (column == 3)
				tuple.value =  Config.DistK(cursor.getFloat(1));
			else 
				tuple.value =  cursor.getFloat(1);

			tuples.add(tuple);
			
			cursor.moveToNext();
		}

		cursor.close();
		
		return tuples;
			
	}

	/**
	 * Builds a select of str0 for one fitnessID over the last num_days local days, oldest first.
	 * str1 (usually a GROUP BY) goes before ORDER BY. The comparison is strict, so num_days 7
	 * keeps today and the six days before it.
	 */
	private String sqlStat(String str0, String str1, int fitnessID, int num_days) {
		String startDate = "DATE('now', 'localtime', '-" + (num_days) + " days')";

		String sql;
		
		sql = "select " + str0 + " from Workoutitem where fitnessID=" + fitnessID + " AND date(startTime, 'unixepoch', 'localtime') > " + startDate + str1;
		sql += " order by startTime ASC";

        return sql;
	}
	
	/**
	 * Appends column 0 of each row to list, converted by ctype: 1 Config.DistK, 2
	 * Config.WeightFloat of the string, 3 divided by 1000, 4 divided by 60, 5 divided by 3600, 6
	 * Config.BMIFloat of the string. Any other ctype appends the raw float.
	 */
	private void fillData(String sql, List<Float> list, int ctype) {
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (ctype == 1)
				list.add(Config.DistK(cursor.getFloat(0)));
			else if (ctype == 2) {
				list.add(Config.WeightFloat(cursor.getString(0)));
			} else if (ctype == 3) {
				list.add(cursor.getFloat(0)/1000.0f);
			} else if (ctype == 4) {
				list.add(cursor.getFloat(0)/60.0f);
			} else if (ctype == 5) {
				list.add(cursor.getFloat(0)/3600.0f);
			} else if (ctype == 6) {
				list.add(Config.BMIFloat(cursor.getString(0)));
			} else
				list.add(cursor.getFloat(0));
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Same conversion as fillData. It also parses column 1 as an int week number into a new list
	 * that stays index-aligned with the values appended to list. A non-numeric column 1 throws
	 * NumberFormatException.
	 */
	private List<Integer> fillDataWithWeekNum(String sql, List<Float> list, int ctype) {
		List<Integer> weeknum = new ArrayList<Integer>();
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (ctype == 1)
				list.add(Config.DistK(cursor.getFloat(0)));
			else if (ctype == 2) {
				list.add(Config.WeightFloat(cursor.getString(0)));
			} else if (ctype == 3) {
				list.add(cursor.getFloat(0)/1000.0f);
			} else if (ctype == 4) {
				list.add(cursor.getFloat(0)/60.0f);
			} else if (ctype == 5) {
				list.add(cursor.getFloat(0)/3600.0f);
			} else if (ctype == 6) {
				list.add(Config.BMIFloat(cursor.getString(0)));
			} else
				list.add(cursor.getFloat(0));
			// Index i of the returned list belongs to the i-th value this call appended.
			weeknum.add(Integer.parseInt(cursor.getString(1)));
			cursor.moveToNext();
		}
		cursor.close();
		return weeknum;
	}
	
	/**
	 * Same conversion as fillData. Returns column 1 (a startTime) of the row with the largest
	 * converted value, or 0 when there are no rows. list must be empty on entry, because count
	 * indexes it from 0.
	 */
	private long fillDataWithMaxDate(String sql, List<Float> list, int ctype) {
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		float maxValue = -1;
		long maxValueDate = 0;
		int count = 0;
		while (!cursor.isAfterLast()) {
			if (ctype == 1)
				list.add(Config.DistK(cursor.getFloat(0)));
			else if (ctype == 2) {
				list.add(Config.WeightFloat(cursor.getString(0)));
			} else if (ctype == 3) {
				list.add(cursor.getFloat(0)/1000.0f);
			} else if (ctype == 4) {
				list.add(cursor.getFloat(0)/60.0f);
			} else if (ctype == 5) {
				list.add(cursor.getFloat(0)/3600.0f);
			} else if (ctype == 6) {
				list.add(Config.BMIFloat(cursor.getString(0)));
			} else
				list.add(cursor.getFloat(0));
			// Using >= means a tie goes to the later row in the ascending order. For example,
			// values 5, 9, 9 return the third row's date.
			if (list.get(count) >= maxValue) {
				maxValueDate = cursor.getLong(1);
				maxValue = list.get(count);
			}
			count++;
			cursor.moveToNext();
		}
		cursor.close();
		return maxValueDate;
	}
	
	/**
	 * Total duration in seconds for one fitnessID over the window, widened the same way as in
	 * getFirstMatchingPlace. sum stays 0 if reading the value fails.
	 */
	public long getTotalTime(int fitnessID, int num_days, Context context) {

		Calendar c = Calendar.getInstance();
		int day_of_week = c.get(Calendar.DAY_OF_WEEK);	
		
		if (num_days == 7) num_days = day_of_week + 7;
		else if (num_days == 30) num_days = day_of_week + 28;
		else if (num_days == 90) num_days = day_of_week + 84;

		open();
		
		String startDate = "DATE('now', 'localtime', '-" + (num_days) + " days')";
		String sql = "select Sum(duration) from Workoutitem where fitnessID=" + fitnessID + " AND date(startTime, 'unixepoch', 'localtime') > " + startDate;
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		long sum = 0;
		try {
			sum = cursor.getLong(0);
		} catch (Exception err) {
			
		}
		cursor.close();
		close();
		return sum;
	}
	
	/**
	 * Fills the three chart series of AllTuples (values1/name1, values2/name2, values3/name3) for
	 * one fitnessID over the widened window, plus maxDate1 or maxDate2 where a per-row or per-day
	 * maximum is charted. Each id branch decides what each series holds. Ids 10 and 11 also
	 * cluster routes or places from meta coordinates. Branch 11 can update the home and work
	 * coordinates in Config and in SharedPreferences.
	 */
	public AllTuples getViewTuples(int fitnessID, int num_days, Context context) {
		
		open();
		
		AllTuples result = new AllTuples();
		List<Float> tuples1 = new ArrayList<Float>();
        List<Float> tuples2 = new ArrayList<Float>();
        List<Float> tuples3 = new ArrayList<Float>();
        // The empty array stands for "no labels". Branches 10 and 11 later reuse strs for the
        // split meta fields.
        String strs[] = {};
		String sql;

		Calendar c = Calendar.getInstance();
		int day_of_week = c.get(Calendar.DAY_OF_WEEK);	
		
		if (num_days == 7) num_days = day_of_week + 7;
		else if (num_days == 30) num_days = day_of_week + 28;
		else if (num_days == 90) num_days = day_of_week + 84;

		if (fitnessID == 7) {
			sql = sqlStat("count, startTime", "", fitnessID, num_days);
			result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 0);
			result.values1 = tuples1;
			result.name1 = strs;
			
			// Adding 86400 s before strftime('%W'), whose weeks start on Monday, moves each Sunday
			// into the following Monday's week. Weeks then run from Sunday to Saturday, as in the
			// weekly view.
			sql = sqlStat("Sum(count), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 0);
			result.name2 = setWeekNamesCalculate(context, tuples3, weeknum, 0);
			result.values2 = tuples3;

			// Six bucket labels for the distribution computed by Utility.getStepDist from the
			// per-row counts.
			String[] ss3 = {};
			ss3 = new String[6];
			ss3[0] = "< 2500";
			ss3[1] = "5000";
			ss3[2] = "7500";
			ss3[3] = "10000";
			ss3[4] = "12500";
			ss3[5] = "<";
			result.name3 = ss3;
			result.values3 = Utility.getStepDist(tuples1);

		} else if (fitnessID == 8) {
			
			sql = sqlStat("meta, startTime", "", fitnessID, num_days);
			// ctype 2 reads meta as a string through Config.WeightFloat.
			result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 2);
			result.values1 = tuples1;
			result.name1 = strs;
			
			float b3 = 0, b2 = 0, b1 = 0, b0 = 0;
			// Each value goes through Config.BMIFloat and is counted into four bands: below 18.5,
			// 18.5 to 25, 25 to 30, and 30 and above. For example, 24.9 lands in the second band.
			// The label array has five slots with the last left empty.
			for (Float a : result.values1) {
				float val = Config.BMIFloat(a);
		    	if (val < 18.5) b0++;
		    	else if (val >= 18.5 && val < 25) b1++;
		    	else if (val >= 25 && val < 30) b2++;
		    	else b3++;
			}
			tuples2.add(b0);
			tuples2.add(b1);
			tuples2.add(b2);
			tuples2.add(b3);

			String[] ss2 = {"", "", "", "", ""};
			ss2[0] = context.getString(R.string.low);
			ss2[1] = context.getString(R.string.normal);
			ss2[2] = context.getString(R.string.high);
			ss2[3] = context.getString(R.string.obese);
			result.values3 = tuples2;
			result.name3 = ss2;
			
			// The weekly query has no aggregate over meta, so each week contributes one row's
			// value. Mode 2 in setWeekNamesCalculate keeps the later week's value when it merges
			// weeks.
			sql = sqlStat("CAST(meta AS real), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 2);
			result.name2 = setWeekNamesCalculate(context, tuples3, weeknum, 2);
			result.values2 = tuples3;
			
		} else if (fitnessID == 13) {
			
			sql = sqlStat("CAST(meta AS real), startTime", "", fitnessID, num_days);
			result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 0);
			result.values1 = tuples1;
			result.name1 = strs;

			// Weekly averages. Mode 1 averages the two partial weeks when they are merged.
			sql = sqlStat("AVG(CAST(meta AS real)), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 0);
			result.name2 = setWeekNamesCalculate(context, tuples3, weeknum, 1);
			result.values2 = tuples3;

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			String[] ss3 = {"", "", "", "", ""};
			// With the HRZUI preference on, readings are counted into five zones by fractions of
			// 220 − Config.age. For example, age 40 gives 180, with cut-offs at 144, 126, 108 and
			// 90, so a reading of 150 goes to the top zone.
			if (sharedPrefs.getBoolean("HRZUI", false)) {
				// heart rate zones relative to the estimated maximum heart rate
				float h4 = 0, h3 = 0, h2 = 0, h1 = 0, h0 = 0;
				int HRmax = 220 - Config.age;
				for (Float a : result.values1) {
			        if (a > 0.8f*HRmax) h4++;
			        else if (a > 0.7f*HRmax) h3++;
			        else if (a > 0.6f*HRmax) h2++;
			        else if (a > 0.5f*HRmax) h1++;
			        else h0++;
			    }
				tuples2.add(h0);
				tuples2.add(h1);
				tuples2.add(h2);
				tuples2.add(h3);
				tuples2.add(h4);
				ss3[0] = context.getString(R.string.HRZ_resting);
				ss3[1] = context.getString(R.string.HRZ_warmup);
				ss3[2] = context.getString(R.string.HRZ_fatburnzone);
				ss3[3] = context.getString(R.string.HRZ_cardio);
				ss3[4] = context.getString(R.string.HRZ_peak);
			} else {
				// Otherwise values are counted as below 60, above 90, or between. The counts are
				// padded with a zero at each end, so both branches give five values, and slots 0
				// and 4 of the labels stay empty.
				float h = 0, n = 0, l = 0;
				for (Float a : result.values1) {
			        if (a < 60) l++;
			        else if (a > 90) h++;
			        else n++;
			    }
				tuples2.add(0f);
				tuples2.add(l);
				tuples2.add(n);
				tuples2.add(h);
				tuples2.add(0f);
				
				ss3[1] = context.getString(R.string.low);
				ss3[2] = context.getString(R.string.normal);
				ss3[3] = context.getString(R.string.high);
			}
			
			result.values3 = tuples2;
			result.name3 = ss3;

		} else if (fitnessID == 9) {
			
			sql = sqlStat("distance, startTime", "", fitnessID, num_days);
			// ctype 3 divides the distance column by 1000.
			result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 3);
			result.values1 = tuples1;
			result.name1 = strs;
			
			List<Float> temp = new ArrayList<Float>();
			sql = sqlStat("startTime", "", fitnessID, num_days);
			fillData(sql, temp, 0);
			// Start times and the per-row values feed Utility.getSleepDist and getWakeDist. With
			// no rows, series 2 and 3 are empty lists with empty label arrays.
			if (temp.size() > 0) {
				result.values2 = Utility.getSleepDist(temp, tuples1);
				
				String[] ss2 = {};
				ss2 = new String[6];
				ss2[0] = "< 9pm";
				ss2[1] = "10pm";
				ss2[2] = "11pm";
				ss2[3] = "12pm";
				ss2[4] = "1am";
				ss2[5] = "> 2am";
				result.name2 = ss2;
				
				result.values3 = Utility.getWakeDist(temp, tuples1);
				
				String[] ss3 = {};
				ss3 = new String[6];
				ss3[0] = "< 6am";
				ss3[1] = "7am";
				ss3[2] = "8am";
				ss3[3] = "9am";
				ss3[4] = "10am";
				ss3[5] = "> 11am";
				result.name3 = ss3;				

			} else {
				result.values2 = temp;
				result.name2 = strs;
				result.values3 = temp;
				result.name3 = strs;
			}

		} else if (fitnessID == 10) {	

			sql = sqlStat("sum(distance), startTime", " group by date(startTime, 'unixepoch', 'localtime')", fitnessID, num_days);
			// Daily distance sums go to series 2, with the date of the largest day in maxDate2.
			result.maxDate2 = fillDataWithMaxDate(sql, tuples2, 1);
			result.values2 = tuples2;
			result.name2 = strs;
			
			sql = sqlStat("sum(distance), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 1);
			result.values3 = tuples3;
			result.name3 = setWeekNamesCalculate(context, tuples3, weeknum, 0);
			
			// Only the newest 24 weeks are kept. For example, 30 weekly values lose the first 6.
			// All entries of name3 are blanked, and its length stays the same.
			if (result.values3.size() > 24) {
				result.values3.subList(0, result.values3.size() - 24).clear();
				for (int rr=0; rr<result.name3.length; rr++)
					result.name3[rr] = "";
			}

			List<Float> distances = new ArrayList<Float>();
			List<Long> sTime = new ArrayList<Long>();
			List<String> tempStr = new ArrayList<String>();
			// For each row, meta fields 0 and 1 become lookup keys for LocationDBUtil.getLatLng,
			// so tempStr holds two entries per row, parallel to distances and sTime.
			sql = sqlStat("meta, distance, startTime", "", fitnessID, num_days);
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				strs = cursor.getString(0).split(",");
				tempStr.add(strs[0]);
				tempStr.add(strs[1]);
				distances.add(cursor.getFloat(1));
				sTime.add(cursor.getLong(2));
				
				cursor.moveToNext();
			}
			cursor.close();
			
			// keep only the most recent entries so the lookup stays within the argument limit
			final int maxArguments = 998;
			// tempStr is twice the row count, so the cut applies from 499 rows up. It keeps the
			// last 499 rows and the last 998 keys. For example, 600 rows drop 101 times and
			// distances and 202 keys.
			if (tempStr.size() >= maxArguments) {
				int maxSize = sTime.size();
				sTime.subList(0, maxSize - 499).clear();
				distances.subList(0, maxSize - 499).clear();
				tempStr.subList(0, (maxSize * 2) - maxArguments).clear();
			}

			String[] ids = new String[tempStr.size()];
			ids = tempStr.toArray(ids);
			LocationDBUtil locationDBUtil = new LocationDBUtil(context);
			// The result is read as four numbers per row: start latitude and longitude at k*4 and
			// k*4+1, end latitude and longitude at k*4+2 and k*4+3.
			Double[] latlng = locationDBUtil.getLatLng(ids, false);

			List<LocationRouteTemp> routes = new ArrayList<LocationRouteTemp>();

			// merge trips whose start and end points both lie within 1 km of an existing route
			for (int k=0; k<distances.size(); k++) {
				
				Double ed_lat = latlng[k*4 + 2], ed_lng = latlng[k*4 + 3];
				Double st_lat = latlng[k*4], st_lng = latlng[k*4 + 1];
				float distTemp = distances.get(k);
				long order = sTime.get(k);
				
				boolean isSame = false;
				
				// The first route whose start and end are both under 1000 m away absorbs the trip.
				// Both ends and the distance become running means weighted by the trip count. For
				// example, with count 2 the new latitude is (2·old + new) / 3. order becomes the
				// latest trip's start time. Both ends use the start place's count.
				for(LocationRouteTemp r : routes) {
					LocationPlaceTemp startPlace = r.getStart();
					LocationPlaceTemp endPlace = r.getEnd();
					double tdist1 = GisMath.getDistMeter(startPlace.getLatitude(), startPlace.getLongitude(), st_lat, st_lng);
	    			double tdist2 = GisMath.getDistMeter(endPlace.getLatitude(), endPlace.getLongitude(), ed_lat, ed_lng);
	    			if (tdist1 < 1000 && tdist2 < 1000)
	    			{
	    				long count = startPlace.getTime();
	    				startPlace.set(count+1, (count*startPlace.getLatitude()+st_lat)/(1+count), (count*startPlace.getLongitude()+st_lng)/(1+count), order);
	    				endPlace.set(count+1, (count*endPlace.getLatitude()+ed_lat)/(1+count), (count*endPlace.getLongitude()+ed_lng)/(1+count), order);
	    				r.setDist((count * r.getDist() + distTemp)/(1+count));
	    				isSame = true;
	    				break;
	    			}
				}

				if (!isSame) {
					// A trip with no match starts a new route with count 1 at its own endpoints
					// and distance.
					routes.add(new LocationRouteTemp(new LocationPlaceTemp(1,st_lat,st_lng,0,"",order),
							new LocationPlaceTemp(1,ed_lat,ed_lng,0,"",order),
		    				distTemp));
				}
			}
			
			distances.clear();
			sTime.clear();
			tempStr.clear();
			// The order comes from LocationRouteTemp's natural ordering, and only the first six
			// routes are shown.
			Collections.sort(routes);
	    	
	    	String[] ss1 = new String[6];
	    	String[] ss4 = new String[6];
	    	// For up to six routes: values1 gets the trip count, name1 a distance label, and name2
	    	// "startLat,startLng,endLat,endLng,order". Fewer than six routes are padded with 0 and
	    	// "". With no routes values1 stays empty and both label arrays hold nulls.
	    	if (routes.size() >= 6) {
	    		for (int i=0; i<6; i++) {
					tuples1.add((float) routes.get(i).getStart().getTime());
					ss1[i] = Config.DistKString(routes.get(i).getDist()) + " " + Config.getDistUnit();
					ss4[i] = routes.get(i).getStart().getLatitude() 
							+ "," + routes.get(i).getStart().getLongitude()
							+ "," + routes.get(i).getEnd().getLatitude() 
							+ "," + routes.get(i).getEnd().getLongitude()
							+ "," + routes.get(i).getStart().getOrder();
				}
	    	} else if (routes.size() > 0) {
	    		for (int i=0; i<routes.size(); i++) {
					tuples1.add((float) routes.get(i).getStart().getTime());
					ss1[i] = Config.DistKString(routes.get(i).getDist()) + " " + Config.getDistUnit();
					ss4[i] = routes.get(i).getStart().getLatitude() 
							+ "," + routes.get(i).getStart().getLongitude()
							+ "," + routes.get(i).getEnd().getLatitude()
							+ "," + routes.get(i).getEnd().getLongitude()
							+ "," + routes.get(i).getStart().getOrder();
				}
	    		for (int i=routes.size(); i<6; i++) {
	    			tuples1.add(0f);
	    			ss1[i] = "";
	    			ss4[i] = "";
	    		}
	    	}
	    	
	    	// A route is relabelled as a commute when both ends lie within 1000 m of the stored
	    	// work and home points, in either direction. The distance label is then moved to the
	    	// end of its name2 string.
	    	int routeSize = Math.min(6, routes.size());
	    	for (int i=0; i<routeSize; i++) {
				LocationPlaceTemp startPlace = routes.get(i).getStart();
				LocationPlaceTemp endPlace = routes.get(i).getEnd();
				double dist1 = GisMath.getDistMeter(Config.workLat, Config.workLng, startPlace.getLatitude(), startPlace.getLongitude());
    			double dist2 = GisMath.getDistMeter(Config.homeLat, Config.homeLng, endPlace.getLatitude(), endPlace.getLongitude());
    			if (dist1 < 1000 && dist2 < 1000) {
    				ss4[i] = ss4[i] + "," + ss1[i];
    				ss1[i] = context.getString(R.string.commute_to_home);
    			}
    			dist1 = GisMath.getDistMeter(Config.homeLat, Config.homeLng, startPlace.getLatitude(), startPlace.getLongitude());
    			dist2 = GisMath.getDistMeter(Config.workLat, Config.workLng, endPlace.getLatitude(), endPlace.getLongitude());
    			if (dist1 < 1000 && dist2 < 1000) {
    				ss4[i] = ss4[i] + "," + ss1[i];
    				ss1[i] = context.getString(R.string.commute_to_work);
    			}
			}

	    	result.values1 = tuples1;
			result.name1 = ss1;
			result.name2 = ss4;

		} else if (fitnessID == 11) {	

			sql = sqlStat("count(*), startTime", " group by date(startTime, 'unixepoch', 'localtime')", fitnessID, num_days);
			// Daily row counts go to series 2, with the busiest day's date in maxDate2.
			result.maxDate2 = fillDataWithMaxDate(sql, tuples2, 0);
			result.values2 = tuples2;
			result.name2 = strs;

			sql = sqlStat("count(*), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 0);
			result.values3 = tuples3;
			result.name3 = setWeekNamesCalculate(context, tuples3, weeknum, 0);

			if (result.values3.size() > 24) {
				result.values3.subList(0, result.values3.size() - 24).clear();
				for (int rr=0; rr<result.name3.length; rr++)
					result.name3[rr] = "";
			}
			
			List<LocationPlaceTemp> places = new ArrayList<LocationPlaceTemp>();

			sql = sqlStat("meta, startTime, duration", "", fitnessID, num_days);
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			// prevEndTime starts at the current time, so the first row's gap is negative and
			// cannot mark a sleeping place.
			long prevEndTime = System.currentTimeMillis()/1000;
			while (!cursor.isAfterLast()) {

				strs = cursor.getString(0).split(",");
				
				double latitude = Double.parseDouble(strs[0]),
						longitude = Double.parseDouble(strs[1]);
				long sTime = cursor.getLong(1), dTime = cursor.getLong(2);
				boolean sleepPlace = false;
				long timeDiff = sTime - prevEndTime;
				// a gap of 3 to 24 hours ending at night marks a likely sleeping place
				if (timeDiff > 10800 && timeDiff < 86400) {
					// Hours are taken in the default time zone. The gap counts as sleep when this
					// visit starts at hour 3 or later and the previous visit ended either at hour
					// 3 or earlier, or at or after noon and at a later hour than this start. For
					// example, ending at 23 and starting at 7 counts.
					int start = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(1000*sTime)));
					int end = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(1000*prevEndTime)));
					if (start >= 3) {
						if (end < 12) {
							if (end <= 3)
								sleepPlace = true;
						} else {
							if (end > start)
								sleepPlace = true;
						}
					}
				}
				prevEndTime = sTime + dTime;
				boolean workPlace;
				// A single visit longer than 5 hours (18000 s) counts toward the work tally.
				if (dTime > 5 * 60 * 60) workPlace = true;
				else workPlace = false;
				boolean isSame = false;
				
				// A visit within 200 m of an existing place joins it. Its coordinates become the
				// count-weighted mean, its last start time and total time are updated, and its
				// name is replaced by the parsed field 3 unless that field is missing or equals
				// "MAP".
				for(LocationPlaceTemp p : places) {
	    			if (GisMath.getDistMeter(latitude, longitude, p.getLatitude(), p.getLongitude())<200) {
	    				long count = p.getTime();
	    				p.set(count+1, (count*p.getLatitude()+latitude)/(1+count), (count*p.getLongitude()+longitude)/(1+count), sTime, p.getTotalTime()+dTime);
	    				isSame = true;
	    				String name = "Unknown Place";
	    				if (p.getName().equalsIgnoreCase("Unknown Place")) {
	    					if (strs.length > 3) {
	    						if (!strs[3].equalsIgnoreCase("MAP"))
	    							name = Utility.addressParse(strs[3]);
	    					}
	    					p.setName(name);
	    				} else {
	    					if (strs.length > 3) {
	    						if (!strs[3].equalsIgnoreCase("MAP"))
	    							p.setName(Utility.addressParse(strs[3]));
	    					}	    					
	    				}
	    				if (sleepPlace) p.incSleepCount();
	    				if (workPlace) p.incWorkCount();
	    				break;
	    			}    			
				}
				// Otherwise the visit starts a new place with count 1, named from field 3 when
				// usable and "Unknown Place" when not.
				if (!isSame) {
					String name = "Unknown Place";
					if (strs.length > 3) {
						if (!strs[3].equalsIgnoreCase("MAP"))
							name = Utility.addressParse(strs[3]);
					}
					places.add(new LocationPlaceTemp(1,latitude,longitude,0,name,sTime,dTime));
					if (sleepPlace) places.get(places.size() - 1).incSleepCount();
					if (workPlace) places.get(places.size() - 1).incWorkCount();
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			// The order comes from LocationPlaceTemp's natural ordering. The home and work checks
			// below look at positions 0 and 1 of that order.
			Collections.sort(places);
					
	    	String[] ss1 = new String[6];
	    	String[] ss4 = new String[6];
			// For up to six places: values1 gets the visit count, name1 the name, and name2
			// "lat,lng,order". When there are fewer than six, names go through
			// Utility.addressParse again, and the remaining slots get 0 and "".
			if(places.size() >= 6) {
	    		for(int i=0;i<6;i++) {
					tuples1.add((float) places.get(i).getTime());
					ss1[i] = places.get(i).getName();
					ss4[i] = places.get(i).getLatitude()
						+ "," + places.get(i).getLongitude()
						+ "," + places.get(i).getOrder();
				}
	    	} else if(places.size() > 0) {
	    		for(int i=0;i<places.size();i++) {
					tuples1.add((float) places.get(i).getTime());
					ss1[i] = Utility.addressParse(places.get(i).getName());
					ss4[i] = places.get(i).getLatitude()
						+ "," + places.get(i).getLongitude()
						+ "," + places.get(i).getOrder();
				}
	    		for(int i=places.size();i<6;i++) {
	    			tuples1.add(0f);
	    			ss1[i] = "";
	    			ss4[i] = "";
	    		}
	    	}
	    	// The first place becomes home when its sleep count is above 7; its coordinates are
	    	// saved to Config and to preferences. Otherwise, if a home is known, any of the first
	    	// six places within 200 m of it is labelled home.
	    	if (places.size() > 0) {
				if (places.get(0).getSleepCount() > 7) {
					Config.homeLat = places.get(0).getLatitude();
					Config.homeLng = places.get(0).getLongitude();
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					sp.edit().putFloat("homeLat", (float) Config.homeLat).commit();
					sp.edit().putFloat("homeLng", (float) Config.homeLng).commit();
					ss1[0] = context.getString(R.string.home_name);
				} else if (Config.homeLat != -1) {
					int hh = 0;
					for(LocationPlaceTemp p : places) {
		    			if (GisMath.getDistMeter(Config.homeLat, Config.homeLng, p.getLatitude(), p.getLongitude())<200) {
		    				ss1[hh] = context.getString(R.string.home_name);
		    			}
		    			hh++;
		    			if (hh >= 6) break;
					}
				}
	    	}
	    	// The second place becomes work when its work count is above 5 and its sleep count is
	    	// below 4. Otherwise the first six places are checked against a known work point, in
	    	// the same way as for home.
	    	if (places.size() > 1) {
				if (places.get(1).getWorkCount() > 5  && places.get(1).getSleepCount() < 4) {
					Config.workLat = places.get(1).getLatitude();
					Config.workLng = places.get(1).getLongitude();
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					sp.edit().putFloat("workLat", (float) Config.workLat).commit();
					sp.edit().putFloat("workLng", (float) Config.workLng).commit();
					ss1[1] = context.getString(R.string.work_name);
				} else if (Config.workLat != -1) {
					int ww = 0;
					for(LocationPlaceTemp p : places) {
		    			if (GisMath.getDistMeter(Config.workLat, Config.workLng, p.getLatitude(), p.getLongitude())<200) {
		    				ss1[ww] = context.getString(R.string.work_name);
		    			}
		    			ww++;
		    			if (ww >= 6) break;
					}
				}
	    	}

			result.values1 = tuples1;
			result.name1 = ss1;
			result.name2 = ss4;

		} else if (fitnessID == 12) {

			sql = sqlStat("duration, startTime", "", fitnessID, num_days);
			// ctype 4 turns each row's duration in seconds into minutes.
			result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 4);    	
			result.values1 = tuples1;
			result.name1 = strs;
			
			sql = sqlStat("sum(duration), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
			List<Integer> weeknum = fillDataWithWeekNum(sql, tuples2, 4);
			result.values2 = tuples2;
			result.name2 = setWeekNamesCalculate(context, tuples2, weeknum, 0);
			
			// Minutes are counted into five bands: above 120, above 60, above 30, above 10, and
			// the rest. For example, 45 minutes falls under the "1hr" label.
			float b4 = 0, b3 = 0, b2 = 0, b1 = 0, b0 = 0;
			for (Float a : result.values1) {
		    	if (a > 120) b4++;
		    	else if (a > 60) b3++;
		    	else if (a > 30) b2++;
		    	else if (a > 10) b1++;
		    	else b0++;
			}
			tuples3.add(b0);
			tuples3.add(b1);
			tuples3.add(b2);
			tuples3.add(b3);
			tuples3.add(b4);

			String[] ss3 = {};
			ss3 = new String[5];
			ss3[0] = "<10min";
			ss3[1] = "30min";
			ss3[2] = "1hr";
			ss3[3] = "2hr";
			ss3[4] = ">";
			
			result.values3 = tuples3;
			result.name3 = ss3;

		} else if ((fitnessID >= 14) || (fitnessID < 7)) {
			
			if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")) {
				sql = sqlStat("distance, startTime", "", fitnessID, num_days);
				result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 1);
				result.values1 = tuples1;
				result.name1 = strs;
				
				sql = sqlStat("sum(distance), startTime", " group by date(startTime, 'unixepoch', 'localtime')", fitnessID, num_days);
				result.maxDate2 = fillDataWithMaxDate(sql, tuples2, 1);
				result.values2 = tuples2;
				result.name2 = strs;
				
				sql = sqlStat("sum(distance), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
				List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 1);
				result.values3 = tuples3;
				result.name3 = setWeekNamesCalculate(context, tuples3, weeknum, 0);

			} else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS")) {
				sql = sqlStat("count, startTime", "", fitnessID, num_days);
				result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 0);
				result.values1 = tuples1;
				result.name1 = strs;
				
				sql = sqlStat("sum(count), startTime", " group by date(startTime, 'unixepoch', 'localtime')", fitnessID, num_days);
				result.maxDate2 = fillDataWithMaxDate(sql, tuples2, 0);
				result.values2 = tuples2;
				result.name2 = strs;
				
				sql = sqlStat("sum(count), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
				List<Integer> weeknum = fillDataWithWeekNum(sql, tuples3, 0);
				result.values3 = tuples3;
				result.name3 = setWeekNamesCalculate(context, tuples3, weeknum, 0);
			} else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")) {
				
				sql = sqlStat("sum(duration), startTime", " group by date(startTime, 'unixepoch', 'localtime')", fitnessID, num_days);
				result.maxDate1 = fillDataWithMaxDate(sql, tuples1, 4);
				result.values1 = tuples1;
				result.name1 = strs;
				
				sql = sqlStat("sum(duration), strftime('%W', datetime(startTime + 86400, 'unixepoch', 'localtime')) AS WeekNumber", " group by WeekNumber", fitnessID, num_days);
				List<Integer> weeknum = fillDataWithWeekNum(sql, tuples2, 4);
				result.values2 = tuples2;
				result.name2 = setWeekNamesCalculate(context, tuples2, weeknum, 0);
				
				float b4 = 0, b3 = 0, b2 = 0, b1 = 0, b0 = 0;
				for (Float a : result.values1) {
			    	if (a > 120) b4++;
			    	else if (a > 60) b3++;
			    	else if (a > 30) b2++;
			    	else if (a > 10) b1++;
			    	else b0++;
				}
				tuples3.add(b0);
				tuples3.add(b1);
				tuples3.add(b2);
				tuples3.add(b3);
				tuples3.add(b4);

				String[] ss3 = {};
				ss3 = new String[5];
				ss3[0] = "<10min";
				ss3[1] = "30min";
				ss3[2] = "1hr";
				ss3[3] = "2hr";
				ss3[4] = ">";
				
				result.values3 = tuples3;
				result.name3 = ss3;
			
			}

			// Weekly series for these ids are cut to the newest 24 weeks, and their labels are
			// blanked.
			if (result.values3.size() > 24) {
				result.values3.subList(0, result.values3.size() - 24).clear();
				for (int rr=0; rr<result.name3.length; rr++)
					result.name3[rr] = "";
			}
		}
				
		close();
		
		return result;
		
	}

	/**
	 * Builds x-axis labels for a weekly series and edits data and weeknum in place, so the
	 * caller's lists change. mode controls how a split week across a year change is merged: 0
	 * sums, 1 averages, 2 keeps the week-0 value. Labels read "(-) N" weeks back, with this-week
	 * and last-week names in the matching slots.
	 */
	private String[] setWeekNamesCalculate(Context context, List<Float> data, List<Integer> weeknum, int mode) {
		Calendar c = Calendar.getInstance(Locale.US);
		// The current week number, by the same rule as the data's WeekNumber.
		int this_week = Integer.parseInt(DatabaseUtils.stringForQuery(database, "SELECT strftime('%W', datetime(strftime('%s', 'now') + 86400, 'unixepoch', 'localtime'))", null));
		if (weeknum.size() > 1) {
			int diffWeek = weeknum.get(weeknum.size() - 1) - weeknum.get(0);
			// A last week number lower than the first means the series crosses a year change. Week
			// 52 followed by week 0 is merged into one entry, unless January 1 of the current year
			// is a Sunday.
			if (diffWeek < 0) {
				// merge the partial week 52 and week 0 around a year change
				int loc = -1;
				for (int i=0; i<(weeknum.size()-1); i++) {
					if (weeknum.get(i) == 52 && weeknum.get(i+1) == 0) {
						loc = i;
					}
				}
				if (loc != -1) {
					int year = c.get(Calendar.YEAR);
					c.clear();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, Calendar.JANUARY);
					c.set(Calendar.DATE, 1);
				    if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				    	float sum;
				    	if (mode == 0) {
					    	sum = data.get(loc) + data.get(loc + 1);
					    	data.set(loc + 1, sum);
				    	} else if (mode == 1) {
				    		sum = data.get(loc) + data.get(loc + 1);
				    		data.set(loc + 1, sum/2);
				    	} else if (mode == 2) {
				    		data.set(loc + 1, data.get(loc + 1));
				    	}
				    	data.remove(loc);
				    	weeknum.remove(loc);
				    }
				}
			}
		}
		
		String[] names = {};
		if (data.size() > 0) {
			// A series of fewer than five values is labelled from slot 1, and a 0 is added to data
			// at both ends, so each real value keeps its label. The this-week and last-week checks
			// use the length before padding.
			if (data.size() < 5) {
				// short series get an empty slot on each side
				names = new String[data.size() + 2];
				names[data.size() + 1] = "";
				names[0] = "";
				for (int i=0; i<data.size(); i++) {
					// A negative difference wraps by 52. For example, this_week 2 and data week 51
					// give 3.
					int diff = this_week - weeknum.get(i);
					if (diff < 0) diff += 52;
					names[i+1] = "(-) " + diff + context.getString(R.string.week_name_short);
				} 
				if ((this_week - weeknum.get(weeknum.size() - 1)) == 0)
					names[data.size()] = context.getString(R.string.this_week);
				if (data.size() > 1 && 
						(((this_week - weeknum.get(weeknum.size() - 2)) == 1) || ((this_week - weeknum.get(weeknum.size() - 2)) == (1-52))))
					names[data.size() - 1] = context.getString(R.string.last_week);
				
				data.add(0, 0f);
				data.add(0f);
			} else {
				names = new String[data.size()];
				for (int i=0; i<data.size(); i++) {
					int diff = this_week - weeknum.get(i);
					if (diff < 0) diff += 52;
					names[i] = "(-) " + diff + context.getString(R.string.week_name_short);
				} 
				if ((this_week - weeknum.get(weeknum.size() - 1)) == 0)
					names[data.size() - 1] = context.getString(R.string.this_week);
				if (data.size() > 1 && 
						(((this_week - weeknum.get(weeknum.size() - 2)) == 1) || ((this_week - weeknum.get(weeknum.size() - 2)) == (1-52))))
					names[data.size() - 2] = context.getString(R.string.last_week);
			}
		}
		
		return names;
	}
	
	/**
	 * Returns one series, values1, for one fitnessID over exactly num_days days (no week
	 * widening), with the date of the largest value in maxDate1. The projection and conversion
	 * come from the id. DIST-scored ids other than 7 use distance through DistK, unless a later id
	 * branch replaces them.
	 */
	public AllTuples getAllTuples(int fitnessID, int num_days) {
		
		open();
		
		AllTuples result = new AllTuples();
		List<Float> tuples = new ArrayList<Float>();

		int ctype = 0;
		String project = "count", groupby = "";

		if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") && fitnessID != 7) {
			project = "distance";
			ctype = 1;
		}
		if (fitnessID == 8) {
			project = "meta";
			ctype = 2;
		} else if (fitnessID == 13) {
			project = "CAST(meta AS real)";
			ctype = 0;
		} else if (fitnessID == 9) {
			project = "distance";
			ctype = 3;
		} else if (fitnessID == 10) {
			project = "sum(distance)";
			ctype = 1;
			groupby = " group by date(startTime, 'unixepoch', 'localtime')";
		} else if (fitnessID == 11) {
			project = "count(*)";
			ctype = 4;
			groupby = " group by date(startTime, 'unixepoch', 'localtime')";
		} else if (fitnessID == 12) {
			project = "calorie";
			ctype = 4;
		}

		String startDate = "DATE('now', 'localtime', '-" + (num_days) + " days')";	
		
		String sql;
		sql = "select " + project + ", startTime from Workoutitem where fitnessID=" + fitnessID + " AND date(startTime, 'unixepoch', 'localtime') > " + startDate + groupby;
		sql += " order by startTime ASC";
		
		Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();
		
		float maxValue = -1;
		long maxValueDate = 0;
		
		int count = 0;

		// This loop converts only ctype 1 to 3. Any other ctype, including the 4 set for ids 11
		// and 12, stores the raw float.
		while (!cursor.isAfterLast()) {
			
			if (ctype == 1) {
				
				tuples.add(Config.DistK(cursor.getFloat(0)));
				
			} else if (ctype == 2) {
				
				tuples.add(Config.WeightFloat(cursor.getString(0)));
				
			} else if (ctype == 3) {
				
				tuples.add(cursor.getFloat(0)/1000.0f);
				
			}else {
				
				tuples.add(cursor.getFloat(0));
				
			}
            
			// With >=, ties go to the later row, as in fillDataWithMaxDate.
			if (tuples.get(count) >= maxValue) {
				
            	maxValueDate = cursor.getLong(1);
            	maxValue = tuples.get(count);
            	
            }
			
            count++;
			
			cursor.moveToNext();
		}

		result.maxDate1 = maxValueDate;
		result.values1 = tuples;

		cursor.close();
		
		close();
		
		return result;
			
	}
	
	/**
	 * lastStartTime is compared with startTime, so paging continues from the startTime of the last
	 * row shown. Returns 15 rows per page, newest first.
	 */
	public List<WorkoutItemDBTuple> getTopNTuples(int fitnessID, long lastStartTime) {

		open();

		List<WorkoutItemDBTuple> tuples = new ArrayList<WorkoutItemDBTuple>();
		
		// The comparison is strict, so a row whose startTime equals lastStartTime is not repeated
		// on the next page.
		String sql = "select * from Workoutitem where fitnessID="+ fitnessID + " AND startTime < " + lastStartTime + " order by startTime DESC limit 15";
                
		Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			WorkoutItemDBTuple tuple = cursorToTuple(cursor); 
			
			tuples.add(tuple);

			cursor.moveToNext();
		}

		cursor.close();

		close();

		return tuples;
	}
	
    /**
     * First page: the 15 newest rows for one fitnessID by startTime.
     */
    public List<WorkoutItemDBTuple> getTopNTuples(int fitnessID) {

             open();

             List<WorkoutItemDBTuple> tuples = new ArrayList<WorkoutItemDBTuple>();
    
             String sql = "select * from Workoutitem where fitnessID="+ fitnessID + " order by startTime DESC limit 15";
                
             Cursor cursor = database.rawQuery(sql, null);

             cursor.moveToFirst();

             while (!cursor.isAfterLast()) {
                       
                     WorkoutItemDBTuple tuple = cursorToTuple(cursor); 
                        
                     tuples.add(tuple);

                     cursor.moveToNext();
             }

             cursor.close();

             close();

             return tuples;
    }
    
    /**
     * Inserts one row and returns its new _id, or −1 when SQLiteDatabase.insert fails.
     */
    public long insertTuple(
            int fitnessID,
            long startTime,
            long duration,
            int count,
            float distance,
            float calorie,
            String meta
    ) {
    	
    	open();
            
        ContentValues values = new ContentValues();
            
        values.put("fitnessID", fitnessID);
        values.put("startTime", startTime);
        values.put("duration", duration);
        values.put("count", count);
        values.put("distance", distance);
        values.put("calorie", calorie);
        values.put("meta", meta);
                    
        long newTupleID = database.insert("Workoutitem", null, values);           
            
        close();
                
        return newTupleID;
        
    }
    
    /**
     * Drops the table and recreates it empty, with indexes on fitnessID and startTime. The column
     * order created here is the order cursorToTuple reads by index.
     */
    public void deleteAllTuples() {
        
        open();
        
        database.execSQL("DROP TABLE if exists Workoutitem");

        String sql = "create table if not exists Workoutitem("
                + "_id integer primary key AUTOINCREMENT, "
                + "fitnessID integer, "
                + "startTime datetime, " 
                + "duration integer, "
                + "count integer, "
                + "distance real, "
                + "calorie real, "
                + "meta string);";
        
        database.execSQL(sql);
        
        database.execSQL("Create Index if not exists fitnessID_idx ON Workoutitem(fitnessID);");
        database.execSQL("Create Index if not exists startTime_idx ON Workoutitem(startTime);");

        close();

    }    
	
	/**
	 * Deletes every row of one fitnessID.
	 */
	public void deleteAllTuples(int fitnessID) {
        
        open();
        
        String sql = "delete from Workoutitem where fitnessID=" + fitnessID; 

        database.execSQL(sql);
        
        close();

    }
	
	/**
	 * true when at least one row with that _id was removed.
	 */
	public boolean deleteTuple(int tid) {
		
		open();
		
		boolean deleted = database.delete("Workoutitem", "_id=" + tid, null) > 0;
		
		close();
		
		return deleted;
		
	}		
    
    /**
     * Reads columns by position in the order of the CREATE TABLE in deleteAllTuples, so it only
     * works on "select *" cursors already placed on a row. A null cursor gives a tuple with
     * default fields.
     */
    private WorkoutItemDBTuple cursorToTuple(Cursor cursor) {

            WorkoutItemDBTuple tuple = new WorkoutItemDBTuple();

            if (cursor != null) {
                    tuple.setId(cursor.getLong(0));
                    tuple.setFitnessID(cursor.getInt(1));
                    tuple.setStartTime(cursor.getLong(2));
                    tuple.setDuration(cursor.getLong(3));
                    tuple.setCount(cursor.getInt(4));
                    tuple.setDistance(cursor.getFloat(5));
                    tuple.setCalorie(cursor.getFloat(6));
                    tuple.setMeta(cursor.getString(7));
            }

            return tuple;

    }
	
    /**
     * Reads the row with this _id. If no row matches, the cursor is not on a row and
     * cursorToTuple's reads throw.
     */
    public WorkoutItemDBTuple getTuple(long id) {
    
        open();
         
        String sql = "select * from Workoutitem where  _id=" + id;                
                
        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();

        WorkoutItemDBTuple tuple = cursorToTuple(cursor); 
        
        cursor.close();

        close();
        
        return tuple;
        
    }
    
    /**
     * Loads the row, then swaps its calorie, duration, count and distance for the totals of the
     * same fitnessID on that row's local date. meta becomes the number of rows that day, as text.
     * startTime and _id keep the row's values.
     */
    public WorkoutItemDBTuple getTupleDay(long id) {
        
        open();
         
        String sql = "select * from Workoutitem where  _id=" + id;                
                
        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();

        WorkoutItemDBTuple tuple = cursorToTuple(cursor); 

        long startTime = tuple.getStartTime();
        long fitnessID = tuple.getFitnessID();
        String startDate = tuple.getStartDateSqlite();
        
        cursor.close();

        // The date test only matches when getStartDateSqlite returns the same form that SQLite's
        // date() produces.
        sql = "SELECT Sum(calorie), Sum(duration), Sum(count), Sum(distance), Count(*) from Workoutitem where date(startTime, 'unixepoch', 'localtime') = '" + startDate + "' AND fitnessID=" + fitnessID;
        cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();

        tuple.setStartTime(startTime);
        tuple.setCalorie(cursor.getFloat(0));
        tuple.setDuration(cursor.getLong(1));
        tuple.setCount(cursor.getInt(2));
        tuple.setDistance(cursor.getFloat(3));
        tuple.setMeta(Integer.toString(cursor.getInt(4)));
        
        cursor.close();

        close();
        
        return tuple;
        
    }
    
    /**
     * Sum for the local day num_days before today. Math.abs makes 3 and −3 the same day. The
     * database must already be open.
     */
    public float getRequestedDaySum(int fitnessID, int column, int num_days) {
		
		String startDate = "DATE('now', 'localtime', '-" + Math.abs(num_days) + " days')";

		String sql;
		sql = "SELECT " + columns[column] + " from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		float retVal = cursor.getFloat(0);
		
		cursor.close();
		
		return retVal;
		
	}
    
    /**
     * Takes the newest row by _id whose local date is on or before the requested day, then fills
     * in the totals for that row's own day, the same way as getTupleDay. Returns null when no such
     * row exists. The database must already be open.
     */
    public WorkoutItemDBTuple getTupleRequestedDay(int fitnessID, int num_days) {
    	
        String startDate = "DATE('now', 'localtime', '-" + Math.abs(num_days) + " days')";        
        
        WorkoutItemDBTuple tuple = null;

        String sql = "select * from Workoutitem where fitnessID=" + fitnessID + " AND date(startTime, 'unixepoch', 'localtime') <= " + startDate + " order by _id DESC limit 1";                
                
        Cursor cursor = database.rawQuery(sql, null);
        
        if (cursor.moveToFirst()) {
        	
        	tuple = cursorToTuple(cursor);  
        }
        
        cursor.close();

        if (tuple != null) {
	        long startTime = tuple.getStartTime();
	        String startDate2 = tuple.getStartDateSqlite();
	        
	        sql = "SELECT Sum(calorie), Sum(duration), Sum(count), Sum(distance), Count(*) from Workoutitem where date(startTime, 'unixepoch', 'localtime') = '" + startDate2 + "' AND fitnessID=" + fitnessID;
	        cursor = database.rawQuery(sql, null);
	        cursor.moveToFirst();
	
	        tuple.setStartTime(startTime);
	        tuple.setCalorie(cursor.getFloat(0));
	        // For ids 10 and 11 the count is taken from the row's own duration. This must come
	        // before setDuration overwrites duration with the day's sum.
	        if (fitnessID == 10 || fitnessID == 11)
	        	tuple.setCount((int) tuple.getDuration());
	        else
	        	tuple.setCount(cursor.getInt(2));
	        tuple.setDuration(cursor.getLong(1));
	        tuple.setDistance(cursor.getFloat(3));
	        tuple.setMeta(Integer.toString(cursor.getInt(4)));
	        
	        cursor.close();
        }
        
        return tuple;

    }
    
    /**
     * Aggregates exactly the requested local day. The aggregate always returns one row, and
     * startTime there is a bare column taken from one matching row. When the day has no rows it
     * reads as 0 and the method returns null. The database must already be open.
     */
    public WorkoutItemDBTuple getTupleRequestedDay2(int fitnessID, int num_days) {
        
        WorkoutItemDBTuple tuple = null;
        
        String startDate = "DATE('now', 'localtime', '-" + Math.abs(num_days) + " days')";        
        
        String sql = "SELECT Sum(calorie), Sum(duration), Sum(count), Sum(distance), Count(*), startTime from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;                
        // For ids 8 and 13, column 0 is one row's meta value cast to real, not a calorie sum.
        if (fitnessID == 8 || fitnessID == 13)
        	sql = "SELECT CAST(meta AS real), Sum(duration), Sum(count), Sum(distance), Count(*), startTime from Workoutitem where date(startTime, 'unixepoch', 'localtime') = " + startDate + " AND fitnessID=" + fitnessID;                
                
        Cursor cursor = database.rawQuery(sql, null);
        
        if (cursor.moveToFirst() && cursor.getLong(5) != 0) {

	        tuple = new WorkoutItemDBTuple();
	        tuple.setStartTime(cursor.getLong(5));

	        tuple.setCalorie(cursor.getFloat(0));
	        if (fitnessID == 10 || fitnessID == 11) {
	        	// the count is the duration of the row whose startTime the aggregate gave
	        	Cursor row = database.rawQuery("SELECT duration from Workoutitem where fitnessID=? AND startTime=?",
	        			new String[] { Integer.toString(fitnessID), Long.toString(tuple.getStartTime()) });
	        	if (row.moveToFirst()) tuple.setCount(row.getInt(0));
	        	row.close();
	        } else
	        	tuple.setCount(cursor.getInt(2));
	        tuple.setDuration(cursor.getLong(1));
	        tuple.setDistance(cursor.getFloat(3));
	        tuple.setMeta(Integer.toString(cursor.getInt(4)));
        }    
        
        cursor.close();
        
        return tuple;

    }
    
    /**
     * Works like getTupleDay on the newest row by _id. For 8 and 13 the calorie field carries that
     * row's meta value.
     */
    public WorkoutItemDBTuple getLastTupleDay(int fitnessID) {
        
        open();
        
        WorkoutItemDBTuple tuple = null;

        String sql = "select * from Workoutitem where fitnessID=" + fitnessID + " order by _id DESC limit 1";                
                
        Cursor cursor = database.rawQuery(sql, null);
        
        if (cursor.moveToFirst()) {
        	
        	tuple = cursorToTuple(cursor);
        	
        }    
        cursor.close();

        if (tuple != null) {
	        long startTime = tuple.getStartTime();
	        String startDate = tuple.getStartDateSqlite();
	        
	        sql = "SELECT Sum(calorie), Sum(duration), Sum(count), Sum(distance), Count(*) from Workoutitem where date(startTime, 'unixepoch', 'localtime') = '" + startDate + "' AND fitnessID=" + fitnessID;
	        if (fitnessID == 8 || fitnessID == 13)
	        	sql = "SELECT CAST(meta AS real), Sum(duration), Sum(count), Sum(distance), Count(*) from Workoutitem where date(startTime, 'unixepoch', 'localtime') = '" + startDate + "' AND fitnessID=" + fitnessID;
	        cursor = database.rawQuery(sql, null);
	        cursor.moveToFirst();
	
	        tuple.setStartTime(startTime);
	        // Float.parseFloat throws NumberFormatException when the newest row's meta is not
	        // numeric.
	        if (fitnessID == 8 || fitnessID == 13)
	        	tuple.setCalorie(Float.parseFloat(tuple.getMeta())); // the newest row's value
	        else
	        	tuple.setCalorie(cursor.getFloat(0));
	        // As in getTupleRequestedDay, the count is read from the row's duration before
	        // duration is replaced by the day's sum.
	        if (fitnessID == 10 || fitnessID == 11)
	        	tuple.setCount((int) tuple.getDuration());
	        else
	        	tuple.setCount(cursor.getInt(2));
	        tuple.setDuration(cursor.getLong(1));
	        tuple.setDistance(cursor.getFloat(3));
	        tuple.setMeta(Integer.toString(cursor.getInt(4)));
	        
	        cursor.close();
        }
        close();
        
        return tuple;
        
    }
    
    public void updateTuplePlaceSideBySleep(long startTime, long duration) {
        
    }
    
    /**
     * Overwrites startTime, duration, distance and calorie of the row with this _id, and leaves
     * the other columns unchanged.
     */
    public void updateTupleSleep(long tupleId, long startTime, long placeDuration, float distance, float cal) {
        
        open();

        ContentValues values = new ContentValues();
        
        values.put("startTime", startTime);   
        values.put("duration", placeDuration);   
        values.put("distance", distance);   
        values.put("calorie", cal);   

        String strFilter = "_id=" + tupleId;
        
        database.update("Workoutitem", values, strFilter, null);
        
        close();
        
    }    
    
    /**
     * Overwrites count, distance, calorie and duration of the row with this _id.
     */
    public void updateTupleFit(long tupleId, int count, float dist, float cal, long timeSum) {
        
        open();

        ContentValues values = new ContentValues();   
        
        values.put("count", count);
        values.put("distance", dist);
        values.put("calorie", cal);
        values.put("duration", timeSum);
        
        String strFilter = "_id=" + tupleId;
        
        database.update("Workoutitem", values, strFilter, null);
        
        close();
        
    }
    
    /**
     * A null meta leaves the stored meta unchanged. Returns the number of rows updated, which is 0
     * when no row has that _id.
     */
    public int updateTuplePlace(long placeId, long startTime, long placeDuration, float calorie, String meta) {

        open();

        ContentValues values = new ContentValues();

        values.put("startTime", startTime);   
        values.put("duration", placeDuration);   
        values.put("calorie", calorie);

        if (meta != null) {
        	values.put("meta", meta);
        }
        
        String strFilter = "_id=" + placeId;

        int row = database.update("Workoutitem", values, strFilter, null);

        close();

        return row;
        
    }
    
    public void updateTuplePedoEnforceYesterday(long pedoTupleId, int pedoCount, long pedoDuration, float pedoDist, float pedoCal) {
    	
    	open();
    	// Adds the deltas in SQL, so the stored totals grow on each call. startTime is set to 1000
    	// s before the current time.
    	String sql = "update Workoutitem set "
    			+ "count = count + " + pedoCount
    			+ ", duration = duration + " + pedoDuration
    			+ ", distance = distance + " + pedoDist
    			+ ", calorie = calorie + " + pedoCal
    			+ ", startTime = " + (System.currentTimeMillis()/1000 - 1000)
    			+ " where _id=" + pedoTupleId;
        database.execSQL(sql);
        close();
    	
    }

    public void updateTuplePedo(long pedoTupleId, int pedoCount, long pedoDuration, float pedoDist, float pedoCal, boolean isUpdated) {

    	open();
    	String sql = "";
		// When isUpdated is true, startTime also moves to 10 s before now. Otherwise only the
		// counters grow.
		if (isUpdated) {
	    	sql = "update Workoutitem set "
	    			+ "count = count + " + pedoCount
	    			+ ", duration = duration + " + pedoDuration
	    			+ ", distance = distance + " + pedoDist
	    			+ ", calorie = calorie + " + pedoCal
	    			+ ", startTime = " + (System.currentTimeMillis()/1000 - 10)
	    			+ " where _id=" + pedoTupleId;
		}
		else {
	    	sql = "update Workoutitem set "
	    			+ "count = count + " + pedoCount
	    			+ ", duration = duration + " + pedoDuration
	    			+ ", distance = distance + " + pedoDist
	    			+ ", calorie = calorie + " + pedoCal
	    			+ " where _id=" + pedoTupleId;
		}
		// A disk I/O failure is caught, leaving the row unchanged and the method returning
		// normally.
		try {
	        database.execSQL(sql);
		} catch (SQLiteDiskIOException err) {
			
		}
        close();
    	
    }
    
    /**
     * _id of the row with the latest startTime for one fitnessID, or 0 when there is none. LIMIT 1
     * means the loop runs at most once.
     */
    public long getLastTupleId(int fitnessID) {
    	
    	open();
    	
    	long tupleId = 0;

        String sql = "select _id from Workoutitem where fitnessID=" + fitnessID + " order by startTime DESC limit 1";                
                
        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
           
        	tupleId = cursor.getLong(0);
        	
            cursor.moveToNext();
        }
        
        cursor.close();
        
        close();
        
        return tupleId;
        
    }
    
    /**
     * Newest row by _id, which can differ from the latest startTime used in getLastTupleId.
     * Returns null when the id has no rows.
     */
    public WorkoutItemDBTuple getLastTuple(int fitnessID) {

        open();
        
        WorkoutItemDBTuple tuple = null;

        String sql = "select * from Workoutitem where fitnessID=" + fitnessID + " order by _id DESC limit 1";                
                
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
        
            tuple = cursorToTuple(cursor); 

        }
        
        cursor.close();
        
        close();
        
        return tuple;
        
    }
    
    /**
     * Replaces the whole meta column of the row with the given string.
     */
    public void appendTupleMeta(int tupleId, String meta) {
        
        open();
    
        ContentValues values = new ContentValues();

        values.put("meta", meta);  
        
        String strFilter = "_id=" + tupleId;
        
        database.update("Workoutitem", values, strFilter, null);
        
        close();
          
    }
    
    /**
     * Row with the largest _id below placeId for the same fitnessID, or null when there is none.
     */
    public WorkoutItemDBTuple getPrevTuple(int fitnessID, long placeId) {
        
        open();
        
        WorkoutItemDBTuple tuple = null;

        String sql = "select * from Workoutitem where fitnessID=" + fitnessID + " AND _id < " + placeId + " order by _id DESC limit 1";                
                
        Cursor cursor = database.rawQuery(sql, null);
        
        if (cursor.moveToFirst()) {
        	
        	tuple = cursorToTuple(cursor);
        }
        
        cursor.close();
        
        close();
        
        return tuple;
        
    }
    
}
