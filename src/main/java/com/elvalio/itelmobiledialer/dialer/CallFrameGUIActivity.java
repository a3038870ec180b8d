/*
 * Shows the voice call screen for the number in the "number" extra, naming the contact when
 * ContactNameLookup finds one. It closes when a "call_finish" extra arrives on the local dialer
 * broadcast action. The End button instead broadcasts "rejectcall" with the number on the dialer
 * GUI action and closes the screen itself.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The voice call screen: the other side's name or number and the End button.
 */
public class CallFrameGUIActivity extends Activity {
	private String phoneNumber;

	/**
	 * Closes the screen when the call is finished by the other side.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("call_finish")) {
				// Only whether the extra is present counts; its value is ignored.
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_frame);

		phoneNumber = getIntent().getStringExtra("number");
		String name = ContactNameLookup.getContactName(this, phoneNumber);
		((TextView) findViewById(R.id.caller_name)).setText(name == null ? phoneNumber : name);

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so a closed screen no longer reacts to
		// call_finish.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	// called when the End button is clicked
	public void onEndCall(View view) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("rejectcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
