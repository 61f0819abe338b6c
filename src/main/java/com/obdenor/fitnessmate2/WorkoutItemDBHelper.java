/*
 * Creates the Workoutitem table in Workoutitem.db with an autoincrement _id and indexes on
 * fitnessID and startTime, the columns the record queries filter and sort by.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row per recorded workout item. WorkoutItemDBUtil.deleteAllTuples repeats this schema and
 * its indexes, and cursorToTuple reads the columns by position, so they must change together.
 */
public class WorkoutItemDBHelper extends SQLiteOpenHelper {

  //Table name
  public static final String TABLE_NAME = "Workoutitem";

  //Database name and version
  public static final String DATABASE_NAME = "Workoutitem.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
   */
  public static final int DATABASE_VERSION = 1;

  //Database creation sql statement
  public static final String DATABASE_CREATE = 
	  "create table if not exists " 
      + TABLE_NAME
      + "(_id integer primary key AUTOINCREMENT, fitnessID integer, "
      + "startTime datetime, duration integer, count integer, "
      + "distance real, calorie real, meta string);";

  /**
   * A null cursor factory gives the standard cursors.
   */
  public WorkoutItemDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // The table has to exist before its indexes can be created.
    database.execSQL(DATABASE_CREATE);
    // Index names are global in a database, so these names must not be reused for another table.
    database.execSQL("Create Index if not exists fitnessID_idx ON " + TABLE_NAME + "(fitnessID);");
    database.execSQL("Create Index if not exists startTime_idx ON " + TABLE_NAME + "(startTime);");
  }

  /**
   * The statements in onCreate all use "if not exists", so upgrading keeps every stored row.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onCreate(db);
  }

}
