/*
 * Turns a crop mode label such as "35x45 ..." into a pixel size and a crop-frame aspect ratio.
 * GetOutputSize converts the millimetre width and height parsed by FormatData to pixels at DPI.
 * GetAspect uses a fixed ratio for two recognised modes and otherwise the millimetre pair itself.
 * Both methods parse the same label on their own, so it must hold an 'x' and then a space after
 * the height.
 */
package com.torvomex.idphoto;

import android.graphics.Point;
import android.util.Log;

public class CropFormat {
	private static String TAG = MainActivity.LOG_TAG;
	
	/**
	 * ImageSaveAs also sizes its paper from this value, so the photo and the sheet stay in
	 * proportion if it changes.
	 */
	public static int DPI = 300;
	public enum CropMode {mm_35_45_TWID, mm_35_45, mm_35_50, mm_25_35, mm_50_50, mm_40_50, unknown}
	
	public static Point mm_35_45 = new Point(35, 45);
	public static Point mm_25_35 = new Point(25, 35);
	public static Point ASPC_TWID = new Point(7, 9);		// aspect of crop for Taiwan ID card
	public static Point ASPC_STD = new Point(3, 4);		// standard aspect ratio
	public static Point ASPC_1 = new Point(1, 1);			// 1:1 

	/**
	 * Parses the label like FormatData and matches the millimetre pair against known sizes. A
	 * 35x45 label counts as the Taiwan ID variant when the text after the space contains "taiwan"
	 * in any case, or contains the other marker. Any unmatched size gives unknown.
	 */
	private static CropMode getCropMode(String strMode) {
		int indexX = strMode.indexOf('x');
		int indexSpace = strMode.indexOf(' ');
		
		int width = Integer.parseInt(strMode.substring(0, indexX));
		int height = Integer.parseInt(strMode.substring(indexX + 1, indexSpace));
		String unit = strMode.substring(indexSpace + 1);
		CropMode mode = CropMode.unknown;
		
		if (width == 35 && height == 45) {
			
			if (unit.toLowerCase().contains("taiwan") || unit.toLowerCase().contains("\ufffdx\ufffdW")) {
				mode = CropMode.mm_35_45_TWID;
			} else {
				mode = CropMode.mm_35_45;
			}
			
		} else if (width == 35 && height == 50) {
			mode = CropMode.mm_35_50;
		} else if (width == 25 && height == 35) {
			mode = CropMode.mm_25_35;
		} else if (width == 50 && height == 50) {
			mode = CropMode.mm_50_50;
		} else if (width == 40 && height == 50) {
			mode = CropMode.mm_40_50;
		}
		
		return mode;
	}
	
	public static Point GetOutputSize(String strMode) {
		FormatData data = new FormatData(strMode);
		// 25.4 mm per inch, so "35x45" gives 413 x 531 pixels at 300 DPI.
		float inWidth = data.width / 25.4f;	// mm --> inch
		float inHeight = data.height / 25.4f;	// mm --> inch
		Point outSize = new Point(Math.round(DPI * inWidth), Math.round(DPI * inHeight));
		
		Log.i(TAG, String.format("format(w,h)=(%d, %d), outSize(w,h)=(%d, %d), DPI=%d",
				data.width, data.height, outSize.x, outSize.y, DPI));
		return outSize;
	}

	// aspect ratio of crop frame
	public static Point GetAspect(String strMode) {
		FormatData data = new FormatData(strMode);
		Point aspect = ASPC_1;

		CropMode cm = getCropMode(strMode);

		switch (cm) {
		case mm_35_45_TWID:
			aspect = ASPC_TWID;
			break;
			
		case mm_50_50:
			aspect = ASPC_1;
			break;
			
		default:
			// Integer division gives zero only when height is less than width, so landscape sizes
			// fall back to 1:1. For 35x50, 50/35 = 1, so the aspect is (35, 50).
			if (data.height / data.width == 0) {
				aspect = ASPC_1;
			} else {
				aspect = new Point(data.width, data.height);
			}
			break;
		}
		
		return aspect;

	}

}
