package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Handler handler;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches no branch, so nothing changes.
			int what = intent.getIntExtra(ITelDialerConstants.INTENT_ARG_NAME_WHAT, -1);
			SIPProvider sipProvider = SIPProvider.getInstance();

			// Success updates only the text; the icon is left for a registration-state broadcast.
			if (what == ITelDialerConstants.MODE_LOGIN_SUCCESSFUL) {
				showStatusText(SIPProvider.statusMessage);
			} else if (what == ITelDialerConstants.MODE_LOGIN_FAILED) {
				showStatusText(SIPProvider.statusMessage);
				setStatusIcon(false);
			} else if (what == ITelDialerConstants.MODE_REG_STATE) {
				// The icon follows the provider's current registration state for both this case
				// and a login attempt.
				if (sipProvider.isRegOK()) {
					setStatusIcon(true);
				} else {
					setStatusIcon(false);
				}
			} else if (what == ITelDialerConstants.MODE_LOGIN_ATTEMPT_AUTO_UPDATESTATUS) {
				showStatusText(ITelMobileDialerGUI.loginStatusText);
			} else if (what == ITelDialerConstants.MODE_LOGIN_ATTEMPT) {
				if (sipProvider.isRegOK()) {
					setStatusIcon(true);
				} else {
					setStatusIcon(false);
				}
			} else if (what == ITelDialerConstants.MODE_LOGOUT) {
				setStatusIcon(false);
				showStatusText(getResources().getString(R.string.mobiledialer_logged_out));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		handler = new Handler();

		((TextView) findViewById(R.id.aboutAppVersion)).setText(getString(R.string.version_number, AppInfo.version));
		((TextView) findViewById(R.id.copyrightText)).setText(getString(R.string.copyright_text, Calendar.getInstance()
				.get(Calendar.YEAR)));

		findViewById(R.id.facebookpagelink_button).setOnClickListener(this);
		findViewById(R.id.twitterpagelink_button).setOnClickListener(this);

		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Both posts run in order on the same handler, so the SIP status message overwrites the
		// login status text.
		showStatusText(ITelMobileDialerGUI.loginStatusText);
		showStatusText(SIPProvider.statusMessage);
		if (!SIPProvider.getInstance().VOIP) {
			// INVISIBLE hides the icon but keeps its layout space.
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facebookpagelink_button:
			// Opens the link from string resources with whichever app handles ACTION_VIEW.
			Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
			startActivity(fbIntent);
			break;

		case R.id.twitterpagelink_button:
			Intent twIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link)));
			startActivity(twIntent);
			break;
		default:
			break;
		}
	}

	public final void showStatusText(final String status) {
		handler.post(new Runnable() {
			public void run() {
				((TextView) findViewById(R.id.login_status_text)).setText(status);
			}
		});
	}

	public final void setStatusIcon(boolean isActive) {
		final int iconId = isActive ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setImageResource(iconId);
			}
		});
	}

	// called when Update button is clicked
	public void onUpdate(View view) {
		// When an update exists, a local broadcast goes to receivers of "splash_intent" with a
		// "check_for_update" extra; otherwise a long toast says none is available.
		if (UpdateChecker.isUpdateAvailable()) {
			Intent intent = new Intent("splash_intent");
			intent.putExtra("check_for_update", "");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
		}
	}
}
