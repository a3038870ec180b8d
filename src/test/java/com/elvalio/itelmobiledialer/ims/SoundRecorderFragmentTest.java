/*
 * Checks hold-to-record voice notes in the chat screen. Releasing after a long enough hold sends
 * the recording as an outgoingfile command for the chat's number. Too short a hold sends nothing,
 * and pausing the screen mid-recording cancels it.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderFragmentTest {

	@Before
	public void setUp() throws Exception {
		reset();
		SIPProvider.registered = true;
	}

	static void touch(SoundRecorderFragment recorder, int action) {
		// Feeds the record button a bare touch event with the given action at 0,0.
		recorder.recordButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void holdingRecordsAVoiceNoteForTheChat() throws Exception {
		List<Intent> commands = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		ActivityController<SendMessageActivity> controller = open(new Intent().putExtra("number", "5550100"));
		SendMessageActivity activity = controller.get();
		activity.findViewById(R.id.button_sound).performClick();
		idle();
		SoundRecorderFragment recorder = (SoundRecorderFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("soundrecorderfragment");

		touch(recorder, MotionEvent.ACTION_DOWN);
		// Moving the start time back one second makes the hold long enough to send, without
		// waiting in real time.
		recorder.startTime -= 1000;
		touch(recorder, MotionEvent.ACTION_UP);
		idle();
		String[] sent = (String[]) extras(commands, "outgoingfile").get(0);
		assertEquals("5550100", sent[0]);
		// The file lands in a Recordings folder, named from date and time digits, with an .m4a
		// extension.
		assertTrue(sent[1].matches(".*/Recordings/RECORDING_\\d{8}_\\d{6}\\.m4a"));

		activity.findViewById(R.id.button_sound).performClick();
		idle();
		recorder = (SoundRecorderFragment) activity.getSupportFragmentManager().findFragmentByTag("soundrecorderfragment");
		touch(recorder, MotionEvent.ACTION_DOWN);
		// Released at once, this recording is too short and is dropped, so the command count stays
		// at one.
		touch(recorder, MotionEvent.ACTION_UP);
		idle();
		assertEquals(1, commands.size());

		touch(recorder, MotionEvent.ACTION_DOWN);
		// Pausing the activity while recording releases and nulls the recorder and shows the
		// cancelled toast.
		controller.pause();
		assertNull(recorder.recorder);
		assertEquals(activity.getString(R.string.recording_cancelled), ShadowToast.getTextOfLatestToast());
		assertEquals(1, commands.size());
	}
}
