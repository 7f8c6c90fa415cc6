/*
 * Holds one process-wide instance that owns the favourites manager and the message sender. init
 * must run before either getter, because both return null until init builds them from the given
 * context.
 */
package com.seldaro.ddl;

import android.content.Context;

import com.seldaro.ddl.data.FavouriteDataManager;
import com.seldaro.ddl.protocol.SendMessageHandle;

public class AppEngine {
	private static final AppEngine mInstance = new AppEngine();
	private Context mContext;
	private FavouriteDataManager mFavMgr;
	private SendMessageHandle mSender;

	private AppEngine() {
	}

	public static AppEngine getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		mFavMgr = new FavouriteDataManager(context);
		mSender = new SendMessageHandle();
	}

	public FavouriteDataManager getFavoriteDataManager() {
		return mFavMgr;
	}

	public SendMessageHandle getSendMessageHandler() {
		return mSender;
	}
}
