/*
 * Finishes hiding the call controls: when the attached animation ends, the buttons and duration
 * views become INVISIBLE, keeping their layout space while no longer being drawn or receiving
 * taps.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

final class HideViewsAnimationListener implements Animation.AnimationListener {
	
	final VideoCallFrameActivity activity;
	
	HideViewsAnimationListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.buttonsView.setVisibility(View.INVISIBLE);
		activity.durationView.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
	
}
