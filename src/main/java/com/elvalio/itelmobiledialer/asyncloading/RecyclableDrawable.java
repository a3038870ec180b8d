package com.elvalio.itelmobiledialer.asyncloading;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views showing it and recycles its bitmap once it has been
 * shown and is shown nowhere any more.
 */
public class RecyclableDrawable extends BitmapDrawable {
	private int displayCount = 0;
	private boolean hasBeenDisplayed = false;

	public RecyclableDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Called with true when a view starts showing the drawable and with false when it stops.
	 */
	public void setRecycling(boolean isDisplayed) {
		// Counting and recycling share one lock, so two views letting go at once recycle only
		// once.
		synchronized (this) {
			if (isDisplayed) {
				displayCount++;
				hasBeenDisplayed = true;
			} else {
				displayCount--;
			}
			// A drawable never shown keeps its bitmap; the isRecycled check stops a second recycle
			// when the count drops below zero.
			if (displayCount <= 0 && hasBeenDisplayed && getBitmap() != null && !getBitmap().isRecycled()) {
				getBitmap().recycle();
			}
		}
	}
}
