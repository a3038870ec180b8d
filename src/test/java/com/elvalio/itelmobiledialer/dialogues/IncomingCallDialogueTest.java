/*
 * Tests the incoming call prompt and the call screen it opens. The contacts authority is answered
 * by the fixture provider, so a caller name appears only when its row holds one, and the bare
 * number is shown otherwise. Accept and reject leave as local broadcasts on the GUI intent action,
 * which a receiver registered before each test collects. The call_finish and stop_dialogue events
 * from the dialer close the open screens.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.ims.ChatFixture;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallDialogueTest {

	/**
	 * Every broadcast sent to the dialer, in order; JUnit makes a new instance per test, so the
	 * list starts empty each time.
	 */
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void listen() {
		// Registered and emptied before each test so a name put by one test cannot reach another.
		Robolectric.setupContentProvider(ChatFixture.Provider.class, ContactsContract.AUTHORITY);
		ChatFixture.Provider.row.clear();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	private static IncomingCallDialogue ring(String number) {
		return Robolectric.buildActivity(IncomingCallDialogue.class, new Intent().putExtra("phonenumber", number)).setup().get();
	}

	/**
	 * Sends a dialer event with only the key set, to an empty value, then idles so the screens
	 * have reacted before the caller asserts.
	 */
	private static void fromDialer(String key) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, "");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void acceptOpensTheCallScreenWhoseEndRejects() {
		ChatFixture.Provider.row.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alice");
		IncomingCallDialogue dialogue = ring("5550100");
		assertEquals("Incoming call from Alice", ((TextView) dialogue.findViewById(R.id.msg)).getText().toString());
		// Accept sends acceptcall with the number, finishes the prompt and starts the call screen.
		dialogue.onYes(null);
		ShadowLooper.idleMainLooper();
		assertEquals("5550100", sent.get(0).getStringExtra("acceptcall"));
		assertTrue(dialogue.isFinishing());

		Intent callScreen = shadowOf(dialogue).getNextStartedActivity();
		assertEquals(CallFrameGUIActivity.class.getName(), callScreen.getComponent().getClassName());
		// Built from the very intent the prompt started, so the call screen shows the name the
		// prompt looked up.
		CallFrameGUIActivity call = Robolectric.buildActivity(CallFrameGUIActivity.class, callScreen).setup().get();
		assertEquals("Alice", ((TextView) call.findViewById(R.id.caller_name)).getText().toString());
		call.onEndCall(null);
		ShadowLooper.idleMainLooper();
		// Index 1 follows the acceptcall broadcast; ending the call sends rejectcall with the same
		// number.
		assertEquals("5550100", sent.get(1).getStringExtra("rejectcall"));
		assertTrue(call.isFinishing());

		// A second call screen from the same intent checks that the dialer's finish event also
		// closes it.
		call = Robolectric.buildActivity(CallFrameGUIActivity.class, callScreen).setup().get();
		fromDialer("call_finish");
		assertTrue(call.isFinishing());
	}

	@Test
	public void noBackAndLeavingReject() {
		IncomingCallDialogue dialogue = ring("5550199");
		assertEquals("Incoming call from 5550199", ((TextView) dialogue.findViewById(R.id.msg)).getText().toString());
		// Three ways out follow: the No button, the back key and the user leaving the screen.
		dialogue.onNo(null);
		ring("5550199").onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Robolectric.buildActivity(IncomingCallDialogue.class, new Intent().putExtra("phonenumber", "5550199")).setup().userLeaving();
		ShadowLooper.idleMainLooper();
		// Exactly three means each of the three paths sends one reject and none sends it twice.
		assertEquals(3, sent.size());
		for (Intent reject : sent) {
			assertEquals("5550199", reject.getStringExtra("rejectcall"));
		}
	}

	@Test
	public void endOfTheCallClosesThePrompt() {
		IncomingCallDialogue dialogue = ring("5550199");
		fromDialer("call_finish");
		assertTrue(dialogue.isFinishing());
		dialogue = ring("5550199");
		fromDialer("stop_dialogue");
		assertTrue(dialogue.isFinishing());
	}
}
