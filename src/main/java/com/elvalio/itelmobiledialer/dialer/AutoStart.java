/*
 * Broadcast receiver that launches RootActivity as a main launcher intent when the stored
 * autostart choice in the "MobileDialer" preferences is yes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int autoStartChoiceId = R.id.auto_start_yes;
		try {
			SharedPreferences sp = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
			// A missing key defaults to no; a stored value that is not an int throws
			// ClassCastException and is treated as yes.
			autoStartChoiceId = sp.getInt("autostart", R.id.auto_start_no);
		} catch (ClassCastException e) {
			autoStartChoiceId = R.id.auto_start_yes;
		}

		if (R.id.auto_start_yes == autoStartChoiceId) {
			Intent rootActivityIntent = new Intent(context, RootActivity.class);
			rootActivityIntent.setAction(Intent.ACTION_MAIN);
			rootActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is required because the activity is started from a receiver's context, not
			// from an activity.
			rootActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(rootActivityIntent);
		}

	}
}
