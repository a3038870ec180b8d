package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * Builds a new software player on the video surface after the decoder was asked to open again.
 */
final class RestartPlayerRunnable implements Runnable {

	final CallRestartReceiver receiver;

	RestartPlayerRunnable(CallRestartReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		VideoCallFrameActivity activity = receiver.activity;
		// A new RenderingSurface wraps the video view's Surface as it is when this runs.
		activity.startPlaying(new RenderingSurface(activity.videoPlayerView.getHolder().getSurface(), activity), false);
	}
}
