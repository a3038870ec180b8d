/*
 * Checks how calls placed with the phone's own dialer are caught while
 * DialerService.catchOutgoingCalls is set. The new outgoing call broadcast starts an
 * OutgoingCallDialogue and clears the call's result data. Yes moves the digits to the root
 * dialpad. No places the call through the phone once, and the next broadcast for that same number
 * passes through untouched.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallDialogueTest {
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Result data the ordered broadcast ends with; null means the app took the call over.
	 */
	private String dialled;

	/** Places a call with the phone's own dialer and returns the dialogue it brought up, or null. */
	private OutgoingCallDialogue dialElsewhere(String number) {
		// The number goes in as the initial result data, and this final receiver records what
		// remains after the app's receiver has run.
		application.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialled = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		ShadowLooper.idleMainLooper();
		Intent offered = shadowOf(application).getNextStartedActivity();
		return offered == null ? null : Robolectric.buildActivity(OutgoingCallDialogue.class, offered).setup().get();
	}

	@Test
	public void yesDialsTheDigitsOnTheDialpad() {
		// The static flag turns interception on for this test.
		DialerService.catchOutgoingCalls = true;
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		OutgoingCallDialogue dialogue = dialElsewhere("+1 555 0100");
		// Null result data shows the phone's dialer was kept from calling.
		assertNull(dialled);
		dialogue.onYes(null);
		ShadowLooper.idleMainLooper();
		Intent front = shadowOf(dialogue).getNextStartedActivity();
		assertEquals(RootActivity.class.getName(), front.getComponent().getClassName());
		// "+1 555 0100" reaches the dialpad as "15550100", without the plus and spaces.
		assertEquals("15550100", ((TextView) root.findViewById(R.id.number_view)).getText().toString());
	}

	@Test
	public void noCallsThroughThePhoneOnce() {
		DialerService.catchOutgoingCalls = true;
		OutgoingCallDialogue dialogue = dialElsewhere("+1 555 0100");
		dialogue.onNo(null);
		Intent call = shadowOf(dialogue).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("+1 555 0100", call.getData().getSchemeSpecificPart());

		// The same number right after No is let through with its data kept and no dialogue, while
		// a different number is caught again.
		assertNull(dialElsewhere("+1 555 0100"));
		assertEquals("+1 555 0100", dialled);
		assertEquals(OutgoingCallDialogue.class.getName(), dialElsewhere("5550100").getClass().getName());
	}
}
