/*
 * Hides the buttons and duration views only if no tap has come within timer.timeout ms; for
 * example, with a 5000 ms timeout, a tap 3000 ms ago skips the hide.
 */
package com.elvalio.itelmobiledialer.video;

final class IdleAnimationRunnable implements Runnable {
	
	final AnimationTimer timer;
	
	IdleAnimationRunnable(AnimationTimer timer) {
		this.timer = timer;
	}

	@Override
	public final void run() {

		if (System.currentTimeMillis() - timer.activity.lastTapTime >= timer.timeout) {
			timer.activity.buttonsView.startAnimation(timer.activity.buttonsSlideDownAnim);
			timer.activity.durationView.startAnimation(timer.activity.durationSlideUpAnim);

		}

	}
	
}
