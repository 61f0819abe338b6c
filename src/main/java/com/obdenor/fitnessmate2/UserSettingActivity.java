/*
 * Shows the app's settings screen and keeps the body-measurement settings consistent with the
 * chosen unit system. The activity only hosts a preference fragment, which does the work. On
 * resume the fragment reads the stored values, sets unit-aware titles and summaries, and registers
 * for change events until it pauses. Height and stride are stored in centimetres and weight in
 * kilograms. In English mode they are shown and entered in inches and pounds, then converted back
 * before storing. A click flag, set when a measurement preference is clicked, gates the range
 * checks, so only user edits are validated and rejected values are replaced with defaults.
 */
package com.obdenor.fitnessmate2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class UserSettingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        actionbar.setHomeButtonEnabled(true);
        // The up arrow this enables is handled in onOptionsItemSelected, which simply finishes the
        // activity.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.action_settings);

        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        // Replacing the root content view lets the fragment fill the whole screen without any
        // layout file of its own.
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Only the home/up item is consumed here; any other item falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the unit mode and click flag shared by the click listeners and the change listener.
     * Both are set in onResume or by clicks, and read while the fragment is registered for
     * preference changes.
     */
    public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Assigned in onResume; the click listeners use it to read the raw stored values, which
         * are in cm or kg.
         */
        SharedPreferences sp;
        boolean isMetric = false;	// true : metric, false : english
        /**
         * Set by a click on height, stride or weight and cleared by the first matching change
         * event, so only edits started from those preferences are range-checked.
         */
        boolean isClick = false;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // The unit mode is re-read on every resume, so a change saved while the fragment was
            // paused is picked up before any summary is drawn.
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            isMetric = sp.getBoolean("prefDistanceUnit", false);

            Preference pref = findPreference("privacyPolicy");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Opens a dialog that shows a web page, built fresh on every click.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    WebView wv = new WebView(getActivity());
                    wv.setWebChromeClient(new WebChromeClient());

                    // Link clicks load in the same web view, so navigation stays inside the
                    // dialog; returning true marks the URL as handled here.
                    wv.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    wv.loadUrl("https://policy.example/home");
                    alert.setView(wv);
                    // With cancel disabled, back presses and outside taps do not close the dialog;
                    // only the close button does.
                    alert.setCancelable(false);

                    alert.setNegativeButton(getString(R.string.close_name), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog privacy = alert.create();
                    privacy.show();
                    // Returning false lets the preference go on with its default click handling.
                    return false;
                }
            });

            pref = findPreference("prefUserHeight");
            String value = sp.getString("prefUserHeight", "");
            // The summary is shown in the current unit, e.g. a stored 178.0 cm displays as "70.1"
            // in English mode (178 × 0.3937 = 70.08).
            heightUnitChange(pref, value);

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()           // onCLick
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Prefills the edit field in the display unit, because storage is always cm;
                    // the typed value is converted back in onSharedPreferenceChanged.
                    if (isMetric) {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_user_height_cm);
                        float cm = Float.parseFloat(sp.getString("prefUserHeight", ""));
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", cm));
                    } else {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_user_height_in);
                        float inch = Float.parseFloat(sp.getString("prefUserHeight", ""))*0.3937f;
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", inch));
                    }

                    // Arms validation for the next prefUserHeight change event.
                    isClick = true;
                    return false;
                }
            });

            pref = findPreference("prefStride");
            value = sp.getString("prefStride", "");
            // Same pattern as height: stride is stored in cm and shown in inches when not metric.
            strideUnitChange(pref, value);

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()           // onCLick
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if(isMetric)
                    {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_stride_cm);
                        float cm = Float.parseFloat(sp.getString("prefStride", ""));
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", cm));
                    }
                    else  {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_stride_in);
                        float inch = Float.parseFloat(sp.getString("prefStride", ""))*0.3937f;
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", inch));
                    }

                    isClick = true;

                    return false;
                }
            });

            pref = findPreference("prefUserWeight");
            value = sp.getString("prefUserWeight", "");
            // Weight is stored in kg and shown in pounds when not metric.
            weightUnitChange(pref, value);

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()           // onCLick
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (isMetric) {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_user_weight_kg);
                        float kg = Float.parseFloat(sp.getString("prefUserWeight", ""));
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", kg));
                    } else {
                        ((EditTextPreference)preference).getDialog().setTitle(R.string.pref_user_weight_lbs);
                        // e.g. a stored 80 kg prefills "176.4" (80 × 2.2046225 = 176.37).
                        float lbs = Float.parseFloat(sp.getString("prefUserWeight", ""))*2.2046225f;
                        ((EditTextPreference)preference).getEditText().setText(String.format(Locale.US, "%.1f", lbs));
                    }

                    isClick = true;

                    return false;
                }
            });

            pref = findPreference("TTSLanguage");
            value = sp.getString("TTSLanguage", "");
            // TTSLanguage is stored as the string form of an index into Config.langList, so it
            // must parse as an int within that array's bounds.
            pref.setSummary(Config.langList[Integer.parseInt(value)]);

            pref = findPreference("prefUserAge");
            value = sp.getString("prefUserAge", "");
            pref.setSummary(value);

            pref = findPreference("powerSetting");
            value = sp.getString("powerSetting", "");
            String [] array = getResources().getStringArray(R.array.powerSetting);
            // Power and sensitivity settings are likewise stored as index strings into their
            // string-array resources.
            pref.setSummary(array[Integer.parseInt(value)]);

            pref = findPreference("sensitivitySetting");
            value = sp.getString("sensitivitySetting", "");
            array = getResources().getStringArray(R.array.sensitivitySetting);
            pref.setSummary(array[Integer.parseInt(value)]);

            // Registered here and removed in onPause, so change events update the UI only while
            // the fragment is resumed.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * value must be a centimetre string that parses as a float; the title and the summary's
         * unit follow isMetric.
         */
        private void heightUnitChange(Preference pref, String value)
        {
            if (isMetric) {
                pref.setTitle(R.string.pref_user_height_cm);
                pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));
            } else {
                pref.setTitle(R.string.pref_user_height_in);
                pref.setSummary(String.format(Locale.US, "%.1f",(Float.parseFloat(value))*0.3937f));
            }
        }

        /**
         * Same conversion as heightUnitChange, applied to stride in cm.
         */
        private void strideUnitChange(Preference pref, String value)
        {
            if (isMetric) {
                pref.setTitle(R.string.pref_stride_cm);
                pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));
            } else {
                pref.setTitle(R.string.pref_stride_in);
                pref.setSummary(String.format(Locale.US, "%.1f",(Float.parseFloat(value))*0.3937f));
            }
        }

        /**
         * value is in kg; English mode multiplies by 2.2046225 to show pounds.
         */
        private void weightUnitChange(Preference pref, String value)
        {
            if (isMetric) {
                pref.setTitle(R.string.pref_user_weight_kg);
                pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));
            } else {
                pref.setTitle(R.string.pref_user_weight_lbs);
                pref.setSummary(String.format(Locale.US, "%.1f",(Float.parseFloat(value))*2.2046225f));
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Pairs with the registration in onResume, so a paused fragment receives no change
            // events.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        //sharedPreferences : key value data
        //key : key name in settings.xml
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Each key has its own block. Height, stride and weight are validated only when armed
            // by a click, converted to cm or kg, and written back. The other keys only refresh
            // summaries, or in the age case replace bad input.
            Preference pref;
            String value;
            if (key.equals("prefUserHeight") && (isClick == true))
            {
                // The flag is cleared before the commits below, so the change event raised by this
                // block's own write does not run the validation again.
                isClick = false;
                pref = findPreference(key);
                value = sharedPreferences.getString(key, "");

                float tmpValue;
                try {
                    tmpValue = Float.parseFloat(value);

                    if(!isMetric)
                    {
                        // Inches to cm, e.g. 70 in × 2.54 = 177.8 cm.
                        tmpValue *= 2.54f;
                    }
                }catch (NumberFormatException e)
                {
                    // Non-numeric input becomes 0, which falls below the range and is rejected.
                    tmpValue=0;
                }

                // Accepted heights are 50 to 300 cm, checked after conversion, so the limits are
                // the same in either unit mode.
                if( (tmpValue > 300) || (tmpValue < 50))
                {
                    // Rejected input resets to 178 cm; the summary is redrawn in the current unit
                    // before the default is stored.
                    heightUnitChange(pref, "178.0");
                    Toast.makeText(getActivity().getApplicationContext(), "The height is not valid!", Toast.LENGTH_SHORT).show();

                    // user height data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefUserHeight", "178.0");
                    edit.commit();
                }
                else
                {
                    // The summary shows the number as typed, which is already in the display unit,
                    // while storage gets the value converted to cm.
                    pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));

                    // user height data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefUserHeight", Float.toString(tmpValue));
                    edit.commit();

                    // A stride still equal to its default string counts as never set by the user,
                    // so it is re-derived from the new height.
                    String strideValue = sharedPreferences.getString("prefStride", "73.7");
                    if(strideValue.equalsIgnoreCase("73.7"))
                    {
                        Preference pref2 = findPreference("prefStride");
                        // Stride is 41.4% of height, e.g. 170 cm gives 70.38 cm; 178 cm gives
                        // 73.69, which is the 73.7 default.
                        float strideCm= tmpValue*0.414f;
                        strideUnitChange(pref2, Float.toString(strideCm));
                        // This reuses the same editor after its first commit, so the commit writes
                        // only the stride.
                        edit.putString("prefStride", Float.toString(strideCm));
                        edit.commit();
                    }

                }

            }

            if (key.equals("prefStride") && (isClick == true))
            {
                isClick = false;
                pref = findPreference(key);
                value = sharedPreferences.getString(key, "");

                float tmpValue;
                try {
                    tmpValue = Float.parseFloat(value);

                    if(!isMetric)
                    {
                        tmpValue *= 2.54f;
                    }
                }catch (NumberFormatException e)
                {
                    tmpValue=0;
                }

                // Accepted strides are 40 to 110 cm after conversion.
                if( (tmpValue > 110) || (tmpValue < 40))
                {
                    String heightValue = sharedPreferences.getString("prefUserHeight", "178.0");

                    // Rejected stride is replaced by one derived from the stored height, e.g.
                    // 178.0 × 0.414 = 73.692, stored as "73.7".
                    float strideCm = Float.parseFloat(heightValue) * 0.414f;
                    strideUnitChange(pref, String.format(Locale.US, "%.1f", strideCm));

                    Toast.makeText(getActivity().getApplicationContext(), "The stride is not valid!", Toast.LENGTH_SHORT).show();
                    // stride data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefStride", String.format(Locale.US, "%.1f", strideCm));
                    edit.commit();
                }
                else
                {
                    pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));

                    // stride data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefStride", Float.toString(tmpValue));
                    edit.commit();
                }

            }

            if (key.equals("prefUserWeight") && (isClick == true))
            {
                isClick = false;
                pref = findPreference(key);
                value = sharedPreferences.getString(key, "");

                float tmpValue;
                try {
                    tmpValue = Float.parseFloat(value);

                    if(!isMetric) {
                        // Pounds to kg, e.g. 176 lbs × 0.45359236 = 79.83 kg.
                        tmpValue *= 0.45359236f;
                    }
                }catch (NumberFormatException e)
                {
                    tmpValue=0;
                }

                // Accepted weights are 20 to 200 kg; anything else resets to 80 kg.
                if( (tmpValue > 200) || (tmpValue < 20))
                {
                    weightUnitChange(pref, "80.0");
                    Toast.makeText(getActivity().getApplicationContext(), "The weight is not valid!", Toast.LENGTH_SHORT).show();
                    // user weight data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefUserWeight", "80.0");
                    edit.commit();
                }
                else
                {
                    pref.setSummary(String.format(Locale.US, "%.1f", Float.parseFloat(value)));

                    // user weight data
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefUserWeight", Float.toString(tmpValue));
                    edit.commit();

                }
            }

            // This block and the age, power, sensitivity and unit blocks run on every change of
            // their key, not just after a click.
            if (key.equals("TTSLanguage"))
            {
                pref = findPreference(key);
                pref.setSummary(Config.langList[Integer.parseInt(sharedPreferences.getString(key, ""))]);
            }

            if (key.equals("prefUserAge"))
            {
                pref = findPreference(key);
                value = sharedPreferences.getString(key, "");

                try {
                    // Only checks that the age parses as an int; no range is enforced.
                    Integer.parseInt(value);
                }catch (NumberFormatException e)
                {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putString("prefUserAge", "37");
                    edit.commit();
                }

                // Reads the value after any replacement, so a rejected entry shows "37".
                pref.setSummary(sharedPreferences.getString(key, ""));
            }

            if (key.equals("powerSetting"))
            {
                pref = findPreference(key);
                String [] array = getResources().getStringArray(R.array.powerSetting);
                pref.setSummary(array[Integer.parseInt(sharedPreferences.getString(key, ""))]);
            }

            if (key.equals("sensitivitySetting"))
            {
                pref = findPreference(key);
                String [] array = getResources().getStringArray(R.array.sensitivitySetting);
                pref.setSummary(array[Integer.parseInt(sharedPreferences.getString(key, ""))]);
            }

            if (key.equals("prefDistanceUnit"))
            {
                // Switching units only redraws the three measurement titles and summaries; the
                // stored cm and kg values are left unchanged.
                isMetric = sharedPreferences.getBoolean(key, false);
                pref = findPreference("prefUserHeight");
                value = sharedPreferences.getString("prefUserHeight", "");
                heightUnitChange(pref, value);

                pref = findPreference("prefUserWeight");
                value = sharedPreferences.getString("prefUserWeight", "");
                weightUnitChange(pref, value);

                pref = findPreference("prefStride");
                value = sharedPreferences.getString("prefStride", "");
                strideUnitChange(pref, value);
            }
        }
    }
}
