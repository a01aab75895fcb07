/*
 * Declares the QR rendering call the widget provider implements, throwing WriterException on
 * failure.
 */
package kr.ac.lanririo.m.widget;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;

public interface QRCodeMaker {

	public Bitmap generateQRCode(String datacode, int desiredWidth, int desiredHeight, int color) throws WriterException;
}
