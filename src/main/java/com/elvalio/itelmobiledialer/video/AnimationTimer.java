package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

/**
 * Hides the call controls once no tap came for timeout ms (IdleAnimationRunnable, on the
 * activity's handler).
 */
final class AnimationTimer extends TimerTask {

	final VideoCallFrameActivity activity;
	final long timeout = 5000;

	AnimationTimer(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// run() is on the Timer's thread; the hiding is posted to the activity's handler.
		activity.handler.post(new IdleAnimationRunnable(this));
	}
}
