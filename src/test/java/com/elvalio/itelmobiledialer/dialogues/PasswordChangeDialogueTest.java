/*
 * Checks the password change screen against the password stored in the MobileDialer preferences. A
 * wrong or empty old password shows a toast, clears both fields and keeps the stored value. The
 * right one stores the new password, broadcasts start_registration on the GUI intent action and
 * finishes the screen.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeDialogueTest {

	@Test
	public void onlyTheRightOldPasswordStoresTheNewOneAndRegistersAgain() {
		PasswordChangeDialogue dialogue = Robolectric.setupActivity(PasswordChangeDialogue.class);
		SharedPreferences prefs = dialogue.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Written after the activity is set up, so the check must read the stored password when
		// the button is pressed.
		prefs.edit().putString("password", "secret").commit();
		final List<Intent> sent = new ArrayList<>();
		LocalBroadcastManager.getInstance(dialogue).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		EditText oldPassword = (EditText) dialogue.findViewById(R.id.old_password);
		EditText newPassword = (EditText) dialogue.findViewById(R.id.new_password);

		// A wrong and an empty old password are refused in exactly the same way.
		for (String typed : new String[] { "wrong", "" }) {
			oldPassword.setText(typed);
			newPassword.setText("fresh");
			dialogue.onChangePassword(null);
			assertEquals("The old password is not right", ShadowToast.getTextOfLatestToast());
			// Joined into one string, so one assertion proves both fields were emptied.
			assertEquals("", oldPassword.getText().toString() + newPassword.getText());
			assertEquals("secret", prefs.getString("password", null));
		}
		assertFalse(dialogue.isFinishing());

		oldPassword.setText("secret");
		newPassword.setText("fresh");
		dialogue.onChangePassword(null);
		// Idles so the registration broadcast reaches the receiver before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("fresh", prefs.getString("password", null));
		assertTrue(sent.get(0).hasExtra("start_registration"));
		assertTrue(dialogue.isFinishing());
	}
}
