/*
 * When the finger lifts, animates the parallax image back to originalHeight over 200 ms.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.MotionEvent;

final class TouchReleaseListener implements TouchListener {

	final ParallaxScrollView owner;
	
	TouchReleaseListener(ParallaxScrollView view) {
		this.owner = view;
	}
	
	@Override
	public final void onTouch(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			
			// This is the same as height >= originalHeight. With an original of 300, a 300-high
			// image still animates, because 299 < 300.
			if (owner.originalHeight-1 < owner.image.getHeight()) {
				HeightAnimation anim = new HeightAnimation(owner.image, owner.originalHeight);
				anim.setDuration(200);
				
				owner.image.startAnimation(anim);
			}
		}
	}
}
