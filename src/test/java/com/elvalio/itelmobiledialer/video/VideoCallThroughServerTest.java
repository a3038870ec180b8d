/*
 * Runs whole video calls over the SIP server process that SipServerFixture starts, with alice as
 * the app. The outgoing test dials from the launcher, builds the ringing and call screens by hand
 * from the intents the app starts, and checks the decoded picture. The incoming test has the
 * server ring alice with video, then checks the SIP answer sent for accept and for decline.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipServerFixture;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Video calls between the app and the stand-in server's far-end phone, which sends the video back.
 */
public class VideoCallThroughServerTest extends SipServerFixture {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aVideoCallOutComesBackFromTheFarEndDecoded() throws Exception {
		// startApp returns once the core has reported a status.
		RootActivity root = startApp();
		((TextView) root.findViewById(R.id.number_view)).setText("5550100");
		root.onVideoCall(null);
		Intent ringing = nextScreen();
		assertEquals(OutgoingVideoCallerAcitivity.class.getName(), ringing.getComponent().getClassName());
		// The ringing screen is built by the helper for the same number, 5550100, which also gives
		// it cameras and a preview surface.
		final OutgoingVideoCallerAcitivity caller = OutgoingVideoCallerAcitivityTest.call(true);
		// The far end's accept finishes the ringing screen. The next started activity is then the
		// call screen.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caller.isFinishing();
			}
		});
		Intent call = shadowOf(caller).getNextStartedActivity();
		assertEquals("264", call.getStringExtra("codec_type"));

		ActivityController<VideoCallFrameActivity> controller = Robolectric.buildActivity(VideoCallFrameActivity.class, call).setup();
		VideoCallFrameActivity activity = controller.get();
		// Only the camera surface is created here, because playCameraFrames provides the video
		// surface.
		VideoCallFrameActivityTest.surface(VideoCallFrameActivity.cameraPreview, true);
		Bitmap picture = VideoCallFrameActivityTest.playCameraFrames(activity);
		assertEquals(201, Color.red(picture.getPixel(160, 120)), 12);

		// The call has to reach READY before its surfaces and screen are torn down.
		activity.endCall();
		waitFor(inState(CallState.READY));
		VideoCallFrameActivityTest.surface(VideoCallFrameActivity.cameraPreview, false);
		controller.destroy();
	}

	@Test
	public void aVideoCallInIsAnsweredOrDeclined() throws Exception {
		startApp();
		// The server rings alice from 5550100 with video, so the next screen the app starts is the
		// incoming one.
		command("call 5550100 alice video");
		Intent ringing = nextScreen();
		assertEquals("264", ringing.getStringExtra("codec_type"));
		Robolectric.buildActivity(IncomingVideoCallAcitivity.class, ringing).setup().get().videoCallAnsweredCallback(null);
		assertEquals(VideoCallFrameActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		// The server prints alice's 200 OK. By then the answer has set the remote video address.
		waitUntil("alice answered SIP/2.0 200 OK");
		assertNotNull(SIPProvider.remoteVideoAddress);
		// The first call must end and reach READY before the second one rings.
		command("bye alice");
		waitFor(inState(CallState.READY));

		command("call 5550100 alice video");
		Robolectric.buildActivity(IncomingVideoCallAcitivity.class, nextScreen()).setup().get()
				.videoCallDeclinedCallback(null);
		// Declining has to answer the server with 486 Busy Here.
		waitUntil("alice answered SIP/2.0 486 Busy Here");
	}
}
