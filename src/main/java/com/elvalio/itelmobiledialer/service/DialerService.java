package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The dialer's background service: while it runs, the account is registered and the screens'
 * commands are carried out.
 */
public class DialerService extends Service {
	/**
	 * While true, calls placed with the phone's own dialer are offered to this app first
	 * (OutgoingCallCatcher); OutgoingCallDialogue clears it to let one call through.
	 */
	public static boolean catchOutgoingCalls = true;

	private final ITelMobileDialerGUI commandReceiver = new ITelMobileDialerGUI();

	@Override
	public void onCreate() {
		super.onCreate();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Both actions go to the same receiver, so the one unregister call in onDestroy removes it
		// for both filters.
		manager.registerReceiver(commandReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		manager.registerReceiver(commandReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		// The provider keeps its connection and its threads after this returns; the service only
		// starts and stops it.
		SIPProvider.getInstance().start(this);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
		// Unregistering and closing are queued on the provider's sender thread, so this returns
		// before the connection closes.
		SIPProvider.getInstance().stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, never bound, so it offers no binder.
		return null;
	}
}
