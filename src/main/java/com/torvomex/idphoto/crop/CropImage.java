/*
 * Decodes the picture named by the intent's data and hands it, with a starting frame, to a
 * CropView. From then on the view owns and changes that frame. On save, the frame is rounded, cut
 * out of the decoded bitmap and compressed at quality 100 to the output Uri. getStartFrame fits
 * the frame to the aspect and, when asked, narrows it around a face from findFace. A picture that
 * can't be decoded, the discard button or the save button each end the activity with a result
 * code.
 */
package com.torvomex.idphoto.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torvomex.idphoto.CropFormat;
import com.torvomex.idphoto.MainActivity;
import com.torvomex.idphoto.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture in getData() to the aspect of the "cropMode" extra and writes the framed part
 * to the MediaStore.EXTRA_OUTPUT Uri in the "outputFormat" format.
 */
public class CropImage extends Activity {
	private String TAG = MainActivity.LOG_TAG;
	// An ID photo is about three and a half eye distances wide.
	private static final float FACE_WIDTH_PER_EYES_DISTANCE = 3.5f;

	private CropView mCropView;
	private Bitmap mBitmap;
	private Uri mSaveUri;
	private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		mSaveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String outputFormat = intent.getStringExtra("outputFormat");
		if (outputFormat != null) {
			// valueOf takes an enum constant name such as JPEG or PNG and throws for anything
			// else; without the extra, JPEG stays.
			mOutputFormat = Bitmap.CompressFormat.valueOf(outputFormat);
		}

		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			mBitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Both a failed open and a stream that isn't an image leave mBitmap null, so the activity
		// cancels here before the view is set up.
		if (mBitmap == null) {
			Toast.makeText(this, R.string.err_open_file, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mCropView = findViewById(R.id.cropView);
		mCropView.setImage(mBitmap, getStartFrame(intent.getStringExtra("cropMode"),
				intent.getBooleanExtra("onFaceDetection", false)));
		findViewById(R.id.btnDiscard).setOnClickListener(onClickListenerDiscard);
		findViewById(R.id.btnCropSave).setOnClickListener(onClickListenerSave);
	}

	/**
	 * The largest frame of the format's aspect, centred in the picture; around a found face, it is
	 * sized to the face and centred on it, kept inside the picture.
	 */
	private RectF getStartFrame(String cropMode, boolean onFaceDetection) {
		Point aspect = CropFormat.GetAspect(cropMode);
		int bmpWidth = mBitmap.getWidth();
		int bmpHeight = mBitmap.getHeight();
		float width = bmpWidth;
		// Example: a 400x200 picture at 7:9 first gives height 400*9/7 ≈ 514, which is too tall.
		// Height becomes 200 and width 200*7/9 ≈ 155.6.
		float height = width * aspect.y / aspect.x;
		if (height > bmpHeight) {
			height = bmpHeight;
			width = height * aspect.x / aspect.y;
		}

		PointF centre = new PointF(bmpWidth / 2f, bmpHeight / 2f);
		FaceDetector.Face face = onFaceDetection ? findFace() : null;
		if (face != null) {
			face.getMidPoint(centre);
			// The scale is capped at 1, so a face never makes the frame larger than the fitted
			// one. Eyes 20 apart give 70, so a 155.6x200 frame scales by 70/155.6 to 70x90.
			float scale = Math.min(1, face.eyesDistance() * FACE_WIDTH_PER_EYES_DISTANCE / width);
			width *= scale;
			height *= scale;
		}
		// Each edge is clamped between 0 and the picture size minus the frame size. A 155.6 wide
		// frame centred in 400 starts at 122.2; a 70 wide frame centred on x 300 starts at 265.
		float left = Math.max(0, Math.min(centre.x - width / 2, bmpWidth - width));
		float top = Math.max(0, Math.min(centre.y - height / 2, bmpHeight - height));
		return new RectF(left, top, left + width, top + height);
	}

	private FaceDetector.Face findFace() {
		// FaceDetector takes only RGB_565 bitmaps of even width.
		Bitmap bmp565 = Bitmap.createBitmap(mBitmap.getWidth() & ~1, mBitmap.getHeight(), Bitmap.Config.RGB_565);
		new Canvas(bmp565).drawBitmap(mBitmap, 0, 0, null);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		// At most one face is asked for. faces[0] stays null when none is found, hence the count
		// check.
		int count = new FaceDetector(bmp565.getWidth(), bmp565.getHeight(), 1).findFaces(bmp565, faces);
		bmp565.recycle();
		Log.d(TAG, "faces found: " + count);
		return count > 0 ? faces[0] : null;
	}

	private View.OnClickListener onClickListenerDiscard = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener onClickListenerSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Rect rect = new Rect();
			// The frame is in picture pixels; rounding each edge gives the integer box cut out,
			// e.g. 122.2..277.8 becomes 122..278, width 156.
			mCropView.getFrame().round(rect);
			Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
			try {
				OutputStream out = getContentResolver().openOutputStream(mSaveUri);
				cropped.compress(mOutputFormat, 100, out);
				out.close();
				// RESULT_OK is set only after the stream is closed; an exception from opening,
				// compressing or closing cancels with a toast instead.
				setResult(RESULT_OK);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(CropImage.this, R.string.err_save_fail, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
			}
			// finish runs in both cases, so a failed save also leaves the crop screen.
			finish();
		}
	};
}
