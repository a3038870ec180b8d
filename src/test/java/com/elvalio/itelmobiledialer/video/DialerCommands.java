/*
 * Listens on the local broadcast action the screens use for commands and keeps each intent's
 * "from_call" extra, in order, in sent. It also sends events on the dialer's action, idling the
 * main looper so receivers run before the call returns. Each instance registers in its constructor
 * and must be unregistered after its test.
 */
package com.elvalio.itelmobiledialer.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the dialer core in the video screens' tests: records the "from_call" commands they
 * send and sends them its events.
 */
final class DialerCommands extends BroadcastReceiver {
	final List<String> sent = new ArrayList<String>();

	DialerCommands() {
		manager().registerReceiver(this, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without "from_call" is recorded as null.
		sent.add(intent.getStringExtra("from_call"));
	}

	void unregister() {
		manager().unregisterReceiver(this);
	}

	static void send(String key, String value) {
		manager().sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This clicks the first view whose text contains text, ignoring case. If no view matches,
	 * get(0) throws.
	 */
	static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LocalBroadcastManager manager() {
		return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
	}
}
