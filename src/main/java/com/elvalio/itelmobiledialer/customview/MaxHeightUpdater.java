/*
 * Runnable that ParallaxScrollView posts at construction so the image's height limits are computed
 * later from the message queue. It does nothing while parallax is globally disabled.
 */
package com.elvalio.itelmobiledialer.customview;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

final class MaxHeightUpdater implements Runnable {
	
	final ParallaxScrollView owner;

	MaxHeightUpdater(ParallaxScrollView view) {
		this.owner = view;
	}
	
	@Override
	public final void run() {
		if (!ShowDetailsFragment.parallaxDisabled)
			owner.computeMaxHeight(owner.parallaxFactor);
	}

}
