/*
 * Runs the outgoing video call screen: from creation until destruction it plays a ringback tone
 * and shows a "Calling …" label. It also registers a dialer broadcast receiver and attaches a
 * surface callback to the preview SurfaceView. openCamera releases any camera it holds, opens the
 * requested one, and sets the picture rotation and preview display orientation for the current
 * display rotation. releaseCamera tears the preview and camera down at most once, guarded by the
 * released flag. Pressing end call broadcasts a reject to the dialer and finishes, and a proximity
 * listener blanks the content while something is close, registered only between onResume and
 * onPause.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CameraIdProvider;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.IOException;

public class OutgoingVideoCallerAcitivity extends Activity implements
		SensorEventListener {

	/**
	 * Static, so the last chosen id is shared by all instances; onCreate overwrites it with the id
	 * from CameraIdProvider.
	 */
	public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	Camera camera = null;
	SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private RelativeLayout mainLayout;
	boolean previewStarted = false;
	/**
	 * The same callback object is passed to the surface holder and later removed by releaseCamera,
	 * so it must stay this single instance.
	 */
	SurfaceHolder.Callback surfaceCallback = new CameraPreviewCallback(this);
	private Handler uiHandler = null;
	private BroadcastReceiver callReceiver;
	/**
	 * Set only by releaseCamera, where it stops a second teardown of the same activity.
	 */
	boolean released=false;
	String phoneNumber = "";
	private ToneGenerator ringback = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_caller_acitivity);
		uiHandler = new Handler(getMainLooper());
		// The ringback tone plays on the voice-call stream at half of ToneGenerator.MAX_VOLUME
		// (100 / 2 = 50) until stopRingtone runs.
		ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
		ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);

		callReceiver = new OutgoingCallReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		cameraId = CameraIdProvider.getCameraId(this);

		surfaceView = (SurfaceView) findViewById(R.id.initialCameraPreview);
		mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		phoneNumber = getIntent().getExtras().getString("number");
		String name = ContactNameLookup.getContactName(this, phoneNumber);
		if (name == null) {
			// Unlike the incoming screen, an unknown caller is labelled with the raw number here.
			name = phoneNumber;
		}

		TextView rowTextView = new TextView(getApplicationContext());
		rowTextView.setText("Calling " + name + "...");
		rowTextView.setTextSize(28);
		rowTextView.setSingleLine();
		// add the textview to the main layout
		mainLayout.addView(rowTextView);

		// From here on, surface lifecycle events for the preview go to surfaceCallback.
		surfaceView.getHolder().addCallback(surfaceCallback);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onResume() {
		super.onResume();
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		// The ringback tone is stopped on destroy as well, in case the call was never answered;
		// stopRingtone nulls the generator, so a repeated call does nothing.
		stopRingtone(this);
		super.onDestroy();
	}

	// stops the ringback tone that plays while the call rings
	final void stopRingtone(Context context) {
		if (ringback != null) {
			ringback.stopTone();
			// After release the generator cannot be used again, which is why the field is cleared
			// right after.
			ringback.release();
			ringback = null;
		}
	}

	final void sendDialerBroadcast(String what, String how) {
		final String intentName = "com.elvalio.itelmobiledialer.dialerguiintent";
		Intent i = new Intent(intentName);
		i.putExtra(what, how);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Only the end call button is handled; clicks from any other view id are ignored.
	 */
	public void onClick(final View v) {
		if (v.getId() == R.id.endcall_button) {
			sendDialerBroadcast("from_call", "reject");
			finish();
		}
	}

	/**
	 * Returns true only when a camera ends up open and configured; any exception during open or
	 * setup is printed and reported as false.
	 */
	public final boolean openCamera(int id) {
		try {
			Log.w("CameraLOG", "releaseCamera Function called");
			// Any camera held from an earlier open is released first, so only one camera is held
			// at a time.
			if (camera != null) {
				camera.lock();
				camera.release();
				camera = null;

			}
			// An id at or past the camera count returns false; by then the previous camera has
			// already been released.
			if (id >= Camera.getNumberOfCameras()) {
				Log.e("MySurfaceView", "no camera Present!!");
				return false;
			}
			camera = Camera.open(id);
			Parameters p = camera.getParameters();
			p.set("orientation", "landscape");
			int rotation = this.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees;
			int preview_angle, picture_angle;

			CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(id, info);
			// Surface rotation constants run 0 to 3, so multiplying by 90 gives degrees, e.g.
			// ROTATION_90 (1) gives 90.
			degrees = rotation * 90;
			preview_angle = info.orientation;

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example: a front camera with sensor orientation 270 and display at 90 gives (270
				// - 90 + 360) % 360 = 180; a back camera at 90 with the same display gives (90 +
				// 90) % 360 = 180.
				picture_angle = (preview_angle - degrees + 360) % 360;
			} else { // back-facing
				picture_angle = (preview_angle + degrees) % 360;
			}
			p.setRotation(picture_angle);
			camera.setParameters(p);
			int degrees2 = 0;
			android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(id, cameraInfo);
			int rotation2 = this.getWindowManager().getDefaultDisplay()
					.getRotation();
			switch (rotation2) {
			case Surface.ROTATION_0:
				degrees2 = 0;
				break;
			case Surface.ROTATION_90:
				degrees2 = 90;
				break;
			case Surface.ROTATION_180:
				degrees2 = 180;
				break;
			case Surface.ROTATION_270:
				degrees2 = 270;
				break;
			}
			int result;
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example: a front sensor at 270 with display at 0 gives 270, then (360 - 270) %
				// 360 = 90; a back sensor at 90 with display at 0 gives (90 - 0 + 360) % 360 = 90.
				result = (cameraInfo.orientation + degrees2) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (cameraInfo.orientation - degrees2 + 360) % 360;
			}
			camera.setDisplayOrientation(result);

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		if (camera != null)
			return true;
		else
			return false;
	}

	/**
	 * Scans every camera with one reused info object and stops at the first match; with no cameras
	 * the loop is skipped and false is returned.
	 */
	public static boolean hasCameraFacing(final int facing) {
		final CameraInfo cameraInfo = new CameraInfo();
		final int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; ++i) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	// hide the content and go fullscreen while the proximity sensor reports something close
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window mywindow = this.getWindow();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		ViewGroup root = (ViewGroup) mywindow.getDecorView().findViewById(
				android.R.id.content);
		View mChild = root.getChildAt(0);
		if (event.values[0] > 0) {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mChild.setVisibility(View.VISIBLE);
		} else {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mChild.setVisibility(View.INVISIBLE);
		}

		mywindow.setAttributes(lp);
	}

	// stops the preview and frees the camera, only once
	static void releaseCamera(OutgoingVideoCallerAcitivity activity) {
		// The order matters: the callback and preview stop before the display is detached and the
		// surface callback removed, and the camera is locked before release. surfaceHolder must be
		// set whenever a camera is held, or the removeCallback line throws.
		if (!activity.released && activity.camera != null) {
			activity.camera.setPreviewCallback(null);
			activity.camera.stopPreview();
			try {
				activity.camera.setPreviewDisplay(null);
			} catch (IOException e) {
				Log.e("cameraLog", "error while setting null in setPreviewDisplay of camera");
				e.printStackTrace();
			}
			activity.surfaceHolder.removeCallback(activity.surfaceCallback);
			activity.surfaceHolder = null;
			activity.camera.lock();
			activity.camera.release();
			activity.camera = null;
			activity.released = true;
		}
	}

}
