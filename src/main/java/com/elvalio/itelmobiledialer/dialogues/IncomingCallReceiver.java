package com.elvalio.itelmobiledialer.dialogues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the incoming call prompt when the call ends or the ringing is cancelled.
 */
final class IncomingCallReceiver extends BroadcastReceiver {

	final IncomingCallDialogue activity;

	IncomingCallReceiver(IncomingCallDialogue activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Either key alone is enough and its value is never read. An intent with no extras is
		// ignored.
		if (bundle != null && (bundle.containsKey("call_finish") || bundle.containsKey("stop_dialogue"))) {
			activity.finish();
		}
	}
}
