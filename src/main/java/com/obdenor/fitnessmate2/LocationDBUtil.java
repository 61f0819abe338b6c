/*
 * Stores and reads location samples in a SQLite table named Location through LocationDBHelper.
 * Each sample holds a start time, latitude, longitude, altitude, accuracy and step. Every public
 * method that touches the database opens a writable handle, runs one query or statement and closes
 * the helper before it returns, so callers need no open/close sequence. The database field is only
 * usable inside such a call. Row reads share cursorToTuple, and the two range queries treat both
 * ids as exclusive bounds.
 */
package com.obdenor.fitnessmate2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LocationDBUtil {
	
	private LocationDBHelper dbHelper;
	private SQLiteDatabase database;
	
	public LocationDBUtil(Context context) {
		dbHelper = new LocationDBHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Returns the row whose _id equals the given id, read from the cursor's first row, or null
	 * when there is no such row.
	 */
	public LocationDBTuple getTuple(long _id) {
		open();
		// query location data with id
		String locationLongQuery = "select * from Location where "+" _id="+_id;
		Cursor cursor = database.rawQuery(locationLongQuery,null);
		
		LocationDBTuple tuple = null;
		if (cursor.moveToFirst()) tuple = cursorToTuple(cursor);
		cursor.close();
		
		close();
		
		return tuple;
	}
	
	public String getWaypoints(long _id,long _id_end) {
		// The ids are exclusive bounds, so when the end id is the next id no row can lie between
		// them and the database is not opened at all.
		if (_id_end==_id+1) return "";
		open();
		String returnVal="";
		// Query location data with id range
		String locationLongQuery = "select * from Location where "+" _id>"+_id+" AND _id<"+_id_end;
		Cursor cursor = database.rawQuery(locationLongQuery,null);
		int numWayPoint=0;
		
        for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
        	LocationDBTuple tuple = cursorToTuple(cursor);
        	// Only the first six rows are written, each as "lat,lng" followed by the
        	// three-character separator, and later rows are counted but dropped. For rows 1.5,2.5
        	// and 3.5,4.5 the result is "1.5,2.5%7C3.5,4.5" once the trailing separator is cut.
        	if (numWayPoint<6) returnVal += tuple.getLat()+","+tuple.getLng()+"%7C";
        	numWayPoint++;
        }
        
        cursor.close();
		
		close();
		
		// An empty result must return here, because cutting three characters from an empty string
		// would throw.
		if (returnVal.isEmpty()) return returnVal;
		
		// remove last %7C
		return returnVal.substring(0,returnVal.length()-3);
		
	}

	public List<LocationDBTuple> getWaypointMarker(long _id,long _id_end) {
		List<LocationDBTuple> returnVal = new ArrayList<LocationDBTuple>();
		
		if (_id_end==_id+1) return returnVal;
		open();
		
		String locationLongQuery = "select * from Location where "+" _id>"+_id+" AND _id<"+_id_end;
		Cursor cursor = database.rawQuery(locationLongQuery,null);
		
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
        	LocationDBTuple tuple = cursorToTuple(cursor);
           	returnVal.add(tuple);
        }
        
        cursor.close();
		
		close();
		
		return returnVal;
	}
	
	public long insertTuple(long startTime, float lat, float lng, float alt, float acc,
			float step) {		
		open();
		
		// Content values to be inserted to database
		ContentValues values = new ContentValues();
		values.put("startTime",startTime);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("alt", alt);
		values.put("acc", acc);
		values.put("step", step);
	
		long newTupleID = database.insert("Location",null, values);
		
		close();
		
		return newTupleID;
	
	}

	public void deleteAllTuples() {
		open();
		database.execSQL("DROP TABLE if exists Location");
		
		database.execSQL("create table if not exists Location("
				+"_id integer primary key AUTOINCREMENT, "
				+"startTime datetime, lat real, lng real, alt real, acc real, "
				+"step real);");
		close();
	}
	
	/**
	 * Reads by column position 0 to 6, so it only fits queries that select every column in the
	 * order created in deleteAllTuples: _id, startTime, lat, lng, alt, acc, step.
	 */
	private LocationDBTuple cursorToTuple(Cursor cursor) {
		LocationDBTuple tuple = new LocationDBTuple();
		tuple.setId(cursor.getLong(0));
		tuple.setStartTime(cursor.getLong(1));
		tuple.setLat(cursor.getFloat(2));
		tuple.setLng(cursor.getFloat(3));
		tuple.setAlt(cursor.getFloat(4));
		tuple.setAcc(cursor.getFloat(5));
		tuple.setStep(cursor.getFloat(6));
		
		return tuple;
	}

	public Double[] getLatLng(String[] command, boolean order) {
		Double[] returnVal = new Double[command.length*2];
		
		// Returning here also keeps the StringBuilder capacity below, command.length*2-1, from
		// going negative.
		if (command.length==0) return returnVal;
		
		open();
				
		StringBuilder dynamicPlaceholders = new StringBuilder(command.length * 2 - 1);
		dynamicPlaceholders.append("?");
		for (int i = 1; i < command.length; i++) {
		    dynamicPlaceholders.append(",?");
		}
		
		// With ids {"3","7"} this builds IN (?,?) bound to those strings. The array is filled as
		// lat3, lng3, lat7, lng7 when ascending, or lat7, lng7, lat3, lng3 when order is true. Ids
		// with no row leave trailing slots null.
		String locationLongQuery = "SELECT lat,lng,_id FROM Location WHERE _id IN " + "(" + dynamicPlaceholders.toString() + ")";
		if (order) {
			locationLongQuery+="order by _id DESC";
		}
		else {
			locationLongQuery+="order by _id ASC";
		}
		Cursor cursor = database.rawQuery(locationLongQuery,command);
		
		int idx=0;
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
						
			returnVal[idx*2]=cursor.getDouble(0);
           	returnVal[idx*2+1]=cursor.getDouble(1);
           	idx++;
        }
        
        cursor.close();

		close();
		
		return returnVal;
	}

}
