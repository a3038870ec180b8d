/*
 * When the attached animation ends, restarts the activity's hide timer with its current task, so
 * the auto-hide countdown starts only after the animation has finished.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

final class RestartAnimationListener implements Animation.AnimationListener {
	
	final VideoCallFrameActivity activity;
	
	RestartAnimationListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.restartHideTimer(activity.hideTimer, activity.hideTimerTask);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
	
}
