package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;

/**
 * The contact details page; its settings decide how the header image of a ParallaxScrollView
 * behaves.
 */
public class ShowDetailsFragment extends Fragment {
	/** When set, the image's stretch limit is never computed. */
	public static boolean parallaxDisabled = false;
	/** When set, the image keeps a fixed height and does not stretch. */
	public static boolean fixedHeightImage = false;
}
