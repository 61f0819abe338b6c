/*
 * Shows one list row per exercise, each row kept as a ";"-separated string. The values list is the
 * one given to ArrayAdapter, so the add, remove and clear helpers change what the adapter shows.
 * Only update and updateWithoutReorder call notifyDataSetChanged; after the other helpers the
 * caller must refresh. getView splits the row string and picks an icon, a title, a goal badge and
 * a detail line by fitness ID, styling the row differently when uncheckCount is above zero.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import java.util.ArrayList;

public class WorkoutArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Shared with the superclass and also changed directly by the helpers below.
     */
    private ArrayList<String> values;
    private LayoutInflater mInflater;

    public WorkoutArrayAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.workout_arrayadaptor, values);
        this.context = context;
        this.values = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clearValue() {
        values.clear();
    }
    public void addValue(String inValue) {
        values.add(inValue);
    }

    public String getValue(int position) {
        return values.get(position);
    }
    public void removeValue(int position) {
        values.remove(position);
    }
    public void addHead(String inValue) {
        values.add(0, inValue);
    }
    // values are ";"-separated and start with the fitness ID
    public void update(int fitnessID, String newValue){
        int position;
        String[] splits;
        // find exercise to update and remove it
        for(position = 0; position < values.size(); position++) {
            splits = values.get(position).split(";");
            if(Integer.parseInt(splits[0]) == fitnessID) {
                values.remove(position);
                break;
            }
        }
        // add it to the head of list to reorder
        values.add(0, newValue);

        notifyDataSetChanged();
    }

    /**
     * Replaces the matching row in place, e.g. IDs [3, 7, 5] with updateWithoutReorder(5, v)
     * become [3, 7, v].
     */
    public void updateWithoutReorder(int fitnessID, String newValue){
        int position;
        String[] splits;
        // find exercise to update only
        for(position = 0; position < values.size(); position++) {
            splits = values.get(position).split(";");
            if(Integer.parseInt(splits[0]) == fitnessID) {
                break;
            }
        }

        values.set(position, newValue);
        notifyDataSetChanged();
    }

    /**
     * Builds the title with spans: the name in bold #FF5F5F, then, if score1 is non-empty, a grey
     * " | " and score1 in bold, then, if score2 is non-empty, a space and score2 at 0.8 size in
     * italics. ("Walk", "1200", "steps") gives "Walk | 1200 steps". Empty strings skip their part,
     * and score2 is appended even when score1 is empty.
     */
    private void htmlFormat(String name, String score1, String score2, TextView tv) {
        Spannable WordToSpan = new SpannableString(name);
        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5F5F")), 0,
                WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordToSpan.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, WordToSpan.length(),0);
        tv.setText(WordToSpan);

        if(!score1.equalsIgnoreCase("")) {
            Spannable WordToSpan3 = new SpannableString(" | ");
            WordToSpan3.setSpan(new ForegroundColorSpan(Color.parseColor("#C0C0C0")), 0,
                    WordToSpan3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordToSpan3.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan3.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.append(WordToSpan3);

            Spannable WordToSpan2 = new SpannableString(score1);
            WordToSpan2.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5F5F")), 0,
                    WordToSpan2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordToSpan2.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordToSpan2.setSpan(new StyleSpan(Typeface.BOLD), 0, WordToSpan2.length(),0);
            tv.append(WordToSpan2);
        }

        if(!score2.equalsIgnoreCase("")) {
            Spannable WordToSpan1 = new SpannableString(" " + score2);
            WordToSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5F5F")), 0,
                    WordToSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordToSpan1.setSpan(new RelativeSizeSpan(0.8f), 0, WordToSpan1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordToSpan1.setSpan(new StyleSpan(Typeface.ITALIC), 0, WordToSpan1.length(),0);
            tv.append(WordToSpan1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one and inflates the layout only for new
        // rows.
        View rowView = convertView;
        if (rowView == null) {
            // Inflate the layout file into our row.
            rowView = mInflater.inflate(R.layout.workout_arrayadaptor, null);
        }
        // ImageView
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        // Fitness Exercise Name
        TextView fitness = (TextView) rowView.findViewById(R.id.label);
        TextView date = (TextView) rowView.findViewById(R.id.date);
        TextView record = (TextView) rowView.findViewById(R.id.record);
        ImageView goal = (ImageView) rowView.findViewById(R.id.imageView1);

        String value = values.get(position);
        //fitnessID; fitnessName; uncheckCount; startDate; startTime; duration; score; ...; calorie
        String[] splits = value.split(";");
        // Field 8 is read for every row, and fields 7 and 9 for some IDs. String.split drops
        // trailing empty fields, so a row whose last fields are empty can come out shorter than
        // these indexes need.
        int fitnessID = Integer.parseInt(splits[0]);
        String fitnessName = splits[1];
        int uncheckCount = Integer.parseInt(splits[2]);
        String startDate = splits[3];
        String startTime = splits[4];
        String duration = splits[5];
        String score = splits[6];
        String calorie = splits[8];

        int stepCount;

        try {
            // FITNESS_IMG is indexed directly by fitnessID. On an out-of-memory error this
            // requests garbage collection and retries through
            // Utility.decodeSampledBitmapFromResource with 60 and 60. If that also fails, the row
            // is returned before its texts are set.
            imageView.setImageResource(Config.FITNESS_IMG[fitnessID]);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                imageView.setImageBitmap(Utility.decodeSampledBitmapFromResource(
                        context.getResources(), Config.FITNESS_IMG[fitnessID], 60, 60));
            } catch (OutOfMemoryError e1) {
                return rowView;
            }
        }


        // A positive uncheckCount selects the highlighted layout, with an ID-specific title and
        // badge, a white background and the start time. Otherwise only the name and start date are
        // shown, in grey.
        if(uncheckCount > 0) {
            // The step count comes from field 7 and stays 0 when that field does not parse. The
            // badge shows as achieved once the count reaches Config.walkGoal.
            if(fitnessID == 7) {
                stepCount = 0;
                try {
                    stepCount = Integer.parseInt(splits[7]);
                } catch (Exception exp) {
                    System.out.println(exp.getMessage());
                }
                htmlFormat(fitnessName, Integer.toString(stepCount), "steps", fitness);

                if (stepCount >= Config.walkGoal)
                    goal.setImageResource(R.drawable.goal_achieved);
                else
                    goal.setImageResource(R.drawable.goal);
            }
            else if(fitnessID == 8){
                // IDs 8 and 13 show only the name and no badge.
                htmlFormat(fitnessName, "", "", fitness);
                goal.setImageResource(android.R.color.transparent);
            }
            else if(fitnessID == 13){
                htmlFormat(fitnessName, "", "", fitness);
                goal.setImageResource(android.R.color.transparent);
            }
            else if(fitnessID == 9) {
                // Field 9 must lie within the sleep goal range, both ends inclusive, for the
                // achieved badge; the title shows the duration.
                if (Float.parseFloat(splits[9]) >= Config.sleepGoalMin && Float.parseFloat(splits[9]) <= Config.sleepGoalMax)
                    goal.setImageResource(R.drawable.goal_achieved);
                else
                    goal.setImageResource(R.drawable.goal);
                fitness.setText(Html.fromHtml("<font color=#FF5F5F><b>" + fitnessName +"</b></font>" +
                        "<font color=#C0C0C0> | </font>" + "<font color=#FF5F5F>" + duration
                        + "</font>"));
            }
            else if(fitnessID == 10) {
                if(Float.parseFloat(score) >= Config.travelGoal)
                    goal.setImageResource(R.drawable.goal_achieved);
                else
                    goal.setImageResource(R.drawable.goal);
                htmlFormat(fitnessName, score, Config.getDistUnit(), fitness);
            }
            else if(fitnessID == 11) {   // geo fencing
                // The score must be an integer string here, since Integer.parseInt rejects a
                // decimal point.
                if(Integer.parseInt(score) >= Config.placeGoal)
                    goal.setImageResource(R.drawable.goal_achieved);
                else
                    goal.setImageResource(R.drawable.goal);
                htmlFormat(fitnessName, score, "places",fitness);
            }
            else if(fitnessID == 12) {
                // Field 9 decides the badge against Config.fitnessGoal, while the title shows the
                // duration.
                if(Float.parseFloat(splits[9]) >= Config.fitnessGoal)
                    goal.setImageResource(R.drawable.goal_achieved);
                else
                    goal.setImageResource(R.drawable.goal);
                fitness.setText(Html.fromHtml("<font color=#FF5F5F><b>" + fitnessName +"</b></font>" +
                        "<font color=#C0C0C0> | </font>" + "<font color=#FF5F5F>" + duration +
                        "</font>"));
            }
            else if(Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")) {
                // Exercises whose score kind is "TIME" show the duration. All others, in the next
                // branch, show the score with its unit. Neither case gets a badge.
                fitness.setText(Html.fromHtml("<font color=#FF5F5F><b>" + fitnessName +"</b></font>" +
                        "<font color=#C0C0C0> | </font>" + "<font color=#FF5F5F>" + duration + "</font>"));
                goal.setImageResource(android.R.color.transparent);
            }
            else {
                htmlFormat(fitnessName, score, Config.getScoreUnit(fitnessID), fitness);
                goal.setImageResource(android.R.color.transparent);
            }

            rowView.setBackgroundColor(Color.WHITE);
            date.setText(startTime.toUpperCase());
            date.setTextColor(Color.parseColor("#99CCFF"));
            date.setTypeface(null, Typeface.BOLD);
        }
        else {
            fitness.setText(fitnessName);
            rowView.setBackgroundColor(Color.parseColor("#FAFAFA"));
            goal.setImageResource(android.R.color.transparent);
            date.setText(startDate);
            date.setTextColor(Color.parseColor("#C0C0C0"));
            date.setTypeface(null, Typeface.NORMAL);
        }

        // Applied last, this grey only shows on text without its own colour, such as an unchecked
        // row's plain name, because ForegroundColorSpan and HTML font colours override the view's
        // text colour.
        fitness.setTextColor(Color.parseColor("#B5B5B5"));

        // A startDate of a single space marks a row with no recorded session, and its date and
        // record are cleared instead.
        if(!startDate.equalsIgnoreCase(" ")) {
            if(fitnessID == 7) {    // walking
                // Walking shows duration and calories while unchecked entries remain, and
                // otherwise duration and the step count from field 7.
                if(uncheckCount != 0)
                    record.setText(duration + "  |  " + calorie);
                else
                    record.setText(duration + "  |  " + splits[7] + " steps");
            }
            else if(fitnessID == 8) {
                record.setText(calorie + " " + context.getString(R.string.left).toLowerCase());
            }
            else if(fitnessID == 13) {
                // The HRZUI preference, false when unset, chooses which Utility formatter turns
                // field 8 into the bpm text.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                        context);
                boolean colorfulHRZ = sharedPrefs.getBoolean("HRZUI", false);

                if(colorfulHRZ)
                    record.setText(Utility.heartRateZoneNoColor(context, calorie) + " bpm");
                else
                    record.setText(Utility.getHBStat(context, calorie) + " bpm");
            }
            else if(fitnessID == 9) {
                // Shows field 7, a tilde, then field 4, the start time.
                record.setText(splits[7] + " ~ " + splits[4]);
            }
            else if(fitnessID == 10) {
                if(uncheckCount > 0)
                    record.setText(duration + "  |  " + calorie);
                else
                    record.setText(duration + "  |  " + score + " " + Config.getDistUnit());
            }
            else if(fitnessID == 11) {
                if(uncheckCount > 0)
                    record.setText(duration + "  |  " + calorie);
                else
                    record.setText(duration + "  |  " + score + " places");
            }
            else if(fitnessID == 12) {
                record.setText(splits[7] + " + " + score + " " + Config.getDistUnit());
            }
            else if(Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")) {
                // TIME exercises add the score before the calories only once no entries remain
                // unchecked.
                if(uncheckCount > 0)
                    record.setText(calorie);
                else
                    record.setText(score + "  |  " + calorie);
            }
            else {
                if(uncheckCount > 0)
                    record.setText(duration + "  |  " + calorie);
                else
                    record.setText(duration + "  |  " + score + " " + Config.getScoreUnit(fitnessID));
            }

            // Rows with no unchecked entries get #C0C0C0, the others #B0B0B0.
            if(uncheckCount == 0)
                record.setTextColor(Color.parseColor("#C0C0C0"));
            else
                record.setTextColor(Color.parseColor("#B0B0B0"));
        }
        else {
            date.setText("");
            record.setText("");
        }

        // IDs 8 and 13 never show a date, overriding whatever was set above.
        if (fitnessID == 8 || fitnessID == 13)
            date.setText("");

        return rowView;
    }
}
