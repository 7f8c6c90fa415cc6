/*
 * Drives MainActivity from start to finish against the shared DDLServer: the splash and login,
 * first-run settings, update prompts, failure dialogs, menus, settings and exit. Each test builds
 * the activity through the harness or Robolectric, then idles the main looper so posted work runs.
 * waitFor polls for results from replies handled on other threads. Because the server's counters
 * persist across tests, a test records a count before acting and compares against it afterwards.
 */
package com.seldaro.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

	@Test
	public void startShowsSplashThenMainScreenAndLogsIn() {
		// Set before the build so the first-run settings dialog is skipped. launch is not used
		// here because the splash has to be checked before the looper runs.
		BBGOSettings.setNotFirstFlag(org.robolectric.RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		final ViewFlipper vfMain = (ViewFlipper) activity.findViewById(R.id.vfMain);
		assertNotNull(vfMain);
		// Before the looper runs, only the splash child exists and the workspace has not been
		// inflated yet.
		assertTrue(((TextView) ((ViewGroup) vfMain.getChildAt(0)).getChildAt(0)).getText().toString().contains("DDL"));
		assertEquals(null, activity.findViewById(R.id.workspace));
		// The login count is taken before the splash ends, because the shared server has already
		// counted logins from earlier tests.
		final int logins = count(DDLProtocol.command.Login);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// After 600 ms the flipper holds a single child, the main layout, whose controls are
		// checked below.
		assertEquals(1, vfMain.getChildCount());
		for (int id : new int[] { R.id.ibSetting, R.id.ibAuto, R.id.ibExit, R.id.btnDing, R.id.btnChai, R.id.btnMark,
				R.id.btnShare, R.id.tvTipOnline, R.id.workspace, R.id.llPager }) {
			assertNotNull(activity.findViewById(id));
		}
		waitFor(() -> count(DDLProtocol.command.Login) > logins);
		waitFor(() -> workspace().getChildAt(0) instanceof DuanziCell);
		// The user id stored from the login reply is one that the server registered.
		assertTrue(server.users().contains(BBGOSettings.getUserId(activity)));
	}

	@Test
	public void firstRunShowsSettingsThenTipsAndLaterLaunchSkipsIt() {
		// launch(true, false) leaves the first-run flag unset, so the settings dialog opens and
		// cannot be cancelled.
		launch(true, false);
		final Dialog dialog = latest(SettingsDialog.class);
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog.findViewById(R.id.btnOK));
		assertFalse(dialog.isShowing());
		// OK closes the dialog and adds one tip per title bar button, read back in layout order
		// and joined by '|'.
		assertEquals("Settings|Auto play|Exit|", tips());

		controller.pause().stop().destroy();
		// Shown dialogs are cleared so the null check sees only the second launch. That launch
		// also passes true, yet no dialog appears, so the first run must have stored the flag
		// itself.
		ShadowDialog.reset();
		launch(true, false);
		assertEquals(null, latest(SettingsDialog.class));
	}

	@Test
	public void autoPlayWaitsBehindTheFirstRunDialog() throws Exception {
		launch(true, true);
		waitFor(() -> workspace().getChildAt(0) instanceof DuanziCell);
		// Half a second of real time plus idling gives auto play the chance to act. The screen
		// must still be 0 and no timeout dialog may appear while the settings dialog is up.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, workspace().getDisplayedChild());
		assertEquals(null, latest(DDLAlertDialog.class));

		click(latest(SettingsDialog.class).findViewById(R.id.btnOK));
		// Once OK is pressed, the player turns the screen.
		waitFor(() -> workspace().getDisplayedChild() > 0);
	}

	@Test
	public void optionalUpdateIsOfferedOnEveryTenthLogin() {
		// Only latestVersion is raised, so the login brings an optional update offer rather than a
		// forced one.
		server.latestVersion = 2;
		launch(false, false);
		// The first login that sees the newer version makes the counter 1, shows the offer, and
		// the offer is declined.
		waitFor(() -> BBGOSettings.getOptionUpdateTimes(activity) == 1);
		AlertDialog offer = latest(AlertDialog.class);
		assertEquals(activity.getString(R.string.update_option), shadowOf(offer).getMessage().toString());
		click(offer.getButton(Dialog.BUTTON_NEGATIVE));

		ShadowDialog.reset();
		launch(false, false);
		// The second login makes the counter 2 and shows no offer.
		waitFor(() -> BBGOSettings.getOptionUpdateTimes(activity) == 2);
		assertEquals(null, latest(AlertDialog.class));

		// Starting from 10, the next login makes the counter 11 and offers again. Accepting resets
		// the counter to 0 and finishes the activity.
		BBGOSettings.setOptionUpdateTimes(activity, 10);
		launch(false, false);
		waitFor(() -> BBGOSettings.getOptionUpdateTimes(activity) == 11);
		offer = latest(AlertDialog.class);
		click(offer.getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(0, BBGOSettings.getOptionUpdateTimes(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateOpensTheUrlAndCloses() {
		// Raising minimumVersion makes the update forced.
		server.minimumVersion = 2;
		launch(false, false);
		waitFor(() -> latest(AlertDialog.class) != null);
		final AlertDialog force = latest(AlertDialog.class);
		assertEquals(activity.getString(R.string.update_force), shadowOf(force).getMessage().toString());
		click(force.getButton(Dialog.BUTTON_POSITIVE));
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The forced update opens the server address followed by /update/ddl.apk.
		assertEquals(server.url() + "/update/ddl.apk", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedLoginWithNoIdOffersOnlyExit() throws Exception {
		// The launch and the wait both run while the server is down, and the server is back up
		// before the assertions run.
		whileServerIsDown(() -> {
			launch(false, false);
			waitFor(() -> latest(AlertDialog.class) != null);
		});
		final AlertDialog error = latest(AlertDialog.class);
		assertEquals(activity.getString(R.string.login_error), shadowOf(error).getMessage().toString());
		assertFalse(shadowOf(error).isCancelable());
		// The negative button is hidden, so exit is the only choice.
		assertFalse(error.getButton(Dialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		click(error.getButton(Dialog.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void replyDuringTheSplashIsHandledOnceItEnds() throws Exception {
		BBGOSettings.setNotFirstFlag(org.robolectric.RuntimeEnvironment.getApplication());
		whileServerIsDown(() -> {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			activity = controller.get();
			// An online count of 77 and then a Logout reply are fed straight to mHandle while the
			// splash is still up. After that, 1000 ms of looper time ends the splash.
			final DDLProtocol online = new DDLProtocol();
			online.client.Cmd = DDLProtocol.command.GetOnlineNum;
			online.server.scGetOnlineNum.OnlineNum = 77;
			activity.mHandle.obtainMessage(MainActivity.MSG_SC_SUCC, online).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
			final DDLProtocol logout = new DDLProtocol();
			logout.client.Cmd = DDLProtocol.command.Logout;
			activity.mHandle.obtainMessage(MainActivity.MSG_SC_SUCC, logout).sendToTarget();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// The label shows the count that was delivered during the splash, and the later Logout
			// reply leaves it unchanged.
			assertEquals("Online: 77", ((TextView) activity.findViewById(R.id.tvTipOnline)).getText().toString());
		});
	}

	@Test
	public void onlineLabelShowsDashesUntilTheCountComes() throws Exception {
		// The launch runs with the server down, so no count arrives and the label keeps its
		// placeholder.
		whileServerIsDown(() -> launch(false, false));
		final TextView label = (TextView) activity.findViewById(R.id.tvTipOnline);
		assertEquals("Online: ---", label.getText().toString());
		// With the server back up, pausing and resuming brings a fresh count.
		controller.pause().resume();
		waitFor(() -> !label.getText().toString().contains("---"));
		assertTrue(label.getText().toString().matches("Online: [0-9]+"));
	}

	@Test
	public void favouritesListNewestFirstExpandAndCloseOnBack() throws Exception {
		launch(false, false);
		final com.seldaro.ddl.data.FavouriteDataManager favs = AppEngine.getInstance().getFavoriteDataManager();
		favs.addFavouriteItem(new com.seldaro.ddl.data.ClientItem(1, "Old", "old text", "", null, 10, (short) 10));
		// The sleep gives the second favourite a later time, so the newest-first order is certain.
		Thread.sleep(5);
		favs.addFavouriteItem(new com.seldaro.ddl.data.ClientItem(2, "New", "new text", "", null, 10, (short) 10));
		menu(R.id.menuFavorite);
		final ViewGroup stub = (ViewGroup) activity.findViewById(R.id.rlStubView);
		assertEquals(View.VISIBLE, stub.getVisibility());
		assertEquals(View.GONE, workspace().getVisibility());
		final android.widget.ListView list = (android.widget.ListView) stub.findViewById(R.id.lvFavorite);
		// Measuring and laying out the list at a fixed size makes it create its row views.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		final View first = list.getChildAt(0);
		assertEquals("New", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Old", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
		// Each click on a row toggles its expanded content: open, then closed, then open again.
		click(first);
		assertEquals(View.VISIBLE, first.findViewById(R.id.rlExpandContent).getVisibility());
		assertEquals("new text", ((TextView) first.findViewById(R.id.tvFullContext)).getText().toString());
		click(first);
		assertEquals(View.GONE, first.findViewById(R.id.rlExpandContent).getVisibility());
		click(first);
		// a scrolled list hands the expanded row back for another item
		final View recycled = list.getAdapter().getView(1, first, list);
		assertEquals("Old", ((TextView) recycled.findViewById(R.id.tvTitle)).getText().toString());
		// A reused row that was expanded comes back collapsed, showing the other item's title.
		assertEquals(View.GONE, recycled.findViewById(R.id.rlExpandContent).getVisibility());

		// Back closes the favourites view and shows the workspace again, without finishing the
		// activity.
		pressBack();
		assertEquals(View.GONE, stub.getVisibility());
		assertEquals(View.VISIBLE, workspace().getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void helpOpensTheBundledPage() throws Exception {
		launch(false, false);
		menu(R.id.menuHelp);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is built into a HelpActivity to check that its WebView loads the
		// asset page.
		final HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/help/help.html",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		// The asset itself is read to show that it is packaged with the app.
		assertTrue(new String(help.getAssets().open("help/help.html").readAllBytes(), "UTF-8").contains("Help"));
	}

	@Test
	public void feedbackReachesTheServer() {
		launch(false, false);
		menu(R.id.menuFeed);
		final AlertDialog feed = latest(AlertDialog.class);
		((TextView) feed.findViewById(R.id.etFeed)).setText("More stories please");
		((TextView) feed.findViewById(R.id.etQQ)).setText("12345");
		click(feed.getButton(Dialog.BUTTON_POSITIVE));
		// The success toast shows as soon as OK is pressed, while the server stores the feedback
		// later, so the stored line is polled for.
		assertEquals(activity.getString(R.string.online_feed_succ), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		waitFor(() -> {
			synchronized (server) {
				// The server stores the user id, the etQQ text and the feedback text, joined by
				// '|'.
				return server.feedbacks.contains(BBGOSettings.getUserId(activity) + "|12345|More stories please");
			}
		});
	}

	@Test
	public void aboutShowsTheVersion() {
		launch(false, false);
		menu(R.id.menuAbout);
		final AlertDialog about = latest(AlertDialog.class);
		assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().contains("version 1.0"));
	}

	@Test
	public void settingsStoreChangesAndReachTheAutoButton() {
		launch(false, true);
		click(activity.findViewById(R.id.ibSetting));
		final SettingsDialog dialog = latest(SettingsDialog.class);
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).isCancelable());
		// The stored max time reads 4 minutes at this point.
		assertEquals("4 minutes", ((TextView) dialog.findViewById(R.id.tvTipValue)).getText().toString());

		final View right = dialog.findViewById(R.id.ivTurnRight);
		// A touch down on the right arrow turns auto play off, changes the tip text and switches
		// the title bar auto button's image straight away.
		right.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(BBGOSettings.getIsOpenAuto(activity));
		assertEquals("Off", ((TextView) dialog.findViewById(R.id.tvTurnTip)).getText().toString());
		assertEquals(R.drawable.button_auto, drawableOf(activity.findViewById(R.id.ibAuto)));

		final View bar = dialog.findViewById(R.id.vProgressBarBG);
		// A touch up at x 0 on the bar selects 3 minutes.
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 1, 0));
		assertEquals(3, BBGOSettings.getMaxTimeSetting(activity));
		assertEquals("3 minutes", ((TextView) dialog.findViewById(R.id.tvTipValue)).getText().toString());
		// the bar stands inside the dialog, away from the window's left edge
		final int step = activity.getResources().getDimensionPixelSize(R.dimen.setting_progress_kedu_margin);
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, step * 5 / 2, 1, 0));
		// A touch two and a half tick widths along selects 5, two above the 3 chosen at x 0.
		assertEquals(5, BBGOSettings.getMaxTimeSetting(activity));

		// Cancel works here because the dialog opened from the button is cancelable, unlike the
		// first-run dialog.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		launch(false, false);
		// The first press only shows the exit tip. A second press, with no looper time in between,
		// finishes the activity.
		pressBack();
		assertEquals(activity.getString(R.string.back_exit_tip), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitButtonClosesAndLogsOut() {
		launch(false, false);
		// Waits until the login has stored a user id before exiting.
		waitFor(() -> BBGOSettings.getUserId(activity) > 0);
		final int logouts = count(DDLProtocol.command.Logout);
		click(activity.findViewById(R.id.ibExit));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// The logout count is polled after the activity has been torn down completely.
		waitFor(() -> count(DDLProtocol.command.Logout) > logouts);
	}

	@Test
	public void popTipShowsTheTextOverTheLayout() {
		launch(false, false);
		final ViewGroup main = (ViewGroup) workspace().getParent();
		final PopTip tip = new PopTip(activity, main);
		// ding1's text is "+1". It shows with an animation, and after two seconds of looper time
		// the text is gone.
		tip.showTip(R.string.ding1, 20, 0, 0);
		assertTrue(tip.isShowing());
		final TextView text = (TextView) tip.getContentView().findViewById(R.id.tvTip);
		assertEquals("+1", text.getText().toString());
		assertNotNull(text.getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, text.getVisibility());
	}
}
