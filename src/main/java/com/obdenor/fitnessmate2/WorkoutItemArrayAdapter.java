/*
 * Renders workout history rows for a list. Each entry in the shared string list is a ';'-separated
 * record, and getView splits it and fills five value/unit text pairs in a way chosen by fitnessID,
 * which must be set before rows are drawn. Field 0 of every record is a date of the form '<date>
 * (<day>)'. That field drives the date column, the grouping of same-day rows and, through the
 * day-name map built in the constructor, the divider height. Rows below totalSet get a highlighted
 * '(+)' date marker. The mutators edit the list given to the ArrayAdapter superclass, and most of
 * them call notifyDataSetChanged to redraw.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class WorkoutItemArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Same list object handed to the superclass, so changes here change what the adapter counts
     * and draws.
     */
    private final ArrayList<String> values;
    /**
     * Selects which field layout getView uses; compared against fixed codes, with unmatched ids
     * falling to the default branch.
     */
    private int fitnessID;

    private LayoutInflater mInflater;

    /**
     * Rows whose index is below this value get the '(+)' date marker; 0 leaves every row unmarked.
     */
    private int totalSet;
    /**
     * Maps short day names to Calendar day numbers (Sunday 1 through Saturday 7) for dayOfWeekNum
     * and dividerCheck.
     */
    private Map<String, Integer> DoW;
    /**
     * Scratch values for the home/work distance test in getView; only read within the call that
     * sets them.
     */
    private double dist1 = 0, dist2 = 0;

    public WorkoutItemArrayAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.activity_workoutitem, values);
        this.context = context;
        this.values = values;

        Calendar mCalendar = Calendar.getInstance();
        DoW = mCalendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                Locale.getDefault());
        // getDisplayNames may return null when the locale has no names; the US names then keep
        // dayOfWeekNum usable.
        if (DoW == null)
            DoW = mCalendar.getDisplayNames(Calendar.DAY_OF_WEEK,
                    Calendar.SHORT, Locale.US);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getValueCounts() {
        return this.values.size();
    }

    /**
     * Does not notify, so the list redraws only once the caller calls notifyDataSetChanged;
     * addValue behaves the same way.
     */
    public void clearValue() {
        this.values.clear();
    }

    public void addValue(String inValue) {
        this.values.add(inValue);
    }

    public String getValue(int position) {
        int inPosition = position;
        // Positions past the end are clamped to the last entry, e.g. size 3 and position 5 reads
        // index 2.
        if (position >= values.size()) {
            inPosition = values.size() - 1;
        }
        return this.values.get(inPosition);
    }

    public void removeValue(int position) {
        try {
            // An out-of-range position is ignored; the redraw below still happens.
            this.values.remove(position);
        } catch (IndexOutOfBoundsException e) {
        }
        notifyDataSetChanged();
    }

    public void addHead(String inValue) {
        // always for head
        this.values.add(0, inValue);
        notifyDataSetChanged();
    }

    public void setValue(int position, String newValue) {
        this.values.set(position, newValue);
        notifyDataSetChanged();
    }

    public void update(int position, String newValue) {
        // moves the entry to the head
        this.values.remove(position);
        this.values.add(0, newValue);
        notifyDataSetChanged();
    }

    /**
     * @param fitnessID
     *            the fitnessID to set
     */
    public void setFitnessID(int fitnessID) {
        this.fitnessID = fitnessID;
    }

    public int getTotalSet() {
        return totalSet;
    }

    public void setTotalSet(int totalSet) {
        this.totalSet = totalSet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps every text, color, size and icon set on it earlier, so values left
        // unset by a branch below carry over from the previous record.
        View rowView = convertView;

        if (rowView == null) {
            rowView = mInflater.inflate(
                    R.layout.workoutitem_arrayadaptor, null);
        }

        TextView date = (TextView) rowView.findViewById(R.id.date);
        TextView duration = (TextView) rowView.findViewById(R.id.duration);
        TextView score = (TextView) rowView.findViewById(R.id.score);
        TextView speed = (TextView) rowView.findViewById(R.id.speed);
        TextView calorie = (TextView) rowView.findViewById(R.id.calorie);

        TextView date_sub = (TextView) rowView.findViewById(R.id.date2);
        TextView duration_sub = (TextView) rowView.findViewById(R.id.duration2);
        TextView score_sub = (TextView) rowView.findViewById(R.id.score2);
        TextView speed_sub = (TextView) rowView.findViewById(R.id.speed2);
        TextView calorie_sub = (TextView) rowView.findViewById(R.id.calorie2);
        String s = values.get(position);
        // Each branch reads fields up to a fixed index, so a record with fewer fields throws
        // ArrayIndexOutOfBoundsException.
        String[] splits = s.split(";");

        if (fitnessID == 7) {
            calorie.setText(splits[5]);
            calorie_sub.setText("cal");
            // Field 4 is the step count: above Config.walkGoal it takes the goal color, below 2500
            // the warning color, otherwise neutral. The number is grouped by the default locale,
            // e.g. 12345 as '12,345' in US English.
            int step = Integer.parseInt(splits[4]);
            if (step > Config.walkGoal) {
                speed.setTextColor(Color.parseColor("#93c47d"));
                speed.setText(NumberFormat.getNumberInstance().format(step));
            } else if (step < 2500) {
                speed.setTextColor(Color.parseColor("#e06666"));
                speed.setText(NumberFormat.getNumberInstance().format(step));
            } else {
                speed.setTextColor(Color.parseColor("#AA000000"));
                speed.setText(NumberFormat.getNumberInstance().format(step));
            }
            speed_sub.setText("steps");
            score.setText(splits[3]);
            score_sub.setText(Config.getDistUnit());
            duration.setText(splits[2]);
            duration_sub.setText("min");

        } else if (fitnessID == 8) {
            // Compares this record's weight (field 3) with the following list entry's; the last
            // row has no neighbour and shows a neutral '0'.
            String lastPitem = "0";
            float diff = 0;
            if (position != values.size() - 1) {
                String[] lastS = values.get(position + 1).split(";");
                diff = Float.parseFloat(splits[3])
                        - Float.parseFloat(lastS[3]);

                // Locale.US keeps '.' as the decimal mark, which the '.0' trimming below depends
                // on.
                lastPitem = String.format(Locale.US, "%.1f",
                        Math.abs(diff));

            }

            if (diff > 0) {

                // For a rise over 10 whose one-decimal text ends in 0, the '.0' is dropped: diff
                // 12.0 gives '12.0' and shows '12' after an up arrow, while diff 3.0 keeps '3.0'.
                if (lastPitem.substring(lastPitem.length() - 1)
                        .equalsIgnoreCase("0")
                        && (diff > 10)) {
                    score.setText(Html
                            .fromHtml("<font color=#e06666>&#9650;"
                                    + lastPitem.substring(0,
                                    lastPitem.length() - 2)
                                    + "</font>"));

                } else {
                    score.setText(Html
                            .fromHtml("<font color=#e06666>&#9650;"
                                    + lastPitem + "</font>"));

                }
            } else if (diff == 0) {
                // Also reached on the last row, where lastPitem is still '0'.
                score.setText(Html
                        .fromHtml("<font color=#AA000000>" + lastPitem
                                + "</font>"));
            } else {
                // Same trimming for a drop, with a down arrow in the other color: diff -15.0 shows
                // '15'.
                if (lastPitem.substring(lastPitem.length() - 1)
                        .equalsIgnoreCase("0")
                        && (diff < -10)) {
                    score.setText(Html
                            .fromHtml("<font color=#93c47d>&#9660;"
                                    + lastPitem.substring(0,
                                    lastPitem.length() - 2)
                                    + "</font>"));
                } else {
                    score.setText(Html
                            .fromHtml("<font color=#93c47d>&#9660;"
                                    + lastPitem + "</font>"));
                }
            }
            score_sub.setText(Config.getWeightUnit());

            // Field 5 is shown raw here and is also passed to the BMI helpers below.
            speed.setText(splits[5]);
            speed_sub.setText("");

            duration.setText(splits[3]);
            duration_sub.setText(Config.getWeightUnit());

            // BMI
            calorie.setText(Utility.getBMIStat(context, splits[5]));
            calorie.setTextSize(12);
            calorie_sub.setText(Utility.getBMIStatRange(splits[5]));

        } else if (fitnessID == 13) {
            // The last two characters of field 1 become the lowercased unit line, e.g. '7:05PM'
            // shows '7:05' over 'pm'; the field needs at least two characters.
            duration.setText(splits[1].substring(0, splits[1].length() - 2));
            duration_sub.setText(splits[1].substring(splits[1].length() - 2, splits[1].length()).toLowerCase());

            String lastPitem = "0";
            if (position != values.size() - 1) {
                String[] lastS = values.get(position + 1).split(";");
                // Heart-rate change against the following entry: a positive change gets an
                // explicit '+', a negative one already carries '-', and zero shows '0'.
                int diff = Integer.parseInt(splits[2])
                        - Integer.parseInt(lastS[2]);
                if (diff > 0) {
                    lastPitem = "+" + Integer.toString(diff);
                } else {
                    lastPitem = Integer.toString(diff);
                }
            }
            speed.setText(lastPitem);
            speed_sub.setText("bpm");

            score.setText(splits[2]);
            score_sub.setText("bpm");

            int heartrate = Integer.parseInt(splits[2]);

            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The HRZUI preference, false by default, switches between zone text from Utility and
            // the fixed bands below.
            boolean isHRZ = sp.getBoolean("HRZUI", false);

            if (isHRZ) {
                calorie.setText(Html.fromHtml(Utility.heartRateZone(context,
                        splits[2])));
                calorie_sub.setText(Utility.heartRateZoneRange(splits[2]));
            } else {
                // Fixed bands: under 60 low, over 90 high, 60 to 90 inclusive normal.
                if (heartrate < 60) {
                    calorie.setText(Html
                            .fromHtml("<font color=#93c47d>"
                                    + context.getString(R.string.low)
                                    + "</font>"));
                    calorie_sub.setText("<60");
                } else if (heartrate > 90) {
                    calorie.setText(Html
                            .fromHtml("<font color=#e06666>"
                                    + context.getString(R.string.high)
                                    + "</font>"));
                    calorie_sub.setText(">90");
                } else {
                    calorie.setText(context.getString(R.string.normal));
                    calorie_sub.setText("60~90");
                }
            }
            calorie.setTextSize(12);

        } else if (fitnessID == 9) {
            // Fields 2 and 1 are split the same way, the last two characters becoming the unit,
            // but without lowercasing.
            duration.setText(splits[2].substring(0, splits[2].length() - 2));
            duration_sub.setText(splits[2].substring(
                    splits[2].length() - 2, splits[2].length()));

            score.setText(splits[1].substring(0, splits[1].length() - 2));
            score_sub.setText(splits[1].substring(
                    splits[1].length() - 2, splits[1].length()));

            float time = Float.parseFloat(splits[3]);
            // Field 3 is read as hours. Inside Config.sleepGoalMin..sleepGoalMax inclusive it
            // takes the goal color; otherwise below 6 or above 10 the warning color; else neutral.
            // The goal test runs first, so a goal range reaching past 6..10 still wins.
            if ((time >= Config.sleepGoalMin) && (time <= Config.sleepGoalMax)) {
                speed.setTextColor(Color.parseColor("#93c47d"));
                speed.setText(splits[3]);
            } else if ((time < 6) || (time > 10)) {
                speed.setTextColor(Color.parseColor("#e06666"));
                speed.setText(splits[3]);
            } else {
                speed.setTextColor(Color.parseColor("#AA000000"));
                speed.setText(splits[3]);
            }
            speed_sub.setText("hrs");

            calorie.setText(splits[5]);
            calorie_sub.setText("cal");

        } else if ((fitnessID == 10) || (fitnessID == 14)) {
            // Only a distance strictly above Config.travelGoal gets the goal color; equal to it
            // stays neutral.
            float dist = Float.parseFloat(splits[3]);

            if (dist > Config.travelGoal) {
                score.setText(splits[3]);
                score.setTextColor(Color.parseColor("#93c47d"));
            } else {
                score.setText(splits[3]);
                score.setTextColor(Color.parseColor("#AA000000"));
            }
            score_sub.setText(Config.getDistUnit());
            duration.setText(splits[5]);
            duration_sub.setText("cal");

            // Field 1 must contain a space: the part after it becomes the main text and the part
            // before it the small label.
            String[] str2 = splits[1].split(" ");

            speed.setText(str2[1]);
            speed.setTextSize(11);
            speed.setTextColor(Color.parseColor("#A0A0A0"));
            speed_sub.setText(str2[0]);
            speed_sub.setTextSize(11);

            calorie.setText("");
            calorie_sub.setText("");

            ImageView icon = (ImageView) rowView.findViewById(R.id.imageView1);
            // Field 7 is an integer mode; the icon is set on every call so a recycled row never
            // keeps a commute icon from an earlier record.
            if (Integer.parseInt(splits[7]) == Config.MOT_AIRPLANE) {
                icon.setImageResource(R.drawable.flight);
            } else {
                icon.setImageResource(R.drawable.route);
            }

            // start near work and end near home, or the other way round
            String[] loc = splits[4].split(",");
            // Needs at least six comma fields and runs only for fitnessID 10; fields 2-3 and 4-5
            // are read as latitude/longitude pairs.
            if (loc.length > 5 && fitnessID == 10) {
                // Pair 2-3 within 1000 m of the work point and pair 4-5 within 1000 m of home
                // gives the commute_to_work icon.
                dist1 = GisMath.getDistMeter(Config.workLat, Config.workLng,
                        Double.parseDouble(loc[2]), Double.parseDouble(loc[3]));
                if (dist1 < 1000) {
                    dist2 = GisMath.getDistMeter(Config.homeLat, Config.homeLng,
                            Double.parseDouble(loc[4]),
                            Double.parseDouble(loc[5]));
                    if (dist2 < 1000) {
                        icon.setImageResource(R.drawable.commute_to_work);
                    }
                } else {
                    // Otherwise the pairs are swapped: 4-5 near work and 2-3 near home gives
                    // commute_to_home; if neither matches, the icon set above stays.
                    dist1 = GisMath.getDistMeter(Config.workLat, Config.workLng,
                            Double.parseDouble(loc[4]), Double.parseDouble(loc[5]));
                    if (dist1 < 1000) {
                        dist2 = GisMath.getDistMeter(Config.homeLat, Config.homeLng,
                                Double.parseDouble(loc[2]),
                                Double.parseDouble(loc[3]));
                        if (dist2 < 1000) {
                            icon.setImageResource(R.drawable.commute_to_home);
                        }
                    }
                }
            }

        } else if (fitnessID == 11) {
            // Field 2 is the stay length in hours and field 5 the calories; the leading newline
            // puts each unit under its value.
            htmlFormat(splits[2], "\nhrs", score);
            htmlFormat(splits[5], "\ncal", duration);
            calorie.setText("");

            String[] str2 = splits[1].split(" ");
            speed.setText(str2[1]);
            speed_sub.setText(str2[0]);
            speed.setTextSize(10);
            speed.setTextColor(Color.parseColor("#A0A0A0"));
            speed_sub.setTextSize(10);
            speed_sub.setTextColor(Color.parseColor("#A0A0A0"));

            TextView tv = (TextView) rowView.findViewById(R.id.tv1);
            String[] addrs = splits[4].split(",");
            // Field 3 of the comma list goes to Utility.addressParse and fields 0 and 1 to
            // isHome/isWork; too few fields or an empty parsed address show 'MAP' instead.
            if (addrs.length >= 4) {
                String addr = Utility.addressParse(addrs[3]);
                if (!addr.equalsIgnoreCase("")) {
                    tv.setText(addr);
                    tv.setBackgroundResource(R.drawable.address_rect);
                    // The cast relies on address_rect being a shape drawable; setColor then tints
                    // only this row's background.
                    GradientDrawable bgShape = (GradientDrawable) tv.getBackground();

                    // background gets lighter the longer the stay
                    float hrs = Float.parseFloat(splits[2]);
                    String hex;
                    if (hrs < 1) {
                        hex = "#36000000";
                    } else if (hrs > 5) {
                        hex = "#22000000";
                    } else {
                        // Alpha over black falls linearly with hours and meets both fixed ends: 1
                        // h gives 54 (0x36), 2 h gives 49 ('#31000000'), 5 h gives 34 (0x22).
                        hex = String.format("#%02x000000",
                                Math.max(0, (int) (-5 * hrs + 59)));
                    }
                    bgShape.setColor(Color.parseColor(hex));

                    if (Utility.isHome(addrs[0], addrs[1])) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home, 0, 0, 0);
                        // Home and work replace the parsed address with a named label and icon;
                        // other places clear any icon left from a recycled row.
                        tv.setText(context.getString(R.string.home_name));
                    } else if (Utility.isWork(addrs[0], addrs[1])) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.work, 0, 0, 0);
                        tv.setText(context.getString(R.string.work_name));
                    } else {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    tv.setText("MAP");
                }
            } else {
                tv.setText("MAP");
            }

        } else {
            score.setText(splits[3]);
            score_sub.setText(Config.getScoreUnit(fitnessID));
            duration_sub.setText("min");

            // Only fitnessID 12 colors the duration against Config.fitnessGoal, at or above it in
            // the goal color.
            if (fitnessID == 12) {
                speed.setText(splits[4]);
                speed_sub.setText(Config.getDistUnit());
                float durationFloat = Float.parseFloat(splits[2]);
                if (durationFloat >= Config.fitnessGoal) {
                    duration.setText(splits[2]);
                    duration.setTextColor(Color.parseColor("#93c47d"));
                } else {
                    duration.setText(splits[2]);
                    duration.setTextColor(Color.parseColor("#AA000000"));
                }
            } else {
                speed.setText(splits[4]);
                speed_sub.setText(Config.getSpeedUnit(fitnessID));
                duration.setText(splits[2]);
            }

            score.setText(splits[3]);
            score_sub.setText(Config.getScoreUnit(fitnessID));
            calorie.setText(splits[5]);
            calorie_sub.setText("cal");

            // Score types marked TIME show '-' for score and speed, overriding the texts set
            // above; fitnessID must be a valid index into FITNESS_SCORE.
            if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")) {
                score.setText("-");
                speed.setText("-");
            }
        }

        // Even positions white, odd ones a slightly darker shade, so neighbouring rows alternate.
        if (position % 2 == 0)
            rowView.setBackgroundColor(Color.WHITE);
        else
            rowView.setBackgroundColor(Color.parseColor("#F9F9F9"));

        boolean check = false;
        boolean check2 = false;
        // For fitnessID 10, 11 or below 7, a row whose date equals the previous row's shows no
        // date, so one day's entries read as a single group.
        if (position < totalSet) {
            boolean eraseBefore = false;
            if (( fitnessID == 10  || fitnessID == 11  || fitnessID < 7 )) {
                // In this branch check, which asks for the thin divider, is set only on the first
                // row or in a one-item list.
                if (position != 0 && values.size() > 1) {
                    String[] last = values.get(position - 1).split(";");
                    if (splits[0].equalsIgnoreCase(last[0])) {
                        eraseBefore = true;
                    }
                } else
                    check = true;
            }
            if (eraseBefore) {
                date.setText("");
                date_sub.setText("");
            } else if (fitnessID == 11) {
                String squaredDateString;
                squaredDateString = "<b><font color=#FF4500>(+)</font></b> " + getDate(splits[0]) +
                        "<br><font color=#D0D0D0><small>" + getDayOfWeek(splits[0]) + "</small></font>";
                date.setText(Html
                        .fromHtml(squaredDateString));
                date_sub.setText("");

            } else if ((fitnessID == 8) || (fitnessID == 13)) {
                // For fitnessID 8 and 13 only row 0 carries the '(+)' marker, even when more rows
                // lie below totalSet.
                if (position == 0)
                    partOfString("(+) ", getDate(splits[0]), date);
                else {
                    date.setText(getDate(splits[0]));
                }
                date_sub.setText("  " + getDayOfWeek(splits[0]));

            } else {

                partOfString("(+) ", getDate(splits[0]), date);

                date_sub.setText("  " + getDayOfWeek(splits[0]));

            }

        } else {
            boolean eraseBefore = false;
            // Past totalSet, fitnessID 6 and below, 10 and 11 group rows by date; the first row of
            // each group asks for the thin divider and later rows of that date stay blank.
            if ((fitnessID <= 6) || (fitnessID == 10) || (fitnessID == 11)) {
                check = true;
                if (position != 0 && values.size() > 1) {
                    String[] last = values.get(position - 1).split(";");
                    if (splits[0].equalsIgnoreCase(last[0])) {
                        eraseBefore = true;
                        check = false;
                    }
                }
            }
            if (eraseBefore) {
                date.setText("");
                date_sub.setText("");

            } else if (fitnessID == 11) {
                // The day name goes on its own line under the date in the smaller, lighter style.
                htmlFormat(getDate(splits[0]), "\n" + getDayOfWeek(splits[0]), date);
                date_sub.setText("");
            } else {
                date_sub.setText(getDayOfWeek(splits[0]));
                date.setText(getDate(splits[0]));
            }
        }

        View divider = rowView.findViewById(R.id.divider);
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) divider.getLayoutParams();

        // dividerCheck asks for a wide divider (20); a thin one (6) from check overrides it, and
        // neither leaves height 0.
        check2 = dividerCheck(splits[0], position);

        if (check2) mParams.height = 20;
        else mParams.height = 0;
        if (check == true) mParams.height = 6;

        divider.setLayoutParams(mParams);

        return rowView;
    }

    /**
     * Takes the part after the first space and drops its first and last characters: '<date> (Tue)'
     * gives 'Tue'.
     */
    private String getDayOfWeek(String date) {
        String date_sub = date.split(" ")[1];
        return date_sub.substring(1, date_sub.length() - 1);
    }

    private String getDate(String date) {
        return date.split(" ")[0];
    }

    /**
     * True only when the list has more than one entry and either this is row 0 or this row's day
     * number is above the previous row's, e.g. previous 'Mon' (2) and this 'Sat' (7). An empty
     * date skips the check and returns false.
     */
    private boolean dividerCheck(String date, int position) {
        boolean result = false;
        if (date.length() > 0) {
            String date_sub = date.split(" ")[1];
            date_sub = date_sub.substring(1, date_sub.length() - 1);

            if (values.size() > 1) {
                if (position == 0)
                    result = true;
                else {
                    String before = values.get(position - 1).split(";")[0];
                    before = before.split(" ")[1];
                    before = before.substring(1, before.length() - 1);
                    int beforeNum = dayOfWeekNum(before);
                    int currentNum = dayOfWeekNum(date_sub);
                    if (currentNum > beforeNum)
                        result = true;
                    else if (currentNum == 6 && currentNum != 6)
                        result = true;

                }
            }
        }
        return result;

    }

    /**
     * Shows str1 bold in the marker color, then appends str2 unstyled.
     */
    private void partOfString(String str1, String str2, TextView tv) {
        SpannableString WordtoSpan = new SpannableString(str1);
        WordtoSpan.setSpan(
                new ForegroundColorSpan(Color.parseColor("#FF4500")), 0,
                WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordtoSpan);
        SpannableString WordtoSpan1 = new SpannableString(str2);
        tv.append(WordtoSpan1);
    }

    /**
     * Shows str1 at 95% size in the dark text color, then appends str2 at 80% size in a lighter
     * color; a leading newline in str2 puts it on its own line.
     */
    private void htmlFormat(String str1, String str2, TextView tv) {
        Spannable WordtoSpan = new SpannableString(
                str1);

        WordtoSpan.setSpan(
                new ForegroundColorSpan(Color.parseColor("#AA000000")), 0,
                WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(
                new RelativeSizeSpan((float) 0.95), 0,
                WordtoSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordtoSpan);

        Spannable WordtoSpan2 = new SpannableString(
                str2);
        WordtoSpan2.setSpan(
                new ForegroundColorSpan(Color.parseColor("#D0D0D0")), 0,
                WordtoSpan2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan2.setSpan(
                new RelativeSizeSpan((float) 0.8), 0,
                WordtoSpan2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.append(WordtoSpan2);
    }

    private int dayOfWeekNum(String date) {
        int returnVal = 0;
        // Names missing from the map give 0, which sorts before every real day number (1 to 7).
        if (DoW.get(date) != null)
            returnVal = DoW.get(date);
        return returnVal;

    }

    /**
     * Behaves the same as setValue: replaces in place and redraws.
     */
    public void updateValue(int position, String newEntry) {
        this.values.set(position, newEntry);
        notifyDataSetChanged();
    }

}
