/*
 * Starts the slide-down and slide-up hide animations for the buttons and duration views with no
 * idle check, reaching them through the owning task's activity.
 */
package com.elvalio.itelmobiledialer.video;

final class FrameAnimationRunnable implements Runnable {
	
	final FirstHideTask task;
	
	FrameAnimationRunnable(FirstHideTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
			task.activity.buttonsView.startAnimation(task.activity.buttonsSlideDownAnim);
			task.activity.durationView.startAnimation(task.activity.durationSlideUpAnim);
	}
	
}
