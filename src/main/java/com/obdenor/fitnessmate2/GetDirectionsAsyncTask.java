/*
 * Fetches a route between two points on a background thread through GMapV2Direction. It hands the
 * polyline, start and end addresses, distance and duration to the WorkoutItemActivity that created
 * the task. The caller passes one map keyed by the constants below, with coordinates as decimal
 * strings; the mode and waypoint strings are passed through unchanged.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;

public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList<LatLng>> {

  public static final String USER_CURRENT_LAT = "user_current_lat";
  public static final String USER_CURRENT_LONG = "user_current_long";
  public static final String DESTINATION_LAT = "destination_lat";
  public static final String DESTINATION_LONG = "destination_long";
  public static final String DIRECTIONS_MODE = "directions_mode";
  public static final String WAYPOINTS = "waypoints";

  private Exception exception = null;
  private WorkoutItemActivity activity;
  private String start_addr;
  private String end_addr;
  private float duration;
  private float distance; 
  public GetDirectionsAsyncTask(Context activity) {
    super();
    // The context must be a WorkoutItemActivity, or the cast throws ClassCastException.
    this.activity = (WorkoutItemActivity) activity;
    
  }
  
  @Override
  public void onPostExecute(ArrayList<LatLng> result) {
    // Both outcomes reach handleGetDirectionsResult; after a failure the list is null, and the
    // address, distance and duration fields hold whatever was set before the exception.
    if (exception == null && activity != null) {
      activity.handleGetDirectionsResult(result, start_addr, end_addr, distance, duration);
    } else {
      activity.handleGetDirectionsResult(result, start_addr, end_addr, distance, duration);
    }
  }

   @Override
   protected ArrayList<LatLng> doInBackground(Map<String, String>... params) {
    Map<String, String> paramMap = params[0];
    ArrayList<LatLng> direction = null;
    try {
      // A missing or non-numeric coordinate throws here and is caught below, which produces a null
      // result.
      LatLng fromPosition = new LatLng(Double.valueOf(paramMap.get(USER_CURRENT_LAT)) , Double
              .valueOf(paramMap.get(USER_CURRENT_LONG)));
      LatLng toPosition = new LatLng(Double.valueOf(paramMap.get(DESTINATION_LAT)),  Double
              .valueOf(paramMap.get(DESTINATION_LONG)));
      String waypoints = paramMap.get(WAYPOINTS);
      GMapV2Direction md = new GMapV2Direction();

      // Every later read uses this document or the same md instance.
      Document doc = md.getDocument(fromPosition, toPosition, paramMap.get(DIRECTIONS_MODE), waypoints);
      direction = md.getDirection(doc);
      start_addr = md.getStartAddress(doc);
      end_addr = md.getEndAddress(doc);
      distance = md.getDistance();
      duration =  md.getDuration();
   
    } catch (Exception ex) {
      exception = ex;
      direction = null;
    }
    return direction;
  }
}
