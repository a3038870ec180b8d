/*
 * Runs the app's signalling core end to end against the server that SipServerFixture sets up. It
 * covers registration and a failed password change, message and file delivery, group commands, and
 * voice calls in both directions. The core answers asynchronously. Each check therefore polls
 * through waitFor, waitForRows or waitForText until the database or a screen reaches the expected
 * state. It then asserts once more, so a timeout reports the actual value. Commands enter through
 * send, while the server side is steered with command and watched with waitUntil.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.extras;
import static com.elvalio.itelmobiledialer.ims.ChatFixture.listen;
import static com.elvalio.itelmobiledialer.ims.ChatFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The core's jobs against the stand-in server.
 */
public class SIPProviderTest extends SipServerFixture {

	/** The rows of the messages table as "number type status content", oldest first. */
	private String rows(String where) {
		// The where text is spliced into the SQL as is, so callers pass literal conditions.
		// Ordering by _id yields insertion order.
		Cursor cursor = DatabaseContract.getInstance(application).getReadableDatabase().rawQuery(
				"SELECT number, messagetype, deliverystatus, messagecontent FROM messages WHERE " + where + " ORDER BY _id", null);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			// Each row becomes "number type status content" and a newline. A null number prints as
			// "null", which the group test's expected rows rely on.
			rows.append(cursor.getString(0)).append(' ').append(cursor.getInt(1)).append(' ').append(cursor.getInt(2))
					.append(' ').append(cursor.getString(3)).append('\n');
		}
		cursor.close();
		return rows.toString();
	}

	private void waitForRows(final String where, final String expected) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rows(where).equals(expected);
				}
			});
		} finally {
			// The finally block asserts even when waitFor gives up, so a timeout shows the
			// expected rows beside the actual ones.
			assertEquals(expected, rows(where));
		}
	}

	/** Waits for a screen's own text, which it shows once it has heard the core. */
	private static void waitForText(final TextView view, final String expected) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return view.getText().toString().equals(expected);
				}
			});
		} finally {
			assertEquals(expected, view.getText().toString());
		}
	}

	@Test
	public void registrationShowsInAboutAndChatAndAWrongPasswordFails() throws Exception {
		RootActivity root = startApp();
		// startApp returns only after the core has registered.
		assertTrue(SIPProvider.registered);
		shadowOf(root).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
		TextView status = (TextView) about.findViewById(R.id.login_status_text);
		waitForText(status, "Registered as alice");
		SendMessageActivity chat = open(new Intent().putExtra("number", "5550100")).get();
		TextView info = (TextView) chat.findViewById(R.id.info);
		// The chat screen shows the same registration text in its info line.
		waitForText(info, "Registered as alice");

		shadowOf(root).clickMenuItem(R.id.menu_change_password);
		PasswordChangeDialogue change = Robolectric.buildActivity(PasswordChangeDialogue.class,
				shadowOf(root).getNextStartedActivity()).setup().get();
		((EditText) change.findViewById(R.id.old_password)).setText("secret");
		((EditText) change.findViewById(R.id.new_password)).setText("guess");
		// Calling the handler directly submits the change. The server then rejects the login,
		// which clears the registered flag and switches the registration image to inactive.
		change.onChangePassword(null);
		waitForText(status, "Login failed: wrong user name or password");
		assertFalse(SIPProvider.registered);
		assertEquals(R.drawable.inactive, shadowOf(((ImageView) about.findViewById(R.id.registration_status)).getDrawable())
				.getCreatedFromResId());
		waitForText(info, "Login failed: wrong user name or password");

		// Destroying the service logs out. Nulling the field keeps the fixture from handling it
		// again.
		service.destroy();
		service = null;
		waitForText(status, "Logged out");
	}

	@Test
	public void messagesAndFilesFollowTheServersAnswers() throws Exception {
		startApp();
		final SendMessageActivity chat = open(new Intent().putExtra("number", "5550100")).get();
		((EditText) chat.findViewById(R.id.message_out)).setText("hello");
		chat.findViewById(R.id.button_send).performClick();
		// The sent message is stored as an outgoing row (type 0). It also comes back from the
		// server as an incoming row (type 1), both with status 200.
		waitForRows("number = '5550100'", "5550100 0 200 hello\n5550100 1 200 hello\n");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) chat.findViewById(R.id.message_list)).getAdapter().getCount() == 2;
			}
		});

		send("outgoingmessage", new String[] { "carol", "are you there?" });
		// A recipient the server does not know gets status 404 and no incoming row.
		waitForRows("number = 'carol'", "carol 0 404 are you there?\n");

		File file = File.createTempFile("note", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		// The file holds a zero byte and 0xff, so it must travel as binary to arrive intact.
		out.write(new byte[] { 0, (byte) 0xff, 'a' });
		out.close();
		send("outgoingfile", new String[] { "5550199", file.getPath() });
		waitForRows("number = '5550199' AND messagetype = 0", "5550199 0 200 [file]:" + file.getPath() + "\n");
		// The received copy is stored in external storage under the same file name.
		waitForRows("number = '5550199' AND messagetype = 1", "5550199 1 200 [file]:"
				+ new File(android.os.Environment.getExternalStorageDirectory(), file.getName()).getAbsolutePath() + "\n");
	}

	@Test
	public void groupsAreKeptAndTheirMessagesReachEachMember() throws Exception {
		startApp();
		List<Intent> events = listen("com.elvalio.itelmobiledialer.messageintent");
		send("creategroup", new String[] { "5550101;5550102", "Team" });
		// The group id arrives in the group_created event and keys the stored group.
		String id = (String) extras(events, "com.elvalio.itelmobiledialer.message.group_created").get(0);
		DatabaseContract database = DatabaseContract.getInstance(application);
		assertEquals("Team", database.getGroupName(id));

		send("outgoinggroupmessage", new String[] { id, "hi all" });
		// Condition "1" selects every row. A group message is stored once as outgoing with a null
		// number and once per member as incoming.
		waitForRows("1", "null 0 200 hi all\n5550101 1 200 hi all\n5550102 1 200 hi all\n");

		send("changegroupname", new String[] { id, "Friends" });
		send("addgroupmember", new String[] { id, "5550103" });
		send("removegroupmember", new String[] { id, "5550101" });
		// All four commands are applied before the checks; leaving sets the group's active flag to
		// 0.
		send("leavegroup", id);
		assertEquals("Friends", database.getGroupName(id));
		assertEquals("5550102;5550103", database.getGroupMembers(id)[0] + ";" + database.getGroupMembers(id)[1]);
		assertEquals(0, database.getGroupActiveFlag(id));
		assertEquals(id, extras(events, "update_group_name").get(0));
		// Index 1 is the second member update, the one from the removal.
		assertEquals(id, extras(events, "update_group_members").get(1));
		assertEquals(id, extras(events, "group_left").get(0));
	}

	@Test
	public void voiceCallsOutAndIn() throws Exception {
		RootActivity root = startApp();
		((TextView) root.findViewById(R.id.number_view)).setText("5550100");
		// Calls the number typed into number_view and opens the call screen.
		root.onCall(null);
		Intent screen = nextScreen();
		assertEquals(CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
		waitFor(inState(CallState.IN_CALL));
		CallFrameGUIActivity call = Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup().get();
		call.onEndCall(null);
		waitFor(inState(CallState.READY));

		// A dialpad broadcast with a "startcall" number starts a call the same way, opening a
		// screen for that number.
		LocalBroadcastManager.getInstance(application).sendBroadcast(
				new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("startcall", "5550199"));
		assertEquals("5550199", nextScreen().getStringExtra("number"));
		waitFor(inState(CallState.IN_CALL));
		send("from_call", "start_speaker");
		send("from_call", "start_mute");
		AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// The speaker and mute commands act directly on AudioManager.
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
		send("rejectcall", "5550199");
		waitFor(inState(CallState.READY));

		// Makes the server call in, which opens the incoming call prompt.
		command("call 5550100 alice voice");
		Intent ringing = nextScreen();
		assertEquals(IncomingCallDialogue.class.getName(), ringing.getComponent().getClassName());
		// Accepting opens the call screen, and the server sees 200 OK.
		Robolectric.buildActivity(IncomingCallDialogue.class, ringing).setup().get().onYes(null);
		assertEquals(CallFrameGUIActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		waitUntil("alice answered SIP/2.0 200 OK");
		command("bye alice");
		waitFor(inState(CallState.READY));

		command("call 5550100 alice voice");
		Robolectric.buildActivity(IncomingCallDialogue.class, nextScreen()).setup().get()
				.onNo(null);
		// Declining answers 486 Busy Here.
		waitUntil("alice answered SIP/2.0 486 Busy Here");

		command("call 5550100 alice voice");
		final IncomingCallDialogue prompt = Robolectric.buildActivity(IncomingCallDialogue.class, nextScreen()).setup().get();
		// The caller hanging up before an answer closes the prompt and returns the core to READY.
		command("bye alice");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prompt.isFinishing();
			}
		});
		assertEquals(CallState.READY, SIPProvider.callState);
	}
}
