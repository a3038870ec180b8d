/*
 * Closes the video call screen in response to call-state broadcasts. An intent with a duration
 * extra is ignored. A status intent closes the screen only on "Call End". A "call_finish" intent
 * also releases the video controller.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallEndReceiver extends BroadcastReceiver {
	
	final VideoCallFrameActivity activity;
	
	CallEndReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String duration = intent.getStringExtra("display_duration");
		if (duration != null) {
			return;
		} else {
			String status = intent.getStringExtra("display_status");
			if (status != null) {
				if ("Call End".equals(status)) {
					activity.postFinish();
				}
				return;
			}
			// Reached only when the intent carries neither a duration nor a status extra.
			status = intent.getStringExtra("call_finish");
			if (status != null) {
				activity.postFinish();
				if (activity.videoController != null)
					activity.videoController.release();
			}

		}

	}
	
}
