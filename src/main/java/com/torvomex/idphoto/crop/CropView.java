package com.torvomex.idphoto.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the whole picture fitted to the view, the crop frame over it and the part outside the
 * frame dimmed. Dragging inside the frame moves it, dragging a corner resizes it with its aspect
 * kept; the frame never leaves the picture.
 */
public class CropView extends View {
	private static final float CORNER_TOUCH_DP = 24;
	private static final float MIN_SIZE = 16;		// picture pixels

	private Bitmap mBitmap;
	private RectF mFrame;			// in picture pixels
	private RectF mFrameOnView = new RectF();
	private float mAspect;			// width / height of the frame
	private Matrix mMatrix = new Matrix();		// picture --> view
	private Matrix mInverse = new Matrix();		// view --> picture
	private Paint mPaintFrame = new Paint();
	private PointF mAnchor;			// corner that stays while the opposite one is dragged
	private boolean mMoving;
	private float mLastX, mLastY;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintFrame.setColor(Color.WHITE);
		mPaintFrame.setStyle(Paint.Style.STROKE);
		mPaintFrame.setStrokeWidth(2);
	}

	public void setImage(Bitmap bitmap, RectF frame) {
		mBitmap = bitmap;
		mFrame = frame;
		mAspect = frame.width() / frame.height();
		updateMatrix();
		invalidate();
	}

	public RectF getFrame() {
		return mFrame;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mBitmap != null) {
			updateMatrix();
		}
	}

	private void updateMatrix() {
		mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mMatrix.invert(mInverse);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		canvas.drawBitmap(mBitmap, mMatrix, null);

		mMatrix.mapRect(mFrameOnView, mFrame);
		canvas.save();
		canvas.clipRect(mFrameOnView, Region.Op.DIFFERENCE);
		canvas.drawColor(0x99000000);
		canvas.restore();
		canvas.drawRect(mFrameOnView, mPaintFrame);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float[] pt = {event.getX(), event.getY()};
		mInverse.mapPoints(pt);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float reach = mInverse.mapRadius(CORNER_TOUCH_DP * getResources().getDisplayMetrics().density);
			mAnchor = null;
			for (float x : new float[] {mFrame.left, mFrame.right}) {
				for (float y : new float[] {mFrame.top, mFrame.bottom}) {
					if (Math.abs(pt[0] - x) < reach && Math.abs(pt[1] - y) < reach) {
						mAnchor = new PointF(mFrame.left + mFrame.right - x, mFrame.top + mFrame.bottom - y);
					}
				}
			}
			mMoving = mAnchor == null && mFrame.contains(pt[0], pt[1]);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mAnchor != null) {
				resize(pt[0], pt[1]);
			} else if (mMoving) {
				float dx = Math.max(-mFrame.left, Math.min(pt[0] - mLastX, mBitmap.getWidth() - mFrame.right));
				float dy = Math.max(-mFrame.top, Math.min(pt[1] - mLastY, mBitmap.getHeight() - mFrame.bottom));
				mFrame.offset(dx, dy);
			}
			invalidate();
			break;
		}
		mLastX = pt[0];
		mLastY = pt[1];
		return true;
	}

	// The dragged corner stays on its side of the anchor, and the frame inside the picture.
	private void resize(float x, float y) {
		float signX = mFrame.centerX() > mAnchor.x ? 1 : -1;
		float signY = mFrame.centerY() > mAnchor.y ? 1 : -1;
		float maxWidth = signX > 0 ? mBitmap.getWidth() - mAnchor.x : mAnchor.x;
		float maxHeight = signY > 0 ? mBitmap.getHeight() - mAnchor.y : mAnchor.y;

		float width = Math.max(signX * (x - mAnchor.x), signY * (y - mAnchor.y) * mAspect);
		width = Math.min(Math.max(width, MIN_SIZE), Math.min(maxWidth, maxHeight * mAspect));
		float height = width / mAspect;
		mFrame.set(mAnchor.x, mAnchor.y, mAnchor.x + signX * width, mAnchor.y + signY * height);
		mFrame.sort();
	}
}
