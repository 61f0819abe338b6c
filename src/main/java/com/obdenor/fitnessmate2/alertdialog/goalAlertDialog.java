/*
 * Builds and shows a modal dialog with four sliders for the step, fitness-minute, calorie and
 * weight goals, then fills it with the current Config values. Two parallel arrays carry the state:
 * goals keeps the values from when the dialog opened, and goalTemp holds pending edits. The slider
 * listeners and the automatic switch write only to goalTemp. Pressing OK stores the switch state,
 * writes each goal whose goalTemp differs from goals to Config and to its default
 * SharedPreferences key, and then calls MainActivity.changeGoal once if anything changed.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.MainActivity;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.Utility;

import java.text.NumberFormat;

@SuppressLint("InflateParams")
public class goalAlertDialog {
	
	/**
	 * Index order used by every array below: 0 steps, 1 fitness minutes, 2 calories, 3 weight,
	 * matching the units labels.
	 */
	private final int goalNum = 4;
	/**
	 * Snapshot taken at open; OK compares goalTemp against it, so an unchanged index is never
	 * rewritten.
	 */
	private int[] goals = new int[goalNum];
	private int[] goalTemp = new int[goalNum];
	private TextView[] texts = new TextView[goalNum];
	private Switch sw
;	
	/**
	 * Slider positions per goal are (max - min) / unit, e.g. steps (15000 - 2500) / 100 = 125
	 * positions and weight (150 - 30) / 1 = 120.
	 */
	private int[] goalMax = {15000, 150, 3600, 150};
	private int[] goalMin = {2500, 0, 1000, 30};	
	private int[] goalUnit = {100, 10, 100, 1};
	private String[] units = {" steps", " min", " cal", " kg"};
	
	/**
	 * Kept as a field so the OK handler, which runs after the constructor returns, can commit
	 * through it.
	 */
	private SharedPreferences.Editor edit;

	public goalAlertDialog(final Context context) {
		SharedPreferences prefs 
        = PreferenceManager.getDefaultSharedPreferences(context);
		edit = prefs.edit();
		
		@SuppressWarnings("static-access")
		LayoutInflater 
		layoutInflater = (LayoutInflater) context
								.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View 
		view = layoutInflater.inflate(R.layout.goals, null);		
		
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setIcon(R.drawable.goal);
        String name4 = context.getString(R.string.ideal_name).toLowerCase();
        // Lowercases the string and then uppercases only its first character.
        name4 = name4.substring(0,1).toUpperCase() + name4.substring(1, name4.length());
        alertDialogBuilder.setTitle( name4 + " " + context.getString(R.string.action_settings));
        // Not cancelable, so the dialog closes only through OK or Cancel.
        alertDialogBuilder.setCancelable(false)
		    .setPositiveButton(context.getString(android.R.string.ok),
		    	new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			// save new value into preference
		    			if(sw.isChecked())
		    				edit.putBoolean("automaticGoal", true).commit();	
		    			else
		    				edit.putBoolean("automaticGoal", false).commit();
		    			
		    			// Each differing index updates its Config field and its own preference
		    			// key; changed triggers the toast and the single changeGoal call below.
		    			boolean changed = false;
		    			if(goals[0] != goalTemp[0]) {
		    				Config.walkGoal = goalTemp[0];
		    				edit.putInt("walkGoal", goalTemp[0]).commit();	
		    				changed = true;
		    			}
		    			
		    			if(goals[1] != goalTemp[1]) {
		    				Config.fitnessGoal = goalTemp[1];
		    				edit.putInt("fitnessGoal", goalTemp[1]).commit();	
		    				changed = true;
		    			}
		    			
		    			if(goals[2] != goalTemp[2]) {
		    				Config.calGoal = goalTemp[2];
		    				edit.putInt("calGoal", goalTemp[2]).commit();	
		    				changed = true;
		    			}
		    			
		    			if(goals[3] != goalTemp[3]) {
		    				Config.weightGoal = goalTemp[3];
		    				edit.putInt("weightGoal", goalTemp[3]).commit();
		    				changed = true;
		    			}
		    			
		    			String name4 = context.getString(R.string.ideal_name).toLowerCase();
		    			name4 = name4.substring(0,1).toUpperCase() + name4.substring(1, name4.length());	    			
		    			if(changed) {
		    				Toast.makeText(context, name4 
		    						+ " " + context.getString(R.string.changed), 
		    						Toast.LENGTH_SHORT).show();
		    				// The context passed in must be a MainActivity here, or this cast
		    				// throws.
		    				MainActivity main = (MainActivity)context;
		    				main.changeGoal();
		    			}
		    			
		    			dialog.dismiss();
		    		}
		    	})
		    .setNegativeButton(context.getString(android.R.string.cancel), 
		    	new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,int id) {
		    			// Cancel discards goalTemp; Config and preferences stay as they were.
		    			dialog.cancel();
		    		}
		    	});
         
        AlertDialog alert = alertDialogBuilder.create();
        // The dialog is shown before its views are filled below; OK reads sw, which is assigned
        // later in this constructor, before any click can happen.
        alert.show(); 
		
		// load data 
		if(!prefs.getBoolean("automaticGoal", true)) {
			Config.calGoal = prefs.getInt("calGoal", Config.calGoal);
		}
		
		// Both arrays start equal, so OK saves nothing unless a slider or the switch changes
		// goalTemp.
		goals[0] = goalTemp[0] = Config.walkGoal;
		goals[1] = goalTemp[1] = Config.fitnessGoal;
		goals[2] = goalTemp[2] = Config.calGoal;
		goals[3] = goalTemp[3] = Config.weightGoal;
		// When Config.isKm is false, the weight range becomes 40–300, which gives 260 slider
		// positions.
		if(!Config.isKm) {
			goalMin[3] = 40;
			goalMax[3] = 300;
		}
		units[3] = " " + Config.getWeightUnit();

		// Local and final so the anonymous listeners below can reach every slider.
		final SeekBar[] seekbars = new SeekBar[goalNum];
		texts[0] = (TextView) view.findViewById(R.id.textView1);
        seekbars[0] = (SeekBar) view.findViewById(R.id.seekBar1);
        texts[1] = (TextView) view.findViewById(R.id.textView2);
        seekbars[1] = (SeekBar) view.findViewById(R.id.seekBar2);
        texts[2] = (TextView) view.findViewById(R.id.textView3);
        seekbars[2] = (SeekBar) view.findViewById(R.id.seekBar3);
        texts[3] = (TextView) view.findViewById(R.id.textView4);
        seekbars[3] = (SeekBar) view.findViewById(R.id.seekBar4);

        TextView tv4 = (TextView) view.findViewById(R.id.textView7);
    	String name3 = context.getString(R.string.cal_name).toLowerCase();
    	name3 = name3.substring(0,1).toUpperCase() + name3.substring(1, name3.length());
    	tv4.setText(" " + name3);
    	tv4.setCompoundDrawablesWithIntrinsicBounds( R.drawable.goal2, 0, 0, 0);
        
        TextView tv = (TextView) view.findViewById(R.id.textView5);
    	tv.setText(" " + context.getString(R.string.walk));
    	tv.setCompoundDrawablesWithIntrinsicBounds( R.drawable.goal2, 0, 0, 0);        
    	
    	TextView tv5 = (TextView) view.findViewById(R.id.textView8);
    	tv5.setText(" " + context.getString(R.string.weight));
    	tv5.setCompoundDrawablesWithIntrinsicBounds( R.drawable.goal2, 0, 0, 0);        
    	
    	TextView tv2 = (TextView) view.findViewById(R.id.textView6);
    	tv2.setText(" " + context.getString(R.string.fitness));
    	tv2.setCompoundDrawablesWithIntrinsicBounds( R.drawable.goal2, 0, 0, 0);        
    	
    	sw = (Switch) view.findViewById(R.id.switch1);
    	sw.setText(context.getString(R.string.automatic));
    	// Defaults to automatic when the key was never saved; the state is set before the listener
    	// is attached, so this call does not overwrite goalTemp.
    	if(prefs.getBoolean("automaticGoal", true))
    		sw.setChecked(true);
    	else
    		sw.setChecked(false);
    	// Only turning the switch on acts: it loads the ideal values into goalTemp and moves the
    	// sliders. Turning it off, including the call from a slider release, leaves goalTemp
    	// unchanged.
    	sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					goalTemp[0] = Config.walkGoalIdeal;
					goalTemp[1] = 30;
					goalTemp[2] = Utility.getIdealCal();
					goalTemp[3] = Utility.getIdealWeightForGoal(Config.height);
					for(int i=0; i<texts.length; i++) {
						// The value is mapped to a position by multiplying before dividing, to
						// keep integer precision. For example, 10000 steps gives 125 * 7500 /
						// 12500 = 75.
						seekbars[i].setProgress(
								(goalMax[i] - goalMin[i])/goalUnit[i]
							* (goalTemp[i] - goalMin[i]) 
							/ (goalMax[i] - goalMin[i]));	
						// Set after setProgress so the label shows the exact goalTemp value with
						// locale grouping, not the value rounded to a slider step.
						texts[i].setText(Html.fromHtml(
								"<b>" + NumberFormat.getNumberInstance().format(goalTemp[i]) 
						         	+ "</b><font color=gray><small>"
						         	+ "<i>" + units[i] + "</i><small></font>"));						
					}
				}
			}
    		
    	});
    	
    	// Sets the range and initial position from goals before any slider listener is attached,
    	// so this setup does not touch goalTemp.
    	for(int i=0; i<texts.length; i++) {
    		seekbars[i].setMax( 
                    (goalMax[i] - goalMin[i])/goalUnit[i]);
    		seekbars[i].setProgress(
    				(goalMax[i] - goalMin[i])/goalUnit[i]
    			* (goals[i] - goalMin[i]) 
    			/ (goalMax[i] - goalMin[i]));	
    		texts[i].setText(Html.fromHtml(
    				"<b>" + NumberFormat.getNumberInstance().format(goals[i]) 
             	+ "</b><font color=gray><small>"
             	+ "<i>" + units[i] + "</i><small></font>"));
    	}
        
    	// The same pattern repeats for each slider. While dragging, only the label follows the
    	// position; when the touch ends, goalTemp is set and automatic mode is switched off. For
    	// example, progress 75 gives 2500 + 100 * 75 = 10000 steps.
    	seekbars[0].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This holds the last position seen, for the text.
            int progressChanged = 0;

        	@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                // Formatted with %d, so the label has no grouping separators while dragging.
                texts[0].setText(Html.fromHtml("<b>" + 
                		 String.format("%d", goalMin[0]+goalUnit[0]*progressChanged)
                      + "</b> <font color=gray><small>"
                      + "<i>" + units[0] + "</i><small></font>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Marks the value as manual; the switch listener ignores unchecking, so other
            	// pending values are kept.
            	sw.setChecked(false);
            	// goalTemp changes only when a touch drag ends, not on every progress change.
            	goalTemp[0] = Math.round(goalMin[0]+goalUnit[0]*seekBar.getProgress());
            }
        });
    	// Fitness minutes run from 0 in steps of 10, so progress 3 gives 30 minutes.
    	seekbars[1].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

        	@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                texts[1].setText(Html.fromHtml("<b>" + 
                		 String.format("%d", goalMin[1]+goalUnit[1]*progressChanged)
                      + "</b> <font color=gray><small>"
                      + "<i>" + units[1] + "</i><small></font>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	sw.setChecked(false);
            	goalTemp[1] = Math.round(goalMin[1]+goalUnit[1]*seekBar.getProgress());
            }
        });
    	// Calories run from 1000 in steps of 100, so progress 12 gives 2200.
    	seekbars[2].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

        	@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                texts[2].setText(Html.fromHtml("<b>" + 
                		 String.format("%d", goalMin[2]+goalUnit[2]*progressChanged)
                      + "</b> <font color=gray><small>"
                      + "<i>" + units[2] + "</i><small></font>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	sw.setChecked(false);
            	goalTemp[2] = Math.round(goalMin[2]+goalUnit[2]*seekBar.getProgress());
            }
        });
    	// Weight uses a unit of 1, so each position is one unit above the minimum, which is 30, or
    	// 40 when isKm is false; progress 20 gives 50 or 60.
    	seekbars[3].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;
            

        	@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                progressChanged = progress;
                texts[3].setText(Html.fromHtml("<b>" + 
                		 String.format("%d", goalMin[3]+goalUnit[3]*progressChanged)
                      + "</b> <font color=gray><small>"
                      + "<i>" + units[3] + "</i><small></font>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	sw.setChecked(false);
            	goalTemp[3] = Math.round(goalMin[3]+goalUnit[3]*seekBar.getProgress());
            }
        });
	}
}
