/*
 * Builds and immediately shows a non-cancelable dialog for adding a fitness entry by hand. The
 * user picks a fitness type from a spinner, enters hours, minutes and, for non-time types, a
 * score, and picks a start date and time. The spinner listener stores the chosen type in fitnessId
 * and shows or hides the score row. The date and time pickers write mYear, mMonth, mDay, mHour and
 * mMin. The OK handler reads those shared fields plus the three text boxes, validates them and
 * passes everything to MainActivity.addFitness, so the context must be a MainActivity.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.MainActivity;
import com.obdenor.fitnessmate2.ManualAddAdaptor;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManualAddAlertDialog {
    private AlertDialog alertDialog;
    private TextView text = null;
    private TextView score_name = null;
    /**
     * Set from the spinner selection and stays 0 until onItemSelected runs; it indexes
     * Config.FITNESS_SCORE in both the spinner listener and the OK handler.
     */
    private int fitnessId = 0;
    private EditText score = null, hour = null, min = null;
    /**
     * Fitness ids from pref_list, stored as strings in spinner order, with types scored as "ACT"
     * left out; a spinner position maps back to an id through this list.
     */
    private ArrayList<String> myList1;
    private EditText date, time;
    /**
     * Start date and time chosen so far, with the month zero-based as in Calendar; the OK handler
     * builds the start timestamp from these.
     */
    private int mYear, mMonth, mDay, mHour, mMin;
    /**
     * Text in the date box: the localized word for today until a date is accepted from the picker,
     * then year-month-day.
     */
    private String dateName;

    /**
     * Inflates the layout, builds the dialog and shows it, and only then looks up its views and
     * wires the listeners, so the dialog is already on screen when the constructor returns.
     */
    @SuppressLint("InflateParams")
	public ManualAddAlertDialog(final Context context, List<Integer> pref_list) {


        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory.inflate(R.layout.manual_input, null);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setView(textEntryView);
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_add_circle_white_24dp);
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // uses of the same resource.
        drawable.mutate().setColorFilter(0xff33b5e5, PorterDuff.Mode.MULTIPLY);
        builder.setIcon(drawable);
        builder.setTitle(context.getString(R.string.action_add) +" "+
                context.getString(R.string.fitness));
        // Back presses and outside taps do not close it; only Cancel or a successful OK does.
        builder.setCancelable(false);
        final DialogInterface.OnClickListener ok =
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int id) {
                        //input error
                        boolean error_hour = false;
                        boolean error_min = false;
                        boolean error_score = false;
                        //get hour
                        int input_hour = 0;
                        int input_min = 0;
                        float score = 0;
                        // Each field is parsed separately, so an empty or non-numeric box only
                        // sets its own error flag and leaves its value at 0.
                        try {
                            input_hour = Integer.parseInt(ManualAddAlertDialog.this.hour.getText().toString());
                        } catch (Exception e) {
                            error_hour = true;
                        }
                        //get min
                        try {
                            input_min = Integer.parseInt(ManualAddAlertDialog.this.min.getText().toString());
                        } catch (Exception e) {
                            error_min = true;
                        }
                        //get score
                        try {
                            score = Float.parseFloat(ManualAddAlertDialog.this.score.getText().toString());
                        } catch (Exception e) {
                            error_score = true;
                        }

                        // Time counts as missing only when both hour and minute fail, so hour "1"
                        // with an empty minute box saves 1 h 0 min. A bad score is ignored for
                        // "TIME" types, which then save a score of 0.
                        if (error_hour && error_min) {
                            Toast.makeText(context, "(x) NO " + context.getString(R.string.time_name) + " !", Toast.LENGTH_SHORT).show();
                        } else if (error_score && !Config.FITNESS_SCORE[fitnessId].equalsIgnoreCase("TIME")) {
                            Toast.makeText(context, "(x) NO " + context.getString(R.string.score_name) + " !", Toast.LENGTH_SHORT).show();

                        } else {

                            //start time from the selected date and time
                            long startTime;

                            // Starts from the current moment and overwrites the date and the hour
                            // and minute fields with the picked values.
                            Calendar c = Calendar.getInstance();

                            c.set(Calendar.YEAR, mYear);
                            c.set(Calendar.MONTH, mMonth);
                            c.set(Calendar.DAY_OF_MONTH, mDay);
                            c.set(Calendar.HOUR_OF_DAY, mHour);
                            c.set(Calendar.MINUTE, mMin);

                            startTime = c.getTimeInMillis();
                            // Milliseconds become whole seconds by truncating division, e.g.
                            // 90,500 ms becomes 90 s.
                            startTime = startTime / 1000;

                            ((MainActivity) context).addFitness(fitnessId, input_hour, input_min, score, startTime);
                            // The dialog closes only on success; both error branches leave it
                            // open.
                            dialog.dismiss();
                        }

                    }
                };
        builder.setPositiveButton(context.getString(android.R.string.ok), ok);
        builder.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.create();
        //set animation
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        // Sets the animation style on the window's attribute object before show().
        lp.windowAnimations = R.style.DialogAnimation;
        // getButton only returns the positive button once the dialog is shown, so the listener
        // override below has to come after show().
        alertDialog.show();
        // OK closes the dialog only through ok, once the input is saved; on an input error it
        // stays open with what the user entered.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        // Each label is lowercased, given a capital first letter and padded with two spaces on
        // each side, e.g. "SCORE" becomes "  Score  ".
        score_name = (TextView) textEntryView.findViewById(R.id.textView5);
        String s = context.getString(R.string.score_name).toLowerCase();
        s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
        score_name.setText("  " + s + "  ");

        // text is reused for three labels, and only its last assignment stays referenced by the
        // spinner listener.
        text = (TextView) textEntryView.findViewById(R.id.textView4);
        s = context.getString(R.string.fitness).toLowerCase();
        s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
        text.setText("  " + s + "  ");

        text = (TextView) textEntryView.findViewById(R.id.textView1);
        s = context.getString(R.string.time_name).toLowerCase();
        s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
        text.setText("  " + s + "  ");


        // text keeps the score unit label
        text = (TextView) textEntryView.findViewById(R.id.textView6);
        // The date label goes to TextView01; textView6 gets no text here, only later from the
        // spinner listener.
        s = context.getString(R.string.date_name).toLowerCase();
        s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length());

        ((TextView) textEntryView.findViewById(R.id.TextView01)).setText("  " + s + "  ");


        score = (EditText) textEntryView.findViewById(R.id.editText3);
        hour = (EditText) textEntryView.findViewById(R.id.editText2);
        min = (EditText) textEntryView.findViewById(R.id.editText1);

        Spinner sp = (Spinner) textEntryView.findViewById(R.id.spinner1);
        myList1 = new ArrayList<String>();
        // Ids whose Config.FITNESS_SCORE entry equals "ACT", ignoring case, are skipped. For
        // example, pref_list [3, 7] with type 7 scored "ACT" gives myList1 ["3"].
        for (int i = 0; i < pref_list.size(); i++) {
            if (!(Config.FITNESS_SCORE[(pref_list.get(i)).intValue()]).equalsIgnoreCase("ACT"))
                myList1.add(pref_list.get(i).toString());
        }

        ManualAddAdaptor myadaptor = new ManualAddAdaptor(context, myList1);
        sp.setAdapter(myadaptor);
        sp.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
					public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        // The spinner position indexes myList1, and its string is parsed back to
                        // the int id.
                        ManualAddAlertDialog.this.fitnessId = Integer.parseInt(myList1.get(position));

                        // INVISIBLE rather than GONE keeps the hidden score row's space in the
                        // layout. Types scored "REPS" get the unit "reps", and every other
                        // non-time type shows the distance unit from Config.
                        if (Config.FITNESS_SCORE[fitnessId].equalsIgnoreCase("TIME")) {
                            ManualAddAlertDialog.this.score.setVisibility(View.INVISIBLE);
                            ManualAddAlertDialog.this.text.setVisibility(View.INVISIBLE);
                            ManualAddAlertDialog.this.score_name.setVisibility(View.INVISIBLE);
                        } else {
                            ManualAddAlertDialog.this.score.setVisibility(View.VISIBLE);
                            ManualAddAlertDialog.this.text.setVisibility(View.VISIBLE);
                            ManualAddAlertDialog.this.score_name.setVisibility(View.VISIBLE);
                            if (Config.FITNESS_SCORE[fitnessId].equalsIgnoreCase("REPS"))
                                ManualAddAlertDialog.this.text.setText("reps");
                            else
                                ManualAddAlertDialog.this.text.setText(Config.getDistUnit());
                        }


                    }

                    @Override
					public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

        date = (EditText) textEntryView.findViewById(R.id.EditText01);
        //Display date
        //Initialize today date
        dateName = context.getString(R.string.today);
        date.setText(dateName);
        // One snapshot of the current moment supplies both the default date here and the default
        // hour below.
        Calendar mcurrentDate = Calendar.getInstance();
        mYear = mcurrentDate.get(Calendar.YEAR);
        mMonth = mcurrentDate.get(Calendar.MONTH);
        mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);


        date.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View view) {

                // The picker opens on the stored date, so reopening it shows the last accepted
                // choice.
                DatePickerDialog mDatePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    //Pick a date
                    @Override
					public void onDateSet(DatePicker datepicker, int selectedyear,
                                          int selectedmonth, int selectedday) {


                        // only accept dates that are not in the future
                        Calendar now = Calendar.getInstance();
                        long nowTime = now.getTimeInMillis();

                        Calendar desDate = Calendar.getInstance();
                        desDate.set(Calendar.YEAR, selectedyear);
                        desDate.set(Calendar.MONTH, selectedmonth);
                        desDate.set(Calendar.DAY_OF_MONTH, selectedday);
                        // desDate keeps the current time of day, so any date after today compares
                        // greater than now and is rejected.
                        long desTime = desDate.getTimeInMillis();

                        // On rejection the stored date and the date text stay as they were.
                        if (desTime <= nowTime) {
                            mYear = selectedyear;
                            mMonth = selectedmonth;
                            mDay = selectedday;


                            // The month is shown one-based and nothing is zero-padded, e.g.
                            // selectedmonth 0 and day 5 end in "-1-5".
                            dateName = selectedyear + "-" + (selectedmonth + 1) + "-"
                                    + selectedday;
                            date.setText(dateName);

                        } else {
                            Toast.makeText(context, "(x) NO " + context.getString(R.string.date_name) + " !", Toast.LENGTH_SHORT).show();
                        }
                    }

                }, mYear, mMonth, mDay);

                mDatePicker.show();
            }
        });

        time = (EditText) textEntryView.findViewById(R.id.EditText02);
        //Display time
        mHour = Math.max(mcurrentDate.get(Calendar.HOUR_OF_DAY) - 1, 0);
        mMin = 0;
        time.setText(Utility.getStringFromInt(mHour, 0));

        time.setOnClickListener(new View.OnClickListener() {
            @Override
			//Pick a time
            public void onClick(View v) {
                TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                    @Override
					public void onTimeSet(TimePicker view, int hour, int min) {
                        // The picked time is stored only while the picker's view is shown;
                        // otherwise the callback changes nothing.
                        if (view.isShown()) {
                            mHour = hour;
                            mMin = min;
                            time.setText(Utility.getStringFromInt(mHour, mMin));
                        }
                    }
                }, mHour, mMin, false);
                tpd.show();
            }
        });

    }


    /**
     * Returns the dialog that the constructor already built and showed; no new dialog is created.
     */
    public AlertDialog createDialog() {
        return alertDialog;
    }


}
