/*
 * Checks the incoming video call screen against a recording DialerCommands, with the static call
 * state set to RINGING before each test. Each test opens the screen for a number with codec "264",
 * then asserts on what it shows, the commands it broadcasts and whether it finishes. The last test
 * sets READY first, to show that the screen closes by itself once the call is over.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.ChatFixture;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IncomingVideoCallAcitivityTest {
	DialerCommands commands;

	@Before
	public void ring() {
		commands = new DialerCommands();
		// The call state is static and shared, so each test sets it before opening a screen.
		SIPProvider.callState = CallState.RINGING;
	}

	@After
	public void unregister() {
		commands.unregister();
	}

	/**
	 * setup drives the activity through create, start and resume, so any check the screen makes on
	 * resume has already run when this returns.
	 */
	static IncomingVideoCallAcitivity open(String number) {
		Intent intent = new Intent().putExtra("number", number).putExtra("codec_type", "264");
		return Robolectric.buildActivity(IncomingVideoCallAcitivity.class, intent).setup().get();
	}

	static String text(IncomingVideoCallAcitivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheCallersNamePhotoAndNumber() {
		// No contacts provider is registered yet, so the screen falls back to "Unknown" and shows
		// the bare number.
		IncomingVideoCallAcitivity unknown = open("5550100");
		assertEquals("Unknown", text(unknown, R.id.nametview));
		assertEquals("5550100", text(unknown, R.id.numtview));
		// From here on, a lookup for the screen opened next is answered from
		// ChatFixture.Provider's row.
		Robolectric.setupContentProvider(ChatFixture.Provider.class, ContactsContract.AUTHORITY);
		ChatFixture.Provider.row.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alice");
		// The photo URI points at one of the app's own drawables, so the image view can load a
		// real picture.
		ChatFixture.Provider.row.put(ContactsContract.PhoneLookup.PHOTO_URI,
				"android.resource://" + unknown.getPackageName() + "/" + R.drawable.icon);
		IncomingVideoCallAcitivity alice = open("5550101");
		assertEquals("Alice", text(alice, R.id.nametview));
		assertNotNull(((ImageView) alice.findViewById(R.id.contact_image)).getDrawable());
	}

	@Test
	public void answerOpensTheCallScreenAndAccepts() {
		IncomingVideoCallAcitivity activity = open("5550100");
		// One click has to start the call screen with the same number and codec, send only
		// "accept" and finish this screen.
		DialerCommands.click(activity, "Answer");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoCallFrameActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("5550100", call.getStringExtra("number"));
		assertEquals("264", call.getStringExtra("codec_type"));
		assertEquals(Arrays.asList("accept"), commands.sent);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void declineRejectsAndTheCallsEndCloses() {
		IncomingVideoCallAcitivity declined = open("5550100");
		DialerCommands.click(declined, "Decline");
		assertEquals(Arrays.asList("reject"), commands.sent);
		assertTrue(declined.isFinishing());
		// A second screen is opened to check the end event on its own, apart from the decline.
		IncomingVideoCallAcitivity ended = open("5550100");
		assertFalse(ended.isFinishing());
		DialerCommands.send("call_finish", "");
		assertTrue(ended.isFinishing());
	}

	@Test
	public void closesOnResumeWhenTheCallIsOver() {
		// The state is set before opening, so the screen finds the call already over during setup.
		SIPProvider.callState = CallState.READY;
		assertTrue(open("5550100").isFinishing());
	}
}
