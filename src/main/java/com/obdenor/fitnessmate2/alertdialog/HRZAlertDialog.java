/*
 * Shows a heart-rate zone table in a dialog that can only be closed with its buttons. Five
 * coloured rows give each zone's share of maximum heart rate, its name and its bpm range, where
 * the maximum is 220 minus the age. A slider moves the age between 5 and 85 and rewrites the
 * maximum line and every bpm cell through the texts array. A switch shows the HRZUI preference,
 * which only the OK button writes back.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.Utility;

@SuppressWarnings("deprecation")
public class HRZAlertDialog {
	private Switch sw;
	private TextView tvHRMax;
	/**
	 * Starts from Config.age; the slider overwrites it, and the maximum line and the bpm cells are
	 * recomputed from it.
	 */
	private int age;
	private SharedPreferences.Editor edit;
	/**
	 * Slider mapping: (85 - 5) / 1 gives 80 steps, and progress p means age p + 5.
	 */
	static final int ageUnit = 1;
	static final int ageMin = 5;
	static final int ageMax = 85;
	/**
	 * One bpm cell per zone, kept so the slider can update the cells in place; index i matches
	 * index i of the row arrays.
	 */
	private TextView[] texts = new TextView[5];
	
	@SuppressLint("InflateParams")
	public HRZAlertDialog(final Context context) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.HRZ));
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_action_about);
		drawable.mutate().setColorFilter(0xFF33b5e5, PorterDuff.Mode.MULTIPLY);
		alert.setIcon(drawable);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tablelayout2, null);
		TableLayout tl = (TableLayout)layout.findViewById(R.id.tableLayout1);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		edit = sharedPrefs.edit();
		
		// get age
		age = Config.age;
		
		// add switch
		sw = (Switch)layout.findViewById(R.id.switch1);
		sw.setText(context.getString(R.string.HRZ) + " UI");
		// With no saved value the switch starts off.
		if (sharedPrefs.getBoolean("HRZUI", false))
			sw.setChecked(true);
		else
			sw.setChecked(false);			
		
		// The colour, percentage, name and bpm arrays share one index, from peak at 0 to resting
		// at 4.
		String[] HRColor = {Config.FITNESS_COLOR[11], Config.FITNESS_COLOR[10], Config.FITNESS_COLOR[12], Config.FITNESS_COLOR[7], Config.FITNESS_COLOR[9]}; 
		String[] HRMaxPct = {"> 80%","70-80%","60-70%","50-60%","< 50%"};
		String[] HRName = {context.getString(R.string.HRZ_peak), context.getString(R.string.HRZ_cardio), context.getString(R.string.HRZ_fatburnzone), context.getString(R.string.HRZ_warmup), context.getString(R.string.HRZ_resting)};
        // The result must hold at least five ranges in the same zone order, because the row loop
        // and the slider index it up to 4.
        String[] HRBpm = Utility.heartRateZoneRangeInfo(age);
        
        // HRMax bottom text
        tvHRMax = (TextView)layout.findViewById(R.id.textView0);
        // For age 30 this shows 220 - 30 = 190 bpm.
        tvHRMax.setText(Html.fromHtml("<b>"+context.getString(R.string.HRZ_max)+"</b> = 220 - <b><font color=#33b5e5>" + age +
        "</font></b> (" + context.getString(R.string.pref_user_age).toLowerCase() +") = <b>" + (220-age) + "</b> <small><i><font color=#c0c0c0>bpm</font></i></small>"));
        
        // seekbar
        SeekBar seekbars = (SeekBar)layout.findViewById(R.id.seekBar);
        seekbars.setMax((ageMax-ageMin)/ageUnit);
        // Multiplying and dividing by 80 leaves age - 5, so age 30 gives progress 25; the SeekBar
        // clamps an age outside 5 to 85 to its ends.
        seekbars.setProgress((age-ageMin)*80/80);
        seekbars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	int progressChanged = 0;
        	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
				// Progress 25 gives back age 30; the maximum line and all five cells follow every
				// change, including while dragging.
				age = progressChanged*ageUnit+ageMin;
				tvHRMax.setText(Html.fromHtml("<b>"+context.getString(R.string.HRZ_max)+"</b> = 220 - <b><font color=#33b5e5>" + age +
				        "</font></b> (" + context.getString(R.string.pref_user_age).toLowerCase() +") = <b>" + (220-age) + "</b> <small><i><font color=#c0c0c0>bpm</font></i></small>"));
				String[] HRBpm = Utility.heartRateZoneRangeInfo(age);
			    for (int i=0;i<texts.length;i++)
					texts[i].setText(HRBpm[i]);
			}	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Each row is inserted at child index 3, so later rows land above earlier ones; looping
		// from 4 down to 0 puts peak on top and resting at the bottom, and the table needs at
		// least three children for index 3 to be valid.
		for (int i=4;i>=0;i--){
			TableRow tr = new TableRow(context);
	        TableRow.LayoutParams tableRowParams=
	                new TableRow.LayoutParams
	                (TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
	        tableRowParams.setMargins(10, 8, 10, 8);
	        tr.setLayoutParams(tableRowParams);
	        
	        TextView b2 = new TextView(context);
	        b2.setBackgroundResource(R.drawable.info_rect);
	        // The cast only works if info_rect inflates to a GradientDrawable; its fill is then
	        // set to the zone colour.
	        GradientDrawable drawable1 = (GradientDrawable) b2.getBackground();
	        drawable1.setColor(Color.parseColor(HRColor[i]));
		    b2.setLayoutParams(tableRowParams);
	        tr.addView(b2);
	        
	        TextView b = new TextView(context);
		    b.setText(HRMaxPct[i]);
		    b.setLayoutParams(tableRowParams);
	        tr.addView(b);

	        TextView b3 = new TextView(context);
		    b3.setText(HRName[i]);
		    b3.setLayoutParams(tableRowParams);
	        tr.addView(b3);

	        TextView b4 = new TextView(context);
		    b4.setText(HRBpm[i]);
		    texts[i] = b4;
		    b4.setLayoutParams(tableRowParams);
	        tr.addView(b4);

	        tl.addView(tr, 3);
		}
		
		TextView tv = (TextView) layout.findViewById(R.id.textView3);
		tv.setText(Html.fromHtml(" <a href=http://en.wikipedia.org/wiki/Heart_rate#Haskell_and_Fox>" + context.getString(R.string.type_name) + "*</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		// add title
		TextView tv1 = (TextView)layout.findViewById(R.id.textView2);
	    tv1.setText(context.getString(R.string.HRZ_max) + "%");

		alert.setView(layout);
		// Back presses and outside taps do not close the dialog, so the two buttons are the only
		// exits.
		alert.setCancelable(false);
		
		// close
		alert.setNegativeButton(context.getString(R.string.close_name),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing drops any switch change, since only OK saves it.
						dialog.dismiss();
					}
				});
		
		// ok
		alert.setPositiveButton(context.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// commit writes the switch state at once; the age chosen on the slider is
						// not stored anywhere.
						if (sw.isChecked()) 
							edit.putBoolean("HRZUI", true).commit();
						else 
							edit.putBoolean("HRZUI", false).commit();
						dialog.dismiss();
					}
				});

		AlertDialog alt = alert.create();
		alt.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation3;
		alt.show();
	}
}
