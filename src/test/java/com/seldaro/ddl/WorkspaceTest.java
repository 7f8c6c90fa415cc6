/*
 * Drives the reading screen under Robolectric against the test server. A launched group becomes
 * one page per item plus a final rating page, and the tests check swipes, pictures, auto play, the
 * reading time limit, the feed buttons and rating. Expected values are read back from
 * LocalGroupDataManager's current group, so the assertions follow whatever group the server handed
 * out. Each action is checked where it lands: server counters, the favourites store, started
 * intents or toasts.
 */
package com.seldaro.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.data.ClientItem;
import com.seldaro.ddl.data.LocalGroupDataManager;
import com.seldaro.ddl.protocol.DDLProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest extends AppHarness {

	/**
	 * Reads the stored current group afresh on every call, so after a relaunch it reflects a next
	 * group that was promoted.
	 */
	private DDLProtocol.Group current() {
		return new LocalGroupDataManager(activity).getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP);
	}

	private ClientItem shownItem() {
		// The displayed child index doubles as the item index. On the rating page that index
		// equals Items.size() and get would fail, so call this only on item pages.
		return (ClientItem) current().Items.get(workspace().getDisplayedChild());
	}

	@Test
	public void groupShowsOneScreenPerItemAndRatingLastWithDotsAndSwipes() {
		final Workspace ws = launchWithGroup(false);
		final DDLProtocol.Group group = current();
		// One page per item, plus one rating page after them.
		assertEquals(group.Items.size() + 1, ws.getChildCount());
		assertTrue(ws.getChildAt(group.Items.size()) instanceof DafenCell);
		for (int i = 0; i < group.Items.size(); i++) {
			final ClientItem item = (ClientItem) group.Items.get(i);
			final View cell = ws.getChildAt(i);
			assertEquals(item.Title, ((TextView) cell.findViewById(R.id.tvTitle)).getText().toString());
			assertEquals(item.Text, ((TextView) cell.findViewById(R.id.tvContent)).getText().toString());
			final ViewGroup stars = (ViewGroup) cell.findViewById(R.id.llLevel);
			assertEquals(5, stars.getChildCount());
			for (int s = 0; s < 5; s++) {
				// Each star covers 10 points of StarNum: full at (s+1)*10 or more, half when above
				// s*10, otherwise off. For StarNum 35, star 2 needs 30 and is on, star 3 is half
				// because 35 is above 30 but below 40, and star 4 is off.
				final int expected = item.StarNum >= (s + 1) * 10 ? R.drawable.star_s_on
						: item.StarNum > s * 10 ? R.drawable.star_s_half : R.drawable.star_s_off;
				assertEquals(expected, drawableOf(stars.getChildAt(s)));
			}
		}
		final ViewGroup pager = (ViewGroup) activity.findViewById(R.id.llPager);
		// One pager dot per page, the rating page included.
		assertEquals(ws.getChildCount(), pager.getChildCount());
		assertEquals(R.drawable.fanye_dq, drawableOf(pager.getChildAt(0)));

		// A negative velocity moves to the next page and a positive one to the previous.
		fling(ws, -300);
		assertEquals(1, ws.getDisplayedChild());
		assertEquals(R.drawable.fanye_di, drawableOf(pager.getChildAt(0)));
		assertEquals(R.drawable.fanye_dq, drawableOf(pager.getChildAt(1)));
		// Two back swipes from page 1 end on page 0, so a back swipe on the first page does not
		// wrap to the last.
		fling(ws, 300);
		fling(ws, 300);
		assertEquals(0, ws.getDisplayedChild());
	}

	@Test
	public void halfStarShowsForStarNum35() {
		launch(false, false);
		// The last argument is StarNum, so 35 gives the half-star case without going through a
		// server group.
		final DuanziCell cell = new DuanziCell(activity, new ClientItem(1, "t", "x", "", null, 10, (short) 35));
		final ViewGroup stars = (ViewGroup) cell.findViewById(R.id.llLevel);
		assertEquals(R.drawable.star_s_on, drawableOf(stars.getChildAt(2)));
		assertEquals(R.drawable.star_s_half, drawableOf(stars.getChildAt(3)));
		assertEquals(R.drawable.star_s_off, drawableOf(stars.getChildAt(4)));
	}

	@Test
	public void picturesAreFetchedCachedAndShown() {
		final Workspace ws = launchWithGroup(false);
		final ClientItem withPic = (ClientItem) current().Items.get(0);
		// Relies on the served group having a picture on its first item and none on its second.
		assertFalse(withPic.Pic.isEmpty());
		waitFor(() -> ws.getChildAt(0).findViewById(R.id.ivPic).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) ws.getChildAt(0).findViewById(R.id.ivPic)).getDrawable());
		assertEquals(View.GONE, ws.getChildAt(1).findViewById(R.id.ivPic).getVisibility());

		// cached on the card: a new item with that URL has its picture without a fetch
		final ClientItem cached = new ClientItem(withPic.ItemId, "t", "x", withPic.Pic, null, 10, (short) 10);
		// getPicBitmap answers at once from the file saved by the first fetch.
		assertNotNull(cached.getPicBitmap());
		assertEquals(View.VISIBLE, new DuanziCell(activity, cached).findViewById(R.id.ivPic).getVisibility());
	}

	@Test
	public void failedDownloadOffersReDownload() throws Exception {
		BBGOSettings.setUserId(org.robolectric.RuntimeEnvironment.getApplication(), 7);
		// Launches and waits while the server refuses connections, so the download fails and the
		// workspace shows a re-download button instead of cells.
		whileServerIsDown(() -> {
			launch(false, false);
			waitFor(() -> workspace().findViewById(R.id.btnReDownload) != null);
		});
		// a failed login with a stored id asks nothing
		assertNull(latest(android.app.AlertDialog.class));
		// With the server back up, the click removes the button and fetches again, which fills
		// page 0 with an item cell.
		click(workspace().findViewById(R.id.btnReDownload));
		assertNull(workspace().findViewById(R.id.btnReDownload));
		waitFor(() -> workspace().getChildAt(0) instanceof DuanziCell);
	}

	@Test
	public void nextGroupIsStoredAndShownOnTheNextLaunch() {
		launchWithGroup(false);
		final LocalGroupDataManager groups = new LocalGroupDataManager(activity);
		final int currentId = current().GroupId;
		// The next group arrives in the background after launch and goes to its own slot, leaving
		// the current group as it was.
		waitFor(() -> groups.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP) != null);
		final DDLProtocol.Group next = groups.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP);
		assertTrue(next.GroupId != currentId);
		assertEquals(currentId, current().GroupId);

		// A second launch promotes the stored next group to current and shows its items.
		launch(false, false);
		assertEquals(next.GroupId, current().GroupId);
		assertEquals(((ClientItem) next.Items.get(0)).Title,
				((TextView) workspace().getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void autoPlayTurnsScreensAndTheButtonSwitchesIt() {
		// Taken before launch so the elapsed time covers the whole run of auto play.
		final long start = SystemClock.uptimeMillis();
		final Workspace ws = launchWithGroup(true);
		final int first = ((ClientItem) current().Items.get(0)).DefaultPlayTime;
		waitFor(() -> ws.getDisplayedChild() == ws.getChildCount() - 1);
		// Reaching the rating page takes at least the first item's DefaultPlayTime in seconds; the
		// factor 1000 turns seconds into uptime milliseconds.
		assertTrue(SystemClock.uptimeMillis() - start >= first * 1000L);
		assertEquals(R.drawable.auto_open, drawableOf(activity.findViewById(R.id.ibAuto)));

		// Each press flips the stored setting and the icon, and turning auto play off also shows
		// the close tip.
		click(activity.findViewById(R.id.ibAuto));
		assertFalse(BBGOSettings.getIsOpenAuto(activity));
		assertEquals(R.drawable.button_auto, drawableOf(activity.findViewById(R.id.ibAuto)));
		assertTrue(tips().contains(activity.getString(R.string.close_auto_tip)));
		click(activity.findViewById(R.id.ibAuto));
		assertTrue(BBGOSettings.getIsOpenAuto(activity));
		assertEquals(R.drawable.auto_open, drawableOf(activity.findViewById(R.id.ibAuto)));
	}

	@Test
	public void autoPlayOffStaysOnTheFirstScreen() {
		final Workspace ws = launchWithGroup(false);
		// Waiting for the app's dialog lets simulated time run well past any play time, yet with
		// auto play off the page has not moved.
		waitFor(() -> latest(DDLAlertDialog.class) != null);
		assertEquals(0, ws.getDisplayedChild());
	}

	@Test
	public void readingTimeLimitAsksAndItsExitCloses() {
		// The limit is in minutes, so 3 means the dialog may show no sooner than 180000 ms after
		// launch.
		BBGOSettings.setMaxTimeSetting(org.robolectric.RuntimeEnvironment.getApplication(), 3);
		launch(false, false);
		final long start = SystemClock.uptimeMillis();
		waitFor(() -> latest(DDLAlertDialog.class) != null);
		assertTrue(SystemClock.uptimeMillis() - start >= 3 * 60 * 1000L);
		final DDLAlertDialog dialog = latest(DDLAlertDialog.class);
		// Choosing not to exit only dismisses the dialog; the activity keeps running.
		click(dialog.findViewById(R.id.btnNotExit));
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		launch(false, false);
		// The second launch must raise a new dialog, not return the one already dismissed.
		waitFor(() -> latest(DDLAlertDialog.class) != dialog);
		click(latest(DDLAlertDialog.class).findViewById(R.id.btnExit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dingAndChaiReachTheServer() {
		launchWithGroup(false);
		final int id = shownItem().ItemId;
		// Read from the server before the click so both later checks are relative to it.
		final int before = server.item(id).StarNum;
		click(activity.findViewById(R.id.btnDing));
		assertTrue(tips().contains("+1"));
		// Ding adds one to the item's StarNum on the server, capped at 50, and chai then takes one
		// off. Starting from 50, the count stays at 50 and then drops to 49.
		waitFor(() -> server.item(id).StarNum == Math.min(50, before + 1));
		click(activity.findViewById(R.id.btnChai));
		assertTrue(tips().contains("-1"));
		waitFor(() -> server.item(id).StarNum == Math.min(50, before + 1) - 1);
	}

	@Test
	public void markSavesTheShownItemOnce() {
		launchWithGroup(false);
		// Moves to page 1 so the test shows the mark follows the displayed item, not the first
		// one.
		fling(workspace(), -300);
		final ClientItem item = shownItem();
		click(activity.findViewById(R.id.btnMark));
		// A second mark of the same item must not add a second favourite.
		click(activity.findViewById(R.id.btnMark));
		assertTrue(tips().contains(activity.getString(R.string.remark_succ)));
		assertEquals(1, AppEngine.getInstance().getFavoriteDataManager().getFavouriteItems().size());
		assertEquals(item.ItemId, AppEngine.getInstance().getFavoriteDataManager().getFavouriteItems().get(0).ItemId);
	}

	@Test
	public void feedButtonsDoNothingOnTheRatingScreen() {
		final Workspace ws = launchWithGroup(false);
		// Swipes forward until the last child, the rating page, is shown.
		while (ws.getDisplayedChild() < ws.getChildCount() - 1) {
			fling(ws, -300);
		}
		click(activity.findViewById(R.id.btnMark));
		click(activity.findViewById(R.id.btnShare));
		assertEquals(0, AppEngine.getInstance().getFavoriteDataManager().getFavouriteItems().size());
		// No share chooser was started from the rating page.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareSendsTextTitleAndPicture() {
		final Workspace ws = launchWithGroup(false);
		// Waits for page 0's picture so the share can attach it.
		waitFor(() -> ws.getChildAt(0).findViewById(R.id.ivPic).getVisibility() == View.VISIBLE);
		final ClientItem item = shownItem();
		click(activity.findViewById(R.id.btnShare));
		// Share starts a chooser wrapping an ACTION_SEND whose text is the item text with " @DDL"
		// appended and whose subject is the title.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(item.Text + " @DDL", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(item.Title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Page 1 has no picture, so its share carries no stream.
		fling(ws, -300);
		click(activity.findViewById(R.id.btnShare));
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		// a media store that cannot take the picture leaves only the text to share
		org.robolectric.Robolectric.setupContentProvider(FullMediaStore.class, android.provider.MediaStore.AUTHORITY);
		fling(ws, 300);
		click(activity.findViewById(R.id.btnShare));
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(item.Text + " @DDL", send.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** A media store with no room, so every insert fails. */
	public static class FullMediaStore extends com.seldaro.ddl.host.DeviceMediaStore {
		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}
	}

	@Test
	public void ratingLightsStarsAndSubmitsOnce() throws Exception {
		final Workspace ws = launchWithGroup(false);
		final int groupId = current().GroupId;
		while (ws.getDisplayedChild() < ws.getChildCount() - 1) {
			fling(ws, -300);
		}
		final View rating = ws.getChildAt(ws.getDisplayedChild());
		// Submit stays disabled until a star is picked.
		assertFalse(rating.findViewById(R.id.btnSubmit).isEnabled());
		// Picking star 2 lights stars 0 to 2 and labels the choice Good.
		click(rating.findViewById(R.id.ivStar2));
		final int[] stars = { R.id.ivStar0, R.id.ivStar1, R.id.ivStar2, R.id.ivStar3, R.id.ivStar4 };
		for (int i = 0; i < 5; i++) {
			assertEquals(i <= 2 ? R.drawable.star_on : R.drawable.star_off, drawableOf(rating.findViewById(stars[i])));
		}
		assertEquals("Good", ((TextView) rating.findViewById(R.id.tvStar)).getText().toString());
		// Counted before submit so the end of the test can check that exactly one MarkGroup
		// request went out.
		final int marks = count(DDLProtocol.command.MarkGroup);
		click(rating.findViewById(R.id.btnSubmit));
		assertEquals("Rated: Good", ((TextView) rating.findViewById(R.id.tvStar)).getText().toString());
		waitFor(() -> {
			synchronized (server) {
				// Three lit stars reach the server as 30, ten per star.
				return Integer.valueOf(30).equals(server.groupMarks.get(groupId));
			}
		});

		// Once the rating is submitted, a star click is refused with a toast and changes no star.
		click(rating.findViewById(R.id.ivStar4));
		assertEquals(activity.getString(R.string.dafen_error_tip1), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star_off, drawableOf(rating.findViewById(R.id.ivStar4)));
		ShadowToast.reset();
		// A second submit is refused in the same way.
		click(rating.findViewById(R.id.btnSubmit));
		assertEquals(activity.getString(R.string.dafen_error_tip1), ShadowToast.getTextOfLatestToast());
		// A real pause gives any second MarkGroup request time to reach the server before
		// counting.
		Thread.sleep(300);
		assertEquals(marks + 1, count(DDLProtocol.command.MarkGroup));
	}
}
