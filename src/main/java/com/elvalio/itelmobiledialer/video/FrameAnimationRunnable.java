package com.elvalio.itelmobiledialer.video;

/**
 * Starts the slide animations that hide the buttons and duration views.
 */
final class FrameAnimationRunnable implements Runnable {
	
	final ActivityHolder holder;
	
	FrameAnimationRunnable(ActivityHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
			holder.activity.buttonsView.startAnimation(holder.activity.buttonsSlideDownAnim);
			holder.activity.durationView.startAnimation(holder.activity.durationSlideUpAnim);
	}
	
}
