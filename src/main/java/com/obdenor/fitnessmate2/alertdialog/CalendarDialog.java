/*
 * Shows a month calendar in a dialog, marks days that have stored records, and hands the tapped
 * day to a callback. With mode -1 it offers four check boxes that each toggle one record category
 * on the calendar. Any other mode filters a single category with a ">=" or "<" comparison against
 * a typed threshold. Each control updates the shared fields setting, direction or number and then
 * calls calendar.refreshCalendar. The calendar reports refreshes through refreshClicked, which
 * queries WorkoutItemDBUtil and places a marker for each returned timestamp. The constructor
 * builds and shows the dialog, and tapping a day fires dayListener and then dismisses it.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tyczj.extendedcalendarview.Day;
import com.tyczj.extendedcalendarview.ExtendedCalendarView;
import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.WorkoutItemDBUtil;

import java.util.List;

/**
 * The class is both the day-click listener and the refresh listener of its own calendar, so
 * creating an instance is enough to show a working dialog.
 */
@SuppressWarnings("unused")
public class CalendarDialog implements ExtendedCalendarView.OnDayClickListener, ExtendedCalendarView.refreshListener {

	private WorkoutItemDBUtil workoutItemDBUtil;
	private ExtendedCalendarView calendar;
	private AlertDialog alertDialog;
	/**
	 * One flag per category for mode -1; the constructor sets all four to true, so every category
	 * starts visible; flags 0 to 3 belong to check boxes 1 to 4.
	 */
	private boolean[] setting = new boolean[4];
	/**
	 * -1 selects the multi-category view; any other value is passed to the filtered query, and for
	 * modes outside 7 to 13 it also indexes Config.FITNESS_SCORE.
	 */
	private int mode = -1;
	/**
	 * Spinner position: 0 stands for ">=" and 1 for "<", in the order of the items array.
	 */
	private int direction = 0;
	/**
	 * Threshold for the filtered query; it starts at the mode's default and is replaced by each
	 * parsable Search entry.
	 */
	private int number = 0;
	private dayListener dayListener;
	
	public interface dayListener{
		public void onClick(int year, int month, int day);  
	}
	
	@SuppressLint("InflateParams")
	public CalendarDialog(Context context, dayListener d, int mode) {
		
		this.dayListener = d;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout;
		// The mode -1 layout holds the four check boxes; the other layout holds the unit label,
		// spinner, threshold field and button.
		if (mode == -1)
			layout = inflater.inflate(R.layout.calendar,null);
		else
			layout = inflater.inflate(R.layout.calendaritem,null);
		
		// A final copy lets the button's anonymous listener reach the context.
		final Context context1 = context;
		this.mode = mode;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		workoutItemDBUtil = new WorkoutItemDBUtil(context);
		setting[3] = true; setting[2] = true; setting[1] = true; setting[0] = true;
		String unitTemp = "";
		// unit label and default threshold for the selected list type
		if (mode != -1)
		{
			// Modes 7 to 13 are matched first; any other mode uses its FITNESS_SCORE type, and if
			// that is not TIME, DIST or REPS the label stays empty and the threshold stays 0.
			if (mode == 7) 
			{	unitTemp = context.getString(R.string.step_name);number=Config.walkGoal; } 
			else if (mode == 8)
			{ unitTemp = context.getString(R.string.weight) + " (" + Config.getWeightUnit() + ")";number=Config.weightGoal;}
			else if (mode == 13)
			{ unitTemp = "bpm";number=60;}
			else if (mode == 9) 
			{ unitTemp = context.getString(R.string.time_name) + " (hrs)";number=Config.sleepGoalMin;}
			else if (mode == 10) 
			{ unitTemp = context.getString(R.string.dist_name) + " (" + Config.getDistUnit() + ")";number=Config.travelGoal;}
			else if (mode == 11)
			{unitTemp = context.getString(R.string.place_name);number=Config.placeGoal;}
			else if (mode == 12) 
			{ unitTemp = context.getString(R.string.time_name)+ " (min)";number=Config.fitnessGoal;} 
			else if (Config.FITNESS_SCORE[mode].equalsIgnoreCase("TIME")) 
			{ unitTemp = context.getString(R.string.time_name) + " (min)";number=Config.fitnessGoal;}
			else if (Config.FITNESS_SCORE[mode].equalsIgnoreCase("DIST"))
			{ unitTemp = context.getString(R.string.dist_name)+ " (" + Config.getDistUnit() + ")";number=4;}
			else if (Config.FITNESS_SCORE[mode].equalsIgnoreCase("REPS"))
			{ unitTemp = context.getString(R.string.rep_name);number=100;}					
		}
		
		calendar = (ExtendedCalendarView) layout.findViewById(R.id.calendar);
	    // Mode -1 becomes calendar type 0; mode 8, for example, becomes type 9.
	    calendar.setCalendarType(mode+1);
	    // The refresh listener is registered before init so it is already in place when the
	    // calendar initialises.
	    calendar.setRefreshListener(this);
	    calendar.init();
	    calendar.setOnDayClickListener(this);
		builder.setView(layout);
		builder.setTitle(context.getString(R.string.action_select));
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_action_search);
		// mutate gives this drawable its own state, so the tint does not carry over to other users
		// of the same icon resource.
		drawable.mutate().setColorFilter(0xFF33b5e5, PorterDuff.Mode.MULTIPLY);
		builder.setIcon(drawable);
		builder.setCancelable(true);
		builder.setNegativeButton(context.getString(R.string.close_name), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		if (mode == -1)
		{
			final CheckedTextView ctv1 = (CheckedTextView) layout.findViewById(R.id.checkedTextView1);
			ctv1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
	    		    // Each box flips its own flag and then redraws, so the next refresh includes
	    		    // or skips that category.
	    		    if (ctv1.isChecked()){
	    		    	ctv1.setChecked(false);
	    		    	setting[0] = false;		
	    		    }
	    		    else{
	    		    	ctv1.setChecked(true);
	    		    	setting[0] = true;
	    		    }
					calendar.refreshCalendar();
				}	    	
		    });
			
			final CheckedTextView ctv2 = (CheckedTextView) layout.findViewById(R.id.checkedTextView2);
			ctv2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
	    		    if (ctv2.isChecked()){
	    		    	ctv2.setChecked(false);
	    		    	setting[1] = false;	
	    		    }
	    		    else{
	    		    	ctv2.setChecked(true);
	    		    	setting[1] = true;
	    		    }
					calendar.refreshCalendar();
				}	    	
		    });
			
			final CheckedTextView ctv3 = (CheckedTextView) layout.findViewById(R.id.checkedTextView3);
			ctv3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
	    		    if (ctv3.isChecked()){
	    		    	ctv3.setChecked(false);
	    		    	setting[2] = false;	
	    		    }
	    		    else{
	    		    	ctv3.setChecked(true);
	    		    	setting[2] = true;
	    		    }
					calendar.refreshCalendar();
				}	    	
		    });
			
			final CheckedTextView ctv4 = (CheckedTextView) layout.findViewById(R.id.checkedTextView4);
			ctv4.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
	    		    if (ctv4.isChecked()){
	    		    	ctv4.setChecked(false);
	    		    	setting[3] = false;	
	    		    }
	    		    else{
	    		    	ctv4.setChecked(true);
	    		    	setting[3] = true;
	    		    }
					calendar.refreshCalendar();
				}	    	
		    });
		}
		else
		{
			// update text
			TextView tv = (TextView) layout.findViewById(R.id.textView2);
			tv.setText(unitTemp);
			
			// add a spinner
			final Spinner dropdown = (Spinner)layout.findViewById(R.id.spinner1);
			String[] items = new String[]{">=", "<"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_dropdown_item,items);
			dropdown.setAdapter(adapter);
			
			// add a edittext
			final EditText edittext = (EditText) layout.findViewById(R.id.editText1);
			// Pre-fills the field with the mode's default threshold.
			edittext.setText(Integer.toString(number));

			// add button
			Button button = (Button) layout.findViewById (R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					direction = dropdown.getSelectedItemPosition();
					try {
						// An empty, non-numeric or out-of-int-range entry throws here, and the
						// search then runs with the previous threshold.
						number = Integer.parseInt(edittext.getText().toString());
					} catch (NumberFormatException e) {
						// keep the previous threshold on invalid input
					}
					edittext.clearFocus();
					InputMethodManager imm = (InputMethodManager) context1.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden with the button's window token before the calendar
					// redraws.
					imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
					calendar.refreshCalendar();
					Toast toast = Toast.makeText(context1,context1.getString(R.string.search_performed),Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}		
	    
		alertDialog = builder.create();
		alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		alertDialog.show();
	}

	@Override
	public void refreshClicked(int year, int month) {
		// stored timestamps are in seconds, the calendar expects milliseconds
	    if (mode == -1){
		    // The database is opened once around all four category queries and closed after them.
		    workoutItemDBUtil.open();
		    // Each enabled category gets its own query code and marker value: box 3 uses query 7
		    // with marker 5, box 4 uses 9 with 2, box 1 uses 11 with 1, and box 2 uses 10 with 3.
		    if (setting[2]){
			    List<Long> workoutItemlist = workoutItemDBUtil.getMonth(7,month,year);	    
			    for (Long i:workoutItemlist)	
				    calendar.populateEvent(i*1000L, 5);
		    }
		    if (setting[3]){
			    List<Long> workoutItemlist = workoutItemDBUtil.getMonth(9,month,year);	    
			    for (Long i:workoutItemlist)	
				    calendar.populateEvent(i*1000L, 2);
		    }
		    if (setting[0]){
			    List<Long> workoutItemlist = workoutItemDBUtil.getMonth(11,month,year);	    
			    for (Long i:workoutItemlist)	
				    calendar.populateEvent(i*1000L, 1);
		    }
		    if (setting[1]){
		        List<Long> workoutItemlist = workoutItemDBUtil.getMonth(10,month,year);	    
		        for (Long i:workoutItemlist)	
		        	calendar.populateEvent(i*1000L, 3);
		    } 
		    workoutItemDBUtil.close();
	    }
	    else{
	    	// The mode, the comparison position and the threshold are passed through, so the
	    	// marked days change each time Search stores new values; every match gets marker value
	    	// 3.
	    	List<Long> workoutItemlist = workoutItemDBUtil.getMonth(mode,month,year,direction,number);	   	  
		    for (Long i:workoutItemlist)	
		    	calendar.populateEvent(i*1000L, 3);
	    }
	}

	@Override
	public void onDayClicked(AdapterView<?> adapter, View view, int position,long id, Day day) {
		// The callback receives the date before the dialog closes; alertDialog is then null, so
		// createDialog returns null after a pick.
		dayListener.onClick(day.getYear(), day.getMonth(), day.getDay());
		alertDialog.dismiss();
		alertDialog = null;
	}
	
	public AlertDialog createDialog() {
		// Returns the dialog that the constructor already showed.
		return alertDialog;
	}
}
