/*
 * Shows a week of workout totals for one metric as a bar chart, and one day's totals per activity
 * as a pie chart. Four control buttons pick the metric, the left and right arrows move currentWeek
 * (0 is this week, lower values are earlier weeks), and tapping a bar picks currentDay. updateUI
 * reads the week range, the weekly totals and the daily breakdown from WorkoutItemDBUtil between
 * open and close, then redraws both graphs. barGraphDraw must run before pieGraphDraw, because the
 * pie title reads the selected bar's value and getDayName needs startDay.
 */
package com.obdenor.fitnessmate2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SummaryFragment extends Fragment {

	/**
	 * Fill colour for every bar except the selected day.
	 */
	private static final int DEFAULT_COLOR = Color.rgb(230, 230, 230);
	//layout fragment_summary
	private PieGraph pg;
	private BarGraph bg;
	private TextView week;
	private Button left, right;
	private Animation pgAniFlip, bgAniMove, pgAniBounce, bgAniGrow;
	//control buttons
	private int selectedButton = Config.currentControlButton;
	private Context context;
	private Button[] buttons = new Button[4];
	/**
	 * Position i in this array lines up with buttonImg, buttonOnImg, units, columnIdx and goals,
	 * so all five arrays must keep the same order.
	 */
	private int[] controlbuttonId = { R.id.imageButton4, R.id.imageButton1,
			R.id.imageButton5, R.id.imageButton7 };
	private Integer[] buttonImg = { R.drawable.cal_button,
			R.drawable.time_button, R.drawable.dist_button,
			R.drawable.step_button };
	private Integer[] buttonOnImg = { R.drawable.cal_button_on,
			R.drawable.time_button_on, R.drawable.dist_button_on,
			R.drawable.step_button_on};
	/**
	 * Entry 2 is replaced by Config.getDistUnit() in onCreateView and again on every updateUI.
	 */
	private String[] units = { "cal", "hrs", "dist", "steps"};
	// database column index queried for each control button
	private int[] columnIdx = { 0, 1, 3, 2 };
	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK - 1. onCreateView overwrites these with
	 * locale day names.
	 */
	private String[] days = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	/**
	 * currentWeek is 0 for this week and negative for earlier weeks; currentDay is 0..6 and
	 * indexes both days and the bars.
	 */
	private int currentWeek = 0, currentDay = 0;
	/**
	 * First date of the shown week, as returned by getStartEndWeek; getDailyView and getDayName
	 * both depend on it.
	 */
	private String startDay = "";
	/**
	 * Entries 0 and 3 follow Config and are refreshed by setNewGoal; the time and distance goals
	 * are fixed.
	 */
	private int[] goals = {Config.calGoal, 24, 30, Config.walkGoal};

	private WorkoutItemDBUtil workoutItemDBUtil;
	
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_summary, container, false);
		float scaledSize = (float) getResources().getDimensionPixelSize(R.dimen.myFontSize);
		// Font size relative to 40 px, so 80 px gives a scale of 2.0 for both graphs.
		scaledSize /= 40.0f;		
		context = getActivity();

		units[2] = Config.getDistUnit();

		//animation
		pgAniFlip = AnimationUtils.loadAnimation(context, R.animator.to_middle);
		bgAniMove = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
		bgAniMove.setDuration(300);
		pgAniBounce = AnimationUtils.loadAnimation(context, R.animator.bounce);
		bgAniGrow = AnimationUtils.loadAnimation(context, R.animator.grow);

		Calendar calendar = Calendar.getInstance();
		Map<String, Integer> dayNames = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		// fall back to US day names when the default locale has none
		if(dayNames == null){
			dayNames = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
		}
		for(Map.Entry<String, Integer> d : dayNames.entrySet()){
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 yields the days index;
			// Sunday goes to 0.
			days[d.getValue() - 1] = d.getKey().toUpperCase();
		}

		pg = ((PieGraph) rootView.findViewById(R.id.graph));
		pg.setScaledSize(scaledSize);
		pg.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
			@Override
			public void onClick(int index) {
				// Zero-valued slices ignore taps. Otherwise the centre text shows that slice's own
				// value instead of the day total.
				if(pg.getSlice(index).getValue() != 0.0f){
					pg.setDay(pg.getSlice(index).getTitle());
					pg.setProgress(units[selectedButton]);
					// Time and distance show one decimal; calories and steps are rounded to whole
					// numbers.
					if(selectedButton == 2){
						pg.setTitle(String.format("%.1f",  pg.getSlice(index).getValue()));
					}else if(selectedButton == 1){
						pg.setTitle(String.format("%.1f",  pg.getSlice(index).getValue()));
					}else{
						pg.setTitle(String.format("%.0f",  pg.getSlice(index).getValue()));
					}
					pg.setColorCode(pg.getSlice(index).getColor());
					pg.startAnimation(pgAniBounce);
				}
			}
		});
		
		bg = (BarGraph)rootView.findViewById(R.id.graph2);
		bg.setScaledSize(scaledSize);
		bg.setIndexUnit(selectedButton);
		bg.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
			@Override
			public void onClick(int index) {
				// Tapping the already selected bar does nothing. Any other bar reloads only the
				// pie for that offset from startDay; the bars are not redrawn.
				if(currentDay != index){		
					currentDay = index;		
					workoutItemDBUtil.open();
					List<DailyViewTuple> dailyList = workoutItemDBUtil.getDailyView(startDay, currentDay, columnIdx[selectedButton]);
					workoutItemDBUtil.close();

					pieGraphDraw(dailyList);
					pg.startAnimation(pgAniFlip);
				}
			}
			
		});

		
		for (int i = 0; i < controlbuttonId.length; i++) {
			buttons[i] = (Button) rootView.findViewById(controlbuttonId[i]);
			Button temp = buttons[i];

			if (i == selectedButton) {
				temp.setBackgroundResource(buttonOnImg[i]);
			}
			temp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the tapped button's position by matching its id against
					// controlbuttonId; this i shadows the loop variable.
					int i = 0;
					while (i < controlbuttonId.length)
						if (temp.getId() == controlbuttonId[i])
							break;
						else
							i++;
					if (i != selectedButton) {
						buttons[selectedButton]
								.setBackgroundResource(buttonImg[selectedButton]);
						selectedButton = i;
						// Stored back in Config, which seeds selectedButton the next time the
						// fragment is created.
						Config.currentControlButton = selectedButton;
						bg.setIndexUnit(selectedButton);
						buttons[selectedButton]
								.setBackgroundResource(buttonOnImg[selectedButton]);
						// Passing true keeps currentDay, so the same weekday stays selected under
						// the new metric.
						updateUI(true);
						pg.startAnimation(pgAniFlip);
						bg.startAnimation(bgAniGrow);
					}
				}
			});

		}

		
		week = (TextView)rootView.findViewById(R.id.textView1);
		workoutItemDBUtil = new WorkoutItemDBUtil(getActivity());
		// Starts on today; must be set before the first updateUI, which also needs week and
		// workoutItemDBUtil from the lines above.
		currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

		updateUI(true);


		left = (Button) rootView.findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// There is no lower bound, so earlier weeks keep loading; the toast appears
					// only on reaching last week.
					currentWeek--;
					if(currentWeek == - 1){
						Toast.makeText(context, R.string.last_week, Toast.LENGTH_SHORT).show();
					}
					updateUI(false);
					bg.startAnimation(bgAniMove);
			}
		});		
		
		right = (Button) rootView.findViewById(R.id.right);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSameWeek = false;
					if(currentWeek == 0) isSameWeek = true;
					// Clamped at 0, so pressing right on this week reloads the same data but skips
					// the slide animation.
					currentWeek = Math.min(currentWeek + 1, 0);
					if(currentWeek == 0){
						Toast.makeText(context, R.string.this_week, Toast.LENGTH_SHORT).show();
					}else if(currentWeek == -1){
						Toast.makeText(context, R.string.last_week, Toast.LENGTH_SHORT).show();
					}
					updateUI(false);
					if(!isSameWeek){
						bg.startAnimation(bgAniMove);
					}
			}
		});

		
		return rootView;
	}

	/**
	 * From an earlier week, returns to this week and lets updateUI(false) pick the latest day with
	 * data. Already on this week, it reselects today and keeps it with updateUI(true).
	 */
	public void resetUI(){
		boolean isThisWeek = currentWeek == 0; // then today stays selected
		if(currentWeek != 0){
			currentWeek = 0;
		}else{
			int todayNo = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			if(currentDay != todayNo){
				currentDay = todayNo;
			}
		}
		updateUI(isThisWeek);
		pgAnimation();
	}
	
	public void pgAnimation(){
		// Bounces the pie 300 ms later, on a Handler bound to the calling thread's looper.
		Handler Hand = new Handler();
		Hand.postDelayed(new Runnable() {
			@Override
			public void run() {
				pg.startAnimation(pgAniBounce);
			}
		}, 300);
	}
	
	/**
	 * With true, currentDay is kept. With false, barGraphDraw chooses the latest weekday that has
	 * data before the daily breakdown is queried for it.
	 */
	public void updateUI(boolean isInitialized){
		units[2] = Config.getDistUnit();

		workoutItemDBUtil.open();
		List<String> startEndDay = workoutItemDBUtil.getStartEndWeek(currentWeek);
		week.setText(startEndDay.get(0) + " ~ " + startEndDay.get(1));
		startDay = startEndDay.get(0);
 
		List<WeeklyViewTuple> weeklyList = workoutItemDBUtil.getWeeklyView(currentWeek, columnIdx[selectedButton]);
     	barGraphDraw(weeklyList, isInitialized);

		List<DailyViewTuple> dailyList = workoutItemDBUtil.getDailyView(startDay, currentDay, columnIdx[selectedButton]);     	
     	workoutItemDBUtil.close();

	   	pieGraphDraw(dailyList);
	}	
	
	/**
	 * Copies only the configurable goals; the goal line and "To Do" slice change on the next
	 * updateUI.
	 */
	public void setNewGoal(){
		goals[0] = Config.calGoal;
		goals[3] = Config.walkGoal;
	}

	 
	private void barGraphDraw(List<WeeklyViewTuple> values, boolean isFirstTime){

		bg.removeBars();
		// currentDay restarts at 0 and is raised to the highest weekday found. Data on Monday (1)
		// and Thursday (4) selects 4; with no data at all, Sunday (0) is selected.
		if(!isFirstTime)
			// select the latest day that has data
			currentDay = 0;	  
		
		ArrayList<Bar> points = new ArrayList<Bar>();
		for(int i=0; i < days.length; i++){
			Bar d = new Bar();
			d.setName(days[i]);
			for(WeeklyViewTuple v: values){ 			
				if(v.weekday == i){
				  if(v.weekday > currentDay && !isFirstTime) currentDay = v.weekday;
				  d.setValue(v.value);
				}
			}
			d.setColor(DEFAULT_COLOR);
			points.add(d);
		}
		 
		bg.setBars(points);
		
		bg.setDrawLine(goals[selectedButton]);
		// Highlights the selected day; currentDay must stay within 0..6 or get() throws.
		bg.getBars().get(currentDay).setColor(Color.parseColor("#87CEFF"));//sky

		bg.setIndex(currentDay);
		bg.setUnit(units[selectedButton]);
		bg.postInvalidate();	
	}

	/**
	 * Adds the day offset to startDay and compares the result with today and yesterday in the same
	 * "yyyy-M-d" form. Other days show as month-day plus the weekday name, after cutting the first
	 * five characters "yyyy-". If startDay fails to parse, the offset is added to the current date
	 * instead.
	 */
	public String getDayName(int currentDay){
		SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-M-d");
		Calendar today = Calendar.getInstance();
		try {
			today.setTime(databaseFormat.parse(startDay));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		today.add(Calendar.DATE, currentDay);
		String dateString = databaseFormat.format(today.getTime());

		String todayString = databaseFormat.format( new Date());

		today = Calendar.getInstance();
		today.add(Calendar.DATE, -1);
		String yesterdayString = databaseFormat.format(today.getTime());

		String dayName;
		if(dateString.equalsIgnoreCase(todayString)){
			dayName = context.getString(R.string.today) + " !";
		}else if(dateString.equalsIgnoreCase(yesterdayString)){
			dayName = context.getString(R.string.yesterday);
		}else{
			dayName = dateString.substring(5) + " | " + days[currentDay];
		}

		return dayName;
	}
	
	/**
	 * Adds one slice per entry in Config.ACTIVITY_ORDER, in that order, taking its value from the
	 * tuple with the matching fitnessID or 0. total sums the matched values.
	 */
	private void pieGraphDraw(List<DailyViewTuple> values){

		pg.removeSlices();
		float total = 0.0f;

		for(int i=0; i<Config.ACTIVITY_ORDER.length; i++){
			PieSlice s = new PieSlice();
			s.setColor(Color.parseColor(Config.FITNESS_COLOR[Config.ACTIVITY_ORDER[i]]));
			s.setTitle(getString(Config.FITNESS_NAME[Config.ACTIVITY_ORDER[i]]));
			s.setValue(0.0f);
			for(DailyViewTuple v: values){
				if(v.fitnessID == Config.ACTIVITY_ORDER[i]){
					s.setValue(v.value);
					total += v.value;
				}
			}
			pg.addSlice(s);
		}


		if(total > 0.0f){
			// Below the goal, a grey remainder slice fills the ring: goal 30 with total 12 adds
			// 18.
			if(total < goals[selectedButton]){
				PieSlice s2 = new PieSlice();
				s2.setColor(Color.parseColor("#EFEFEF"));
				s2.setTitle("To Do");
				s2.setValue(goals[selectedButton] - total);
				pg.addSlice(s2);
			}
			pg.setDay(getDayName(currentDay));
			pg.setProgress(units[selectedButton]);
			if(selectedButton == 2){
				// The title shows the selected bar's value, not the pie total computed here.
				pg.setTitle(String.format("%.1f", bg.getBars().get(currentDay).getValue()));
			}else if(selectedButton == 1){
				pg.setTitle(String.format("%.1f", bg.getBars().get(currentDay).getValue()));
			}else{
				pg.setTitle(String.format("%.0f", bg.getBars().get(currentDay).getValue()));
			}

			pg.setColorCode(Color.parseColor("#87CEFF"));//sky blue
		}else{
			//for no data at all
			pg.setDay(getDayName(currentDay));
			pg.setProgress("");
			pg.setTitle("NO DATA");
			pg.setColorCode(Color.parseColor("#87CEFF"));
		}

		pg.postInvalidate();
	}
}
