/*
 * Password change form that checks the old password against the "password" entry in the
 * "MobileDialer" preferences. On success the new text is saved with commit and a
 * "start_registration" local broadcast is sent; on failure a toast appears and both fields are
 * cleared.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public class PasswordChangeDialogue extends Activity
{
	private EditText oldPassword;
	private EditText newPassword;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_password_change);
		setTitle(R.string.change_password_title);
		
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        oldPassword = (EditText)findViewById(R.id.old_password);
        newPassword = (EditText)findViewById(R.id.new_password);
	}
	
	public void onCancel(View view)
	{
		finish();
	}

	public void onChangePassword(View view)
	{
	    String np = newPassword.getText().toString();
	    
		SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Both fields must be non-empty and the old text must equal the stored password; with no
		// stored value the fallback is the new text, so old and new must then match.
		boolean isOldPasswordValid = (oldPassword.getText().length() != 0 && newPassword.getText().length() != 0
					&& prefs.getString("password", newPassword.getText().toString()).equals(oldPassword.getText().toString()));
	    
		if (isOldPasswordValid)
	    {
	    	// Save new password
	    	getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("password", np).commit();
	    	
	    	broadcastStartRegistration();
	    	
	    	finish();
	    }
	    else
	    {
	    	Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
	    	oldPassword.setText("");
	    	newPassword.setText("");
	    }
	    
	}
	
	/**
	 * Sends an intent on the dialer GUI action with an empty "start_registration" extra to
	 * receivers in this process.
	 */
	private synchronized void broadcastStartRegistration()
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
