/*
 * Drives MainActivity under Robolectric from the splash onward, checking the four tabs, manual
 * adds, service broadcasts, the goals dialog, the menu, the rating prompt and the backup. Each
 * test opens screens through open(), which records the controller so tearDown can pause, stop and
 * destroy it, and then writes back the Config statics captured in fields when the test instance
 * was built. The helpers run the main looper after every step, because tab switches, dialogs and
 * broadcasts only post their work there. List rows are read through the adapter's getView, so each
 * label is the text a row would show.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.PieGraph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main screen as the splash opens it: its tabs, the manual add, the service's refreshes, the
 * goals, the options menu, and what it keeps for the service and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the goal line is read from the text the bar graph draws
public class MainActivityTest {
	/**
	 * Fitness ids as the databases and Config.FITNESS_NAME index them; in these tests TRANSPORT
	 * rows carry a distance instead of reps.
	 */
	private static final int SIT_UP = 1;
	private static final int PUSH_UP = 2;
	private static final int TRANSPORT = 10;
	/** Position of the fitness total among the summary pie's slices (Config.ACTIVITY_ORDER). */
	private static final int FITNESS_SLICE = 4;

	/**
	 * The context every opened screen shares, so the databases and preferences the tests write are
	 * the ones the screens read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** Closed after each test, so their receivers leave the process-wide LocalBroadcastManager. */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/**
	 * Config's statics outlive a single test in the same process, and JUnit builds a new instance
	 * per test, so these hold the values from before this test for tearDown to restore.
	 */
	private final int calGoal = Config.calGoal;
	private final int controlButton = Config.currentControlButton;
	private final int currentFragment = Config.currentFragment;
	private final boolean isActivityOn = Config.isActivityOn;
	private final boolean isKm = Config.isKm;

	@After
	public void tearDown() {
		// The full pause, stop, destroy order is what the controller expects; destroy is what
		// takes each screen's receivers out of the shared manager.
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
		Config.calGoal = calGoal;
		Config.currentControlButton = controlButton;
		Config.currentFragment = currentFragment;
		Config.isActivityOn = isActivityOn;
		Config.isKm = isKm;
	}

	private static void idle() {
		// Runs every task already due on the paused main looper; delayed tasks stay queued until
		// idleFor moves the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() runs create through resume and makes the window visible; the idle that follows
		// runs whatever onResume posted, such as the rating dialog or the onResume broadcast.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		idle();
		return controller;
	}

	private MainActivity startMain() {
		return open(MainActivity.class, null).get();
	}

	/** Shows tab i as a tap on it does and returns its page. */
	private static Fragment tab(MainActivity main, int i) {
		// Selecting the tab goes through the screen's tab listener to the ViewPager. The tag is
		// the one FragmentPagerAdapter gives its pages, and it is only found after idle has
		// attached the page.
		main.getActionBar().setSelectedNavigationItem(i);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.listView1);
	}

	private static int rows(ListView list) {
		// Footers are counted by the wrapping adapter, so they are taken off; no header count is
		// subtracted.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The name line of row i as the list shows it. */
	private static String label(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row, so nothing from an earlier row
		// carries over.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	private static void tap(View view, float x, float y) {
		// Down and up share one down time, with the up 50 ms later, so the view handles them as a
		// single tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The backup runs on a worker thread that reports back with a toast on the main thread. */
	private static void waitForToasts(int count) throws InterruptedException {
		// Gives up after 20 s; each pass sleeps 10 ms and then idles so that a toast posted by the
		// worker actually gets shown.
		long deadline = System.currentTimeMillis() + 20000;
		while (ShadowToast.shownToastCount() < count) {
			assertTrue("no toast " + count, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void theSplashOpensTheMainScreenOnItsFourTabs() {
		// Right after opening, nothing is started yet because the splash hands over on a delay;
		// after 500 ms of looper time it must have started MainActivity and be finishing.
		Activity splash = open(StartActivity.class, null).get();
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Opens the main screen with the exact intent the splash sent.
		MainActivity main = open(MainActivity.class, next).get();
		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		Class<?>[] pages = { SummaryFragment.class, ActivityFragment.class, FitnessFragment.class, NowFragment.class };
		assertEquals(pages.length, bar.getTabCount());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < pages.length; i++) {
			assertEquals(main.getString(Config.tabNames[i]), bar.getTabAt(i).getText());
			Fragment page = tab(main, i);
			assertEquals(i, pager.getCurrentItem());
			assertTrue(pages[i].isInstance(page));
			assertNotNull(page.getView());
			if (i == 1)
				assertEquals(Config.ACTIVITY_ORDER.length, rows(list(page))); // one row per activity
			if (i == 2)
				assertEquals(13, rows(list(page))); // every exercise that is not an activity
		}
	}

	@Test
	public void aManualAddShowsInTheFitnessListAndTheSummary() {
		MainActivity main = startMain();
		Fragment fitnessTab = tab(main, 2);
		AlertDialog dialog = manualAddOfSitUps(fitnessTab);
		((EditText) dialog.findViewById(R.id.editText2)).setText("0");
		((EditText) dialog.findViewById(R.id.editText1)).setText("30");
		((EditText) dialog.findViewById(R.id.editText3)).setText("25");
		// Thirty of time and 25 reps are entered; the positive button stores the set and closes
		// the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		ListView list = list(fitnessTab);
		// Row 0 shows the exercise name and its rep total, here "<sit-up name> | 25 reps".
		assertEquals(main.getString(R.string.sit_up) + " | 25 reps", label(list, 0));
		assertEquals(25, new WorkoutDBUtil(main).getTuple(SIT_UP).getTotalRep());

		// the day's fitness total, in calories on the summary
		float calories = Utility.calorieCal(SIT_UP, 0, 1800 * 1000, Config.weight);
		// The 30 entered becomes 1800 s, passed to calorieCal as 1 800 000 ms with the configured
		// weight; the pie slice and today's bar must both equal that figure.
		assertTrue(calories > 0);
		View summary = tab(main, 0).getView();
		PieGraph pie = (PieGraph) summary.findViewById(R.id.graph);
		assertEquals(calories, pie.getSlice(FITNESS_SLICE).getValue(), 0.01f);
		BarGraph bars = (BarGraph) summary.findViewById(R.id.graph2);
		// DAY_OF_WEEK counts Sunday as 1, so subtracting one gives bar indexes 0 to 6; on a
		// Wednesday (4) the check reads bar 3.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(calories, bars.getBars().get(today).getValue(), 0.01f);
	}

	/** The fitness tab's manual add dialog, with sit-ups chosen. */
	private static AlertDialog manualAddOfSitUps(Fragment fitnessTab) {
		// The fitness tab's edit button opens the manual add dialog.
		fitnessTab.getView().findViewById(R.id.edit).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner exercise = (Spinner) dialog.findViewById(R.id.spinner1);
		int position = 0;
		// The spinner's items are exercise ids as strings, so this walks to the item "1". If none
		// matches, getItem runs past the end and the test fails.
		while (!exercise.getAdapter().getItem(position).equals(Integer.toString(SIT_UP)))
			position++;
		exercise.setSelection(position);
		idle();
		return dialog;
	}

	@Test
	public void aManualAddMissingItsTimeOrScoreStaysOpenWithWhatWasEntered() {
		MainActivity main = startMain();
		Fragment fitnessTab = tab(main, 2);
		AlertDialog dialog = manualAddOfSitUps(fitnessTab);
		EditText score = (EditText) dialog.findViewById(R.id.editText3);
		score.setText("25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no time
		idle();
		// The press must leave the dialog showing with the typed score intact, so a refused add
		// loses nothing.
		assertTrue(dialog.isShowing());
		assertEquals("25", score.getText().toString());

		((EditText) dialog.findViewById(R.id.editText1)).setText("30");
		score.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no score
		idle();
		assertTrue(dialog.isShowing());

		score.setText("25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Only the third press, with both time and score filled in, stores the set.
		assertEquals(25, new WorkoutDBUtil(main).getTuple(SIT_UP).getTotalRep());
	}

	@Test
	public void aTimedRowShowsNoGoalMarkerOfTheRowItReuses() {
		ArrayList<String> values = new ArrayList<String>();
		// Rows are semicolon-separated strings that WorkoutArrayAdapter splits; the first row
		// draws a goal image and the second draws none.
		values.add("7;Walk;1;2024-1-1;10:00 AM;0:30:00;2.5;9000;300 cal;1800;");
		values.add("15;Swim;1;2024-1-1;11:00 AM;30 min;0:30:00; ;250 cal;1800;");
		WorkoutArrayAdapter adapter = new WorkoutArrayAdapter(app, values);
		View row = adapter.getView(0, null, null);
		ImageView goal = (ImageView) row.findViewById(R.id.imageView1);
		assertNotEquals(android.R.color.transparent, shadowOf(goal.getDrawable()).getCreatedFromResId());

		// Passing row 0 back as convertView must return the same view with its image reset to
		// transparent; otherwise the reused row would keep the first row's marker.
		assertSame(row, adapter.getView(1, row, null));
		assertEquals(android.R.color.transparent, shadowOf(goal.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSetStoredByTheServiceShowsInTheFitnessTabOnItsBroadcast() {
		MainActivity main = startMain();
		ListView list = list(tab(main, 2));
		assertNotEquals(main.getString(R.string.push_up) + " | 20 reps", label(list, 0));

		// stored and announced as SensorListenerService stores a detected set
		Calendar noon = Calendar.getInstance(); // a time of today whenever the test runs
		// Noon of the current day keeps the set inside today whatever time the test runs; the
		// start is stored in seconds.
		noon.set(Calendar.HOUR_OF_DAY, 12);
		long start = noon.getTimeInMillis() / 1000;
		// insertTuple returns the new row id, which appendTuple links into the day's totals for
		// push-ups.
		long id = new WorkoutItemDBUtil(main).insertTuple(PUSH_UP, start, 300, 20, 0, 15, "");
		new WorkoutDBUtil(main).appendTuple(id, PUSH_UP, 300, 20, 0, start);
		// The extras name the fitness tab (2) and the push-up row to refresh.
		Intent intent = new Intent("updateFragment");
		intent.putExtra("fragmentIdx", 2);
		intent.putExtra("listIdx", PUSH_UP);
		intent.putExtra("mode", true);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// LocalBroadcastManager delivers through a main-thread handler, so the receiver only runs
		// during this idle.
		idle();

		assertEquals(main.getString(R.string.push_up) + " | 20 reps", label(list, 0));
	}

	@Test
	public void aGoalSetInTheGoalsDialogIsTheSummarysGoalLine() {
		// Set before the screen opens, so the summary draws the calorie goal from the start.
		Config.currentControlButton = 0; // calories
		MainActivity main = startMain();
		BarGraph bars = (BarGraph) tab(main, 0).getView().findViewById(R.id.graph2);
		int before = Config.calGoal;
		assertEquals(before + " cal", goalLine(bars));

		// the goals dialog as the info dialog opens it
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
		idle();
		// textView4 in the info dialog opens the goals dialog, which then becomes the latest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();
		idle();
		AlertDialog goals = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar calories = (SeekBar) goals.findViewById(R.id.seekBar3);
		// The tap position is a fraction of the width, so the dialog must already be laid out.
		assertTrue(calories.getWidth() > 0);
		// Tapping at 90% of the width moves the calorie bar's progress well away from where it
		// started.
		tap(calories, calories.getWidth() * 0.9f, calories.getHeight() / 2f);
		goals.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Goal is 1000 plus 100 per step of progress; for example, progress 40 gives 5000, and the
		// graph must then read "5000 cal".
		int goal = 1000 + 100 * calories.getProgress();
		assertNotEquals(before, goal);
		assertEquals(goal, Config.calGoal);
		assertEquals(goal + " cal", goalLine(bars));
	}

	/** The text the bar graph draws on its goal line. */
	private static String goalLine(BarGraph bars) {
		// In legacy graphics mode ShadowCanvas records the text drawn, so drawing into a
		// bitmap-backed canvas exposes the graph's labels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
		bars.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			String text = drawn.getDrawnTextEvent(i).text;
			// The first drawn text made of digits, a space and one word, such as "2500 cal", is
			// taken as the goal line; "" comes back if none matches.
			if (text.matches("\\d+ \\S+"))
				return text;
		}
		return "";
	}

	@Test
	public void theMenuOpensSettingsInfoAndBackup() {
		MainActivity main = startMain();
		// The PopupMenu only supplies an empty Menu for the screen to inflate into.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.pager)).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		assertNotNull(menu.findItem(R.id.action_info));
		assertNotNull(menu.findItem(R.id.action_backup));

		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		// Settings is started for a result, which the settings-return test relies on.
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UserSettingActivity.class.getName(), settings.intent.getComponent().getClassName());
		// and the settings screen opens on it
		assertFalse(open(UserSettingActivity.class, settings.intent).get().isFinishing());

		assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
		idle();
		assertEquals("INFO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		assertTrue(shadowOf(main).clickMenuItem(R.id.action_backup));
		idle();
		AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(backup.isShowing());
		assertEquals(main.getString(R.string.action_backup), shadowOf(backup).getTitle().toString());
		assertNotNull(backup.findViewById(R.id.button1));
		assertNotNull(backup.findViewById(R.id.button2));
	}

	@Test
	public void everyTenthStartOffersTheRating() {
		// The run counter lives in the package-named preferences file; every main screen start
		// adds one to it.
		SharedPreferences prefs = app.getSharedPreferences("com.obdenor.fitnessmate2", 0);
		startMain();
		assertEquals(1, prefs.getInt("runcount", 0));
		// The first start makes the count 1, and no rating dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Setting 9 makes the next start the tenth, which must show the rating dialog.
		prefs.edit().putInt("runcount", 9).commit();
		startMain();
		assertEquals(10, prefs.getInt("runcount", 0));
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rating.isShowing());
		assertNotNull(rating.findViewById(R.id.radioRating));
	}

	@Test
	public void theServiceIsToldWhileTheScreenIsOnAndWhichTabShows() {
		// An array so the anonymous receiver can count; it stands in for the service listening for
		// "onResume".
		final int[] resumes = { 0 };
		BroadcastReceiver service = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resumes[0]++;
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(service, new IntentFilter("onResume"));
		// Preset to stale values, so the checks show that opening the screen resets them.
		Config.currentFragment = 2; // left by an earlier main screen
		Config.isActivityOn = false;

		ActivityController<MainActivity> controller = open(MainActivity.class, null);
		assertTrue(Config.isActivityOn);
		// Opening the screen sets the flag, starts on tab 0 and sends one onResume.
		assertEquals(0, Config.currentFragment);
		assertEquals(1, resumes[0]);

		// a swipe to the last page
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3);
		idle();
		// A page change selects the matching tab and records it in Config.currentFragment.
		assertEquals(3, controller.get().getActionBar().getSelectedNavigationIndex());
		assertEquals(3, Config.currentFragment);

		// Pausing clears the flag; resuming sets it again, keeps tab 3 and sends a second
		// onResume.
		controller.pause();
		assertFalse(Config.isActivityOn);
		controller.resume();
		idle();
		assertTrue(Config.isActivityOn);
		assertEquals(3, Config.currentFragment);
		assertEquals(2, resumes[0]);
		// tearDown only closes controllers, so this receiver is removed here.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(service);
	}

	@Test
	public void aReturnFromSettingsRestartsTheServiceOnceAndRedrawsInTheNewUnit() {
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// A transport row of 12000 at noon today; in miles it reads 7.5, in kilometres 12.
		new WorkoutItemDBUtil(app).insertTuple(TRANSPORT, noon.getTimeInMillis() / 1000, 1800, 0, 12000, 0, "");
		Config.isKm = false;
		MainActivity main = startMain();
		// Opening the main screen starts SensorListenerService once and stops nothing.
		assertEquals(SensorListenerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStoppedService());
		ListView activities = list(tab(main, 1));
		String trip = main.getString(Config.FITNESS_NAME[TRANSPORT]) + " | ";
		assertEquals(trip + "7.5 mile", label(activities, rowOf(activities, trip)));
		TextView nowUnit = (TextView) tab(main, 3).getView().findViewById(R.id.textView006);
		assertEquals(" mile", nowUnit.getText().toString());

		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		// Written as the settings screen would, before the result comes back.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDistanceUnit", true).commit();
		// A canceled result still makes the screen reread the settings and redraw both the
		// activities list and the now tab.
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);

		assertTrue(Config.isKm);
		assertEquals(trip + "12 km", label(activities, rowOf(activities, trip)));
		assertEquals(" km", nowUnit.getText().toString());
		// stopped and started again once, so it reads the body settings into Config
		assertEquals(SensorListenerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Exactly one stop and one start: the service is restarted once, not repeatedly.
		assertNull(shadowOf(app).getNextStoppedService());
		assertEquals(SensorListenerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static int rowOf(ListView list, String prefix) {
		// Fails the test with the prefix named when no row starts with it.
		for (int i = 0; i < rows(list); i++)
			if (label(list, i).startsWith(prefix))
				return i;
		throw new AssertionError("no row " + prefix);
	}

	@Test
	public void aResolvedBackupConnectionConnectsAgain() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_backup);
		idle();
		AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
		// button1 starts the backup; its outcome arrives as a toast from the worker thread.
		backup.findViewById(R.id.button1).performClick();
		idle();
		waitForToasts(1);
		assertEquals(main.getString(R.string.backup_completed), ShadowToast.getTextOfLatestToast());
		// closed, so no longer connected
		backup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// the resolution given up: nothing more
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(1, ShadowToast.shownToastCount());

		// the resolution done: connected again, the backup goes on
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
		waitForToasts(2);
		assertEquals(main.getString(R.string.backup_completed), ShadowToast.getTextOfLatestToast());
	}
}
