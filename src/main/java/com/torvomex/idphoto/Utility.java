/*
 * Static helpers for external storage: whether it is usable, the app's folder there, and a
 * byte-for-byte file copy.
 */
package com.torvomex.idphoto;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {

	/**
	 * Mounted read-only counts only when no write access is required.
	 */
	public static boolean HasExternalStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		// Any state other than mounted or mounted read-only gives false, whatever the flag.
		return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// the app's folder on external storage, made when missing
	public static File GetSdcardAppFolder() {
		// The folder is named after MainActivity.LOG_TAG at the root of external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), MainActivity.LOG_TAG);
		folder.mkdirs();
		return folder;
	}

	public static void Copy(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			// The output is opened inside the input's try, so the input is closed even when the
			// target can't be opened.
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read answers -1 at the end of the stream, which ends the loop; every chunk read
				// is written before the next read.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
