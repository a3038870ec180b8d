/*
 * Ties the remote-video surface's lifecycle to playback. On creation, it starts playing into a
 * RenderingSurface that wraps the player view's surface. On a change, it keeps the camera preview
 * layered as a media overlay. On destruction, it tears down decoding, unregisters the dialer
 * receiver, releases the Wi-Fi lock, re-enables the keyguard and clears the shared running flag.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

final class DecodingSurfaceCallback implements SurfaceHolder.Callback {
	
	final VideoCallFrameActivity activity;
	
	DecodingSurfaceCallback(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.i("VideoCallFrameActivity", "decodingCallback surfaceCreated");
		// The last argument to startPlaying is true only on JELLY_BEAN and below.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			activity.startPlaying(new RenderingSurface(activity.videoPlayerView.getHolder()
					.getSurface(), activity), false);
		} else {
			activity.startPlaying(new RenderingSurface(activity.videoPlayerView.getHolder()
					.getSurface(), activity), true);
		}

	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("VideoCallFrameActivity", "decodingCallback surfaceChanged");

		// cameraPreview is a static view shared through the activity; as a media overlay, its
		// surface sits above the remote video surface.
		VideoCallFrameActivity.cameraPreview.setZOrderMediaOverlay(true);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.w("VideoCallFrameActivity", "decodingCallback surfaceDestroyed");

		// Player teardown depends on the encoder having started, but the receiver, Wi-Fi lock and
		// keyguard are handled either way.
		if (activity.encoderStarted) {
			activity.videoController.release();

			activity.videoPlayer.stop();
			activity.videoPlayer.reset();
		}
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(
				activity.dialerReceiver);
		activity.releaseWifiLock();
		KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("MyApp");

		lock.reenableKeyguard();
		// Clears the static flag that VideoPlayer keeps for all instances.
		VideoPlayer.running = false;
	}
	
}
