/*
 * Writes debug messages to the Android log, under the tag DDL unless a tag is given.
 */
package com.seldaro.ddl.common;

import android.util.Log;

/**
 * Debug logging for the whole app.
 */
public class Tools {
	private static final String TAG = "DDL";

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
