/*
 * Base for Robolectric tests of MainActivity against a DDLServer, which is started once for the
 * whole run and kept in a static field. Tests start the activity through launch, and the helpers
 * idle the main looper after each action so posted work runs before any assertion. waitFor also
 * sleeps in real time so replies handled on pool threads can arrive. Because the server is shared,
 * its command log and feedbacks build up across tests, so tests compare counts taken before and
 * after an action.
 */
package com.seldaro.ddl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.host.DeviceMediaStore;
import com.seldaro.ddl.server.DDLServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app in Robolectric against the server stand-in on loopback, which starts once a run;
 * RestClient reads its address from ddl.url when it loads.
 */
public abstract class AppHarness {
	protected static DDLServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new DDLServer(new File("stubs/server"));
			server.start(0);
			System.setProperty("ddl.url", server.url());
		}
		// Reset before every test, because the update tests raise these values on the shared
		// server.
		server.latestVersion = 1;
		server.minimumVersion = 1;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceMediaStore.register();
	}

	@After
	public void closeActivity() {
		// A test that already destroyed its activity is skipped here.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Launches MainActivity past the splash, as a later launch unless firstRun. */
	protected MainActivity launch(boolean firstRun, boolean auto) {
		// A second launch in the same test first tears down the previous activity.
		closeActivity();
		if (!firstRun) {
			BBGOSettings.setNotFirstFlag(RuntimeEnvironment.getApplication());
		}
		// Cleared before the auto setting is written, so the write does not reach a listener set
		// by an earlier activity.
		BBGOSettings.setOnSettingsChangeListenser(null);
		BBGOSettings.setIsOpenAuto(RuntimeEnvironment.getApplication(), auto);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Advances the main looper's clock by 600 ms, which
		// startShowsSplashThenMainScreenAndLogsIn shows is enough to leave the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return activity;
	}

	protected Workspace workspace() {
		return (Workspace) activity.findViewById(R.id.workspace);
	}

	/** Launches and waits until a group is shown. */
	protected Workspace launchWithGroup(boolean auto) {
		launch(false, auto);
		waitFor(() -> workspace().getChildAt(0) instanceof DuanziCell);
		return workspace();
	}

	/** Runs r with the server stand-in down, then starts it again on its port. */
	protected static void whileServerIsDown(Runnable r) throws Exception {
		server.stop();
		try {
			r.run();
		} finally {
			// The port is taken from after the last colon of the URL, so the restarted server
			// keeps the address already set in ddl.url.
			server.start(Integer.parseInt(server.url().replaceAll(".*:", "")));
		}
	}

	/** Idles the main looper until cond holds, for at most ten seconds of real time. */
	protected static void waitFor(BooleanSupplier cond) {
		// The wait is bounded by real time, not looper time, because the server replies on other
		// threads.
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait without failing the test.
				return;
			}
		}
		fail("timed out");
	}

	/** The last shown dialog of the given type, or null. */
	protected static <T extends android.app.Dialog> T latest(Class<T> type) {
		T found = null;
		// Dialogs are listed in the order they were shown, so the last match wins.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (type.isInstance(d)) {
				found = type.cast(d);
			}
		}
		return found;
	}

	/** A fling across the view, to the left for dx < 0. */
	protected static void fling(View v, int dx) {
		final long t = android.os.SystemClock.uptimeMillis();
		// A left fling runs from x 400 and a right one from x 50. With dx -300 the touch goes from
		// 400 to 100 in 20 ms, fast across and with no vertical movement, as Workspace's fling
		// check requires.
		final float x = dx < 0 ? 400 : 50;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects an item of the inflated options menu. */
	protected void menu(int id) {
		// The PopupMenu only supplies an empty Menu. The activity fills it and handles the pick as
		// it would a real options menu choice.
		final android.view.Menu menu = new android.widget.PopupMenu(activity, workspace()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(0, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks and runs what the click posted. */
	protected static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void pressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The texts of the tips that MainActivity added to the main layout. */
	protected String tips() {
		final StringBuilder sb = new StringBuilder();
		// Tips are siblings of the workspace in its parent and are matched by the id tvTip, so the
		// result keeps their order in that parent.
		final ViewGroup main = (ViewGroup) activity.findViewById(R.id.workspace).getParent();
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i).getId() == R.id.tvTip) {
				sb.append(((android.widget.TextView) main.getChildAt(i)).getText()).append('|');
			}
		}
		return sb.toString();
	}

	/** The resource id of the drawable that an ImageView shows. */
	protected static int drawableOf(View imageView) {
		return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
	}

	/** How many times the server stand-in received cmd. */
	protected static int count(int cmd) {
		// The command list is read under the server's lock, the same lock the feedback check in
		// MainActivityTest takes.
		synchronized (server) {
			int n = 0;
			for (int c : server.commands) {
				if (c == cmd) {
					n++;
				}
			}
			return n;
		}
	}
}
