/*
 * Ends the call when an intent carries a "video_crashed" extra, after showing a toast and logging
 * the message it carries; other intents are ignored.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

final class VideoCrashReceiver extends BroadcastReceiver {
	
	final VideoCallFrameActivity activity;
	
	VideoCrashReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String exceptionMessage = intent.getStringExtra("video_crashed");
		if(exceptionMessage != null) {
			String message = "Video Not Available ";
			// An empty message gives "Video Not Available "; the message "codec" gives "Video Not
			// Available : codec".
			if(exceptionMessage.length() > 0) {
				message += ": ";
			}
			message += exceptionMessage;
			Toast.makeText(activity.getApplicationContext(),
					message, Toast.LENGTH_LONG).show();
			
			Log.e("VideoCallFrameActivity", "Killing Video Activity : " + exceptionMessage);
			activity.endCall();
		}
	}
	
}
