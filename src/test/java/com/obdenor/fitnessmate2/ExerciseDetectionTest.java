package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The exercise classifier in Utility as the app runs it: the service counting a set from the
 * gyroscope and pricing it in calories, and the developer tool scoring a recorded file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseDetectionTest {

	@Test
	public void serviceCountsASquatSetWithItsCalories() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFitnessStarted", true).commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyro);
		ServiceController<SensorListenerService> service = Robolectric.buildService(SensorListenerService.class).create();
		try {
			for (int i = 0; i < 250; i++) gyro(sensors, gyro, 0, 0, 0); // the service's rate estimate
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				if ("DutyCycle".equals(shadowOf(a.operation).getSavedIntent().getAction())) alarms.fireAlarm(a);
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 12; i++) gyro(sensors, gyro, 0.3f, 0.1f, 0.4f); // picked up

			// 12 squats of 2.6 s: the phone tips forward going down and back coming up
			for (int i = 0; i < 12 * 260; i++) {
				double s = 0, r = 0;
				for (int rep = 0; rep < 12; rep++) {
					double t = i / 100.0 - 2.6 * rep;
					s += bump(t - 0.65) - bump(t - 2.34);
					r += bump(t - 0.95) - bump(t - 2.64);
				}
				gyro(sensors, gyro, (float) (0.6 * s), (float) (0.4 * r), (float) (2 * s));
			}
			for (int i = 0; i < 600; i++) gyro(sensors, gyro, 0, 0, 0); // the set ends
		} finally {
			service.destroy();
		}

		WorkoutItemDBTuple set = new WorkoutItemDBUtil(app).getLastTuple(0);
		assertEquals(12, set.getCount());
		// MET 5 at the default 80 kg for each 2.6-s rep
		assertEquals(12 * 5 * 80 * 2.6f / 3600, set.getCalorie(), 0.05f);
	}

	private static double bump(double t) {
		return Math.exp(-0.5 * (t / 0.25) * (t / 0.25));
	}

	/** One 10-ms gyroscope sample: pitch, roll and yaw rates in rad/s. */
	private static void gyro(SensorManager sensors, Sensor gyro, float pitch, float roll, float yaw) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] {pitch, roll, yaw}).build(), gyro);
	}

	/**
	 * classifier-sample.txt is one recorded rep of each gyro exercise in the form the training
	 * mode writes, then a record cut off after its header.
	 */
	@Test
	public void classifierEvaluationNamesEachRecordedExercise() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(Environment.getExternalStorageDirectory(), "FitnessMate");
		dir.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("classifier-sample.txt")) {
			Files.copy(in, new File(dir, "test.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			Tool.classifierEvaluation(app);
		} finally {
			System.setOut(stdout);
		}

		List<String> lines = Arrays.asList(log.toString().split("\\R"));
		assertTrue(log.toString(), lines.containsAll(Arrays.asList("# of tests: 8", "# of tp: 7", "accuracy: 87.50%")));
		// the cut-off record gets a name but no confidence, so the service would not count it
		assertTrue(log.toString(), lines.get(7).startsWith("7,3:Treadmill->Squat(0.00/0.00)"));
	}
}
