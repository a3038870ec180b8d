package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The attribute arrays of res/values/attrs.xml, read by the custom views.
 */
public final class StyleableIds {

	public static final class Styleable {
		/** Index 0 is the left text (the digit), 1 the right text (the letters). */
		public static final int[] TwoTextButton = R.styleable.TwoTextButton;
		/** Index 0 is the parallax factor. */
		public static final int[] ParallaxScrollView = R.styleable.ParallaxScrollView;
	}
}
