/*
 * Exercises the local stores on a Robolectric context: favourites ordered by save time and trimmed
 * to 500, the current and next group slots, the picture cache on external storage kept to the 50
 * newest files, and BBGOSettings with its change listener. setUp marks external storage as mounted
 * before each test, which the picture cache needs.
 */
package com.seldaro.ddl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.seldaro.ddl.protocol.DDLProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Fields derive from the id (play time is 20+id), so a read-back item can be matched to its
	 * source. Veido is set after construction so that field is covered too.
	 */
	private static ClientItem item(int id) {
		final ClientItem item = new ClientItem(id, "title " + id, "text " + id, "", null, 20 + id, (short) 35);
		item.Veido = "video " + id;
		return item;
	}

	@Test
	public void favouritesAddListDeleteTrimAndClear() throws Exception {
		final FavouriteDataManager favs = new FavouriteDataManager(context);
		for (int id = 1; id <= 503; id++) {
			favs.addFavouriteItem(item(id));
			// Saving a millisecond apart gives every save its own time, so the order by time is
			// strict.
			Thread.sleep(1);
		}
		// saving again only renews the time
		Thread.sleep(5);
		favs.addFavouriteItem(new ClientItem(1, "changed", "changed", "", null, 1, (short) 1));
		List<DDLProtocol.Item> list = favs.getFavouriteItems();
		assertEquals(503, list.size());
		// Id 1 was saved last, so it comes first even though it is the oldest id, and its stored
		// fields are still the original ones; 503 follows as the newest of the rest.
		assertEquals(1, list.get(0).ItemId);
		assertEquals("title 1", list.get(0).Title);
		assertEquals(503, list.get(1).ItemId);
		assertEquals(35, list.get(1).StarNum);
		assertEquals(20 + 503, list.get(1).DefaultPlayTime);
		assertEquals("video 503", list.get(1).Veido);

		// Trimming keeps 500 of 503 by dropping the three oldest saves, which are ids 2, 3 and 4
		// because id 1 was renewed.
		favs.trimFavourite();
		list = favs.getFavouriteItems();
		assertEquals(500, list.size());
		for (DDLProtocol.Item kept : list) {
			assertTrue(kept.ItemId == 1 || kept.ItemId > 4);
		}

		favs.deleteFavouriteItem(list.get(0));
		assertEquals(499, favs.getFavouriteItems().size());
		favs.clearFavourite();
		assertEquals(0, favs.getFavouriteItems().size());
	}

	@Test
	public void groupsAddGetPromoteDeleteAndClear() {
		final LocalGroupDataManager groups = new LocalGroupDataManager(context);
		// An empty store gives null for a slot, not an empty group.
		assertNull(groups.getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP));
		final DDLProtocol.Group current = new DDLProtocol.Group();
		current.GroupId = 1;
		current.StarNum = 42;
		current.Items.add(item(3));
		current.Items.add(item(1));
		groups.addGroup(current, LocalGroupDataManager.TYPE_CURRENT_GROUP);
		final DDLProtocol.Group next = new DDLProtocol.Group();
		next.GroupId = 2;
		next.Items.add(item(7));
		groups.addGroup(next, LocalGroupDataManager.TYPE_NEXT_GROUP);

		DDLProtocol.Group got = groups.getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP);
		assertEquals(1, got.GroupId);
		assertEquals(42, got.StarNum);
		assertEquals(2, got.Items.size());
		// Items come back in insertion order, 3 before 1, with every field kept.
		final ClientItem first = (ClientItem) got.Items.get(0);
		assertEquals(3, first.ItemId);
		assertEquals("text 3", first.Text);
		assertEquals(35, first.StarNum);
		assertEquals(23, first.DefaultPlayTime);
		assertEquals("video 3", first.Veido);

		// The next group moves to the current slot, and the next slot is left empty.
		groups.changeNext2Current();
		got = groups.getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP);
		assertEquals(2, got.GroupId);
		assertEquals(1, got.Items.size());
		assertNull(groups.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP));

		groups.addGroup(current, LocalGroupDataManager.TYPE_NEXT_GROUP);
		// Deleting one slot leaves the other untouched.
		groups.deleteGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP);
		assertNull(groups.getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP));
		assertNotNull(groups.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP));
		groups.clearGroups();
		assertNull(groups.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP));
	}

	@Test
	public void pictureCacheSavesLoadsRemovesAndKeepsTheNewest50() throws Exception {
		final Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		ImageDataManager.saveImage2SDCard(png.toByteArray(), "a.png");
		assertNotNull(ImageDataManager.loadBitmapByFileName("a.png"));
		// A URL ending in /pic/a.png finds the file saved as a.png, so the cache is looked up by
		// the URL's last segment.
		assertNotNull(new ClientItem(1, "t", "x", "http://127.0.0.1/pic/a.png", null, 1, (short) 1).getPicBitmap());
		ImageDataManager.removeImageByFileName("a.png");
		assertNull(ImageDataManager.loadBitmapByFileName("a.png"));

		final File dir = new File(Environment.getExternalStorageDirectory(), "dundunle/cache/img");
		for (int i = 0; i < 53; i++) {
			ImageDataManager.saveImage2SDCard(png.toByteArray(), "p" + i + ".png");
			// Modification times of 1000000*(i+1) ms make p0 the oldest file and p52 the newest.
			new File(dir, "p" + i + ".png").setLastModified(1000000L * (i + 1));
		}
		ImageDataManager.maintainCacheBitmap();
		// Keeping the 50 newest of 53 removes p0, p1 and p2, so p3 is the oldest file kept.
		assertEquals(50, dir.list().length);
		assertFalse(new File(dir, "p2.png").exists());
		assertTrue(new File(dir, "p3.png").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the cache gives null even for a file still on disk.
		assertNull(ImageDataManager.loadBitmapByFileName("p3.png"));
	}

	@Test
	public void settingsKeepValuesAndTellTheListenerOfChanges() {
		final List<String> heard = new ArrayList<String>();
		BBGOSettings.setOnSettingsChangeListenser(new BBGOSettings.OnSettingsChangeListenser() {
			public void isOpenAutoSettingChanged(boolean isOpen) {
				heard.add("auto " + isOpen);
			}

			public void maxTimeSettingChanged(int maxTime) {
				heard.add("time " + maxTime);
			}
		});
		try {
			// Fresh settings have the first-run flag set, auto play on and a reading limit of 4.
			assertTrue(BBGOSettings.getIsFirstFlag(context));
			BBGOSettings.setNotFirstFlag(context);
			assertFalse(BBGOSettings.getIsFirstFlag(context));
			assertTrue(BBGOSettings.getIsOpenAuto(context));
			assertEquals(4, BBGOSettings.getMaxTimeSetting(context));
			BBGOSettings.setIsOpenAuto(context, true);
			BBGOSettings.setMaxTimeSetting(context, 4);
			// Storing the value already held tells the listener nothing.
			assertTrue(heard.isEmpty());
			BBGOSettings.setIsOpenAuto(context, false);
			BBGOSettings.setMaxTimeSetting(context, 6);
			assertEquals("[auto false, time 6]", heard.toString());
			assertFalse(BBGOSettings.getIsOpenAuto(context));
			assertEquals(6, BBGOSettings.getMaxTimeSetting(context));
			BBGOSettings.setUserId(context, -3);
			// A negative user id is stored as 0.
			assertEquals(0, BBGOSettings.getUserId(context));
			BBGOSettings.setUserId(context, 1001);
			assertEquals(1001, BBGOSettings.getUserId(context));
			BBGOSettings.setOptionUpdateTimes(context, 10);
			assertEquals(10, BBGOSettings.getOptionUpdateTimes(context));
		} finally {
			// The listener is set through a static call, so it is cleared here to keep it from
			// hearing other tests.
			BBGOSettings.setOnSettingsChangeListenser(null);
		}
	}
}
