package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the incoming video call screen when the call ends or the ringing is cancelled.
 */
final class IncomingCallReceiver extends BroadcastReceiver {

	final IncomingVideoCallAcitivity activity;

	IncomingCallReceiver(IncomingVideoCallAcitivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only the presence of either key matters, not its value; a broadcast without extras is
		// ignored.
		if (bundle != null && (bundle.containsKey("call_finish") || bundle.containsKey("stop_dialogue"))) {
			activity.finish();
		}
	}
}
