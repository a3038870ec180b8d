/*
 * Handles the answer and hang-up while an outgoing video call rings. A "video_accept" extra stops
 * the ringtone and opens the call frame with the number and accepted codec type. A "call_finish"
 * or "stop_dialogue" extra just closes this screen.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class OutgoingCallReceiver extends BroadcastReceiver {
	
	final OutgoingVideoCallerAcitivity activity;
	
	OutgoingCallReceiver(OutgoingVideoCallerAcitivity acitivity) {
		this.activity = acitivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Intents without extras are ignored.
		if (bundle != null) {
			if (bundle.containsKey("video_accept")) {
				String codecType = bundle.getString("video_accept");
				activity.stopRingtone(activity);
				Intent videoCallIntent = new Intent(activity.getApplicationContext(), VideoCallFrameActivity.class);
				videoCallIntent.putExtra("number", activity.phoneNumber);
				videoCallIntent.putExtra("codec_type", codecType);
				activity.startActivity(videoCallIntent);
				activity.finish();
			}
			if (bundle.containsKey("call_finish") || bundle.containsKey("stop_dialogue")) {
				activity.finish();
			}
		}
	}
	
}
