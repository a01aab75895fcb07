package kr.ac.lanririo.m.util;

import android.content.res.Resources;

public class Lcd {

	/**
	 * The message popup's width: nine tenths of the screen's width.
	 */
	public static int getMeasuredWidth(Resources resources) {
		// Multiplying before dividing keeps the precision: a width of 1080 gives 972, and so does
		// 1081.
		return resources.getDisplayMetrics().widthPixels * 9 / 10;
	}
}
