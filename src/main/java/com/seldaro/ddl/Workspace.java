/*
 * Holds one child per item of a group, then a final rating child, and ViewAnimator shows one of
 * them at a time. Flings, AutoPlayer callbacks and showGroup all change the shown child through
 * showScreen. A group comes either from LocalGroupDataManager in initWorkspace or from the network
 * in onReceivedItems. showGroup rebuilds the children, mItems and the player together, so children
 * 0 to mItems.size()-1 are items and child mItems.size() is the rating screen. Pictures arrive
 * later, and onReceiveImage swaps in new cells for them. The pause, resume, close and settings
 * methods reach the current player only when one exists.
 */
package com.seldaro.ddl;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.data.ClientItem;
import com.seldaro.ddl.data.ImageDataManager;
import com.seldaro.ddl.data.LocalGroupDataManager;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.util.ArrayList;

/**
 * The content area: one DuanziCell for each item of the shown group, then a DafenCell for the
 * group, one screen at a time. A horizontal fling moves one screen, the pager control shows one
 * dot a screen, and an AutoPlayer per group turns the screens and watches the reading time.
 */
public class Workspace extends ViewAnimator implements AutoPlayer.CallBack {
	private final LocalGroupDataManager mGroupMgr;
	/**
	 * AutoPlayer's callbacks post their view work through this handler, so that work runs on the
	 * main thread whichever thread makes the call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mGestureDetector;
	private ViewGroup mPager;
	private DDLProtocol.Group mGroup;
	/**
	 * Items of the shown group in screen order. The list stays empty until a group is shown, so
	 * onReceiveImage and onFeedAction find nothing to act on before then.
	 */
	private ArrayList<ClientItem> mItems = new ArrayList<ClientItem>();
	private AutoPlayer mPlayer;
	// set by a pause that may come before any player exists; the next player starts paused
	private boolean mPaused;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGroupMgr = new LocalGroupDataManager(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a fling faster across than up or down turns the screen, and equal speeds
				// count as vertical.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A fling to the left brings the next screen in from the right.
				final int index = getDisplayedChild() + (velocityX < 0 ? 1 : -1);
				// With the loading or error view up, mGroup is null and no fling moves. The bounds
				// stop at the first item and at the rating screen. For example, on screen 0 a
				// right fling gives -1 and is refused.
				if (mGroup == null || index < 0 || index >= getChildCount()) {
					return false;
				}
				showScreen(index);
				if (mPlayer != null) {
					// Tells the player which screen is now shown after a manual turn.
					mPlayer.setCurrentItemIndex(index);
				}
				return true;
			}
		});
	}

	public void setPagerControl(ViewGroup pager) {
		mPager = pager;
	}

	/**
	 * Shows the stored group, promoting the next group first when the last one was read. With
	 * none stored the loading view shows, and a known user asks for a group.
	 */
	public void initWorkspace() {
		final Context context = getContext();
		// the promoted group is the one just read, so it is not read again as the current one
		DDLProtocol.Group group = mGroupMgr.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP);
		// The next group is promoted only when the read flag is set and a next group is also
		// stored. Otherwise the current group is loaded, even if the flag is set.
		if (BBGOSettings.getIsReadOver(context) && group != null) {
			mGroupMgr.changeNext2Current();
		} else {
			group = mGroupMgr.getGroup(LocalGroupDataManager.TYPE_CURRENT_GROUP);
		}
		if (group != null) {
			showGroup(group);
			// Once a group is on screen, the following group can be fetched ahead of time.
			requestNextGroup();
		} else {
			showLoading();
			final int userId = BBGOSettings.getUserId(context);
			// With no user id above zero, nothing is requested here and the loading view stays up.
			if (userId > 0) {
				AppEngine.getInstance().getSendMessageHandler().requestPackage(userId);
			}
		}
	}

	/**
	 * A downloaded group is shown and stored as the current one when none is shown, and stored
	 * as the next one otherwise. Its pictures that are not cached are fetched.
	 */
	public void onReceivedItems(DDLProtocol p) {
		final DDLProtocol.Group group = p.server.scDownload.Content;
		final ArrayList<ClientItem> items = new ArrayList<ClientItem>();
		// Items arrive as protocol objects and are wrapped in place as ClientItem, because
		// showGroup and the cells cast each element to ClientItem.
		for (Object item : group.Items) {
			items.add(new ClientItem((DDLProtocol.Item) item));
		}
		group.Items = items;
		for (ClientItem item : items) {
			// Only items with a picture name and no cached bitmap are fetched. The fetch uses
			// item.Pic, while the cache and onReceiveImage match on picName.
			if (item.picName.length() > 0 && item.getPicBitmap() == null) {
				AppEngine.getInstance().getSendMessageHandler().getImageByUrl(item.Pic);
			}
		}
		// A null mGroup means the loading or error view is up, so this group is shown at once and
		// becomes the current one.
		if (mGroup == null) {
			mGroupMgr.addGroup(group, LocalGroupDataManager.TYPE_CURRENT_GROUP);
			showGroup(group);
			requestNextGroup();
		} else {
			// stored as the next group, so none is asked for
			mGroupMgr.addGroup(group, LocalGroupDataManager.TYPE_NEXT_GROUP);
		}
	}

	/**
	 * Caches the picture and shows it in the screen of each shown item that it belongs to.
	 */
	public void onReceiveImage(byte[] data, String name) {
		ImageDataManager.saveImage2SDCard(data, name);
		// Every item is scanned, so a picture shared by several items reaches each of their
		// screens.
		for (int i = 0; i < mItems.size(); i++) {
			final ClientItem item = mItems.get(i);
			if (item.picName.equals(name)) {
				item.setPicBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				// The cell builds its views from the item, so a new one takes the old one's place.
				final int shown = getDisplayedChild();
				// Index i lines up with the child because showGroup added the item cells in mItems
				// order, starting at 0.
				removeViewAt(i);
				addView(new DuanziCell(getContext(), item), i);
				// Restores the index saved before the swap, so the same screen stays shown after
				// the child is replaced.
				setDisplayedChild(shown);
			}
		}
	}

	/**
	 * With no group shown, the loading view gives way to one that offers to download again.
	 */
	public void onReceiveItemError() {
		// Once a group is shown, a failed download leaves it in place.
		if (mGroup != null) {
			return;
		}
		removeAllViews();
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.not_get_group, this, false);
		v.findViewById(R.id.btnReDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
				AppEngine.getInstance().getSendMessageHandler().requestPackage(BBGOSettings.getUserId(getContext()));
			}
		});
		addView(v);
	}

	/**
	 * The feed buttons act on the item on screen; the rating screen has none.
	 */
	public void onFeedAction(int viewId) {
		final int index = getDisplayedChild();
		// With 5 items, screen 5 is the rating screen and returns here.
		if (mGroup == null || index >= mItems.size()) {
			return;
		}
		final ClientItem item = mItems.get(index);
		switch (viewId) {
		case R.id.btnDing:
			AppEngine.getInstance().getSendMessageHandler().markItem(item.ItemId, true);
			break;
		case R.id.btnChai:
			AppEngine.getInstance().getSendMessageHandler().markItem(item.ItemId, false);
			break;
		case R.id.btnMark:
			AppEngine.getInstance().getFavoriteDataManager().addFavouriteItem(item);
			break;
		case R.id.btnShare:
			item.shareItem(getContext());
			break;
		default:
			break;
		}
	}

	public void pauseAutoPlay() {
		mPaused = true;
		if (mPlayer != null) {
			mPlayer.onPause();
		}
	}

	public void resumeAutoPlay() {
		mPaused = false;
		if (mPlayer != null) {
			mPlayer.onResume();
		}
	}

	public void closeAutoPlay() {
		if (mPlayer != null) {
			mPlayer.onClose(false);
		}
	}

	public void turnAutoPlay(boolean isOpen) {
		if (mPlayer != null) {
			mPlayer.turnAutoPlayItems(isOpen);
		}
	}

	public void changeMaxTime(int maxTime) {
		if (mPlayer != null) {
			mPlayer.setMaxReadTime(maxTime);
		}
	}

	/**
	 * Every touch also goes to the fling detector, so a swipe that starts on a star or a button
	 * still turns the screen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the children do. Returning true claims the whole
		// gesture for this view, whatever the children did with it.
		mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public void handle2Next() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The bound is checked when the post runs, so it uses the child count at that
				// moment. On the rating screen nothing moves.
				if (getDisplayedChild() + 1 < getChildCount()) {
					showScreen(getDisplayedChild() + 1);
				}
			}
		});
	}

	@Override
	public void handleTimeout() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The cast needs the Workspace to have been inflated with an Activity context.
				final Activity activity = (Activity) getContext();
				// a closed player may still call back once, after its activity is gone
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				new DDLAlertDialog(activity, new DDLAlertDialog.OnAlertDialogEventHandler() {
					@Override
					public void handleEvent(Message msg) {
						// Only the exit message finishes the activity; every other message is
						// ignored here.
						if (msg.what == DDLAlertDialog.MSG_EXIT_APP) {
							activity.finish();
						}
					}
				}).show();
			}
		});
	}

	@Override
	public void handleReaded() {
		// Only the flag is set here. initWorkspace reads it on a later start to promote the next
		// group.
		BBGOSettings.setIsReadOver(getContext(), true);
	}

	private void showLoading() {
		removeAllViews();
		addView(LayoutInflater.from(getContext()).inflate(R.layout.downloading, this, false));
	}

	private void showGroup(DDLProtocol.Group group) {
		mGroup = group;
		// A new list is made rather than clearing the old one, because the previous AutoPlayer was
		// built with a reference to the old list.
		mItems = new ArrayList<ClientItem>();
		removeAllViews();
		for (Object item : group.Items) {
			mItems.add((ClientItem) item);
			addView(new DuanziCell(getContext(), (ClientItem) item));
		}
		// The rating cell comes last, at index mItems.size(), which showScreen and onFeedAction
		// rely on.
		addView(new DafenCell(getContext(), group, null));
		showScreen(0);

		// The old player is closed before a new one is built, so only the new player drives the
		// screens.
		closeAutoPlay();
		final Context context = getContext();
		mPlayer = new AutoPlayer(mItems, this, BBGOSettings.getMaxTimeSetting(context), BBGOSettings.getIsOpenAuto(context));
		// A pause that came while no player existed is applied before startPlay.
		if (mPaused) {
			mPlayer.onPause();
		}
		mPlayer.startPlay();
	}

	/**
	 * Shows screen index and marks its dot; reaching the rating screen records the group as read.
	 */
	private void showScreen(int index) {
		setDisplayedChild(index);
		if (mPager != null) {
			// The dots are rebuilt on every change, one per child including the rating screen.
			// With 5 items on screen 2, the third of six dots gets fanye_dq.
			mPager.removeAllViews();
			for (int i = 0; i < getChildCount(); i++) {
				final ImageView dot = new ImageView(getContext());
				dot.setImageResource(i == index ? R.drawable.fanye_dq : R.drawable.fanye_di);
				mPager.addView(dot);
			}
		}
		// Reaching the rating screen by a fling, an auto turn or showGroup marks the group as
		// read. An empty group is marked read as soon as it is shown, because 0 equals its size.
		if (index == mItems.size()) {
			handleReaded();
		}
	}

	/**
	 * Asks for the group after the shown one when none is stored.
	 */
	private void requestNextGroup() {
		// Nothing is asked for when no group is shown or when a next group is already stored.
		if (mGroup != null && mGroupMgr.getGroup(LocalGroupDataManager.TYPE_NEXT_GROUP) == null) {
			Tools.debug("request the next group");
			AppEngine.getInstance().getSendMessageHandler().requestPackage(BBGOSettings.getUserId(getContext()));
		}
	}
}
