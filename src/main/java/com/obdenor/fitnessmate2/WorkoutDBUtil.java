/*
 * Keeps one row of running workout statistics per fitness ID in the Workout table created by
 * WorkoutDBHelper. The rows hold counts, totals, maxima, sums of squares and the last time each ID
 * was used. Every query and update method opens the writable database itself and closes the helper
 * before it returns, so callers never call open or close around them. deleteTuple, deleteTupleFit
 * and appendTuple read a row with getTuple and write it back with updateTuple. Each of those two
 * calls opens and closes the database on its own. Reads find rows by fitnessID, and full writes
 * target the row's _id.
 */
package com.obdenor.fitnessmate2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDBUtil {

	  // Database fields
	  private SQLiteDatabase database;
	  private WorkoutDBHelper dbHelper;
	  public WorkoutDBUtil(Context context) {
	    dbHelper = new WorkoutDBHelper(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  /**
	   * Closing the helper also closes the database held in the field, so the field must not be
	   * used again until open runs.
	   */
	  public void close() {
	    dbHelper.close();
	  }
	  /**
	   * Returns fitness IDs ordered by most recent use. Rows still at lastTupleTime 0 come last.
	   * After onCreate, rows 9 and 8 (times 2 and 1) lead the unused rows, giving the order 9, 8,
	   * then the rest.
	   */
	  public List<Integer> getSortedTuples() {
		    open();
		    List<Integer> tuples = new ArrayList<Integer>();

	    	String strSQL = "select fitnessID from Workout order by lastTupleTime DESC";
		    Cursor cursor = database.rawQuery(strSQL, null);

		    // On an empty result, isAfterLast is already true after moveToFirst, so the loop is
		    // skipped and an empty list is returned.
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      tuples.add(cursor.getInt(0));
		      cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    close();
		    return tuples;
	  }

	  /**
	   * Expects one row per fitnessID and reads only the first matching row.
	   */
	  public WorkoutDBTuple getTuple(int queryID) {
		    open();
		  
		    String strSQL="select * from Workout where fitnessID=" + queryID;
		  
		    Cursor cursor = database.rawQuery(strSQL, null);

		    cursor.moveToFirst();
		    WorkoutDBTuple ret_val = cursorToTuple(cursor);

		    // Make sure to close the cursor
		    cursor.close();
		    close();
		    return ret_val;
	  }
	  /**
	   * The caller's totalSet, totalDist and maxDist become the new stored values rather than
	   * being subtracted. uncheckCount drops by one, while totalTime and both sums of squares
	   * become 0. For IDs 7, 11 and 13, the distance arguments are cast to int and stored in the
	   * rep columns, and the old distances are kept. For every other ID, the rep columns are
	   * zeroed and the distance columns are replaced.
	   */
	  public void deleteTuple(int fitnessID, int totalSet, float totalDist, float maxDist)
	  {
		  WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		  
		  if(fitnessID == 7 || fitnessID == 11 || fitnessID == 13)
		  {
			  updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(),
					tuplePrev.getLastHistTuple(),  
					tuplePrev.getUncheckCount() - 1, totalSet, 0, (int)totalDist, tuplePrev.getTotalDist(),
					(int)maxDist, tuplePrev.getMaxDist(), 0, 0,  tuplePrev.getLastTupleTime());
		  }
		  else
		  {
			//minus everything from total and average values of the last workout set
			  updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(),
						tuplePrev.getLastHistTuple(),  
						tuplePrev.getUncheckCount() - 1, totalSet, 0, 0, totalDist,
						0, maxDist, 0, 0,  tuplePrev.getLastTupleTime());
		  }
	  }
	  //minus one workout set from current WorkoutDBTuple
	  public void deleteTupleFit(int fitnessID, int totalSet, float totalDist, float maxDist, long deleteTime)
	  {
		  WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		  
		  // Uses the same column split as deleteTuple, chosen by the score type. totalTime is
		  // reduced by deleteTime but clamped at zero, so 300 minus 420 stores 0.
		  if(Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS"))
		  {
			  //Subtract everything from total and average values of the last workout set
			  updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(),
						tuplePrev.getLastHistTuple(),  
						tuplePrev.getUncheckCount() - 1, totalSet, Math.max( tuplePrev.getTotalTime() - deleteTime, 0 ), (int) totalDist, tuplePrev.getTotalDist(),
						(int) maxDist, tuplePrev.getMaxDist(), 0, 0,  tuplePrev.getLastTupleTime());
		  }
		  else
		  {
			//minus everything from total and average values of the last workout set
			  updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(),
						tuplePrev.getLastHistTuple(),  
						tuplePrev.getUncheckCount() - 1, totalSet, Math.max( tuplePrev.getTotalTime() - deleteTime, 0 ), 0, totalDist,
						0, maxDist, 0, 0,  tuplePrev.getLastTupleTime());
		  }
	  }
	  /**
	   * Adds one workout to the row: totals and the count grow, maxima keep the larger value, and
	   * each sum of squares grows by the new value squared. Starting from totalRep 20, ssRep 200
	   * and totalWorkout 2, adding 10 reps gives 30, 300 and 3. WorkoutDBTuple then reports an
	   * average of 10 and a standard deviation of sqrt(100 - 100) = 0.
	   */
	  public void appendTuple(long newTupleId, int fitnessID, long newDuration, 
			  int newRep, float newDist, long newTupleTime) {
		    WorkoutDBTuple tuplePrev = getTuple(fitnessID);
		    //append new tuple to the edge of database
		    updateTuple(tuplePrev.getId(), tuplePrev.getFitnessID(),
					newTupleId,  
					tuplePrev.getUncheckCount() + 1, tuplePrev.getTotalWorkout() + 1, 
					tuplePrev.getTotalTime() + newDuration, tuplePrev.getTotalRep() + newRep, tuplePrev.getTotalDist() + newDist,
					Math.max(tuplePrev.getMaxRep(), newRep), Math.max(tuplePrev.getMaxDist(), newDist),
					tuplePrev.getSSRep() + newRep*newRep, tuplePrev.getSSDist() + newDist*newDist,
					newTupleTime);    
	  }
	  /**
	   * Moves only lastHistTuple and lastTupleTime and leaves every aggregate unchanged. It reads
	   * the row inside its own open session instead of calling getTuple.
	   */
	  public void appendTempTuple(long newTupleId, int fitnessID, long newTupleTime) {
		  open();
		  
		  String strSQL="select * from Workout where fitnessID=" + fitnessID;
		  
		  Cursor cursor = database.rawQuery(strSQL, null);

		  cursor.moveToFirst();
		  WorkoutDBTuple tuplePrev = cursorToTuple(cursor);

		  // Make sure to close the cursor
		  cursor.close();
		  
		  ContentValues values = new ContentValues();
	      values.put("lastHistTuple", newTupleId);
	      values.put("lastTupleTime", newTupleTime);
	        
	      String strFilter = "_id=" + tuplePrev.getId();
	      database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
	      
		  close();
	  }
	  
	  /**
	   * Overwrites every column except _id, so callers must pass the current values of any field
	   * they mean to keep.
	   */
	  public void updateTuple(long Id, int fitnessID, 
			  				long lastHistTuple, int uncheckCount, 
			  				int totalWorkout, long totalTime, int totalRep, float totalDist, int maxRep, float maxDist,
			  				float ssRep, float ssDist, long lastTupleTime) {
		  open();
		  
	      ContentValues values = new ContentValues();
	      values.put("fitnessID", fitnessID);
	      values.put("lastHistTuple", lastHistTuple);
	      values.put("uncheckCount", uncheckCount);
	      values.put("totalWorkout", totalWorkout);
	      values.put("totalTime", totalTime);
	      values.put("totalRep", totalRep);
	      values.put("totalDist", totalDist);
	      values.put("maxRep", maxRep);
	      values.put("maxDist", maxDist);
	      values.put("ssRep", ssRep);
	      values.put("ssDist", ssDist);
	      values.put("lastTupleTime", lastTupleTime);
	        
	      String strFilter = "_id=" + Id;
	      database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
	      
		  close();
	  }
	  
	  /**
	   * Drops and recreates the table, then reseeds FITNESS_NUM zeroed rows. Unlike onCreate, it
	   * sets every lastTupleTime to 0, so rows 8 and 9 lose their lead in getSortedTuples.
	   */
	  public void deleteAllTuples() {
		  open();

		  database.execSQL("DROP TABLE if exists " + WorkoutDBHelper.TABLE_NAME);
		  database.execSQL(
		  			"create table if not exists " 
		               + WorkoutDBHelper.TABLE_NAME
		               + "(_id integer primary key AUTOINCREMENT, fitnessID integer, "
		               + "lastHistTuple integer, uncheckCount integer, totalWorkout integer, "
		               + "totalTime integer, totalRep integer, totalDist real, "
		               + "maxRep integer, maxDist real, ssRep real, ssDist real, "
		               + "lastTupleTime datetime);");
		  
		  for (int i = 0; i < Config.FITNESS_NUM; i ++)
		  {
		      ContentValues values = new ContentValues();     
		      values.put("fitnessID", i);

		      values.put("lastHistTuple",  -1);
		      values.put("uncheckCount",   0);
		      values.put("totalWorkout",   0);
		      values.put("totalTime",      0);
		      values.put("totalRep",       0);
		      values.put("totalDist",      0);
		      values.put("maxRep",         0);
		      values.put("maxDist",        0);
		      values.put("ssRep",          0);
		      values.put("ssDist",         0);
		      values.put("lastTupleTime",  0);

		      database.insert(WorkoutDBHelper.TABLE_NAME, null, values);
		  }
		  
		  close();
	  }
	  /**
	   * Reads columns by position 0 to 12, which matches the column order of both create
	   * statements. Adding or reordering columns requires changing these indexes, and the cursor
	   * must already be on a row.
	   */
	  private WorkoutDBTuple cursorToTuple(Cursor cursor) {
		    WorkoutDBTuple tuple = new WorkoutDBTuple();
		    
		    tuple.setId(cursor.getLong(0));
		    tuple.setFitnessID(cursor.getInt(1));
		    tuple.setLastHistTuple(cursor.getLong(2));
		    tuple.setUncheckCount(cursor.getInt(3));
		    tuple.setTotalWorkout(cursor.getInt(4));
		    tuple.setTotalTime(cursor.getLong(5));
		    tuple.setTotalRep(cursor.getInt(6));
		    tuple.setTotalDist(cursor.getFloat(7));
		    tuple.setMaxRep(cursor.getInt(8));
		    tuple.setMaxDist(cursor.getFloat(9));
		    tuple.setSSRep(cursor.getFloat(10));
		    tuple.setSSDist(cursor.getFloat(11));
		    tuple.setLastTupleTime(cursor.getLong(12));

		    return tuple;
	  }
	  
	  /**
	   * Filters by fitnessID, so every row with that ID is reset. Only uncheckCount changes.
	   */
	  public void clearUncheckCount(int fitnessID)
	  {
		  open();
		  
	      ContentValues values = new ContentValues();
	      values.put("uncheckCount", 0);
	      
	      String strFilter = "fitnessID=" + fitnessID;
	      database.update(WorkoutDBHelper.TABLE_NAME, values, strFilter, null);
	        
		  close();
	  }
}
