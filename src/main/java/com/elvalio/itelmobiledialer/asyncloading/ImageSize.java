package com.elvalio.itelmobiledialer.asyncloading;

/**
 * The width and height of an image, in pixels.
 */
public class ImageSize {
	/**
	 * Both are -1 when the bounds could not be decoded.
	 */
	public int width;
	public int height;
}
