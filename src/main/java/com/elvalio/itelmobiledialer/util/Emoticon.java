package com.elvalio.itelmobiledialer.util;

/**
 * An emoticon: the text typed for it and the image shown in its place.
 */
public class Emoticon {
	public final String text;
	/**
	 * A drawable resource id, as the R.drawable values are.
	 */
	public final int drawable;

	public Emoticon(String text, int drawable) {
		this.text = text;
		this.drawable = drawable;
	}
}
