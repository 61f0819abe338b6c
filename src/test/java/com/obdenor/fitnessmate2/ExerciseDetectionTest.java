/*
 * Runs the exercise classifier's evaluation tool on a recorded sample and checks the summary it
 * prints. The sample is copied to FitnessMate/test.txt on external storage, where
 * Tool.classifierEvaluation reads it. System.out is swapped for a buffer during the call and
 * restored in finally, and the printed lines are then matched.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * The exercise classifier in Utility as the developer tool runs it, scoring a recorded file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseDetectionTest {

	/**
	 * classifier-sample.txt is one recorded rep of each gyro exercise in the form the training
	 * mode writes, then a record cut off after its header.
	 */
	@Test
	public void classifierEvaluationNamesEachRecordedExercise() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(Environment.getExternalStorageDirectory(), "FitnessMate");
		// The directory may not exist yet in a fresh emulated storage.
		dir.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("classifier-sample.txt")) {
			Files.copy(in, new File(dir, "test.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush, so every printed line reaches the buffer.
		System.setOut(new PrintStream(log, true));
		try {
			Tool.classifierEvaluation(app);
		} finally {
			System.setOut(stdout);
		}

		// Splits on any line break, so the checks do not depend on the platform's separator.
		List<String> lines = Arrays.asList(log.toString().split("\\R"));
		// 7 of 8 records named right gives 87.50%.
		assertTrue(log.toString(), lines.containsAll(Arrays.asList("# of tests: 8", "# of tp: 7", "accuracy: 87.50%")));
		// the cut-off record gets a name but no confidence, so the service would not count it
		assertTrue(log.toString(), lines.get(7).startsWith("7,3:Treadmill->Squat(0.00/0.00)"));
	}
}
