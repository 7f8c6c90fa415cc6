package com.seldaro.ddl.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's media store, which Robolectric's host does not have: insert hands
 * out content://media/external/images/media/N, and each uri opens a temporary file that takes
 * the picture's bytes. A test or the launcher registers it, as a device would have it.
 */
public class DeviceMediaStore extends ContentProvider {
	private long mNextId = 1;

	public static void register() {
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mNextId++);
	}

	/**
	 * Each call opens a new empty temp file, so bytes written through a uri are never read back,
	 * unlike the device media store, which keeps one file per row.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		try {
			File file = File.createTempFile("media", ".img");
			file.deleteOnExit();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
