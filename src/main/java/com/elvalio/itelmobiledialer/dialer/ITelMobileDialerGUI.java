/*
 * Carries out one command per broadcast, picked by the first extra key the if chain matches. The
 * commands cover registration, answering, hanging up, speaker or mute, and sending a message, file
 * or group message through SIPProvider. Group changes go to DatabaseContract, and status requests
 * are answered too. Each group change reports back with sendEvent on the message action, so chat
 * screens can refresh. loginStatusText and statusMessage are static and shared. sendStatus
 * broadcasts SIPProvider.registered and statusMessage.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.UpdateChecker;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Carries out the commands the screens send on the dialer filter and, asked with "changestatus" on
 * the message filter, sends the current status; it holds the login and status texts shown by the
 * About and chat screens. DialerService registers it.
 */
public class ITelMobileDialerGUI extends BroadcastReceiver {
	public static String loginStatusText;
	public static String statusMessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A broadcast with no extras carries no command and is ignored.
		if (extras == null) {
			return;
		}
		SIPProvider provider = SIPProvider.getInstance();
		DatabaseContract database = DatabaseContract.getInstance(context);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (extras.containsKey("start_registration")) {
			provider.register();
		} else if (extras.containsKey("acceptcall") || "accept".equals(extras.getString("from_call"))) {
			provider.answerCall();
		} else if (extras.containsKey("rejectcall") || "reject".equals(extras.getString("from_call"))) {
			provider.hangUp();
		} else if (extras.containsKey("from_call")) {
			String what = extras.getString("from_call");
			if (what.endsWith("_speaker")) {
				audio.setSpeakerphoneOn(what.equals("start_speaker"));
			} else if (what.endsWith("_mute")) {
				audio.setMicrophoneMute(what.equals("start_mute"));
			}
		} else if (extras.containsKey("outgoingmessage")) {
			String[] values = extras.getStringArray("outgoingmessage");
			// values is {number, text}; the null group id makes it one-to-one, while the group
			// branch below passes a null number instead.
			provider.sendMessage(values[0], null, values[1]);
		} else if (extras.containsKey("outgoingfile")) {
			String[] values = extras.getStringArray("outgoingfile");
			provider.sendFile(values[0], values[1]);
		} else if (extras.containsKey("outgoinggroupmessage")) {
			String[] values = extras.getStringArray("outgoinggroupmessage");
			provider.sendMessage(null, values[0], values[1]);
		} else if (extras.containsKey("creategroup")) {
			String[] values = extras.getStringArray("creategroup");
			// values is {";"-joined members, name}, the order createGroup takes; the new group's
			// id is sent back as group_created.
			sendEvent(context, "com.elvalio.itelmobiledialer.message.group_created", database.createGroup(values[0], values[1]));
		} else if (extras.containsKey("addgroupmember") || extras.containsKey("removegroupmember")) {
			boolean add = extras.containsKey("addgroupmember");
			String[] values = extras.getStringArray(add ? "addgroupmember" : "removegroupmember");
			// The LinkedHashSet keeps the stored order and drops duplicates: "a;b" plus "b;c"
			// becomes "a;b;c", and removing "b" from "a;b" leaves "a".
			Set<String> members = new LinkedHashSet<>(Arrays.asList(database.getGroupMembers(values[0])));
			if (add) {
				members.addAll(Arrays.asList(values[1].split(";")));
			} else {
				members.removeAll(Arrays.asList(values[1].split(";")));
			}
			database.updateGroup(values[0], "members", UpdateChecker.join(";", members.toArray(new String[0])));
			sendEvent(context, "update_group_members", values[0]);
		} else if (extras.containsKey("changegroupname")) {
			String[] values = extras.getStringArray("changegroupname");
			database.updateGroup(values[0], "name", values[1]);
			sendEvent(context, "update_group_name", values[0]);
		} else if (extras.containsKey("leavegroup")) {
			// The group row is kept; active becomes "0" to mark that this user left.
			database.updateGroup(extras.getString("leavegroup"), "active", 0);
			sendEvent(context, "group_left", extras.getString("leavegroup"));
		} else if (extras.getBoolean("changestatus")) {
			sendStatus(context);
		}
	}

	/** Sends the registration image and the status text to the chat. */
	public static void sendStatus(Context context) {
		Intent image = new Intent("com.elvalio.itelmobiledialer.messageintent");
		image.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered);
		LocalBroadcastManager.getInstance(context).sendBroadcast(image);
		sendEvent(context, "com.elvalio.itelmobiledialer.message.update_balance", statusMessage);
	}

	/**
	 * Each event is a separate broadcast with a single string extra, so receivers tell events
	 * apart by which key is present.
	 */
	private static void sendEvent(Context context, String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
