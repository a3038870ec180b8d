/*
 * Drives the local camera preview and encoder from the preview surface's lifecycle. On creation,
 * it opens a camera if needed, preferring the front one and otherwise using the back one with the
 * switch button hidden. It then sizes the preview to the codec dimensions, creates the encoder and
 * attaches the camera, encoder and surface before starting the preview. Any failure finishes the
 * activity. On destruction, it stops preview and encoding, and a failure there broadcasts a
 * kill-video message.
 */
package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraIdProvider;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class EncodingSurfaceCallback implements SurfaceHolder.Callback {
	
	final VideoCallFrameActivity activity;
	
	EncodingSurfaceCallback(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.i("encodingCallback", "surfaceCreated");

		// A camera is opened when no controller exists or the static availability check fails;
		// otherwise the existing controller and facing are reused.
		if (activity.cameraController == null || !CameraIdProvider.isCameraAvailable()) {
			activity.cameraController = new CameraIdProvider(activity.getApplicationContext());
			if (CameraIdProvider.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				VideoCallFrameActivity.cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}

			else {
				VideoCallFrameActivity.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
				activity.findViewById(R.id.cameraSwitchButton).setVisibility(View.GONE);
			}
			if (!activity.cameraController.openCamera(VideoCallFrameActivity.cameraFacing, VideoCallFrameActivity.orientation)) {
				Log.e("Camera", "Failed to open camera");
				activity.finish();
				return;
			}
			// The preview is requested at the encoder's frame size; if that size is rejected, the
			// activity ends.
			if (!activity.cameraController.setPreviewSize(activity.codecWidth, activity.codecHeight)) {
				Log.e("Camera", "Failed to access camera");
				activity.finish();
				return;
			}
		}

		activity.encoder = activity.createEncoder();
		if (activity.encoder == null) {
			Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
			Toast.makeText(activity.getApplicationContext(), "Video not available! Encoder is null.",
					Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}

		Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
		// The encoder is attached before the display and preview start, so it is in place when
		// preview frames begin.
		try {
			activity.cameraController.setEncoder(activity.encoder);
			activity.cameraController.setPreviewDisplay(holder);
			activity.cameraController.startPreview();

		} catch (Exception e) {
			e.printStackTrace();
			activity.finish();
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
		// Keeps the local preview surface above the remote video window.
		VideoCallFrameActivity.cameraPreview.setZOrderOnTop(true);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
		try {
			if (activity.cameraController != null) {
				activity.cameraController.stopPreview();
			}

			if (activity.encoder != null) {
				activity.encoder.stopEncoding();
				activity.encoder.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			VideoCallFrameActivity.sendKillVideoBroadcast(activity, "");
		}
	}
	
}
