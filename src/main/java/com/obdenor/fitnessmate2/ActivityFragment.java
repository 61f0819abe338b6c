/*
 * Shows one list row per activity for a selected day. Each row is a semicolon-separated string
 * built from WorkoutItemDBUtil data and handed to WorkoutArrayAdapter. currentDay holds the shown
 * day as an offset from today. The arrow buttons and the calendar dialog change it and rebuild
 * every row through resetUI, while updateUI fills rows for today on creation and after
 * WorkoutItemActivity returns. updateUI also caches today's rows that have no set, and resetUI
 * falls back to that cache when today has no per-day item.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obdenor.fitnessmate2.alertdialog.CalendarDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityFragment extends Fragment {
    private WorkoutArrayAdapter workoutArrayAdapter;

    private ListView listView;

    private Context context = null;
    /**
     * Offset in days: 0 is today and -1 yesterday; the handlers keep it at or below 0.
     */
    private int currentDay = 0;

    private WorkoutItemDBUtil workoutItemDBUtil;
    private Animation bgAniMove;
    private Animation bgAniMove2;
    private Button dayNavi, incButton, decButton;

    /**
     * Today's row strings that had no set, with their activity indices at the same positions in
     * cachedNum.
     */
    private List<String> cached;
    private List<Integer> cachedNum;

    /**
     * One seventh of the list height, so 700 px gives 100; it is 0 before the list is laid out.
     */
    public int getRowHeight() {
        return listView.getHeight() / 7;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_activity, container,
                false);
        context = getActivity();
        workoutItemDBUtil = new WorkoutItemDBUtil(context);

        cached = new ArrayList<String>();
        cachedNum = new ArrayList<Integer>();

        ArrayList<String> values = new ArrayList<String>();
        workoutArrayAdapter = new WorkoutArrayAdapter(context, values);
        // Fills rows from ACTIVITY_ORDER last to first through updateUI, which only acts while
        // currentDay is 0.
        for(int idx = Config.ACTIVITY_ORDER.length-1; idx >=0; idx--) {
            updateUI(Config.ACTIVITY_ORDER[idx], true);
        }
        listView = (ListView)rootView.findViewById(R.id.listView1);
        // Appends an empty, selectable footer view below the rows.
        listView.addFooterView(new View(context), null, true);
        listView.setAdapter(workoutArrayAdapter);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Field 0 is the activity index, and field 2 the set count, sent on as
                // uncheckCount.
                String[] splits = workoutArrayAdapter.getValue(i).split(";");
                int fitnessID = Integer.parseInt(splits[0]);
                int unCheckCount = Integer.parseInt(splits[2]);


                // The same getTodaySum(..., 4) total that updateUI puts into the row.
                int totalSet= (int)workoutItemDBUtil.getTodaySum(fitnessID, 4);

                Intent histScreen = new Intent(context.getApplicationContext(), WorkoutItemActivity.class);
                histScreen.putExtra("fitnessIdx", fitnessID);
                histScreen.putExtra("uncheckCount", unCheckCount);
                histScreen.putExtra("totalSet", totalSet);
                // onActivityResult ignores the request code and refreshes the row named in the
                // result.
                startActivityForResult(histScreen, 100);

                // The tapped index is also stored in the static Config.traingFitnessIdx.
                Config.traingFitnessIdx = fitnessID;
            }
        });

        bgAniMove = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        bgAniMove2 = AnimationUtils.loadAnimation(context, R.animator.slide_from_right);
        // Moving back slides in from the left over 300 ms; moving toward today uses the right-side
        // animation at its own duration.
        bgAniMove.setDuration(300);
        dayNavi = (Button)rootView.findViewById(R.id.floating_button);
        dayNavi.setText(getDayName(currentDay));

        dayNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarDialog.dayListener date = new CalendarDialog.dayListener() {
                    @Override
                    public void onClick(int year2, int month2, int day2) {
                        Calendar myCalendar0 = Calendar.getInstance();
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(Calendar.YEAR, year2);
                        myCalendar.set(Calendar.MONTH, month2);
                        myCalendar.set(Calendar.DAY_OF_MONTH, day2);
                        // Only the date fields are set, so both calendars share the time of day,
                        // and myCalendar is built a few ms later. Without the added minute,
                        // picking yesterday gives 86,399,99x ms, which divides to 0 days. With it,
                        // 86,460,000 ms gives 1.
                        long diff = myCalendar0.getTimeInMillis() - myCalendar.getTimeInMillis() + 60000L; //add 1 min
                        long diffDays = diff / (24 * 60 * 60 * 1000);
                        // A future date gives a negative diff and clamps to today.
                        currentDay = -(int) Math.max(diffDays, 0);
                        dayNavi.setText(getDayName(currentDay));

                        // Each caller of resetUI opens workoutItemDBUtil before the loop and
                        // closes it after.
                        workoutItemDBUtil.open();
                        for (int idx = Config.ACTIVITY_ORDER.length - 1; idx >= 0; idx--) {
                            resetUI(Config.ACTIVITY_ORDER[idx], true, currentDay);
                        }
                        workoutItemDBUtil.close();
                        rootView.startAnimation(bgAniMove);
                        if (currentDay == -1)
                            Toast.makeText(context, R.string.yesterday, Toast.LENGTH_SHORT).show();
                        else if (currentDay == 0)
                            Toast.makeText(context, R.string.today, Toast.LENGTH_SHORT).show();
                        else {
                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("M/d;EEE");
                            String[] strs = simpleDateFormat2.format(new Date(myCalendar.getTimeInMillis())).split(";");
                            // Calendar months are 0-based, so month2+1 shows the picked month; the
                            // weekday comes from the formatter.
                            Toast.makeText(context, (month2+1)+"/"+day2+" ("+strs[1]+")", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                new CalendarDialog(context, date, -1);
            }
        });


        incButton = (Button)rootView.findViewById(R.id.button1);
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // True when already on today; the clamp then keeps currentDay at 0 and no rows are
                // reloaded.
                boolean sameWeek = currentDay == 0;
                currentDay = Math.min(currentDay + 1, 0);
                if (currentDay == 0)
                    Toast.makeText(context, R.string.today, Toast.LENGTH_SHORT).show();
                else if (currentDay == -1)
                    Toast.makeText(context, R.string.yesterday, Toast.LENGTH_SHORT).show();
                dayNavi.setText(getDayName(currentDay));

                if (!sameWeek) {
                    workoutItemDBUtil.open();
                    for (int idx = Config.ACTIVITY_ORDER.length - 1; idx >= 0; idx--) {
                        resetUI(Config.ACTIVITY_ORDER[idx], true, currentDay);
                    }
                    workoutItemDBUtil.close();
                    rootView.startAnimation(bgAniMove2);
                }
            }
        });

        decButton = (Button)rootView.findViewById(R.id.button2);
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no lower bound: each tap moves one more day back and reloads every row.
                currentDay--;
                dayNavi.setText(getDayName(currentDay));

                workoutItemDBUtil.open();
                for(int idx = Config.ACTIVITY_ORDER.length-1; idx >=0; idx--) {
                    resetUI(Config.ACTIVITY_ORDER[idx], true, currentDay);
                }
                workoutItemDBUtil.close();
                rootView.startAnimation(bgAniMove);
                if (currentDay == -1)
                    Toast.makeText(context, R.string.yesterday, Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * Today gets a bold "!", yesterday its plain label, and other days "M/d | EEE" with a grey
     * bar.
     */
    public Spanned getDayName(int currentDay) {
        Spanned span;
        if (currentDay == 0) {
            span = Html.fromHtml(context.getString(R.string.today)+" <b>!</b>");
        } else if (currentDay == -1) {
            span = Html.fromHtml(context.getString(R.string.yesterday));
        } else {
            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("M/d;EEE");
            // Shifts now by whole days: currentDay -3 subtracts 259,200,000 ms.
            String[] strs = simpleDateFormat2.format(new Date(System.currentTimeMillis() + currentDay * 24 * 3600000L)).split(";");
            span = Html.fromHtml(strs[0] + "<font color=#C0C0C0> | </font>" + strs[1]);
        }
        return span;
    }

    /**
     * Returns to today only when another day is shown. It goes through resetUI, so today's rows
     * with no per-day item fall back to the cache.
     */
    public void resetUIs() {
        if (currentDay != 0) {
            currentDay = 0;
            dayNavi.setText(getDayName(currentDay));

            workoutItemDBUtil.open();
            for (int idx = Config.ACTIVITY_ORDER.length - 1; idx >= 0; idx--) {
                resetUI(Config.ACTIVITY_ORDER[idx], true, currentDay);
            }
            workoutItemDBUtil.close();
        }
    }

    public void updateUI(int fitnessIdx, boolean reSort) {
        // Acts only for activities scored as ACT, and only while today is shown.
        if (Config.FITNESS_SCORE[fitnessIdx].equalsIgnoreCase("ACT") && currentDay == 0) {
            // A null result leaves every field blank and setNum at 0.
            WorkoutItemDBTuple workoutItemDBTuple = workoutItemDBUtil.getLastTupleDay(fitnessIdx);
            String date, start, time, score, speed, cal, setNum, durationForGoal;
            if(workoutItemDBTuple != null) {
                date = workoutItemDBTuple.getStartDateString();
                start = workoutItemDBTuple.getStartTimeString();
                time = Utility.normalTime(workoutItemDBTuple.getDuration());
                score = workoutItemDBTuple.getScoreString();
                speed = Config.paceString(fitnessIdx, workoutItemDBTuple.getDistance(), workoutItemDBTuple.getCount(), workoutItemDBTuple.getDuration())+Config.getSpeedUnit(fitnessIdx);
                cal = workoutItemDBTuple.getCalorieWithUnitString();
                // Set count summed over today. A row with no set today ("0") is cached for
                // resetUI.
                setNum = Integer.toString ((int) workoutItemDBUtil.getTodaySum(fitnessIdx, 4));
                durationForGoal = "";
                // Indices 7 to 13 rearrange fields: 7 shows the count as speed and the distance as
                // score.
                if (fitnessIdx == 7) {
                    speed = Integer.toString (workoutItemDBTuple.getCount());
                    score = workoutItemDBTuple.getDistanceString();
                } else if (fitnessIdx == 8) {
                    // Absolute gap between Config.WeightFloat of the stored calorie value and
                    // Config.weightGoal, with one decimal: 72.4 against a goal of 70 gives "2.4"
                    // plus the unit.
                    float diff = Math.abs(Config.WeightFloat(Float.toString(workoutItemDBTuple.getCalorie())) - Config.weightGoal);
                    cal = String.format("%.1f", diff)+" "+Config.getWeightUnit();
                } else if (fitnessIdx == 13) {
                    cal = workoutItemDBTuple.getCalorieString();
                } else if (fitnessIdx == 9) {
                    // start is formatted before the start time is moved back by the duration, so
                    // speed shows that earlier time; the duration over 3600 goes to
                    // durationForGoal.
                    start = workoutItemDBTuple.getStartTimeStringItalic();
                    time = Utility.sleepTime(workoutItemDBTuple.getDuration());
                    durationForGoal = Float.toString(workoutItemDBTuple.getDuration() / 3600f);
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() - workoutItemDBTuple.getDuration());
                    speed = workoutItemDBTuple.getStartTimeStringItalic();
                } else if (fitnessIdx == 10) {
                    // The start time is moved forward by the count before it is formatted.
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() + workoutItemDBTuple.getCount());
                    start = workoutItemDBTuple.getStartTimeString();
                    score = workoutItemDBTuple.getDistanceString();
                } else if (fitnessIdx == 11) {
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() + workoutItemDBTuple.getCount());
                    start = workoutItemDBTuple.getStartTimeString();
                    score = workoutItemDBTuple.getMeta();
                } else if (fitnessIdx == 12) {
                    start = workoutItemDBTuple.getStartTimeString();
                    time = Utility.sleepTime(workoutItemDBTuple.getDuration());
                    // The duration divided by 60 goes to durationForGoal, unlike the 3600 used for
                    // index 9.
                    durationForGoal = Float.toString(workoutItemDBTuple.getDuration() / 60);
                    cal = workoutItemDBTuple.getCalorieString();
                    score = workoutItemDBTuple.getDistanceString();
                    speed = workoutItemDBTuple.getCountString();
                }
            } else {
                // A single space keeps each field non-empty; setNum is then set to 0, so the row
                // is cached.
                score = speed = cal = setNum = durationForGoal = date = start = time = " ";
                setNum = "0";
            }
            // Ten fields, each ending in ";", read back by position in the click handler.
            String value = fitnessIdx+";"+getString(Config.FITNESS_NAME[fitnessIdx])+";"+setNum+";"+date+";"+start+";"+time+";"+score+";"+speed+";"+cal+";"+durationForGoal+";";
            if (setNum.equals("0")) {
                // Each call appends, so one index can be cached several times; resetUI's loop
                // keeps the last match.
                cachedNum.add(fitnessIdx);
                cached.add(value);
            }
            // onActivityResult passes false; creation passes true.
            if (reSort) {
                workoutArrayAdapter.update(fitnessIdx, value);
            } else {
                workoutArrayAdapter.updateWithoutReorder(fitnessIdx, value);
            }
        }
    }

    /**
     * Like updateUI, but for any requested day through getTupleRequestedDay2; a found item sets
     * setNum to 1 instead of today's sum.
     */
    public void resetUI(int fitnessIdx, boolean reSort, int reqDay) {
        if (Config.FITNESS_SCORE[fitnessIdx].equalsIgnoreCase("ACT")) {
            WorkoutItemDBTuple workoutItemDBTuple = workoutItemDBUtil.getTupleRequestedDay2(fitnessIdx, reqDay);
            String date, start, time, score, speed, cal, setNum, durationForGoal;

            if (workoutItemDBTuple != null) {
                date = workoutItemDBTuple.getStartDateString();
                start = workoutItemDBTuple.getStartTimeString();
                time = Utility.normalTime(workoutItemDBTuple.getDuration());
                score = workoutItemDBTuple.getScoreString();
                speed  = Config.paceString(fitnessIdx, workoutItemDBTuple.getDistance(), workoutItemDBTuple.getCount(), workoutItemDBTuple.getDuration()) + Config.getSpeedUnit(fitnessIdx);
                cal = workoutItemDBTuple.getCalorieWithUnitString();
                setNum = "1";
                durationForGoal = "";
                if (fitnessIdx == 7) {
                    speed = Integer.toString (workoutItemDBTuple.getCount());
                    score = workoutItemDBTuple.getDistanceString();
                } else if (fitnessIdx == 8) { // weight
                    float diff = Math.abs(Config.WeightFloat(Float.toString(workoutItemDBTuple.getCalorie())) - Config.weightGoal);
                    cal = String.format("%.1f", diff)+" "+Config.getWeightUnit();
                } else if (fitnessIdx == 13) {
                    cal = workoutItemDBTuple.getCalorieString();
                } else if (fitnessIdx == 9) { // sleep
                    start = workoutItemDBTuple.getStartTimeStringItalic();
                    time = Utility.sleepTime(workoutItemDBTuple.getDuration());
                    durationForGoal = Float.toString(workoutItemDBTuple.getDuration() / 3600f);
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() - workoutItemDBTuple.getDuration());
                    speed = workoutItemDBTuple.getStartTimeStringItalic();
                } else if (fitnessIdx == 10) {
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() + workoutItemDBTuple.getCount());
                    start = workoutItemDBTuple.getStartTimeString();
                    score = workoutItemDBTuple.getDistanceString();
                } else if (fitnessIdx == 11) {
                    workoutItemDBTuple.setStartTime(workoutItemDBTuple.getStartTime() + workoutItemDBTuple.getCount());
                    start = workoutItemDBTuple.getStartTimeString();
                    score = workoutItemDBTuple.getMeta();
                } else if (fitnessIdx == 12) {
                    start = workoutItemDBTuple.getStartTimeString();
                    time = Utility.sleepTime(workoutItemDBTuple.getDuration());
                    durationForGoal = Float.toString(workoutItemDBTuple.getDuration() / 60);
                    cal = workoutItemDBTuple.getCalorieString();
                    score = workoutItemDBTuple.getDistanceString();
                    speed = workoutItemDBTuple.getCountString();
                }
            } else {
                score = speed = cal = setNum = durationForGoal = date = start = time = " ";
                setNum = "0";
            }

            // If there is no value on the requested day, catch the latest value if the request day is today
            String value = fitnessIdx + ";" + getString(Config.FITNESS_NAME[fitnessIdx]) + ";" + setNum + ";" + date + ";" + start + ";" + time + ";" + score + ";" + speed + ";" + cal + ";" + durationForGoal+";";

            // Only indices that updateUI saw with no set today are in the cache; others keep the
            // blank row.
            if ((workoutItemDBTuple == null) && (reqDay == 0)) {
                if (cachedNum.size() > 0) {
                    for (int idx = 0; idx < cachedNum.size(); idx++) {
                        if (cachedNum.get(idx).intValue() == fitnessIdx) {
                            value = cached.get(idx);
                        }
                    }
                }
            }


            if (reSort) {
                workoutArrayAdapter.update(fitnessIdx, value);
            } else {
                workoutArrayAdapter.updateWithoutReorder(fitnessIdx, value);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result with data and a positive numUpdate refreshes a row, and updateUI then acts
        // only if today is shown.
        if(data != null) {
            int numUpdate = data.getExtras().getInt("numUpdate");
            if (numUpdate > 0) {
                updateUI(data.getExtras().getInt("fitnessIdx"), false);
            }
        }
    }
}
