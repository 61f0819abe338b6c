/*
 * Shows the history of one activity picked by the "fitnessIdx" extra: a three-page graph pager
 * filled from getViewTuples, and a list of records loaded Config.topN at a time, newest first. The
 * tuples list matches the adapter's rows by position, so every add, delete or calendar reset
 * changes both. Deleting a record or adding a heart rate or weight writes WorkoutItemDBUtil,
 * adjusts the Workout totals through WorkoutDBUtil, redraws the pages and counts the change in
 * numUpdate, which finish() hands back to the caller. Route and place bars open directions or
 * scroll to the matching row, and a preference listener redraws when HRZUI changes.
 */
package com.obdenor.fitnessmate2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdenor.fitnessmate2.alertdialog.BMIDialog;
import com.obdenor.fitnessmate2.alertdialog.CalendarDialog;
import com.obdenor.fitnessmate2.alertdialog.HRZAlertDialog;
import com.obdenor.fitnessmate2.alertdialog.HeartRateAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * History of one activity: three graph pages over the last numDays days and the list of its
 * records, newest first. The result tells the calling tab how many records were added or removed.
 */
public class WorkoutItemActivity extends Activity {
    /**
     * Index into Config's FITNESS_* and GRAPH_TYPE arrays; 0 when the extra is missing, and it
     * must be a valid index or onCreate throws on the first array access.
     */
    private int fitnessIdx;
    /**
     * Counts every add and delete, not the net change, so adding then deleting one record still
     * returns 2.
     */
    private int numUpdate = 0;
    /**
     * Day window for getViewTuples and getFirstMatchingPlace; nothing here changes it.
     */
    private int numDays = 30;

    private WorkoutItemDBUtil workoutItemDBUtil;
    private WorkoutDBUtil workoutDBUtil;
    private LocationDBUtil locationDBUtil;
    private MyViewPagerAdapter pagerAdapter;
    private WorkoutItemArrayAdapter workoutItemArrayAdapter;
    private ListView listView;
    private MapView mapView;
    /**
     * Null until the heart rate menu item is picked; kept so onPause can cancel a running
     * measurement.
     */
    private HeartRateAlertDialog heartRateAlertDialog;

    /**
     * The records behind the list rows, in the same order, for their _id and startTime.
     */
    private List<WorkoutItemDBTuple> tuples = new ArrayList<WorkoutItemDBTuple>();
    /**
     * True while the last batch was a full Config.topN, for example 20 of 20, so an older batch
     * may exist; a batch of 12 ends paging. A calendar pick sets it to true whatever the day
     * holds.
     */
    private boolean hasMore;

    /**
     * HRZAlertDialog only stores the HRZUI preference, so the rows and the zone page are redrawn
     * when it changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener hrzListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("HRZUI".equals(key)) {
                workoutItemArrayAdapter.notifyDataSetChanged();
                updatePages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workoutitem);

        fitnessIdx = getIntent().getIntExtra("fitnessIdx", 0);

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(Config.FITNESS_IMG[fitnessIdx]);
        actionbar.setTitle(Config.FITNESS_NAME[fitnessIdx]);

        workoutItemDBUtil = new WorkoutItemDBUtil(this);
        workoutDBUtil = new WorkoutDBUtil(this);
        locationDBUtil = new LocationDBUtil(this);

        mapView = (MapView) findViewById(R.id.map);

        // graph pages, with the goal line of the activity on the line pages
        pagerAdapter = new MyViewPagerAdapter(this, 3);
        // At most one branch runs: 9 gets a band from sleepGoalMin to sleepGoalMax, 12 and every
        // TIME-scored activity get fitnessGoal, and any other index keeps the adapter's defaults.
        if (fitnessIdx == 7) pagerAdapter.setIdealValue(Config.walkGoal);
        else if (fitnessIdx == 8) pagerAdapter.setIdealValue(Config.weightGoal);
        else if (fitnessIdx == 9) {
            pagerAdapter.setMinValue(Config.sleepGoalMin);
            pagerAdapter.setIdealValue(Config.sleepGoalMax);
        }
        else if (fitnessIdx == 10) pagerAdapter.setIdealValue(Config.travelGoal);
        else if (fitnessIdx == 11) pagerAdapter.setIdealValue(Config.placeGoal);
        else if (fitnessIdx == 12 || Config.FITNESS_SCORE[fitnessIdx].equalsIgnoreCase("TIME"))
            pagerAdapter.setIdealValue(Config.fitnessGoal);
        // fractional values keep the decimals that their rows show
        if (Config.FITNESS_SCORE[fitnessIdx].equalsIgnoreCase("DIST") || fitnessIdx == 8 || fitnessIdx == 9 || fitnessIdx == 10)
            pagerAdapter.setFormatter();
        // route and place names are long
        if (fitnessIdx == 10 || fitnessIdx == 11) {
            pagerAdapter.setSmallTxt();
            pagerAdapter.setBottomPadding();
        }
        // Fills the pages before the pager gets its adapter, so the first draw already has data.
        updatePages();
        // only route and place bars carry meta to act on
        if (fitnessIdx == 10 || fitnessIdx == 11) pagerAdapter.setPageClickListener(new MyViewPagerAdapter.PageClickListener() {
            @Override
            public void onClick(String meta, int pos, String val, float num) {
                // bars padded up to six carry no route or place
                if (meta.length() == 0) return;
                // Fields are read by position, so the meta layouts in the comments below must
                // match what getViewTuples puts into the bar names.
                String[] strs = meta.split(",");
                if (fitnessIdx == 10) {
                    // "stLat,stLng,edLat,edLng,order": order is the startTime of the route's
                    // newest trip, whose meta "startId,endId" spans the fixes in between
                    String[] ids = workoutItemDBUtil.getTopNTuples(10, Long.parseLong(strs[4]) + 1).get(0).getMeta().split(",");
                    // ids came from getTopNTuples with order + 1 as the bound; addMore passes the
                    // last startTime to fetch the next older batch, so the extra second lets the
                    // trip that starts at order itself come first, for example order 1000 gives
                    // bound 1001.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(GetDirectionsAsyncTask.USER_CURRENT_LAT, strs[0]);
                    params.put(GetDirectionsAsyncTask.USER_CURRENT_LONG, strs[1]);
                    params.put(GetDirectionsAsyncTask.DESTINATION_LAT, strs[2]);
                    params.put(GetDirectionsAsyncTask.DESTINATION_LONG, strs[3]);
                    params.put(GetDirectionsAsyncTask.DIRECTIONS_MODE, "driving");
                    // The stored fixes between startId and endId become the route's waypoints.
                    params.put(GetDirectionsAsyncTask.WAYPOINTS, locationDBUtil.getWaypoints(Long.parseLong(ids[0]), Long.parseLong(ids[1])));
                    // The result comes back on handleGetDirectionsResult.
                    new GetDirectionsAsyncTask(WorkoutItemActivity.this).execute(params);
                } else {
                    // "lat,lng,order": show the newest stay at this place
                    int tupleId = workoutItemDBUtil.getFirstMatchingPlace(11, numDays, WorkoutItemActivity.this, val, Double.parseDouble(strs[0]), Double.parseDouble(strs[1]));
                    int position = getPosition(tupleId);
                    // Pages older batches in until the row is loaded; each addMore either adds
                    // rows or clears hasMore, so the loop ends, and -1 skips it straight to the
                    // toast.
                    while (tupleId != -1 && position == -1 && hasMore) {
                        addMore();
                        position = getPosition(tupleId);
                    }
                    if (position != -1) listView.setSelection(position);
                    else Toast.makeText(WorkoutItemActivity.this, R.string.workoutitem_no_record, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);

        // history, newest first
        workoutItemArrayAdapter = new WorkoutItemArrayAdapter(this, new ArrayList<String>());
        // The adapter splits each ';' row according to this index, so it must agree with getRow.
        workoutItemArrayAdapter.setFitnessID(fitnessIdx);
        // The adapter marks the first totalSet rows as the current set; addHead and deleteTuple
        // keep this count in step.
        workoutItemArrayAdapter.setTotalSet(getIntent().getIntExtra("totalSet", 0));
        // The first batch; hasMore stays false on an empty history, since 0 is not a full batch.
        hasMore = addTuples(workoutItemDBUtil.getTopNTuples(fitnessIdx)) == Config.topN;

        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(workoutItemArrayAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the next records once the last row shows
                if (hasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    addMore();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutItemActivity.this);
                builder.setMessage(R.string.workoutitem_delete);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTuple(position);
                    }
                });
                // A null listener only closes the dialog.
                builder.setNegativeButton(R.string.close_name, null);
                builder.create().show();
                return true;
            }
        });

        // Registered after both adapters exist, because the listener uses both.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(hrzListener);
    }

    public int getFitnessIdx() {
        return fitnessIdx;
    }

    /**
     * Graph data for the three pages; meta (route or place of each bar) for 10 and 11.
     */
    private void updatePages() {
        // Three series, one per page: latest date, bar names and values.
        AllTuples t = workoutItemDBUtil.getViewTuples(fitnessIdx, numDays, this);
        pagerAdapter.initPage(t.maxDate1, t.name1, t.values1, Config.GRAPH_TYPE[fitnessIdx][0], 0);
        pagerAdapter.initPage(t.maxDate2, t.name2, t.values2, Config.GRAPH_TYPE[fitnessIdx][1], 1);
        pagerAdapter.initPage(t.maxDate3, t.name3, t.values3, Config.GRAPH_TYPE[fitnessIdx][2], 2);
        // For these indexes the second series' names are the meta strings the click listener
        // splits.
        if (fitnessIdx == 10 || fitnessIdx == 11) pagerAdapter.setMeta(t.name2);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Appends in order to both tuples and the adapter and returns the batch size for the hasMore
     * test; an empty batch still notifies the adapter.
     */
    private int addTuples(List<WorkoutItemDBTuple> list) {
        for (WorkoutItemDBTuple tuple : list) {
            tuples.add(tuple);
            workoutItemArrayAdapter.addValue(getRow(tuple));
        }
        workoutItemArrayAdapter.notifyDataSetChanged();
        return list.size();
    }

    private void addMore() {
        // Needs at least one loaded tuple; callers run it only while hasMore, which is set only
        // after a full batch or a non-empty calendar pick.
        hasMore = addTuples(workoutItemDBUtil.getTopNTuples(fitnessIdx, tuples.get(tuples.size() - 1).getStartTime())) == Config.topN;
    }

    /**
     * Linear search over the loaded rows only; -1 means the record has not been paged in yet.
     */
    private int getPosition(long tupleId) {
        for (int i = 0; i < tuples.size(); i++) {
            if (tuples.get(i).getId() == tupleId) return i;
        }
        return -1;
    }

    /**
     * One row in the ';'-separated fields WorkoutItemArrayAdapter reads for this activity. Field 0
     * is "M/d (EEE)".
     */
    private String getRow(WorkoutItemDBTuple t) {
        // Used by the rows of 7, 8, 12 and the default branch; the others build their own date
        // fields.
        String dateTime = t.getStartDateStringShortAndTime();
        if (fitnessIdx == 7) {
            return dateTime + ";" + t.getDurationWithoutUnitString() + ";" + t.getDistanceString() + ";" + t.getCount() + ";" + t.getCalorieString();
        } else if (fitnessIdx == 8) {
            // meta holds the weight in kg
            return dateTime + ";;" + Config.WeightString(t.getMeta()) + ";;" + String.format(Locale.US, "%.1f", Config.BMIFloat(t.getMeta()));
        } else if (fitnessIdx == 13) {
            // meta holds the bpm
            return t.getStartDateStringShortAndTimeHR() + ";" + t.getMeta();
        } else if (fitnessIdx == 9) {
            // wake-up time, bedtime, hours
            return t.getStartDateStringShort() + ";" + t.getStartTimeString() + ";" + Utility.getStartTimeString(t.getStartTime() - t.getDuration())
                    + ";" + t.getDurationStringHour() + ";;" + t.getCalorieString();
        } else if (fitnessIdx == 10 || fitnessIdx == 14) {
            // "end start" shows the start time above the end time; meta "startId,endId" followed by
            // the coordinates of both ends; count is the route mode
            String loc = t.getMeta();
            // Meta holding at least two ids gets the four coordinates appended; for example
            // "12,40" turns into "12,40," followed by start lat, start lng, end lat and end lng.
            String[] ids = loc.split(",");
            if (ids.length > 1) {
                Double[] latlng = locationDBUtil.getLatLng(ids, false);
                loc += "," + latlng[0] + "," + latlng[1] + "," + latlng[2] + "," + latlng[3];
            }
            // Fields: date, end and start times, duration, distance, meta, calorie, an empty
            // field, then count at index 7.
            return t.getStartDateStringShort() + ";" + Utility.getStartTimeString(t.getEndTime()) + " " + t.getStartTimeString() + ";" + t.getDurationWithoutUnitString()
                    + ";" + t.getDistanceString() + ";" + loc + ";" + t.getCalorieString() + ";;" + t.getCount();
        } else if (fitnessIdx == 11) {
            // "end start" as for routes; meta "lat,lng,acc,address"
            return t.getStartDateStringShort() + ";" + Utility.getStartTimeString(t.getEndTime()) + " " + t.getStartTimeString() + ";" + t.getDurationStringHour()
                    + ";;" + t.getMeta() + ";" + t.getCalorieString();
        } else if (fitnessIdx == 12) {
            // Same fields as 7 but with count before distance.
            return dateTime + ";" + t.getDurationWithoutUnitString() + ";" + t.getCount() + ";" + t.getDistanceString() + ";" + t.getCalorieString();
        } else {
            // Any other activity shows its score and a pace computed from distance, count and
            // duration.
            return dateTime + ";" + t.getDurationWithoutUnitString() + ";" + t.getScoreString()
                    + ";" + Config.paceString(fitnessIdx, t.getDistance(), t.getCount(), t.getDuration()) + ";" + t.getCalorieString();
        }
    }

    /**
     * Removes a record and takes it out of the Workout totals, which are passed recomputed.
     */
    private void deleteTuple(int position) {
        // Removed from tuples first so the record's values are still at hand for the totals below.
        WorkoutItemDBTuple t = tuples.remove(position);
        workoutItemDBUtil.deleteTuple((int) t.getId());

        // The totals are read before the delete and written back with this record taken out.
        WorkoutDBTuple total = workoutDBUtil.getTuple(fitnessIdx);
        if (fitnessIdx == 7 || fitnessIdx == 11 || fitnessIdx == 13) {
            // steps, place visits and bpm are kept in totalRep
            int rep = fitnessIdx == 7 ? t.getCount() : fitnessIdx == 11 ? 1 : Integer.parseInt(t.getMeta());
            workoutDBUtil.deleteTuple(fitnessIdx, total.getTotalWorkout() - 1, total.getTotalRep() - rep, total.getMaxRep());
        } else if (Config.FITNESS_SCORE[fitnessIdx].equalsIgnoreCase("REPS")) {
            // REPS activities subtract the count and pass the duration to take out.
            workoutDBUtil.deleteTupleFit(fitnessIdx, total.getTotalWorkout() - 1, total.getTotalRep() - t.getCount(), total.getMaxRep(), t.getDuration());
        } else {
            // Weight keeps kg in meta and in the distance total, for example meta "70.5" with
            // totalDist 141 writes 70.5.
            float dist = fitnessIdx == 8 ? Float.parseFloat(t.getMeta()) : t.getDistance();
            workoutDBUtil.deleteTupleFit(fitnessIdx, total.getTotalWorkout() - 1, total.getTotalDist() - dist, total.getMaxDist(), t.getDuration());
        }

        // Keeps the adapter's rows aligned with tuples.
        workoutItemArrayAdapter.removeValue(position);
        // Only a deleted row inside the current set shrinks it: with totalSet 3, deleting position
        // 1 gives 2 and deleting position 5 leaves 3.
        if (position < workoutItemArrayAdapter.getTotalSet())
            workoutItemArrayAdapter.setTotalSet(workoutItemArrayAdapter.getTotalSet() - 1);
        numUpdate++;
        updatePages();
    }

    /**
     * Puts a just stored record at the head of the list.
     */
    private void addHead(long tupleId) {
        // Reads the stored row back so the row text comes from the same fields as paged rows.
        WorkoutItemDBTuple t = workoutItemDBUtil.getTuple(tupleId);
        // Index 0 keeps the newest-first order that addMore depends on.
        tuples.add(0, t);
        workoutItemArrayAdapter.setTotalSet(workoutItemArrayAdapter.getTotalSet() + 1);
        workoutItemArrayAdapter.addHead(getRow(t));
        numUpdate++;
        updatePages();
    }

    /**
     * Called by HeartRateAlertDialog's OK button; bpm is 0 when no measurement finished.
     */
    public void addHeartRate(int bpm) {
        // Nothing is stored or counted when no measurement finished.
        if (bpm == 0) return;
        // Seconds, the unit of startTime throughout.
        long now = System.currentTimeMillis() / 1000;
        long newTupleId = workoutItemDBUtil.insertTuple(13, now, 0, 0, 0, 0, Integer.toString(bpm));
        // The bpm goes into the rep total, which deleteTuple later subtracts again from meta.
        workoutDBUtil.appendTuple(newTupleId, 13, 0, bpm, 0, now);
        addHead(newTupleId);
    }

    private void addWeight(float kg) {
        long now = System.currentTimeMillis() / 1000;
        // Meta keeps kg as text for getRow and for deleteTuple's Float.parseFloat; the kg also
        // goes into the distance total.
        long newTupleId = workoutItemDBUtil.insertTuple(8, now, 0, 0, 0, 0, Float.toString(kg));
        workoutDBUtil.appendTuple(newTupleId, 8, 0, 0, kg, now);
        addHead(newTupleId);
    }

    /**
     * Called by GetDirectionsAsyncTask, with null points when no route was found. Distance is in
     * meters and duration in seconds.
     */
    public void handleGetDirectionsResult(ArrayList<LatLng> points, String startAddr, String endAddr, float distance, float duration) {
        // The map stays as it was when no route came back.
        if (points == null) {
            Toast.makeText(this, R.string.workoutitem_no_route, Toast.LENGTH_SHORT).show();
            return;
        }
        // The map is shown only once a route arrives.
        mapView.setVisibility(View.VISIBLE);
        GoogleMap map = mapView.getMap();
        // Clears any route drawn before.
        map.clear();
        map.addPolyline(new PolylineOptions().addAll(points));
        map.addMarker(new MarkerOptions().position(points.get(0)).title(startAddr));
        map.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).title(endAddr));
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng point : points) bounds.include(point);
        // Fits every point of the route with 50 pixels of padding.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
        // Duration is in seconds, so for example 754 s gives 12.57 and rounds to 13 min.
        Toast.makeText(this, Config.DistKString(distance) + " " + Config.getDistUnit() + ", " + Math.round(duration / 60) + " min", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.workoutitem, menu);
        // Heart rate items show only for 13 and weight items only for 8.
        menu.findItem(R.id.action_heartrate).setVisible(fitnessIdx == 13);
        menu.findItem(R.id.action_hrz).setVisible(fitnessIdx == 13);
        menu.findItem(R.id.action_weight).setVisible(fitnessIdx == 8);
        menu.findItem(R.id.action_bmi).setVisible(fitnessIdx == 8);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through finish() so the result is set.
                finish();
                return true;
            case R.id.action_calendar:
                new CalendarDialog(this, new CalendarDialog.dayListener() {
                    @Override
                    public void onClick(int year, int month, int day) {
                        List<WorkoutItemDBTuple> list = workoutItemDBUtil.getDate(fitnessIdx, year, month, day);
                        // An empty day leaves the current list as it is.
                        if (list.size() == 0) {
                            Toast.makeText(WorkoutItemActivity.this, R.string.workoutitem_no_record, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // the picked day's records, then older ones on scrolling; none is today's set
                        tuples.clear();
                        // The adapter and tuples are cleared together so positions stay aligned.
                        workoutItemArrayAdapter.clearValue();
                        workoutItemArrayAdapter.setTotalSet(0);
                        addTuples(list);
                        // Lets scrolling past the day load older records from its last startTime.
                        hasMore = true;
                        listView.setSelection(0);
                    }
                }, fitnessIdx);
                return true;
            case R.id.action_heartrate:
                // Kept for onPause.
                heartRateAlertDialog = new HeartRateAlertDialog(this);
                return true;
            case R.id.action_hrz:
                new HRZAlertDialog(this);
                return true;
            case R.id.action_weight:
                final EditText input = new EditText(this);
                // Numeric keyboard with a decimal point.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.weight) + " (" + Config.getWeightUnit() + ")");
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // the unit on show back to kg
                            addWeight(Config.WeightFloat2(input.getText().toString()));
                        } catch (NumberFormatException e) {
                            // nothing is stored for empty input
                        }
                    }
                });
                builder.setNegativeButton(R.string.close_name, null);
                builder.create().show();
                return true;
            case R.id.action_bmi:
                new BMIDialog(this);
                return true;
        }
        // Other items go to the platform's handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel releases the camera of a running heart rate measurement.
        if (heartRateAlertDialog != null && heartRateAlertDialog.createDialog().isShowing())
            heartRateAlertDialog.createDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no redraw reaches this activity once it is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(hrzListener);
        super.onDestroy();
    }

    /**
     * The calling tab refreshes its row when numUpdate is above 0.
     */
    @Override
    public void finish() {
        // Always RESULT_OK; the caller decides from numUpdate, and fitnessIdx tells it which row
        // to refresh.
        Intent data = new Intent();
        data.putExtra("numUpdate", numUpdate);
        data.putExtra("fitnessIdx", fitnessIdx);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
