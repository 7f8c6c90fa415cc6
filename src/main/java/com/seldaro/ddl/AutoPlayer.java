/*
 * Runs a background thread that ticks about once a second to time reading. With auto-play on, it
 * steps through the item list and calls handle2Next once an item's DefaultPlayTime has passed.
 * When the total time reaches the maximum, it calls handleTimeout and stops. At each multiple of
 * 30 seconds from 60 seconds on, it asks the shared sender for the online count. onPause and
 * onResume park and wake the loop through a lock; onClose clears the running flag and wakes it.
 */
package com.seldaro.ddl;

import android.os.SystemClock;

import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.data.ClientItem;

import java.util.ArrayList;

/**
 * 
 * 实现自动播放内容的线程
 * 
 * 
 */
public final class AutoPlayer implements Runnable {
	private static final int MIN_READ_TIME = 60000;// 最短的阅读时间
	private static final int GET_ONLINE_TICK = 30000;// 请求在线人数的间隔
	private volatile boolean isRunning; // 运行标志
	private boolean isPaused = false; // 暂停标志
	/**
	 * Static, so every AutoPlayer instance shares this one monitor and its wait set.
	 */
	private static final Object mLock = new Object();
	private final ArrayList<ClientItem> mItems;
	private volatile boolean isAutoPlayItems = false;// 是否自动滚动条目
	private Thread mThread;
	private CallBack mCallBack;

	private int mItemIndex = 0;// 当前项
	private int mMaxReadTime = 0;// 最长阅读时间,以ms为单位
	/** 记录总阅读时间 所以以ms为单位 */
	private int mTime_all = 0;
	/** 记录当前条目的阅读时间 有以ms为单位 */
	private int mTime_item = 0;

	public interface CallBack {
		/** 处理阅读完毕的回调 */
		void handleReaded();

		/** 处理阅读超时的回调 */
		void handleTimeout();

		/** 处理自动播放到下一个条目的回调 */
		void handle2Next();
	}

	public AutoPlayer(ArrayList<ClientItem> items, CallBack callBack, int maxReadTime, boolean isAutoPlay) {
		mItems = items;
		mCallBack = callBack;
		isAutoPlayItems = isAutoPlay;
		isRunning = false;
		isPaused = false;
		// The thread is created once here, so a player can run only once: after it ends, start
		// throws and startPlay swallows the exception.
		mThread = new Thread(this);
		mThread.setName("auto_play");
		// Converts minutes to milliseconds, so 5 gives 300000. The int product overflows above
		// about 35791 minutes.
		mMaxReadTime = maxReadTime * 60 * 1000;
	}

	/** 设置回调 */
	public void setCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * 切换是否自动播放条目
	 * 
	 * @param isAuto
	 *            是否播放
	 */
	public void turnAutoPlayItems(boolean isAuto) {
		// The item timer restarts only when the mode actually changes, not on a repeated call with
		// the same value.
		if (isAutoPlayItems != isAuto) {
			isAutoPlayItems = isAuto;
			mTime_item = 0;
		}
	}

	/**
	 * 设置最大的阅读时间
	 * 
	 * @param max
	 *            分钟为单位
	 */
	public void setMaxReadTime(int max) {
		this.mMaxReadTime = max * 60 * 1000;
	}

	/**
	 * 设置播放项的索引，使播放工作切换到这个项继续开始阅读内容
	 * 
	 * @param index
	 */
	public void setCurrentItemIndex(int index) {
		// An out-of-range index or a null list leaves both the index and the timer unchanged.
		if (index >= 0 && mItems != null && index < mItems.size()) {
			this.mItemIndex = index;
			mTime_item = 0;
		}
	}

	/** 开始自动播放 */
	public void startPlay() {
		if (!isRunning && !mThread.isAlive()) {
			isRunning = true;
			try {
				mThread.start();// 启动线程
			} catch (Exception e) {
			}
		}
	}

	/** 重置播放的时间和索引,常用在页面切换时重置线程 */
	public void resetPlayer() {
		mItemIndex = 0;
		mTime_item = 0;
	}

	/** 暂停 */
	public void onPause() {
		synchronized (mLock) {
			isPaused = true;
		}
	}

	/** 恢复 */
	public void onResume() {
		if (!isRunning) {
			startPlay();
		}

		synchronized (mLock) {
			isPaused = false;
			mLock.notifyAll();
		}
	}

	/** 关闭 */
	public void onClose(boolean isBlock) {
		isRunning = false;
		synchronized (mLock) {
			mLock.notifyAll();
		}
		if (isBlock) {
			try {
				// 阻塞式最多等3秒
				mThread.join(3 * 1000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		Tools.debug("start run.");
		int items_num;
		if (mItems == null) {
			items_num = 0;
		} else {
			items_num = mItems.size();
		}
		if (items_num > 0) {
			// The index is reset to 0 here, replacing any index set before the thread started.
			// With no items the thread ends at once, no callback fires and isRunning stays true.
			mItemIndex = 0;
		} else {
			return;
		}
		while (isRunning) {
			synchronized (mLock) {
				// The lock is shared by every player, so a wake-up while still paused waits again.
				while (isPaused && isRunning) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (isAutoPlayItems) {
				// Once the index passes the last item, auto-play stops advancing but the total
				// timer keeps counting.
				if (mItemIndex < items_num) {
					ClientItem item = mItems.get(mItemIndex);
					// With DefaultPlayTime 10, handle2Next fires on the 11th tick. The reset
					// followed by the +1000 counts that tick toward the next item, which then
					// advances 10 ticks later.
					if (mTime_item >= item.DefaultPlayTime * 1000) {
						mCallBack.handle2Next();
						mItemIndex++;
						mTime_item = 0;
					}
					mTime_item += 1000;
				}
			}

			// The check runs before the increment, so a 1-minute limit fires on the 61st pass,
			// when mTime_all equals 60000. The loop still sleeps once more before it exits.
			if (mTime_all >= mMaxReadTime) {
				Tools.debug("mMaxReadTime:" + mMaxReadTime + ",mTime_all:"
						+ mTime_all);
				mCallBack.handleTimeout();
				isRunning = false;
			}
			mTime_all += 1000;

			SystemClock.sleep(1000);
			if(mTime_all > GET_ONLINE_TICK && mTime_all % GET_ONLINE_TICK == 0){
				AppEngine.getInstance().getSendMessageHandler().requestOnlineNum();
			}
		}

	}

}
