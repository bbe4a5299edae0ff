/*
 * Robolectric tests of the crop screen, using the 400x200 red and blue JPEG. They cover the saved
 * crop's size and colours for a chosen format, moving and corner-resizing the frame by simulated
 * drags, a frame placed around a face from a shadowed FaceDetector, and cancelling by discard or
 * by a file that isn't a picture. saveCrop presses save and decodes the file behind the
 * EXTRA_OUTPUT Uri, so every check reads real output pixels.
 */
package com.torvomex.idphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torvomex.idphoto.crop.CropImage;
import com.torvomex.idphoto.crop.CropView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;

public class CropImageTest extends PictureTestBase {

	private static Bitmap saveCrop(CropImage crop, Intent cropIntent) {
		crop.findViewById(R.id.btnCropSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Uri output = cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		return BitmapFactory.decodeFile(output.getPath());
	}

	/** Drags on the crop view from one picture point to another. */
	private static void drag(CropView view, float fromX, float fromY, float toX, float toY) {
		// Repeats the view's fit-centre mapping for a 400x200 picture so picture points become
		// view points. For example, an 800x800 view gives scale 2, left 0, top 200.
		float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 200f);
		float left = (view.getWidth() - 400 * scale) / 2;
		float top = (view.getHeight() - 200 * scale) / 2;
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			float x = i == 0 ? fromX : toX;
			float y = i == 0 ? fromY : toY;
			// A down at the start point, then a move and an up at the end point. The view measures
			// the move from the down point.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], left + x * scale, top + y * scale, 0));
		}
	}

	@Test
	public void savedCropHasTheFormatAspectAndMainShowsIt() throws Exception {
		MainActivity main = start();
		chooseFormat(main, 1);		// 35x45 mm
		Intent cropIntent = pick(main, Uri.fromFile(makeJpeg())).intent;
		CropImage crop = startCrop(cropIntent);
		Bitmap saved = saveCrop(crop, cropIntent);

		// the largest centred 35:45 frame of the 400x200 picture: x 122..278, half red, half blue
		assertEquals(200, saved.getHeight());
		// 156 is the rounded width of the frame at x 122.2..277.8. Pixel 10 lies in the red half,
		// and pixel 145, at picture x 267, lies in the blue half.
		assertEquals(156, saved.getWidth());
		assertTrue(near(saved.getPixel(10, 100), Color.RED));
		assertTrue(near(saved.getPixel(145, 100), Color.BLUE));

		shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertNotNull(((ImageView) main.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void draggingMovesOrResizesTheFrameInsideThePicture() throws Exception {
		MainActivity main = start();
		Intent cropIntent = pick(main, Uri.fromFile(makeJpeg())).intent;
		CropImage crop = startCrop(cropIntent);
		// Pressing the frame's centre and dragging 1000 picture pixels left is clamped, so the
		// frame stops at x 0..155.6, all red.
		drag((CropView) crop.findViewById(R.id.cropView), 200, 100, -800, 100);
		Bitmap moved = saveCrop(crop, cropIntent);
		assertEquals(156, moved.getWidth());
		assertTrue(near(moved.getPixel(145, 100), Color.RED));		// stopped at the left edge

		// the top-left corner dragged in: the bottom-right one stays, 35:45 is kept
		crop = startCrop(cropIntent);
		// A fresh crop screen starts from the centred frame again, and the press at (122, 0) grabs
		// its top-left corner, making (277.8, 200) the anchor. The width becomes max(277.8−222,
		// (200−100)·7/9) = 77.8 with height 100. The frame is then 200..277.8 by 100..200, rounded
		// to 78x100 and all blue.
		drag((CropView) crop.findViewById(R.id.cropView), 122, 0, 222, 100);
		Bitmap resized = saveCrop(crop, cropIntent);
		assertEquals(100, resized.getHeight());
		assertEquals(78, resized.getWidth());
		assertTrue(near(resized.getPixel(5, 5), Color.BLUE));
	}

	/** Finds one face in the blue half: eyes 20 pixels apart, midpoint at (300, 100). */
	@Implements(FaceDetector.class)
	public static class FaceShadow {
		@RealObject FaceDetector detector;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) throws Exception {
			// Face has no public constructor, so one is built by reflection and its private fields
			// are set for eyesDistance and getMidPoint to answer.
			Constructor<FaceDetector.Face> constructor = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
			constructor.setAccessible(true);
			faces[0] = constructor.newInstance(detector);
			ReflectionHelpers.setField(faces[0], "mEyesDist", 20f);
			ReflectionHelpers.setField(faces[0], "mMidPointX", 300f);
			ReflectionHelpers.setField(faces[0], "mMidPointY", 100f);
			return 1;
		}
	}

	@Test
	@Config(shadows = FaceShadow.class)
	public void frameIsSizedAndCentredOnAFoundFace() throws Exception {
		Intent cropIntent = pick(start(), Uri.fromFile(makeJpeg())).intent;
		Bitmap saved = saveCrop(startCrop(cropIntent), cropIntent);
		// The height scales by the same 70/155.6 to 90, so the frame spans y 55..145 around the
		// midpoint's y of 100.
		assertEquals(70, saved.getWidth());		// 3.5 eye distances, x 265..335
		assertEquals(90, saved.getHeight());
		assertTrue(near(saved.getPixel(5, 5), Color.BLUE));
	}

	@Test
	public void discardOrAnUnreadablePictureCancels() throws Exception {
		MainActivity main = start();
		CropImage crop = startCrop(pick(main, Uri.fromFile(makeJpeg())).intent);
		crop.findViewById(R.id.btnDiscard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());

		File text = new File(main.getFilesDir(), "notes.txt");
		FileWriter writer = new FileWriter(text);
		writer.write("no picture");
		writer.close();
		// A text file decodes to no bitmap, so the crop screen shows err_open_file and cancels at
		// once.
		crop = startCrop(pick(main, Uri.fromFile(text)).intent);
		assertEquals(main.getString(R.string.err_open_file), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
	}
}
