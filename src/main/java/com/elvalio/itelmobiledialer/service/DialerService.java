package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The dialer's background service.
 */
public class DialerService extends Service {
	/**
	 * While true, calls placed with the phone's own dialer are offered to this app first
	 * (OutgoingCallCatcher); OutgoingCallDialogue clears it to let one call through.
	 */
	public static boolean u = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
