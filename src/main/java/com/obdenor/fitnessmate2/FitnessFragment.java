/*
 * Shows one list row per activity, built from that activity's latest stored entry. The screen lets
 * the user open an activity's entry screen, add a custom entry, or start and stop automatic
 * detection. Each row is a semicolon-joined string that later code reads by field index: 0 is the
 * id, 2 today's count, 6 the score, 8 the calorie with unit and 9 the raw duration. The start/stop
 * button flips a flag in shared preferences and Config, then restarts SensorListenerService. When
 * the entry screen reports changes, onActivityResult rebuilds that row, totals today's rows into
 * activity 12's entry, and asks MainActivity to refresh.
 */
package com.obdenor.fitnessmate2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.obdenor.fitnessmate2.alertdialog.ManualAddAlertDialog;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contains the fitness activity list
 */
public class FitnessFragment extends Fragment
{
	/**
	 * Holds the row strings; getValue(position) returns them for parsing.
	 */
	private WorkoutArrayAdapter workoutArrayAdapter;
	private Context context = null;
	private Button addFitness;
	private Button armband;
	private WorkoutDBUtil workoutDBUtil;
	private WorkoutItemDBUtil workoutItemDBUtil;
	private SharedPreferences sp;
	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_fitness, container, false);
		context = getActivity();

		workoutItemDBUtil = new WorkoutItemDBUtil(context);
		workoutDBUtil = new WorkoutDBUtil(context);

		// populate the list of activities that appear in the view
		ArrayList<String> values = new ArrayList<String>();
		workoutArrayAdapter = new WorkoutArrayAdapter(context, values);
		final List<Integer> list = workoutDBUtil.getSortedTuples();
		// Reads sorted ids from index 19 down to 0, so the list must hold at least 20 ids or get
		// throws IndexOutOfBoundsException.
		for (int fitnessID=19; fitnessID>=0; fitnessID--) {
			updateUI(list.get(fitnessID), true); // fill the list with each activity's latest entry
		}
		
		// set the "+" button that opens up the custom fitness activity dialog
		addFitness = (Button) rootView.findViewById(R.id.edit);
		addFitness.setText("+");
		addFitness.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The dialog receives the same sorted id list used to build the rows.
				new ManualAddAlertDialog(context, list);
			}
		});
		
		// set state of the auto fitness detection screen button
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		armband = (Button) rootView.findViewById(R.id.floating_button);
		SensorManager mySensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		// Without a gyroscope the button is hidden, but its state below is still set.
		if(gyroSensor==null){
			armband.setVisibility(View.INVISIBLE);
		}

		boolean isFitnessStarted = sp.getBoolean("isFitnessStarted", false);
		if (isFitnessStarted){
			armband.setBackgroundResource(R.drawable.stop_button2);
			armband.setText(getString(R.string.action_stop));
		}else{
			armband.setBackgroundResource(R.drawable.start_button2);
			armband.setText(getString(R.string.action_start));
		}
	
		// toggles automatic fitness detection
		armband.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isFitnessStarted = sp.getBoolean("isFitnessStarted", false);
				// commit writes the flipped flag synchronously, before the service is restarted
				// further down, and Config mirrors the same value.
				sp.edit().putBoolean("isFitnessStarted", !isFitnessStarted).commit();
				Config.isFitnessStarted = !isFitnessStarted;

				if(!isFitnessStarted){
					AlertDialog.Builder builder;
					armband.setBackgroundResource(R.drawable.stop_button2);
					armband.setText(getString(R.string.action_stop));
					builder = new AlertDialog.Builder(context);
					SensorManager mySensorManager = (SensorManager) context
							.getSystemService(Context.SENSOR_SERVICE);
					Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
					// With no gyroscope the dialog reports that detection is unsupported, and the
					// service is not restarted even though the flag was flipped.
					if(gyroSensor==null){
						builder.setTitle(R.string.notSupported);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage(R.string.noGyro);
					}else{
						builder.setTitle(getString(R.string.automatic)+" "+ getString(R.string.fitness)+" "+getString(R.string.detection));
						builder.setIcon(R.drawable.armband);
						builder.setMessage(getString(R.string.armband_txt));
					}
					builder.setNegativeButton(getString(R.string.close_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();

					// Stopping then starting restarts the service; the stop branch does the same.
					if(gyroSensor!=null){
						context.stopService(new Intent(context, SensorListenerService.class));
						context.startService(new Intent(context, SensorListenerService.class));
					}
				}else{
					// Turning detection off also clears Config.isRep.
					Config.isRep=false;
					armband.setBackgroundResource(R.drawable.start_button2);
					armband.setText(getString(R.string.action_start));					
					SensorManager mySensorManager = (SensorManager) context
							.getSystemService(Context.SENSOR_SERVICE);
					Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
					if(gyroSensor!=null){
						context.stopService(new Intent(context, SensorListenerService.class));
						context.startService(new Intent(context, SensorListenerService.class));
					}

				}
			}
		});

		// display the generated list of activities in a scrollable listview screen
		listView = (ListView) rootView.findViewById(R.id.listView1);
		// The footer is added before setAdapter; older Android versions require that order.
		listView.addFooterView(new View(context), null, true);
		listView.setAdapter(workoutArrayAdapter);
		listView.setTextFilterEnabled(true);

		// when clicking on an activity in the list, transition to the workout data entry screen
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Field 2 is the count shown on the row.
				String[] splits = workoutArrayAdapter.getValue(position).split(";");
				int fitnessID = Integer.parseInt(splits[0]);
				int unCheckCount = Integer.parseInt(splits[2]);
				// total sets logged today
				int totalSet = (int)workoutItemDBUtil.getTodaySum(fitnessID, 4);

				Intent histScreen = new Intent(context.getApplicationContext(), WorkoutItemActivity.class);
				histScreen.putExtra("fitnessIdx", fitnessID);
				histScreen.putExtra("uncheckCount", unCheckCount);
				histScreen.putExtra("totalSet", totalSet);

				// onActivityResult handles the returned data without checking this request code.
				startActivityForResult(histScreen, 100);

				Config.traingFitnessIdx=fitnessID;
			}
		});

		return rootView;
	}

	// returns an array of the constants that represent each activity
	public int[] getFitnessOrder()
	{
		// Reads the ids of the first FITNESS_NUM rows, so the adapter must hold at least that
		// many.
		int order[] = new int[Config.FITNESS_NUM];
		for (int i = 0; i < Config.FITNESS_NUM; i++) {
			order[i] = Integer.parseInt(workoutArrayAdapter.getValue(i).split(";")[0]);
		}
		return order;
	}

	// populate an array with the "FitnessID" and the latest data for it
	public void updateUI(int fitnessID, boolean isReorder)
	{
		// Placeholders are a single space, not empty, because String.split drops trailing empty
		// strings and would lose fields 6, 8 and 9 that the rollup reads. The count defaults to
		// "0", so the rollup skips rows with no entry.
		String date = " ";
		String startTime = " ";
		String duration = " ";
		String score = " ";
		String speed = " ";
		String calorie = " ";
		String rawDuration = " ";
		String uncheckCount = "0";

		// Activities scored as "ACT" get no row at all.
		if (!Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("ACT")) {
			WorkoutItemDBTuple tuple2 = workoutItemDBUtil.getLastTupleDay(fitnessID);
			if (tuple2 != null) {
				date = tuple2.getStartDateString();
				startTime = tuple2.getStartTimeString();
				duration = tuple2.getDurationString();
				score = tuple2.getScoreString();
				speed = Config.paceString(fitnessID, tuple2.getDistance(),
						tuple2.getCount(), tuple2.getDuration())
						+ Config.getSpeedUnit(fitnessID);
				calorie = tuple2.getCalorieWithUnitString();
				rawDuration = Long.toString(tuple2.getDuration());

				// handle activities that have different data/scoring
				if (fitnessID == 7) {
					// For activity 7 the entry's own count is shown, rather than today's sum.
					uncheckCount = Integer.toString(tuple2.getCount());
				}
				else if (fitnessID == 9)
				{ // sleep
					// custom data entry for sleep
					startTime = tuple2.getStartTimeStringItalic();
					uncheckCount = Integer.toString((int) workoutItemDBUtil.getTodaySum(fitnessID, 4));
					speed = Utility.sleepTime(tuple2.getDuration());
					// Moves the tuple's start time back by its duration, so the calorie column
					// shows the earlier time; for example, 7:00 with an 8 h duration shows 23:00.
					tuple2.setStartTime(tuple2.getStartTime() - tuple2.getDuration());
					calorie = tuple2.getStartTimeStringItalic();
				}
				else
				{
					uncheckCount = Integer.toString((int) workoutItemDBUtil.getTodaySum(fitnessID, 4));
				}

				// For time-scored activities, the duration and score columns are both replaced
				// with time strings.
				if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME"))
				{
					duration = Utility.sleepTime(tuple2.getDuration());
					score = tuple2.getDurationString();
				}
			}

			// Builds ten fields, each followed by ';', in the index order the click handler and
			// rollup expect.
			String input = fitnessID + ";" + getString(Config.FITNESS_NAME[fitnessID])
					+ ";" + uncheckCount + ";" + date
					+ ";" + startTime + ";" + duration
					+ ";" + score + ";" + speed
					+ ";" + calorie + ";" + rawDuration + ";";

			// onCreateView passes true; onActivityResult passes false, so the changed row keeps
			// its place.
			if(isReorder){
				workoutArrayAdapter.update(fitnessID, input);
			}else{
				workoutArrayAdapter.updateWithoutReorder(fitnessID,input);
			}
		}
	}

	// callback to handle any data that came back from the workout data entry screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
		{
			int numUpdate = data.getExtras().getInt("numUpdate");
            int fitID=data.getExtras().getInt("fitnessIdx");

			if (numUpdate > 0) // if data was changed, recalculate the list rollup
			{
                // Rebuilds only the changed row before the totals are recomputed.
                updateUI(fitID, false);

				int repSum = 0;
				float distSum = 0;
				float calSum = 0;
				long timeSum = 0;
				for (int i = 0; i < workoutArrayAdapter.getCount(); i++)
				{
					String[] splits = workoutArrayAdapter.getValue(i).split(";");
					// Only rows whose count field is not "0" contribute to the totals.
					if (!splits[2].equalsIgnoreCase("0"))
					{
						int fitnessID = Integer.parseInt(splits[0]);
						if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS"))
						{
							repSum += Integer.parseInt(splits[6]);
						}
						else if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST"))
						{
							float distInst = 0;
							try
							{
								// Tries a plain float first, then the French locale to accept a
								// decimal comma, so "3,5" becomes 3.5. If both parses fail, the
								// distance stays 0.
								distInst = Float.parseFloat(splits[6]);
							}
							catch (Exception e)
							{
								try
								{
									Number number = NumberFormat.getInstance(Locale.FRANCE).parse(splits[6]);
									distInst = (float) number.doubleValue();
								}
								catch (ParseException e1) {	}
							}
							// Distance ends up in metres: for example, 2 mi becomes 3.21868 km and
							// then 3218.68.
							if(!Config.isKm) {
								distInst *= 1.60934f;
							}
							distInst *= 1000;
							distSum += distInst;

						}

						try
						{
							// Strips the last four characters, the unit added by
							// getCalorieWithUnitString. A failure here also skips this row's time,
							// since both parses share one try.
							calSum += Float.parseFloat(splits[8].substring(0, splits[8].length() - 4));
							timeSum += Long.parseLong(splits[9]);
						}
						catch (Exception e)	{ }
					}
				}
				// store the recalculated totals in today's entry, or delete it if no time was logged;
				// with no entry today the id is 0, which matches no row
				long fitTupleId = workoutItemDBUtil.getTodaySum(12, 4) > 0 ? workoutItemDBUtil.getLastTupleId(12) : 0;
				if (timeSum != 0)
					workoutItemDBUtil.updateTupleFit(fitTupleId, repSum, distSum, calSum, timeSum);
				else
					workoutItemDBUtil.deleteTuple((int)fitTupleId);

				((MainActivity) getActivity()).updateFragment(1, 12, false);
			}
		}
	}

	public void scorllToTop(){
		// listView exists only after onCreateView has run, so a call before that does nothing.
		if(this.listView!=null){
			this.listView.smoothScrollToPosition(0);
		}

	}
}
