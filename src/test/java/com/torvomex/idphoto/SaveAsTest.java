/*
 * Robolectric tests of saving the crop. They check the 4x6 sheet tiled with the cropped photo and
 * cut lines, a single photo as an exact copy, the errors for unmounted storage, a deleted crop
 * file and a changed format, and the output sizes and aspects from CropFormat. saveAs presses
 * save, picks an item and waits for the progress dialog to close. savedFile then expects exactly
 * one file in the app folder.
 */
package com.torvomex.idphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SaveAsTest extends PictureTestBase {

	/** Save, the item of array_saveas, and the wait for the save thread. */
	private static void saveAs(MainActivity main, int item) throws Exception {
		main.findViewById(R.id.btnSave).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The save runs on another thread, so the loop sleeps and drains the main looper until the
		// progress dialog closes. It gives up after 200 rounds of 50 ms, about ten seconds.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static File savedFile() {
		File[] files = Utility.GetSdcardAppFolder().listFiles();
		// Exactly one file is expected, so each test here saves successfully at most once before
		// reading it.
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void sheetOf4x6HoldsTheCropTiledWithCutLines() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = start();
		chooseFormat(main, 1);		// 35x45 mm: 413 x 531 tiles
		cropPicture(main);
		saveAs(main, 0);

		File saved = savedFile();
		Bitmap sheet = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(1800, sheet.getWidth());
		assertEquals(1200, sheet.getHeight());
		// Tiles are 413 wide at a step of 449 and 531 tall at a step of 567. x runs 20, 469, 918,
		// 1367 and y runs 51, 618, which is 4 x 2 tiles.
		for (int x = 20; x < 1800 - 413; x += 449) {		// 4 x 2 tiles, 2 x 18 pixels apart
			for (int y = 51; y < 1200 - 531; y += 567) {
				assertTrue(near(sheet.getPixel(x + 5, y + 5), Color.RED));
				// (x+5, y+5) lies in the tile's red left part, (x+407, y+525) near its blue
				// bottom-right corner, and (x−5, y+5) in the white gap to its left.
				assertTrue(near(sheet.getPixel(x + 407, y + 525), Color.BLUE));
				assertTrue(near(sheet.getPixel(x - 5, y + 5), Color.WHITE));
			}
		}
		// (451, 300) lies in the gap between the first two tile columns and (300, 600) between the
		// rows. A red channel below 240 there shows a darker line, not white.
		assertTrue(Color.red(sheet.getPixel(451, 300)) < 240);		// cut lines between the tiles
		assertTrue(Color.red(sheet.getPixel(300, 600)) < 240);

		// The first broadcast asks the media scanner to scan the saved file.
		Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(saved.getPath(), shadowOf(done).getMessage().toString());
		shadowOf(main).clearNextStartedActivities();
		// The done dialog's positive button opens the saved file with ACTION_VIEW.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
	}

	@Test
	public void singlePhotoIsACopyOfTheCrop() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = start();
		Uri crop = cropPicture(main).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		saveAs(main, 2);
		// Item 2, the single photo, writes the crop file's bytes unchanged.
		assertArrayEquals(Files.readAllBytes(new File(crop.getPath()).toPath()), Files.readAllBytes(savedFile().toPath()));
	}

	@Test
	public void saveErrors() throws Exception {
		MainActivity main = start();
		Uri crop = cropPicture(main).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		main.findViewById(R.id.btnSave).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With storage not set to mounted, choosing the sheet stops with err_no_sdcard.
		assertEquals(main.getString(R.string.err_no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the crop file deleted, the next save fails with err_save_fail.
		new File(crop.getPath()).delete();
		saveAs(main, 0);
		assertEquals(main.getString(R.string.err_save_fail), ShadowToast.getTextOfLatestToast());

		// After a new format is chosen, save answers err_no_image.
		chooseFormat(main, 3);
		main.findViewById(R.id.btnSave).performClick();
		assertEquals(main.getString(R.string.err_no_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outputSizeAndAspectOfFormats() {
		// Both 35x45 formats come out 413x531 but differ in aspect, 7:9 against 35:45; 50x50 mm
		// gives 591x591 at 1:1.
		assertEquals(new Point(413, 531), CropFormat.GetOutputSize("35x45 Taiwan ID"));
		assertEquals(new Point(7, 9), CropFormat.GetAspect("35x45 Taiwan ID"));
		assertEquals(new Point(413, 531), CropFormat.GetOutputSize("35x45 mm"));
		assertEquals(new Point(35, 45), CropFormat.GetAspect("35x45 mm"));
		assertEquals(new Point(591, 591), CropFormat.GetOutputSize("50x50 mm"));
		assertEquals(new Point(1, 1), CropFormat.GetAspect("50x50 mm"));
	}
}
