/*
 * Shows the incoming video call screen over the lock screen, with the caller's number, name and
 * photo taken from contact lookups on the number passed in the launch intent. The user's choice
 * goes back to the dialer as a local broadcast: accepting first starts VideoCallFrameActivity with
 * the same number and codec type, while declining only sends the broadcast. Both paths then finish
 * the screen. A local receiver is registered in onCreate and unregistered in onDestroy, and a
 * proximity listener is registered in onResume and unregistered in onPause.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public class IncomingVideoCallAcitivity extends Activity implements
		SensorEventListener {

	private BroadcastReceiver callReceiver;
	private Handler uiHandler = null;
	private String phoneNumber = "", codecType = "";
	private ImageView contactImage = null;
	private TextView nameView = null, numberView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_call_layout);

		uiHandler = new Handler(getMainLooper());

		callReceiver = new IncomingCallReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		contactImage = (ImageView) findViewById(R.id.contact_image);
		nameView = (TextView) findViewById(R.id.nametview);
		numberView = (TextView) findViewById(R.id.numtview);

		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// the number and codec type are kept so they can be forwarded on accept.
		phoneNumber = getIntent().getExtras().getString("number");
		codecType = getIntent().getExtras().getString("codec_type");
		numberView.setText(phoneNumber);
		String name = ContactNameLookup.getContactName(this, phoneNumber);
		// A number with no matching contact is shown with the localized unknown label, not the raw
		// number.
		if (name == null) {
			name = getString(R.string.unknown);
		}
		nameView.setText(name);

		Bitmap largeImage = ContactNameLookup.getContactPhoto(this, phoneNumber);
		// The decoded photo is preferred; only when it is null does the view fall back to loading
		// from the contact's photo URI.
		if (largeImage == null) {
			contactImage.setImageURI(ContactNameLookup.getContactPhotoUri(this, phoneNumber));
		} else {
			contactImage.setImageBitmap(largeImage);
		}

		// These flags let the ringing screen appear over the keyguard, wake the display and keep
		// it on while the call is offered.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the shared call state is already READY on resume, no call is left to answer, so the
		// screen closes at once and skips registering the sensor.
		if (SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}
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
		super.onDestroy();
	}

	/**
	 * The order matters: the video screen is started before the accept broadcast, and the current
	 * screen finishes last so it does not stay in the back stack.
	 */
	public void videoCallAnsweredCallback(View v) {
		final Intent intent = new Intent(IncomingVideoCallAcitivity.this,
				VideoCallFrameActivity.class);
		intent.putExtra("number", phoneNumber);
		intent.putExtra("codec_type", codecType);
		startActivity(intent);

		sendDialerBroadcast("from_call", "accept");
		finish();
	}

	/**
	 * The extra's key and value carry the command, e.g. from_call=accept or from_call=reject, on
	 * the dialer GUI action.
	 */
	private void sendDialerBroadcast(String what, String how) {
		final String intentName = "com.elvalio.itelmobiledialer.dialerguiintent";
		final Intent i = new Intent(intentName);
		i.putExtra(what, how);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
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
		// The first value is the reported distance; e.g. 5.0 shows the content, while 0.0
		// (something covering the sensor) hides it and sets fullscreen.
		if (event.values[0] > 0) {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mChild.setVisibility(View.VISIBLE);
		} else {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mChild.setVisibility(View.INVISIBLE);
		}

		// The flag change is made on the window's attribute object and only takes effect once it
		// is passed back here.
		mywindow.setAttributes(lp);
	}

	public void videoCallDeclinedCallback(View v) {
		sendDialerBroadcast("from_call", "reject");
		finish();
	}
}
