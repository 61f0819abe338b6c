package com.obdenor.fitnessmate2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row per fitnessID holding running workout totals. WorkoutDBUtil.deleteAllTuples repeats this
 * schema and the seeding, so the two must change together.
 */
public class WorkoutDBHelper extends SQLiteOpenHelper {

  //Table name
  public static final String TABLE_NAME = "Workout";

  //Database name and version
  public static final String DATABASE_NAME = "Workout.db";
  /**
   * Raising this runs onUpgrade, which reads Config.FITNESS_NUM_HIST at version - 1. That array
   * needs an entry for every version up to this one.
   */
  public static final int DATABASE_VERSION = 8;

  //Database creation sql statement
  public static final String DATABASE_CREATE = 
	  "create table if not exists " 
      + TABLE_NAME
      + "(_id integer primary key AUTOINCREMENT, fitnessID integer, "
      + "lastHistTuple integer, uncheckCount integer, totalWorkout integer, "
      + "totalTime integer, totalRep integer, totalDist real, "
      + "maxRep integer, maxDist real, ssRep real, ssDist real, "
      + "lastTupleTime datetime);";

  public WorkoutDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);

  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);

    // Seeds fitnessIDs 0 to 19 with empty stats. Every lookup by fitnessID expects exactly one row
    // to exist.
    for (int i = 0; i < Config.FITNESS_NUM; i ++)
    {
        ContentValues values = new ContentValues();     
        values.put("fitnessID", i);

        // -1 marks that no history tuple has been recorded yet.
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
        
        //rows 8 and 9 get small nonzero times so they sort ahead of unused rows
        if(i == 8)
        { values.put("lastTupleTime",  1); }
        else if(i == 9)
        { values.put("lastTupleTime",  2); }
        else
        { values.put("lastTupleTime",  0); } //0 means never used

        database.insert(TABLE_NAME, null, values);
    }

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	// preSUM is recording the number of histories in the previous version
    int preSUM = Config.FITNESS_NUM_HIST[oldVersion - 1];

    // for upgrading the role of fitness, we will add additional tuples
    for(int i = preSUM; i < Config.FITNESS_NUM_HIST[newVersion - 1]; i ++)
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
      
      //rows 8 and 9 get small nonzero times so they sort ahead of unused rows
      if(i == 8)
      { values.put("lastTupleTime",  1); }
      else if(i == 9)
      { values.put("lastTupleTime",  2); }
      else
      { values.put("lastTupleTime",  0); }

      db.insert(TABLE_NAME, null, values);
    }

  }

}
