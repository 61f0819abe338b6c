/*
 * Checks Config's unit switch, number formats and spoken texts, and the settings screen that shows
 * inches and pounds but stores centimetres. Each test sets the static fields Config.isKm and
 * Config.language, or Config.height, and reads back from Config's static methods. setUp pins the
 * default locale so decimals format with a dot, and tearDown puts the locale, the unit switch and
 * the language back. The static fields outlive a test, and a later test would otherwise inherit
 * them.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The units and spoken texts of Config that the screens and the sensor service build on, and the
 * centimetre/inch conversion of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * Exercise type ids passed to Config; TREADMILL is a distance type, SQUAT and WALK are
	 * counted, and SWIMMING is timed.
	 */
	private static final int SQUAT = 0, TREADMILL = 6, WALK = 7, SWIMMING = 15;
	/**
	 * Language indexes as Config's text methods take them.
	 */
	private static final int ENGLISH_US = 0, ENGLISH_UK = 1, KOREAN = 6, JAPANESE = 10;

	/**
	 * The default locale from before the test, put back in tearDown.
	 */
	private Locale locale;

	@Before
	public void setUp() {
		// DistKString formats with the default locale; the texts below use a dot.
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// Resets the statics a test may have changed.
		Config.isKm = false;
		Config.language = 0;
	}

	@Test
	public void distanceAndSpeedUnitsFollowTheUnitSwitch() {
		Config.isKm = true;
		// 5000 m is 5.0 km when the switch is on.
		assertEquals(5.0f, Config.DistK(5000), 1e-4f);
		assertEquals("5.0", Config.DistKString(5000));
		assertEquals("km", Config.getDistUnit());
		assertEquals("km", Config.getScoreUnit(TREADMILL));
		assertEquals("km/h", Config.getSpeedUnit(TREADMILL));
		// The shortest distance that counts is 100 m in kilometre mode.
		assertEquals(100f, Config.getMinDist(), 0);

		Config.isKm = false;
		// In mile mode 5000 m gives 3.105 miles, which is 5000 × 0.000621; the string rounds it to
		// one decimal.
		assertEquals(3.105f, Config.DistK(5000), 1e-4f);
		assertEquals("3.1", Config.DistKString(5000));
		assertEquals("mile", Config.getScoreUnit(TREADMILL));
		assertEquals("mph", Config.getSpeedUnit(TREADMILL));
		// 0.1 mile in metres
		assertEquals(160.9f, Config.getMinDist(), 0);

		// counted exercises and activities: reps and reps per minute; timed ones: minutes
		assertEquals("reps", Config.getScoreUnit(SQUAT));
		// A counted exercise's speed is reps per minute, whatever the switch says.
		assertEquals("rpm", Config.getSpeedUnit(SQUAT));
		assertEquals("reps", Config.getScoreUnit(WALK));
		assertEquals("min", Config.getScoreUnit(SWIMMING));
	}

	@Test
	public void weightShowsInPoundsAndBmiTakesKilograms() {
		Config.height = 178;
		Config.isKm = false;
		assertEquals("lbs", Config.getWeightUnit());
		// 80 kg shows as 176.4 lbs at about 2.2046 lbs per kg; the Int form truncates to 176, and
		// the String overload parses "80" first.
		assertEquals("176.4", Config.WeightString(80f));
		assertEquals("176", Config.WeightStringInt(80f));
		assertEquals("176.4", Config.WeightString("80"));
		assertEquals(176.37f, Config.WeightFloat(80f), 0.01f);
		// what the goals dialog reads back from a pound field
		assertEquals(80.01f, Config.WeightFloat2("176.4"), 0.01f);
		// NaN formats as zero, not as "NaN".
		assertEquals("0.0", Config.WeightString(Float.NaN));
		// a stored weight is kg whatever the switch says; a shown one is turned back first
		assertEquals(25.25f, Config.BMIFloat("80"), 0.01f);
		assertEquals(25.25f, Config.BMIFloat(176.4f), 0.01f);

		Config.isKm = true;
		assertEquals("kg", Config.getWeightUnit());
		assertEquals("80.0", Config.WeightString(80f));
		// In kilogram mode a typed weight is read back unchanged.
		assertEquals(80f, Config.WeightFloat2("80"), 0);
		// The BMI is 80 / 1.78² = 25.25, with the height in centimetres turned into metres.
		assertEquals(25.25f, Config.BMIFloat(80f), 0.01f);
	}

	@Test
	public void paceAndSpeedPerScoreType() {
		Config.isKm = true;
		// distance types: km/h from metres and milliseconds
		assertEquals(10.0f, Config.pace(TREADMILL, 5000, 0, 1800000), 1e-3f);
		// speed takes its arguments as time, distance, count, the reverse of pace's distance,
		// count, time.
		assertEquals(10.0f, Config.speed(TREADMILL, 1800000, 5000, 0), 1e-3f);
		// paceNoUnit is metres per hour: 2000 m in 600000 ms (10 min) is 12000.
		assertEquals(12000f, Config.paceNoUnit(TREADMILL, 2000, 0, 600000), 1e-2f);
		// paceString takes seconds
		assertEquals("10.0", Config.paceString(TREADMILL, 5000, 0, 1800));
		// other types: count per minute
		assertEquals(20f, Config.pace(SQUAT, 0, 30, 90000), 1e-3f);
		// 30 reps in 90000 ms (1.5 min) is 20 per minute.
		assertEquals(20f, Config.paceNoUnit(WALK, 0, 30, 90000), 1e-3f);
		assertEquals(20f, Config.speed(SQUAT, 90000, 0, 30), 1e-3f);
		// The count rate is printed with no decimals.
		assertEquals("20", Config.paceString(SQUAT, 0, 30, 90));
		// no time yet
		assertEquals(0f, Config.pace(SQUAT, 0, 30, 999), 0);
		// With zero seconds the result is 1800, which is 30 × 60, the rate a one-second set would
		// give.
		assertEquals("1800", Config.paceString(SQUAT, 0, 30, 0));

		Config.isKm = false;
		// 10 km/h shows as 6.21 mph.
		assertEquals(6.21f, Config.pace(TREADMILL, 5000, 0, 1800000), 1e-3f);
	}

	@Test
	public void stopTextsSpeakTheSetAndTheDay() {
		Config.isKm = true;
		// The stop text reads praise, the exercise name, then the score with its unit; a counted
		// score is a plain integer.
		assertEquals("Good job! Squat. 12 reps.", Config.getStopTxt(SQUAT, "Squat", false, 12, 0, ENGLISH_US));
		// A new best changes the praise and adds "New best!" after the name.
		assertEquals("Congratulations! Squat New best! 12 reps.", Config.getStopTxt(SQUAT, "Squat", true, 12, 0, ENGLISH_UK));
		assertEquals("Good job! Treadmill. 5.0km.", Config.getStopTxt(TREADMILL, "Treadmill", false, 0, 5000, ENGLISH_US));
		// Japanese keeps the English praise here; only the rep unit changes.
		assertEquals("Good job! Squat. 12 回.", Config.getStopTxt(SQUAT, "Squat", false, 12, 0, JAPANESE));
		assertEquals("잘했어요! Squat. 12 회.", Config.getStopTxt(SQUAT, "Squat", false, 12, 0, KOREAN));
		assertEquals("Today total 27 reps.", Config.getStopTxtTotal(SQUAT, ENGLISH_US, 27, 0));
		// Today's total uses the same distance format as a single set.
		assertEquals("Today total 5.0km.", Config.getStopTxtTotal(TREADMILL, ENGLISH_UK, 0, 5000));

		Config.isKm = false;
		// The distance follows the unit switch at the time of the call.
		assertEquals("Good job! Treadmill. 3.1mile.", Config.getStopTxt(TREADMILL, "Treadmill", false, 0, 5000, ENGLISH_US));
		assertEquals("New Best!", Config.getNewBestTxt(ENGLISH_UK));
	}

	@Test
	public void sleepTextsInBothEnglishes() {
		for (int language : new int[] { ENGLISH_US, ENGLISH_UK }) {
			// the service speaks these three in a row on waking
			assertEquals("Good morning! ", Config.sleepTimeTxt(language));
			assertEquals("You slept for ", Config.sleepTimeTxt2(language));
			// 7 h 30 min 59 s speaks as 7 hours 30 minutes; the leftover seconds are dropped.
			assertEquals("7 hours 30 minutes", Config.sleepTimeTTS(7 * 3600 + 30 * 60 + 59, language));
			// Whole hours leave a trailing space and no minutes part.
			assertEquals("2 hours ", Config.sleepTimeTTS(7200, language));
			// Under a minute gives an empty string.
			assertEquals("", Config.sleepTimeTTS(59, language));

			// then the difference to the usual sleep
			assertEquals(" 1 hours 2 minutes more than usual.", Config.sleepTimeTTS2(3725, language));
			// 3725 s is 1 h 2 min 5 s; a negative difference says "less" and speaks its absolute
			// value.
			assertEquals(" 30 minutes less than usual.", Config.sleepTimeTTS2(-1800, language));
		}
		// the language asked for decides, not the one stored in Config
		Config.language = KOREAN;
		// Config.language is Korean here, yet the argument still picks English.
		assertEquals(" 30 minutes less than usual.", Config.sleepTimeTTS2(-1800, ENGLISH_UK));
		assertEquals(" 평소보다 30 분 적게 잤어요.", Config.sleepTimeTTS2(-1800, KOREAN));
	}

	@Test
	public void settingsScreenShowsInchesAndPoundsAndStoresCentimetres() {
		// Builds the settings activity; idle lets the fragment transaction run so the preference
		// fragment exists.
		UserSettingActivity activity = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		// The preferences the screen writes to, read back below.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

		// stored 178 cm, 73.7 cm and 80 kg, shown in English units
		EditTextPreference height = (EditTextPreference) fragment.findPreference("prefUserHeight");
		// 178 cm / 2.54 = 70.08 in, shown as 70.1; the stride 73.7 cm / 2.54 = 29.0 in.
		assertEquals("70.1", height.getSummary().toString());
		assertEquals("29.0", fragment.findPreference("prefStride").getSummary().toString());
		assertEquals("176.4", fragment.findPreference("prefUserWeight").getSummary().toString());

		// the height dialog opens in inches; 70 in is stored as centimetres
		height.performClick(fragment.getPreferenceScreen());
		// The dialog's edit field is filled in inches, not with the stored centimetres.
		assertEquals("70.1", height.getEditText().getText().toString());
		height.getEditText().setText("70");
		((AlertDialog) height.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the OK button.
		shadowOf(Looper.getMainLooper()).idle();

		// 70 in × 2.54 = 177.8 cm is what gets stored.
		assertEquals(177.8f, Float.parseFloat(sp.getString("prefUserHeight", "")), 0.01f);
		// The summary shows the stored value converted back to inches.
		assertEquals("70.0", height.getSummary().toString());
		// the untouched default stride follows the new height
		assertEquals(177.8f * 0.414f, Float.parseFloat(sp.getString("prefStride", "")), 0.01f);
	}
}
