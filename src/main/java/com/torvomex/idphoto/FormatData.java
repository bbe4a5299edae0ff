/*
 * Parses a mode label of the form "WxH text" into whole millimetre width and height, and keeps the
 * text after the first space.
 */
package com.torvomex.idphoto;

class FormatData {
	public String mode;		// ex "72x102 taiwanID"
	public int width;		// in millimeter
	public int height;		// in millimeter
	public String unit;

	/**
	 * Throws if the label has no 'x' before a space, or if either number is not an integer.
	 */
	public FormatData(String strMode) {
		mode = strMode;
		
		int indexX = strMode.indexOf('x');
		int indexSpace = strMode.indexOf(' ');

		width = Integer.parseInt(strMode.substring(0, indexX));
		height = Integer.parseInt(strMode.substring(indexX + 1, indexSpace));
		unit = strMode.substring(indexSpace + 1);
	}

}
