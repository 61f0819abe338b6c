package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: calories and distance, time and duration text, home/work and POI lookup, heart
 * rate and BMI bands, sleep and wake-up likelihood, history histograms and the exercise
 * classifier. Durations are in seconds unless the parameter name says ms.
 */
public class Utility {

	/**
	 * Likelihood of being asleep while the phone lies still, by local hour 0-23. sleepCUSUM weighs
	 * still time with it; the service takes a still period as sleep above 4.2e6 weighted ms (70
	 * min) and an average weight above 0.3, so a night passes and an afternoon nap does not.
	 */
	private static final float[] SLEEP_HOUR = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.7f, 0.5f, 0.3f, 0.1f, 0.05f, 0.05f,
		0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.1f, 0.2f, 0.4f, 0.7f, 0.9f};

	/**
	 * Likelihood that activity at this local hour ends the night. wakeupCUSUM weighs active time
	 * with it; the service takes the sleep as over past 70000 weighted ms, about 70 s of morning
	 * activity or an hour of tossing about at 3 am.
	 */
	private static final float[] WAKE_HOUR = {0.02f, 0.02f, 0.02f, 0.02f, 0.05f, 0.2f, 0.5f, 0.8f, 1.0f, 1.0f, 1.0f, 1.0f,
		1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.8f, 0.5f, 0.2f, 0.05f};

	/**
	 * Classifier table for LinearRegression and HypothesisTest: one row per gyro fitness id 0-6
	 * (squat, sit-up, push-up, hula hoop, jump rope, elliptical, treadmill), one column per
	 * feature in Tool.featureSet order (time, normMax, normSum, normAvg, normStd, normMin,
	 * avgRatio, stdRatio, tbCount, pause, smooth). It was not trained on recorded data. Each row
	 * is what DataModel gives for an idealised rep of that exercise, worked out from
	 * GyroEventListener's peak thresholds (the peak rate must clear 1.1, 1.1, 1.0, 0.4, 0.8, 0.8
	 * and 0.8 rad/s) and the usual rep rhythm: squat 2.6 s with a pause standing, sit-up 2.8 s with
	 * a twist, push-up 2 s, one hoop turn a second as a steady circle, a jump every 0.5 s with a
	 * landing jolt, one smooth elliptical stroke a second, and a treadmill stride every 0.8 s with
	 * a heel strike.
	 */
	private static final float[][] REP_MEAN = {
		{2.57f, 2.04f, 140f, 0.47f, 0.33f, 0.04f, 0.05f, 1.7f, 23f, 0.19f, 0.06f},	// SQUAT
		{2.78f, 2.36f, 199f, 0.53f, 0.30f, 0.20f, 0.08f, 2.0f, 14f, 0.05f, 0.05f},	// SIT_UP
		{1.95f, 1.52f, 99f, 0.59f, 0.30f, 0.02f, 0.07f, 2.2f, 29f, 0.07f, 0.07f},	// PUSH_UP
		{0.99f, 0.75f, 40f, 0.95f, 0.02f, 0.68f, 0.03f, 48f, 4f, 0f, 0.03f},		// HULA_HOOP
		{0.50f, 0.98f, 19f, 0.67f, 0.23f, 0.28f, 0.04f, 3.1f, 11f, 0f, 0.18f},		// JUMP_ROPE
		{1.01f, 1.17f, 50f, 0.74f, 0.17f, 0.56f, 0.04f, 4.4f, 9f, 0f, 0.07f},		// ELLIPTICAL
		{0.80f, 3.08f, 84f, 0.59f, 0.21f, 0.78f, 0.03f, 3.0f, 6f, 0f, 0.14f},		// TREADMILL
	};

	/**
	 * How far a real rep may stray from its row, per feature. tbCount follows sensor noise and
	 * stdRatio blows up when normStd is near 0, so both count for little.
	 */
	private static final float[] REP_SCALE = {0.3f, 0.4f, 25f, 0.08f, 0.06f, 0.15f, 0.1f, 10f, 10f, 0.08f, 0.04f};

	/**
	 * Whether the step counter or sensor batching can't be trusted, so the accelerometer pedometer
	 * and a foreground service are used instead. No device is known to need it.
	 */
	public static boolean isSpecialDevice() {
		return false;
	}

	/**
	 * kcal for durationMs at the fitness id's MET, e.g. 7 h of sleep (0.9) at 80 kg is 504. The
	 * distance is not used.
	 */
	public static float calorieCal(int fitnessID, float dist, long durationMs, float weight) {
		return Config.FITNESS_MET[fitnessID] * weight * durationMs / 3600000f;
	}

	/**
	 * Meters per step or rep: the given length in cm, which is the stride for steps and the
	 * height for a gyro rep of a distance exercise. Rep-scored exercises cover no distance.
	 */
	public static float distCal(int fitnessID, long timeDurationMS, float lengthCm) {
		if (Config.FITNESS_SCORE[fitnessID].equals("REPS"))
			return 0;
		return lengthCm / 100f;
	}

	/**
	 * kcal per step, at the walking MET for the step time.
	 */
	public static float calorieCalPedo(float distPedo, long timeDurationMS, float height, float weight) {
		return calorieCal(7, distPedo, timeDurationMS, weight);
	}

	/**
	 * Time spent still from startMs, weighted by SLEEP_HOUR.
	 */
	public static double sleepCUSUM(long startMs, long durationMs) {
		return hourWeighted(SLEEP_HOUR, startMs, startMs + durationMs);
	}

	/**
	 * Active time that ended at endMs, weighted by WAKE_HOUR.
	 */
	public static double wakeupCUSUM(long endMs, long durationMs) {
		return hourWeighted(WAKE_HOUR, endMs - durationMs, endMs);
	}

	private static double hourWeighted(float[] hourly, long startMs, long endMs) {
		double sum = 0;
		long t = startMs;
		while (t < endMs) {
			long local = t + TimeZone.getDefault().getOffset(t);
			int hour = (int) ((local / 3600000) % 24);
			long next = Math.min(endMs, t + 3600000 - local % 3600000);
			sum += hourly[hour] * (double) (next - t);
			t = next;
		}
		return sum;
	}

	public static String getStartTimeString(long startTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma", Locale.US);
		return dateFormat.format(new Date(startTime * 1000)).toLowerCase();
	}

	public static String getStartTimeString2(long startTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma", Locale.US);
		return dateFormat.format(new Date(startTime * 1000));
	}

	public static String dateString(long timeMs) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy h:mma", Locale.US);
		return dateFormat.format(new Date(timeMs)).toLowerCase();
	}

	/**
	 * Local hour 0-23.
	 */
	public static int getTimeOfDay(long timeMs) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMs);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * "HH:MM:SS"; hours go past 24, e.g. 90061 gives "25:01:01".
	 */
	public static String normalTime(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * Hours and minutes, e.g. 27000 gives "7h 30m".
	 */
	public static String sleepTime(long seconds) {
		return String.format(Locale.US, "%dh %02dm", seconds / 3600, (seconds / 60) % 60);
	}

	/**
	 * "h:mm:ss" for the live workout clock.
	 */
	public static String durationSec2Str1(long seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * Minutes without unit, parsed back as a number: one decimal below 10, e.g. 150 gives "2.5".
	 */
	public static String durationSec2Str31(long seconds) {
		float min = seconds / 60f;
		if (min < 10)
			return String.format(Locale.US, "%.1f", min);
		return String.format(Locale.US, "%.0f", min);
	}

	/**
	 * Minutes for display; the caller adds " min".
	 */
	public static String durationSec2Str32(long seconds) {
		return durationSec2Str31(seconds);
	}

	/**
	 * Hours without unit, parsed back as a number, e.g. 5400 gives "1.5".
	 */
	public static String durationSec2Str33(long seconds) {
		return String.format(Locale.US, "%.1f", seconds / 3600f);
	}

	/**
	 * Whole minutes under an hour, otherwise hours with one decimal; durationSec2Str4Unit gives
	 * the matching unit.
	 */
	public static String durationSec2Str4(long seconds) {
		if (seconds < 3600)
			return Long.toString(seconds / 60);
		return String.format(Locale.US, "%.1f", seconds / 3600f);
	}

	public static String durationSec2Str4Unit(long seconds) {
		return seconds < 3600 ? "min" : "hrs";
	}

	/**
	 * Time picker text in 12-hour form, e.g. 21, 5 gives "9:05pm".
	 */
	public static String getStringFromInt(int hourOfDay, int minute) {
		int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
		return String.format(Locale.US, "%d:%02d%s", hour, minute, hourOfDay < 12 ? "am" : "pm");
	}

	/**
	 * A day at rest: 24 h at the stationary MET (1.2), to the nearest 100 kcal. 80 kg gives 2300.
	 */
	public static int getIdealCal() {
		return Math.round(24 * Config.FITNESS_MET[11] * Config.weight / 100f) * 100;
	}

	/**
	 * Weight at BMI 22 in the unit on show, e.g. 178 cm gives 70 kg or 154 lbs.
	 */
	public static int getIdealWeightForGoal(float height) {
		float kg = 22 * (height / 100f) * (height / 100f);
		return Math.round(Config.WeightFloat(kg));
	}

	public static boolean isHome(double lat, double lng) {
		return isNear(Config.homeLat, Config.homeLng, lat, lng);
	}

	public static boolean isHome(String lat, String lng) {
		return isHome(Double.parseDouble(lat), Double.parseDouble(lng));
	}

	public static boolean isWork(double lat, double lng) {
		return isNear(Config.workLat, Config.workLng, lat, lng);
	}

	public static boolean isWork(String lat, String lng) {
		return isWork(Double.parseDouble(lat), Double.parseDouble(lng));
	}

	/**
	 * Home and work match within 200 m, as the history's home label does; -1 means not set.
	 */
	private static boolean isNear(double placeLat, double placeLng, double lat, double lng) {
		return placeLat != -1 && GisMath.getDistMeter(placeLat, placeLng, lat, lng) < 200;
	}

	/**
	 * "name,category" of the nearest venue within 100 m (the venue search radius) in the "POI"
	 * preference, whose entries are "lat,lng,name,category;". "" when none is near.
	 */
	public static String findPOI(double lat, double lng, Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String poi = "";
		double minDist = 100;
		for (String entry : sharedPrefs.getString("POI", "").split(";")) {
			String[] strs = entry.split(",");
			if (strs.length < 4)
				continue;
			double dist = GisMath.getDistMeter(lat, lng, Double.parseDouble(strs[0]), Double.parseDouble(strs[1]));
			if (dist < minDist) {
				minDist = dist;
				poi = strs[2] + "," + strs[3];
			}
		}
		return poi;
	}

	/**
	 * The first part of a geocoded address line, e.g. "12 Main St, Springfield, USA" gives "12
	 * Main St". Applying it again changes nothing.
	 */
	public static String addressParse(String addr) {
		if (addr == null)
			return "";
		return addr.split(",")[0].trim();
	}

	/**
	 * Zones from HRmax = 220 - age, peak (0) to resting (4): above 80%, 70-80%, 60-70%, 50-60% and
	 * below 50%, e.g. age 37 gives "> 146", "128-146", "110-128", "92-110", "< 92".
	 */
	public static String[] heartRateZoneRangeInfo(int age) {
		int hrMax = 220 - age;
		int b80 = Math.round(0.8f * hrMax);
		int b70 = Math.round(0.7f * hrMax);
		int b60 = Math.round(0.6f * hrMax);
		int b50 = Math.round(0.5f * hrMax);
		return new String[] {"> " + b80, b70 + "-" + b80, b60 + "-" + b70, b50 + "-" + b60, "< " + b50};
	}

	/**
	 * Zone index 0 peak to 4 resting, with the thresholds of the history graph.
	 */
	private static int heartRateZoneIdx(String bpm) {
		float val = Float.parseFloat(bpm);
		int HRmax = 220 - Config.age;
		if (val > 0.8f*HRmax) return 0;
		else if (val > 0.7f*HRmax) return 1;
		else if (val > 0.6f*HRmax) return 2;
		else if (val > 0.5f*HRmax) return 3;
		else return 4;
	}

	private static String heartRateZoneName(Context context, int zone) {
		int[] names = {R.string.HRZ_peak, R.string.HRZ_cardio, R.string.HRZ_fatburnzone, R.string.HRZ_warmup, R.string.HRZ_resting};
		return context.getString(names[zone]);
	}

	/**
	 * The zone name in its colour as HTML. The alpha byte of #AARRGGBB colours is dropped.
	 */
	public static String heartRateZone(Context context, String bpm) {
		String[] colors = {Config.FITNESS_COLOR[11], Config.FITNESS_COLOR[10], Config.FITNESS_COLOR[12], Config.FITNESS_COLOR[7], Config.FITNESS_COLOR[9]};
		int zone = heartRateZoneIdx(bpm);
		String color = colors[zone];
		return "<font color=#" + color.substring(color.length() - 6) + ">" + heartRateZoneName(context, zone) + "</font>";
	}

	public static String heartRateZoneRange(String bpm) {
		return heartRateZoneRangeInfo(Config.age)[heartRateZoneIdx(bpm)];
	}

	/**
	 * Zone name and bpm; the caller adds " bpm".
	 */
	public static String heartRateZoneNoColor(Context context, String bpm) {
		return heartRateZoneName(context, heartRateZoneIdx(bpm)) + " " + bpm;
	}

	/**
	 * Low below 60, high above 90, otherwise normal, then the bpm; the caller adds " bpm".
	 */
	public static String getHBStat(Context context, String bpm) {
		float val = Float.parseFloat(bpm);
		if (val < 60)
			return context.getString(R.string.low) + " " + bpm;
		else if (val > 90)
			return context.getString(R.string.high) + " " + bpm;
		return context.getString(R.string.normal) + " " + bpm;
	}

	/**
	 * Weight ranges in the unit on show for obese (0), high, normal and low (3) BMI at this height,
	 * e.g. 178 cm in kg gives "> 95.1", "79.2-95.1", "58.6-79.2", "< 58.6".
	 */
	public static String[] BMIZoneRangeInfo(float height) {
		float m2 = (height / 100f) * (height / 100f);
		String w30 = Config.WeightString(30 * m2);
		String w25 = Config.WeightString(25 * m2);
		String w18 = Config.WeightString(18.5f * m2);
		return new String[] {"> " + w30, w25 + "-" + w30, w18 + "-" + w25, "< " + w18};
	}

	/**
	 * BMI bands below 18.5, 18.5 to below 25, 25 to below 30, and 30 upward.
	 */
	public static String getBMIStat(Context context, String bmi) {
		float val = Float.parseFloat(bmi);
		if (val < 18.5) return context.getString(R.string.low);
		else if (val < 25) return context.getString(R.string.normal);
		else if (val < 30) return context.getString(R.string.high);
		return context.getString(R.string.obese);
	}

	public static String getBMIStatRange(String bmi) {
		float val = Float.parseFloat(bmi);
		if (val < 18.5) return "< 18.5";
		else if (val < 25) return "18.5-25";
		else if (val < 30) return "25-30";
		return "> 30";
	}

	/**
	 * Decodes the resource at the largest power-of-two reduction that stays at least reqWidth x
	 * reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Days per step band, matching the labels "< 2500", "5000", "7500", "10000", "12500" and "<":
	 * each label is the band's upper bound.
	 */
	public static List<Float> getStepDist(List<Float> steps) {
		return bands(steps, 2500, 2500);
	}

	/**
	 * Nights per bedtime band, matching the labels "< 9pm", "10pm", "11pm", "12pm", "1am" and
	 * "> 2am": each label is the band's upper bound, and the last band takes everything after
	 * 1am. wakeTimes are the sleep rows' start times in seconds (the wake-up), hours the sleep
	 * lengths. Bedtimes before noon count as after midnight.
	 */
	public static List<Float> getSleepDist(List<Float> wakeTimes, List<Float> hours) {
		List<Float> bedtimes = new ArrayList<Float>();
		for (int i = 0; i < wakeTimes.size(); i++) {
			float h = hourOfDay(wakeTimes.get(i) - hours.get(i) * 3600);
			bedtimes.add(h < 12 ? h + 24 : h);
		}
		return bands(bedtimes, 21, 1);
	}

	/**
	 * Mornings per wake-up band, matching the labels "< 6am", "7am", "8am", "9am", "10am" and "> 11am"
	 * the same way as getSleepDist. hours is not needed.
	 */
	public static List<Float> getWakeDist(List<Float> wakeTimes, List<Float> hours) {
		List<Float> wakeups = new ArrayList<Float>();
		for (Float t : wakeTimes)
			wakeups.add(hourOfDay(t));
		return bands(wakeups, 6, 1);
	}

	/**
	 * Counts in six bands: up to first, up to first + step, ... up to first + 4 steps, and above.
	 */
	private static List<Float> bands(List<Float> values, float first, float step) {
		float[] counts = new float[6];
		for (float value : values) {
			int i = 0;
			while (i < 5 && value > first + i * step)
				i++;
			counts[i]++;
		}
		List<Float> dist = new ArrayList<Float>();
		for (float count : counts)
			dist.add(count);
		return dist;
	}

	/**
	 * Local hour with minutes as a fraction, e.g. 10:30pm gives 22.5.
	 */
	private static float hourOfDay(float seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((long) seconds * 1000);
		return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
	}

	/**
	 * The window's features in Tool.featureSet order, or null if one is not a finite number.
	 */
	private static float[] repFeatures(DataModel m) {
		float[] x = {m.getTimeDuration(), m.getMaxNorm(), m.getSumNorm(), m.getAvgNorm(), m.getStdNorm(), m.getMinNorm(),
				m.getAvgRatio(), m.getStdRatio(), m.getTremble(), m.getPause(), m.getSmoothness()};
		for (float a : x) {
			if (Float.isNaN(a) || Float.isInfinite(a))
				return null;
		}
		return x;
	}

	/**
	 * Scores ids 0-6 with one linear model each over the features, b_j + sum w_jk x_k with w_jk =
	 * REP_MEAN[j][k] / REP_SCALE[k]^2 and b_j = -sum REP_MEAN[j][k]^2 / (2 REP_SCALE[k]^2), so the
	 * nearest row scores highest. The scores become probabilities that sum to 1 (other ids get 0),
	 * rl is sorted, the best probability is set as the window's confidence and the best id is
	 * returned. A window with a feature that is not a number gets confidence 0.
	 */
	public static int LinearRegression(DataModel m, ResultList rl) {
		float[] x = repFeatures(m);
		double[] score = new double[REP_MEAN.length];
		double max = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < REP_MEAN.length; j++) {
			for (int k = 0; x != null && k < x.length; k++)
				score[j] += REP_MEAN[j][k] / (REP_SCALE[k] * REP_SCALE[k]) * (x[k] - REP_MEAN[j][k] / 2);
			max = Math.max(max, score[j]);
		}
		double sum = 0;
		for (int j = 0; j < score.length; j++) {
			score[j] = Math.exp(score[j] - max);
			sum += score[j];
		}

		// positions only equal ids until the first sort
		List<Result> results = rl.getAllResults();
		for (int i = 0; i < results.size(); i++) {
			results.get(i).setFitnessID(i);
			rl.setProb(i, (x != null && i < score.length) ? (float) (score[i] / sum) : 0f);
		}
		rl.sort();
		m.setConf(rl.getMaxProb());
		return rl.getMaxProbFitnessID();
	}

	/**
	 * How well the window fits a rep of fitnessID, in [0,1]: exp(-d^2 / 2n) for the scaled
	 * distance d to the id's row over n features, so a rep one scale off in every feature gives
	 * 0.61. 0 for an id outside 0-6 (such as -1) or a feature that is not a number.
	 */
	public static float HypothesisTest(DataModel m, int fitnessID) {
		float[] x = repFeatures(m);
		if (fitnessID < 0 || fitnessID >= REP_MEAN.length || x == null)
			return 0;
		double d2 = 0;
		for (int k = 0; k < x.length; k++) {
			double z = (x[k] - REP_MEAN[fitnessID][k]) / REP_SCALE[k];
			d2 += z * z;
		}
		return (float) Math.exp(-d2 / (2 * x.length));
	}
}
