/*
 * On any broadcast, tears down current playback (releases the controller, then stops and resets
 * the player) when both exist. It then schedules the player restart one second later on the
 * activity's handler; exceptions are only logged.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallRestartReceiver extends BroadcastReceiver {
	
	final VideoCallFrameActivity activity;
	
	CallRestartReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			if (activity.videoController != null && activity.videoPlayer != null) {
				activity.videoController.release();
				activity.videoPlayer.stop();
				activity.videoPlayer.reset();
			}
			activity.handler.postDelayed(new RestartPlayerRunnable(this), 1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
