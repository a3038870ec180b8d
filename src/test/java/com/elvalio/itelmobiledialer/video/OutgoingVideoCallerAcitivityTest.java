/*
 * Drives the outgoing video call screen through call(withCamera). That helper registers two camera
 * infos when asked, opens the screen for 5550100, reports the preview surface as created and idles
 * the main looper. The tests check the ringing text, preview and tone, the move to the call screen
 * when the far end accepts, and how ending, a finished call or a camera that fails to open closes
 * the screen.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OutgoingVideoCallerAcitivityTest {
	DialerCommands commands;

	@Before
	public void listen() {
		commands = new DialerCommands();
	}

	@After
	public void unregister() {
		commands.unregister();
	}

	static OutgoingVideoCallerAcitivity call(boolean withCamera) {
		// Facings 0 and 1 are registered as camera ids 0 and 1. With withCamera false no camera
		// exists, so opening one fails.
		for (int facing = 0; withCamera && facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		OutgoingVideoCallerAcitivity activity = Robolectric.buildActivity(OutgoingVideoCallerAcitivity.class,
				new Intent().putExtra("number", "5550100")).setup().get();
		// The preview's surface is never created by itself here, so the shared helper fires its
		// holder callbacks.
		VideoCallFrameActivityTest.surface((SurfaceView) activity.findViewById(R.id.initialCameraPreview), true);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void ringsOverTheCameraPreviewUntilAccepted() {
		OutgoingVideoCallerAcitivity activity = call(true);
		ArrayList<View> calling = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(calling, "Calling 5550100...", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, calling.size());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
		// The value sent with "video_accept" must reach the call screen unchanged as its
		// codec_type.
		DialerCommands.send("video_accept", "2631998");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoCallFrameActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("5550100", call.getStringExtra("number"));
		assertEquals("2631998", call.getStringExtra("codec_type"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void endRejectsAndTheCallsEndCloses() {
		OutgoingVideoCallerAcitivity ended = call(true);
		// Ending while it rings sends only "reject" and finishes the screen.
		DialerCommands.click(ended, "End");
		assertEquals(Arrays.asList("reject"), commands.sent);
		assertTrue(ended.isFinishing());
		OutgoingVideoCallerAcitivity finished = call(true);
		DialerCommands.send("call_finish", "");
		assertTrue(finished.isFinishing());
	}

	@Test
	public void aCameraThatFailsRejectsTheCall() {
		// With no camera registered, the screen shows a toast, rejects and closes.
		OutgoingVideoCallerAcitivity activity = call(false);
		assertEquals("Failed camera open!!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("reject"), commands.sent);
		assertTrue(activity.isFinishing());
	}
}
