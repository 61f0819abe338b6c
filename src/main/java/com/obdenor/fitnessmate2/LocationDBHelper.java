/*
 * Opens the SQLite database file Location.db and creates one Location table with an autoincrement
 * id, a start time and real-valued lat, lng, alt, acc and step columns.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDBHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "Location.db";
  public static final String TABLE_NAME = "Location";
  public static final int DATABASE_VERSION = 1;

  public static final String DATABASE_CREATE = "create table if not exists "
          + TABLE_NAME
          +"(_id integer primary key AUTOINCREMENT, "
          + "startTime datetime, lat real, lng real, alt real, acc real, step real);";

  public LocationDBHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    // Raising DATABASE_VERSION drops the table and all stored rows, then recreates it empty.
    db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
    onCreate(db);
  }

}
