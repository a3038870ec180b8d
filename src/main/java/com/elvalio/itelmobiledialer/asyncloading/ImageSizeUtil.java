/*
 * Converts dp to pixels with the display's density, and reads an image file's width and height
 * without loading its pixels.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public class ImageSizeUtil {
	public static int dpToPx(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Reads only the image's bounds from the file, not its pixels.
	 */
	public static ImageSize getImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		ImageSize size = new ImageSize();
		// When decoding fails, BitmapFactory leaves outWidth at -1, so callers see a width of -1.
		size.width = options.outWidth;
		size.height = options.outHeight;
		return size;
	}
}
