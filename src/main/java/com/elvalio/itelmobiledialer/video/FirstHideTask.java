package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

/**
 * The first hiding of the call controls: when it runs, the slide-out animations start on the
 * activity's handler.
 */
final class FirstHideTask extends TimerTask {

	final VideoCallFrameActivity activity;

	FirstHideTask(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// run() is on the Timer's thread, so the animations are posted to the handler.
		activity.handler.post(new FrameAnimationRunnable(this));
	}
}
