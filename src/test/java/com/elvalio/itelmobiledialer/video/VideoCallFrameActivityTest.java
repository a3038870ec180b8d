/*
 * Tests the in-call video screen with a loopback UDP socket as the core's video socket and that
 * socket's own address as the remote one, so video the screen sends comes back to it. Before each
 * test, startCall records every "from_call" command in sent, sets the call to IN_CALL and
 * registers two cameras. open and openWithCamera then build the screen and fire the surface
 * callbacks by hand. endCall destroys the surfaces before the activity, then unregisters and
 * closes the socket. Statics on VideoCallFrameActivity such as cameraPreview, isOnHold and
 * cameraFacing carry across tests.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CameraIdProvider;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFrameActivityTest {
	/**
	 * Commands are kept in arrival order. The receiver is registered in startCall and unregistered
	 * in endCall.
	 */
	final List<String> sent = new ArrayList<String>();
	final BroadcastReceiver commands = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sent.add(intent.getStringExtra("from_call"));
		}
	};
	ActivityController<VideoCallFrameActivity> controller;
	VideoCallFrameActivity activity;

	@Before
	public void startCall() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(commands, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		// as the core does: the call's video socket, here streaming to itself
		SIPProvider.videoSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Using the socket's own local address as the remote one loops every packet back to this
		// socket.
		SIPProvider.remoteVideoAddress = (InetSocketAddress) SIPProvider.videoSocket.getLocalSocketAddress();
		SIPProvider.callState = CallState.IN_CALL;
		// Facings 0 and 1 become camera ids 0 and 1, so the back-facing camera has id 0.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/**
	 * open also creates the video player's surface. Tests that need no player surface, or that
	 * supply their own, use openWithCamera.
	 */
	void open(String codec) {
		openWithCamera(codec);
		surface(activity.videoPlayerView, true);
	}

	void openWithCamera(String codec) {
		Intent intent = new Intent().putExtra("number", "5550100").putExtra("codec_type", codec);
		controller = Robolectric.buildActivity(VideoCallFrameActivity.class, intent).setup();
		activity = controller.get();
		// cameraPreview is a static field that the activity fills during setup, so it is read only
		// after setup.
		surface(VideoCallFrameActivity.cameraPreview, true);
	}

	// tells the view's callbacks that its surface was created or destroyed
	static void surface(SurfaceView view, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The loop walks a copy, so a callback that adds or removes holder callbacks does not
		// disturb it.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@After
	public void endCall() {
		// Tests that already destroyed the screen skip this. Otherwise the surfaces go down before
		// the activity, the same order the tests use.
		if (activity != null && !activity.isDestroyed()) {
			surface(VideoCallFrameActivity.cameraPreview, false);
			surface(activity.videoPlayerView, false);
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(commands);
		SIPProvider.videoSocket.close();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sizesTheVideoFromTheBitrateAndTheScreen() {
		// A bitrate of 0 is expected to choose a 640x480 codec. The view then spans the screen
		// width, and its height is width*640/480: a 320-pixel-wide screen gives 426 after
		// truncation.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("video_bitrate", 0).commit();
		open("264");
		assertEquals(640, activity.codecWidth);
		assertEquals(480, activity.codecHeight);
		View video = activity.videoPlayerView;
		assertEquals((int) VideoCallFrameActivity.screenWidth, video.getLayoutParams().width);
		assertEquals((int) (VideoCallFrameActivity.screenWidth * 640 / 480), video.getLayoutParams().height);
	}

	@Test
	public void theCallsEndBeforeTheVideoClosesTheScreen() {
		// The call ends before any video surface exists, so closeBeforeTheVideo tears down only
		// the camera surface.
		openWithCamera("264");
		DialerCommands.send("call_finish", "");
		assertTrue(activity.isFinishing());
		closeBeforeTheVideo();
	}

	@Test
	public void aClosedScreenHearsTheCallsEndNoMore() {
		openWithCamera("264");
		closeBeforeTheVideo();
		// After destroy, a "Call End" status must not finish the screen again, which shows that
		// its receiver is gone.
		DialerCommands.send("display_status", "Call End");
		assertFalse(activity.isFinishing());
	}

	void closeBeforeTheVideo() {
		surface(VideoCallFrameActivity.cameraPreview, false);
		controller.destroy();
	}

	@Test
	public void showsTheElapsedTime() throws Exception {
		open("264");
		// Both real time and looper time move on by at least a second before the check, so "00:01"
		// shows whichever clock the timer uses.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:01", ((TextView) activity.findViewById(R.id.timertview)).getText().toString());
	}

	@Test
	public void controlsHideAfterAWhileAndATapBringsThemBack() {
		open("264");
		// The hide task runs directly instead of after its delay. idleFor then runs whatever it
		// posted.
		activity.hideTimerTask.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, activity.buttonsView.getVisibility());
		assertEquals(View.INVISIBLE, activity.durationView.getVisibility());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) on the activity brings both views back.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, activity.buttonsView.getVisibility());
		assertEquals(View.VISIBLE, activity.durationView.getVisibility());
	}

	@Test
	public void buttonsSendTheirCommandsAndShowTheirState() {
		open("264");
		View mute = activity.findViewById(R.id.mute_button);
		mute.performClick();
		assertEquals("Microphone muted", ShadowToast.getTextOfLatestToast());
		// The background is a bitmap while muted and goes back to a plain color when unmuted.
		assertTrue(mute.getBackground() instanceof BitmapDrawable);
		mute.performClick();
		assertTrue(mute.getBackground() instanceof ColorDrawable);
		activity.findViewById(R.id.speaker_button).performClick();
		// isOnHold is static and may keep an earlier test's value, so the click is checked against
		// the value read just before it.
		boolean onHold = VideoCallFrameActivity.isOnHold;
		activity.findViewById(R.id.hold_button).performClick();
		assertEquals(!onHold, VideoCallFrameActivity.isOnHold);
		SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.dialpad_drawer);
		activity.findViewById(R.id.keypad_button).performClick();
		assertTrue(drawer.isOpened());
		activity.findViewById(R.id.keypad_button).performClick();
		assertFalse(drawer.isOpened());
		activity.findViewById(R.id.cameraSwitchButton).performClick();
		// Back-facing was registered as id 0, so switching to it must open camera 0.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, VideoCallFrameActivity.cameraFacing);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		activity.findViewById(R.id.endcall_button).performClick();
		idle();
		// sent holds every command since open, not only those from the clicks, so the whole list
		// is compared in order.
		assertEquals(Arrays.asList("start_speaker", "start_speaker", "start_mute", "stop_mute", "stop_speaker", "reject"), sent);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void previewDragsWithinItsParentAndShrinksOnATap() {
		open("264");
		SurfaceView preview = VideoCallFrameActivity.cameraPreview;
		View parent = (View) preview.getParent();
		float x = preview.getX();
		// A drag from 10 through 20 to 30 on both axes moves the preview by 20.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 20);
		touch(MotionEvent.ACTION_MOVE, 30);
		assertEquals(x + 20, preview.getX(), 0);
		touch(MotionEvent.ACTION_UP, 30);
		touch(MotionEvent.ACTION_DOWN, 10);
		// A 4990-pixel drag is clamped, so the preview stops at its parent's right and bottom
		// edges.
		touch(MotionEvent.ACTION_MOVE, 5000);
		touch(MotionEvent.ACTION_UP, 5000);
		assertEquals(parent.getWidth() - preview.getWidth(), preview.getX(), 0);
		assertEquals(parent.getHeight() - preview.getHeight(), preview.getY(), 0);
		float density = activity.getResources().getDisplayMetrics().density;
		// Each tap without a move resizes the preview, first to 75 dp and then to 120 dp. Pixels
		// are dp*density rounded: at density 1.5, 75 gives 113 and 120 gives 180.
		for (int size : new int[] { 75, 120 }) {
			touch(MotionEvent.ACTION_DOWN, 10);
			touch(MotionEvent.ACTION_UP, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals((int) (size * density + 0.5f), preview.getLayoutParams().width);
		}
	}

	/**
	 * Events go straight to the screen's touch listener with the preview as their view, and use
	 * the same value for x and y.
	 */
	void touch(int action, float at) {
		long now = SystemClock.uptimeMillis();
		activity.touchListener.onTouch(VideoCallFrameActivity.cameraPreview, MotionEvent.obtain(now, now, action, at, at, 0));
	}

	@Test
	public void killBroadcastEndsTheCallWithItsToast() {
		open("264");
		// The reason string is appended to the toast's text, and the broadcast must end the call
		// with "reject".
		VideoCallFrameActivity.sendKillVideoBroadcast(activity, "no decoder");
		idle();
		assertEquals("Video Not Available : no decoder", ShadowToast.getTextOfLatestToast());
		assertEquals("reject", sent.get(sent.size() - 1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openDecoderBroadcastRebuildsThePlayer() {
		open("264");
		VideoPlayer player = activity.videoPlayer;
		VideoCallFrameActivity.sendOpenDecoderBroadcast(activity);
		// The rebuild is posted to the main looper, so idleFor has to run it before the player is
		// compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotSame(player, activity.videoPlayer);
		assertTrue(activity.videoPlayer instanceof SoftwareVideoPlayer);
	}

	@Test
	public void destroyGivesBackTheVolumeKeysAndTheMusic() {
		// Music is active before open, so the screen's first global broadcast asks to pause it and
		// the second, on destroy, asks to play it again.
		shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		open("264");
		assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
		assertEquals("pause", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra("command"));
		surface(VideoCallFrameActivity.cameraPreview, false);
		surface(activity.videoPlayerView, false);
		controller.destroy();
		assertNotEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1).getStringExtra("command"));
	}

	/**
	 * Plays the call's video into a picture, as the video surface's callback would with a surface
	 * that draws into it, and feeds the camera YV12 frames (Y 100, V 200, U 100) until it shows.
	 */
	static Bitmap playCameraFrames(VideoCallFrameActivity activity) throws InterruptedException {
		// Every frame is drawn onto this 320x240 bitmap through the overridden lockCanvas.
		// unlockCanvasAndPost does nothing because the bitmap already holds the result.
		final Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		activity.startPlaying(new RenderingSurface(new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(picture);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		}, activity), false);
		// A YV12 frame is 320*240*3/2 = 115200 bytes. The Y plane takes the first 76800 bytes, V
		// the next 19200 up to 96000, and U the last 19200.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 76800, (byte) 100);
		Arrays.fill(frame, 76800, 96000, (byte) 200);
		Arrays.fill(frame, 96000, frame.length, (byte) 100);
		// Up to 100 frames go out 100 ms apart, about ten seconds in all, until the centre pixel
		// is no longer 0. A picture still blank after that is returned as it is.
		for (int i = 0; i < 100 && picture.getPixel(160, 120) == 0; i++) {
			shadowOf(CameraIdProvider.camera).invokePreviewCallback(frame);
			Thread.sleep(100);
		}
		return picture;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void h264CallShowsTheFramesItSends() throws Exception {
		openWithCamera("264");
		Bitmap picture = playCameraFrames(activity);
		int pixel = picture.getPixel(160, 120);
		// Each channel may differ by up to 12 from the expected value, which leaves room for loss
		// in encoding and decoding.
		assertEquals(201, Color.red(pixel), 12);
		assertEquals(58, Color.green(pixel), 12);
		assertEquals(50, Color.blue(pixel), 12);
	}
}
