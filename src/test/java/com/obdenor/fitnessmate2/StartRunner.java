/*
 * Walks through the app's start with native graphics so views really draw: the splash is shown and
 * saved, the clock moves half a second so it launches the main screen, and that launch intent
 * builds MainActivity. Its tabs are then selected in turn and saved, each by rendering the whole
 * decor view into a bitmap.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app on its host, Robolectric: the splash, then the main screen and each of its
 * tabs, each saved as a PNG under target/screens/. Run with `mvn test -Dtest=StartRunner`; the
 * name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		// mkdirs does nothing when the folder exists, so repeated runs overwrite the same files.
		dir.mkdirs();

		Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		save(splash, new File(dir, "splash.png"));

		// StartActivity opens the main screen after 0.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Built from the recorded intent so the main screen gets whatever the splash put in it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (int i = 0; i < Config.numTabs; i++) {
			if (i > 0) // selecting the tab on show would reselect it, which resets the summary
				main.getActionBar().setSelectedNavigationItem(i);
			// lets the pager finish its scroll to the page
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			save(main, new File(dir, "tab" + i + ".png"));
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; setup must have run, since a zero width or height
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file.getAbsolutePath());
	}
}
