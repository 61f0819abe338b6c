/*
 * Builds and shows, from its constructor, a dialog with an ideal-weight formula, a four-row BMI
 * zone table with weight ranges, a height seek bar and a gender switch. The height field, the
 * texts array and tvIdealWeight are shared by the constructor and its listeners. Seek bar moves
 * recompute the formula and every weight cell from the new height. Gender toggles rewrite
 * Config.gender, redraw the formula and commit the preference. Height changes stay in the field
 * only and are not written back to Config or the preferences.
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
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.Utility;

public class BMIDialog {
    /**
     * Weight-range cells indexed like BMIColor and BMIRange (0 obese to 3 low); filled while the
     * table rows are built and rewritten by the seek bar listener.
     */
    private TextView[] texts = new TextView[4];
    /**
     * One editor reused for every gender toggle, each toggle committing at once.
     */
    private SharedPreferences.Editor edit;
    private Switch genderSwitch;
    /**
     * Height in cm that drives both the formula and the ranges; it starts from Config.height and
     * only the seek bar changes it.
     */
    private float height;

    /**
     * Seek bar height range in cm: progress 0..150 maps to height = progress * heightUnit +
     * heightMin, so progress 70 gives 170.
     */
    static final int heightMin = 100;
    static final int heightUnit = 1;
    static final int heightMax = 250;
    /**
     * Target of ideal_weight_str, which overwrites its whole text on each call.
     */
    private TextView tvIdealWeight;

    @SuppressLint("InflateParams")
    public BMIDialog(final Context context) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.BMI));
        Drawable drawable_icon = context.getResources().getDrawable(R.drawable.ic_action_about);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // uses of the same icon resource.
        drawable_icon.mutate();
        drawable_icon.setColorFilter(0xff33b5e5, PorterDuff.Mode.MULTIPLY);
        alert.setIcon(drawable_icon);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.tablelayout3, null);

        final TableLayout tableLayout = layout.findViewById(R.id.tableLayout1);

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        edit = sharedPref.edit();

        height = Config.height;

        genderSwitch = layout.findViewById(R.id.switch1);
        // Checked means female: Config.gender false is female and true is male, the inverse of the
        // switch state.
        if (!Config.gender) {
            genderSwitch.setChecked(true);
        }

        genderSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Config.gender is set before ideal_weight_str because that method reads it to
                // pick the formula constant.
                if (isChecked) {
                    Config.gender =  false; //female
                    ideal_weight_str(context);

                    edit.putBoolean("prefUserGender", false).commit();
                }
                else {
                    Config.gender = true; //male
                    ideal_weight_str(context);

                    edit.putBoolean("prefUserGender", true).commit();
                }
            }
        });

        // All four arrays share one order, obese to low, and the same index i also picks
        // weightRange and texts entries.
        String[] BMIColor = {Config.FITNESS_COLOR[11], Config.FITNESS_COLOR[12], Config.FITNESS_COLOR[7], Config.FITNESS_COLOR[9]};
        String[] BMIRange = {"> 30", "25-30", "18.5-25", "< 18.5"};
        String[] BMIName = {context.getString(R.string.obese), context.getString(R.string.high), context.getString(R.string.normal), context.getString(R.string.low)};
        // Indexed up to 3 below, so BMIZoneRangeInfo must return at least four entries.
        final String[] weightRange = Utility.BMIZoneRangeInfo(height);

        tvIdealWeight = layout.findViewById(R.id.textView0);
        // tvIdealWeight must be assigned before this call, because ideal_weight_str writes into it.
        ideal_weight_str(context);

        final SeekBar seekbars = layout.findViewById(R.id.seekBar);
        seekbars.setMax(heightMax - heightMin);
        // This reduces to height - heightMin, truncated to int, so 172.5 cm gives 72. The listener
        // is attached afterwards, so this does not fire it.
        seekbars.setProgress((int)((heightMax-heightMin) * (height - heightMin)/(heightMax-heightMin)));
        seekbars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
                // Height becomes a whole number of cm here, so any fraction in Config.height is
                // lost on the first move.
                height = progressChanged * heightUnit + heightMin;

                ideal_weight_str(context);

                // Shadows the outer weightRange and only updates the existing cells, not the table
                // rows.
                String []weightRange = Utility.BMIZoneRangeInfo(height);

                for(int i = 0; i < texts.length; i ++)
                    texts[i].setText(weightRange[i]);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Rows are built from i = 3 down to 0 and each is inserted at index 3, pushing earlier
        // ones down. Low goes in first, then normal above it, and so on, so the table reads obese,
        // high, normal, low from index 3.
        for(int i=BMIColor.length-1; i>=0; i--){
            TableRow tr = new TableRow(context);

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            // One params object is shared by the row and all four cells, so every cell gets the
            // same margins.
            params.setMargins(15, 10, 15, 10);

            tr.setLayoutParams(params);

            TextView ratioBox = new TextView(context);
            ratioBox.setBackgroundResource(R.drawable.info_rect);
            ratioBox.setLayoutParams(params);
            // The cast needs the info_rect background to inflate as a GradientDrawable; setColor
            // then fills it with the zone colour.
            GradientDrawable drawable = (GradientDrawable) ratioBox.getBackground();
            drawable.setColor(Color.parseColor(BMIColor[i]));
            tr.addView(ratioBox);

            TextView num = new TextView(context);
            num.setText(BMIRange[i]);
            num.setLayoutParams(params);
            tr.addView(num);

            TextView zone = new TextView(context);
            zone.setText(BMIName[i]);
            zone.setLayoutParams(params);
            tr.addView(zone);

            TextView weight = new TextView(context);
            weight.setText(weightRange[i]);
            texts[i] = weight;
            weight.setLayoutParams(params);
            tr.addView(weight);

            // The layout must already hold at least three children, or inserting at index 3 fails.
            tableLayout.addView(tr, 3);
        }

        TextView method = layout.findViewById(R.id.textView3);
        method.setText(Html.fromHtml(" <a href=" + "https://en.wikipedia.org/wiki/Body_mass_index"
                + ">" + context.getString(R.string.type_name) + " *" + "</a>"));
        method.setMovementMethod(LinkMovementMethod.getInstance());

        TextView Name = layout.findViewById(R.id.textView2);
        Name.setText(context.getString(R.string.BMI_name));

        TextView Kg = layout.findViewById(R.id.textView4);
        // The unit header follows Config.isKm, the same flag that picks metric or imperial in
        // ideal_weight_str.
        if (Config.isKm)
            Kg.setText(context.getString(R.string.pref_user_weight_kg).toUpperCase());
        else
            Kg.setText(context.getString(R.string.pref_user_weight_lbs).toUpperCase());

        alert.setView(layout);
        // Only the two buttons close the dialog; both just dismiss, as the gender is already saved
        // when toggled.
        alert.setCancelable(false);
        alert.setNegativeButton(context.getString(R.string.close_name),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
        });

        AlertDialog alertDialog = alert.create();
        // The animation style is set on the window before show() so it applies to the opening.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation3;
        alertDialog.show();
    }

    /**
     * Metric: 0.91 × height − 89 (male) or − 93 (female); 170 cm male gives 154.7 − 89 = 65.7 kg.
     * Imperial: 110 (male) or 100 (female) + 5.1 × (inches − 60), with inches = cm × 0.393701; 170
     * cm male gives 66.93 in, so 110 + 5.1 × 6.93 ≈ 145.3 lbs. The shown height is truncated to
     * int, and String.format uses the default locale.
     */
    private void ideal_weight_str(Context context) {
        if (Config.isKm) {
            int s;
            if (Config.gender) s = 89;
            else s = 93;

            tvIdealWeight.setText(Html.fromHtml("<b> " + context.getString(R.string.ideal_weight)
                    + " </b><br><br>" + "0.91 * <b><font color=#33b5e5>" + (int) height + "</font></b> "
                    + context.getString(R.string.pref_user_height_cm).toLowerCase() + " - " + s + " = "
                    + "<b>"+ String.format("%.1f", 0.91 * height - s) + "</b> <small><i><font color=#c0c0c0>kg</font></i></small>"));
        }
        else {
            int s = 100;
            if (Config.gender) s = 110;

            tvIdealWeight.setText(Html.fromHtml("<b> " + context.getString(R.string.ideal_weight)
                    + " </b><br><br>" + s + " + 5.1*(" + "<b><font color=#33b5e5>" + (int)(height * 0.3937) + "</font></b> "
                    + context.getString(R.string.pref_user_height_in).toLowerCase() + " - 60) = "
                    + "<b>"+ String.format("%.1f", s + 5.1*(height * 0.393701 - 60 ))
                    + "</b> <small><i><font color=#c0c0c0>lbs</font></i></small>"));
        }
    }
}
