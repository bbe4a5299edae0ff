/*
 * Turns the Uri of a picked picture into a file path. File Uris give their own path.
 * External-storage document ids of the form primary:relative resolve against the external storage
 * directory. Media document ids image:ID are looked up by _id in the media store. Other content
 * Uris are queried directly for their data column. getDataColumn is the shared query step and
 * turns any failure into null, after which getPath falls back to the Uri's path.
 */
package com.torvomex.idphoto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class ImageFilePath {

	/**
	 * File path of a picked picture. Never null: where no path is found, the Uri's own path is
	 * answered, and the caller finds it unreadable.
	 */
	public static String getPath(Context context, Uri uri) {
		String path = null;
		String authority = uri.getAuthority();

		if ("file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		} else if ("com.android.externalstorage.documents".equals(authority)) {
			// "primary:relative/path"
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			// An id with no colon splits into one part, so split[0] always exists and the length
			// test rejects it. The limit of 2 keeps any further colons inside the relative path.
			if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
				path = new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// "image:ID"
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			// For example, "image:5" queries EXTERNAL_CONTENT_URI for _id = 5. Ids of any other
			// type leave path null and end at the fallback.
			if ("image".equals(split[0]) && split.length == 2) {
				path = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns._ID + "=?", new String[] {split[1]});
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			path = getDataColumn(context, uri, null, null);
		}

		return path != null ? path : uri.getPath();
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		} catch (RuntimeException ex) {		// no such provider or column
			return null;
		}
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row is read, and an empty result gives null. The finally closes the
			// cursor even when getString throws.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
