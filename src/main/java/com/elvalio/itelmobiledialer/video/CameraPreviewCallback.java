/*
 * Opens a camera and starts its preview when the preview surface appears, and releases the camera
 * when the surface goes away. It works entirely through the owning activity's fields and helpers.
 * On creation it stores the holder on the activity, picks the camera index, opens that camera,
 * attaches the preview display and marks the preview as started. If the camera cannot be opened,
 * it shows a toast, sends the dialer a reject broadcast and finishes the activity.
 */
package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

final class CameraPreviewCallback implements SurfaceHolder.Callback {
	final OutgoingVideoCallerAcitivity activity;

	CameraPreviewCallback(OutgoingVideoCallerAcitivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.d("VideoCallerAcitivity",
				"initialCameraPreview surface created");
		activity.surfaceHolder = holder;

		// prefer camera 1 when the device has it, otherwise fall back to camera 0
		if (Camera.getNumberOfCameras() > 1) {
			OutgoingVideoCallerAcitivity.cameraId = 1;
		} else {
			OutgoingVideoCallerAcitivity.cameraId = 0;
		}
		if (activity.openCamera(OutgoingVideoCallerAcitivity.cameraId) == true) {
			try {
				activity.camera.setPreviewDisplay(holder);
				activity.camera.startPreview();
				// Set only after both preview calls succeed; an exception from either leaves the
				// flag unchanged and is only logged.
				activity.previewStarted = true;
			} catch (Exception e) {
				Log.e("cameraLog","error while setting null in setPreviewDisplay of camera");
				e.printStackTrace();
			}
		} else {
			Log.e("cameraLog","Could not open Camera!!");
			Toast.makeText(activity, "Failed camera open!!",
					Toast.LENGTH_SHORT).show();
			activity.sendDialerBroadcast("from_call", "reject");
			activity.finish();
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// The same release helper runs however the surface is destroyed, so the camera is freed on
		// every teardown of the preview surface.
		OutgoingVideoCallerAcitivity.releaseCamera(activity);
	}

}
