package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import java.io.IOException;

/**
 * The camera of a video call: opens the front or back camera, shows its preview and, while
 * recording, hands its frames to the encoder (TimestampingPreviewCallback).
 */
public final class CameraIdProvider {
	/** The camera the app holds open, null while it holds none. */
	public static Camera camera = null;
	/** When the last frame went to the encoder (ms). */
	public static long lastFrameTime = 0;

	Encoder encoder = null;
	boolean recording = false;
	final Context context;
	private int cameraId, facing;
	private SurfaceHolder previewDisplay = null;

	public CameraIdProvider(Context context) {
		this.context = context;
	}

	public static boolean isCameraAvailable() {
		return camera != null;
	}

	public static boolean hasCameraFacing(int facing) {
		return findCamera(facing) >= 0;
	}

	/**
	 * The id of the front camera, or of the first camera when there is no front one.
	 */
	public static int getCameraId(Context context) {
		// findCamera's -1 becomes 0, so this returns 0 even when there is no front camera, or no
		// camera at all.
		return Math.max(0, findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The lowest id facing that way wins.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the camera facing that way, its preview turned for the screen's orientation; false
	 * when there is none or it cannot be opened.
	 */
	public boolean openCamera(int facing, int orientation) {
		int id = findCamera(facing);
		if (id < 0) {
			return false;
		}
		try {
			// Camera.open throws a RuntimeException when the camera is in use or missing.
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			Log.e("CameraIdProvider", "open: ", e);
			return false;
		}
		// Set only after a successful open, so a failed open keeps the earlier id and facing.
		this.cameraId = id;
		this.facing = facing;
		// Landscape counts as a turn of 90 degrees, any other orientation as 0.
		camera.setDisplayOrientation(previewAngle(orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0));
		return true;
	}

	// the preview's turn for a screen turned by degrees, mirrored for a front camera
	private int previewAngle(int degrees) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front preview is mirrored: sensor 270 at 0 degrees gives 90, at 90 degrees gives
			// 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera: sensor 90 at 90 degrees gives 0, at 0 degrees gives 90.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Asks for preview frames of this size in YV12, the planar layout the encoders read; false
	 * when the camera refuses.
	 */
	public boolean setPreviewSize(int width, int height) {
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(width, height);
			// setParameters throws when the size or format is refused; that is reported as false.
			parameters.setPreviewFormat(ImageFormat.YV12);
			camera.setParameters(parameters);
			return true;
		} catch (RuntimeException e) {
			Log.e("CameraIdProvider", "setPreviewSize: ", e);
			return false;
		}
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		previewDisplay = holder;
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		// The callback is set before the preview starts, so the first frame reaches it.
		camera.setPreviewCallback(new TimestampingPreviewCallback(this));
		camera.startPreview();
		recording = true;
	}

	/**
	 * Ends the frames and the preview and lets the camera go.
	 */
	public void stopPreview() {
		recording = false;
		if (camera != null) {
			// The callback is removed before release, so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// The static field is cleared so isCameraAvailable turns false.
			camera = null;
		}
	}

	public void onRotationChanged(int rotation, int width, int height) {
		if (camera != null) {
			// rotation counts quarter turns: 1 gives 90 degrees.
			camera.setDisplayOrientation(previewAngle(rotation * 90));
		}
	}

	/**
	 * Previews and records with the other camera, or again with this one when there is no other.
	 */
	public void switchCamera(int width, int height, int orientation) {
		// Kept here because a successful openCamera overwrites facing.
		int current = facing;
		stopPreview();
		// Tries the other side, then the same side; when both fail no camera is open and the
		// preview stays stopped.
		if (!openCamera(current == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
				: Camera.CameraInfo.CAMERA_FACING_FRONT, orientation) && !openCamera(current, orientation)) {
			return;
		}
		VideoCallFrameActivity.cameraFacing = facing;
		setPreviewSize(width, height);
		try {
			// Reuses the surface last given to setPreviewDisplay.
			setPreviewDisplay(previewDisplay);
		} catch (IOException e) {
			Log.e("CameraIdProvider", "switchCamera: ", e);
		}
		startPreview();
	}
}
