/*
 * Dialpad screen. onKey writes each key's tag into the NumberView at its selection. The call,
 * video call and message buttons hand the typed text to SIPProvider or to the chat screen.
 * onCreate records the app's version in AppInfo and the stored latest version in UpdateChecker,
 * registers one receiver on the dialpad and splash actions, and starts DialerService. The options
 * menu opens About, password change, or an auto-start choice saved in the "MobileDialer"
 * preferences.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The launcher screen: the dialpad with the number being typed.
 */
public class RootActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	NumberView textView;
	PopupWindow popup;

	/**
	 * A "startcall" on the dialpad filter puts its number in the field; a "check_for_update" on
	 * the splash filter opens the app's store page.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("startcall")) {
				textView.setText(intent.getStringExtra("startcall"));
				// Puts the cursor after the number, so further keys append to it.
				textView.setSelection(textView.length());
				SIPProvider.getInstance().call(intent.getStringExtra("startcall"), false);
			} else if (intent.hasExtra("check_for_update")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root);

		try {
			// If the lookup fails, AppInfo.version is left as it was.
			AppInfo.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stays null until a latest_version has been stored.
		UpdateChecker.latestVersion = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("latest_version", null);

		textView = (NumberView) findViewById(R.id.number_view);
		textView.setOnLongClickListener(new TextDialog(this));

		// One receiver serves both actions, and the single unregister call in onDestroy removes
		// both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
		startService(new Intent(this, DialerService.class));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	// called when a dialpad key is clicked; the key's tag is its digit
	public void onKey(View view) {
		// Replaces the selected text with the digit, or inserts it at the cursor when nothing is
		// selected: with "12" and the cursor before "3" in "123", key 5 gives "1253".
		textView.getText().replace(textView.getSelectionStart(), textView.getSelectionEnd(), (String) view.getTag());
	}

	// the call buttons call the typed number
	public void onCall(View view) {
		SIPProvider.getInstance().call(textView.getText().toString(), false);
	}

	public void onVideoCall(View view) {
		SIPProvider.getInstance().call(textView.getText().toString(), true);
	}

	// the message button opens the chat with the typed number
	public void onMessage(View view) {
		startActivity(new Intent(this, SendMessageActivity.class).putExtra("number", textView.getText().toString()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.root_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_change_password:
			startActivity(new Intent(this, PasswordChangeDialogue.class));
			return true;
		case R.id.menu_auto_start:
			View choice = getLayoutInflater().inflate(R.layout.auto_start, null);
			RadioGroup group = (RadioGroup) choice.findViewById(R.id.auto_start_group);
			// The stored value is a radio button id, defaulting to the No button, so the last
			// choice shows as checked.
			group.check(getSharedPreferences("MobileDialer", MODE_PRIVATE).getInt("autostart", R.id.auto_start_no));
			group.setOnCheckedChangeListener(this);
			// OK only closes the dialog; each change was already saved by onCheckedChanged.
			new AlertDialog.Builder(this).setTitle(R.string.auto_start_title).setView(choice)
					.setPositiveButton(R.string.ok_button, null).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stores the checked auto-start button's id, which AutoStart compares on boot.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences.Editor editor = getSharedPreferences("MobileDialer", MODE_PRIVATE).edit();
		// commit writes the choice before returning, so it is in place for the next boot.
		editor.putInt("autostart", checkedId).commit();
	}
}
