package com.torvomex.idphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.torvomex.idphoto.crop.CropImage;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Drives the app as a user does: start, pick a format, open a picture, crop it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PictureTestBase {

	/** A 400x200 JPEG, red on the left half and blue on the right. */
	protected static File makeJpeg() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 200, 200);
		canvas.drawColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	protected static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected static void chooseFormat(MainActivity main, int item) {
		main.findViewById(R.id.btnMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Open, and the picker answering with the Uri: returns what MainActivity starts next. */
	protected static ShadowActivity.IntentForResult pick(MainActivity main, Uri picked) {
		main.findViewById(R.id.btnOpen).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return shadowOf(main).getNextStartedActivityForResult();
	}

	protected static CropImage startCrop(Intent cropIntent) {
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return crop;
	}

	/** Picks the JPEG, saves the centred crop and hands the result back to MainActivity. */
	protected static Intent cropPicture(MainActivity main) throws Exception {
		Intent cropIntent = pick(main, Uri.fromFile(makeJpeg())).intent;
		CropImage crop = startCrop(cropIntent);
		crop.findViewById(R.id.btnCropSave).performClick();
		shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		return cropIntent;
	}

	protected static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) < 40
				&& Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}
}
