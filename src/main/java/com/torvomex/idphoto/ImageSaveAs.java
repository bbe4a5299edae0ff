/*
 * Builds the saved output from the cropped photo inside the constructor. It names the file after
 * the current time in the app folder. For a single photo it hands the source to Utility.Copy;
 * otherwise it tiles scaled copies on a white 4x6 or 5x7 inch sheet at CropFormat.DPI and writes
 * that sheet as JPEG. MainActivity builds it on a worker thread and then reads outFilename, where
 * an empty value marks failure.
 */
package com.torvomex.idphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class ImageSaveAs {
	private String TAG = MainActivity.LOG_TAG;
	private MainActivity.Saveas mSaveas;
	private Context mContext;
	/**
	 * Absolute path of the written file, reset to empty if any exception is caught during
	 * construction.
	 */
	public String outFilename = "";
	private String mSourceFile;
	
	public ImageSaveAs(String sourceFile, MainActivity.Saveas saveas, Context context, Point singleSize) {
		mSourceFile = sourceFile;
		mSaveas = saveas;
		mContext = context;
		
		// Starts at half-opaque black; the cut-line block lowers the alpha to 64 before drawing.
		Paint paintCutLine = new Paint();
		paintCutLine.setARGB(128, 0, 0, 0);
		paintCutLine.setStrokeWidth(1);
		paintCutLine.setStyle(Paint.Style.STROKE);
		paintCutLine.setAntiAlias(true);
		
		// generate output filename
		try {
			// The name only goes down to seconds, so a second save in the same second gets the
			// same name, and the older file is deleted just below.
			SimpleDateFormat df = new SimpleDateFormat("yy-MMdd-HHmm-ss");
			String formattedDate = df.format(System.currentTimeMillis());
			File outImage = new File(Utility.GetSdcardAppFolder(), String.format("%s.jpg", formattedDate));
			outFilename = outImage.getAbsolutePath();
			if (outImage.exists()) {
				outImage.delete();
			}
			
			Log.d(TAG, "output filename: " + outFilename);
			
			if (saveas == MainActivity.Saveas.SinglePhoto) {		// save as single picture
				// The single-photo path does no scaling and no tiling.
				Utility.Copy(mSourceFile, outFilename);
				
			} else {		// save as multiple single pictures
				
				// read source image
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 has no alpha channel and uses half the memory of ARGB_8888; the sheet
				// uses the same config.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bmpSrc = BitmapFactory.decodeFile(mSourceFile, options);
				// Scaled to the pixel size from CropFormat.GetOutputSize with filtering off,
				// regardless of the source's own aspect.
				bmpSrc = Bitmap.createScaledBitmap(bmpSrc, singleSize.x, singleSize.y, false);
	
				
				// paper size
				Point outSize = getOutputSize(mSaveas);
				
				
				// build the final image
				Bitmap bmpFinal = Bitmap.createBitmap(outSize.x, outSize.y, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmpFinal);
				canvas.drawColor(Color.WHITE);
	
				
				// duplicate the source image
				int finalWidth = bmpFinal.getWidth();
	            int finalHeight = bmpFinal.getHeight();
	            int srcWidth = bmpSrc.getWidth();
	            int srcHeight = bmpSrc.getHeight();
	            Log.d(TAG, String.format("source image: %d x %d", srcHeight, srcWidth));
				Log.d(TAG, String.format(" final image: %d x %d", finalHeight, finalWidth));
	
	            
				// calculate pasting pattern: how many copies fit on the paper
				int countHori = finalWidth / srcWidth;
				int countVert = finalHeight / srcHeight;
				Log.i(TAG, String.format("output image count: %d x %d", countVert, countHori));
				
	            
				// calculate adequate margin
				int xEmptySpace = finalWidth - countHori * srcWidth;
				int yEmptySpace = finalHeight - countVert * srcHeight;
				// Each copy has a gap on both sides, so n copies need 2n gaps.
				int xGapCount = countHori * 2;
				int yGapCount = countVert * 2;
				
				int xSpace = xEmptySpace / xGapCount;
				int ySpace = yEmptySpace / yGapCount;
				// The same spacing is used both ways. In the example (35x45 mm, 413 x 531, on 4x6
				// inch) xSpace is 18 and ySpace is 34, so space is 18.
				int space = Math.min(xSpace, ySpace);
				
				// Centres the leftover area: startX 2 and startY 33 in the example.
				int startX = (xEmptySpace - space * xGapCount) / 2;
				int startY = (yEmptySpace - space * yGapCount) / 2;
				
				Log.d(TAG, "drawing image...");
				for (int y=0; y<countVert; y++) {			// row
					// Each copy is offset by its own leading gap plus two gaps and one image size
					// per earlier copy. In the example, rows start at 51 and 618, and columns
					// start at 20, 469, 918 and 1367.
					int curY = startY + (y*2+1) * space + y * srcHeight;
					for (int x=0; x<countHori; x++) {		// column
						int curX = startX + (x*2+1) * space + x * srcWidth;
						canvas.drawBitmap(bmpSrc, curX, curY, null);
					}
				}

				// drawing auxiliary cut lines.
				Log.d(TAG, "drawing cut line...");
				if (MainActivity.DRAW_REF_CUT_LINE) {
					paintCutLine.setARGB(64, 0, 0, 0);
					for (int x=0; x<=countHori; x++) {
						// Draws count + 1 lines per axis, each midway between neighbours: x at 2,
						// 451, 900, and so on in the example, where copy 0 ends at 433 and copy 1
						// starts at 469.
						float posX = startX + (space*2) * x + x * srcWidth;
						canvas.drawLine(posX, 0, posX, finalHeight-1, paintCutLine);
					}
					for (int y=0; y<=countVert; y++) {
						float posY = startY + (space*2) * y + y * srcHeight;
						canvas.drawLine(0, posY, finalWidth-1, posY, paintCutLine);
					}					
				}
				
				// output this final image file
				Log.d(TAG, "save final image: " + outFilename);
				
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Quality 100; the JPEG is built in memory and then written in one call.
				bmpFinal.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		
				File f = new File(outFilename);
				f.createNewFile();
		
				FileOutputStream fo = new FileOutputStream(f);
				try {
					fo.write(bytes.toByteArray());
					fo.flush();
				} finally {
					fo.close();
				}
				
				// The bitmaps are recycled only when every step above has succeeded.
				bmpSrc.recycle();
				bmpFinal.recycle();
			}			

			
		} catch (Exception ex) {
			ex.printStackTrace();
			outFilename = "";
		}
		
	}
	
	
	/**
	 * Returns landscape sheet sizes in pixels: 5x7 gives 2100 x 1500 at 300 DPI, and any other
	 * choice gives 1800 x 1200.
	 */
	private Point getOutputSize(MainActivity.Saveas sa) {
		int x=0, y=0;
		
		switch (sa) {
		case Inch_5_7:
			y = 5 * CropFormat.DPI ;
			x = 7 * CropFormat.DPI;
			break;
		case Inch_4_6:
		default:
			y = 4 * CropFormat.DPI ;
			x = 6 * CropFormat.DPI;
			break;
		}
		
		return new Point(x, y);
	}
	

}
