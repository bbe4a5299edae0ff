/*
 * Robolectric tests of the main screen. They check its starting format and views, the format
 * dialog's choice shown on the button, the picker and crop intents that opening a picture
 * produces, content and document Uris that resolve to readable pictures, and the error for a
 * picture that can't be read. MediaProvider answers media store queries so the content lookups
 * have a row to find.
 */
package com.torvomex.idphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.torvomex.idphoto.crop.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class MainActivityTest extends PictureTestBase {

	@Test
	public void startsWithFirstFormatAndItsViews() {
		MainActivity main = start();
		String[] modes = main.getResources().getStringArray(R.array.array_mode);
		assertEquals(modes[0], ((Button) main.findViewById(R.id.btnMode)).getText().toString());
		assertNotNull(main.findViewById(R.id.btnOpen));
		assertNotNull(main.findViewById(R.id.btnSave));
		assertNotNull(main.findViewById(R.id.imageView));
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
	}

	@Test
	public void chosenFormatGoesOnTheButton() {
		MainActivity main = start();
		main.findViewById(R.id.btnMode).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The format dialog lists six entries; item 2 is "35x50 mm".
		assertEquals(6, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(2);
		assertEquals("35x50 mm", ((Button) main.findViewById(R.id.btnMode)).getText().toString());
	}

	@Test
	public void openingAPictureStartsTheCropScreen() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.btnOpen).performClick();
		Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		Uri picked = Uri.fromFile(makeJpeg());
		Intent crop = pick(main, picked).intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// No format was chosen, so the crop intent carries the one the screen starts with.
		assertEquals("35x45 Taiwan ID", crop.getStringExtra("cropMode"));
		assertEquals(picked, crop.getData());
		assertNotNull(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/** Answers row 5 of the media store, asked by its Uri or by _id, with the picked file's path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so the test can set it before setupContentProvider creates the provider
		 * instance.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A lookup by _id passes the id in args, while a plain media Uri comes with null args
			// and ends in the id. Either way only id 5 gets a row; any other id gives an empty
			// cursor.
			if ("5".equals(args != null ? args[0] : uri.getLastPathSegment())) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contentUrisAreTurnedIntoReadablePaths() throws Exception {
		MainActivity main = start();
		MediaProvider.path = makeJpeg().getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		assertNotNull(pick(main, Uri.parse("content://media/external/images/media/5")));
		assertNotNull(pick(main, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:5")));
		// Id 6 has no row, so no picture is found and no crop screen starts, leaving pick with
		// null.
		assertNull(pick(main, Uri.parse("content://media/external/images/media/6")));

		Files.copy(makeJpeg().toPath(), new File(Environment.getExternalStorageDirectory(), "p.jpg").toPath());
		// "primary:p.jpg" resolves to p.jpg at the root of external storage, which the copy just
		// made.
		assertNotNull(pick(main, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:p.jpg")));
	}

	@Test
	public void unreadablePictureShowsAnErrorAndNoCrop() {
		MainActivity main = start();
		// The file doesn't exist, so MainActivity shows err_open_file and starts nothing.
		ShadowActivity.IntentForResult next = pick(main, Uri.fromFile(new File("/no/such/picture.jpg")));
		assertNull(next);
		assertEquals(main.getString(R.string.err_open_file), ShadowToast.getTextOfLatestToast());
	}
}
