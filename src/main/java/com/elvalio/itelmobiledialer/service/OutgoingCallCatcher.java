package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;

/**
 * Catches a call placed with the phone's own dialer and asks, through OutgoingCallDialogue,
 * whether to make it with this app instead. A call the dialogue hands back goes through once.
 */
public class OutgoingCallCatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A call the dialogue places itself arrives here too. The cleared flag lets that one call
		// through and is set again for the next call.
		if (!DialerService.catchOutgoingCalls) {
			DialerService.catchOutgoingCalls = true;
			return;
		}
		// The result data holds the number as earlier receivers may have changed it; the extra is
		// only a fallback.
		String number = getResultData();
		if (number == null) {
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		// Cancels the system's call; the dialogue places it again if asked to.
		setResultData(null);
		Intent dialogue = new Intent(context, OutgoingCallDialogue.class);
		dialogue.putExtra("phonenumber", number);
		dialogue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogue);
	}
}
