/*
 * Prompt shown for an outgoing number that asks whether to call through this app or the phone's
 * own dialer. Yes brings RootActivity to the front and sends the number, stripped to digits, as a
 * "startcall" local broadcast for the dialpad. No clears DialerService.catchOutgoingCalls and
 * places the call with the system ACTION_CALL intent using a percent-encoded tel: URI. The back
 * key is handled as No, and resume and leave events are reported to ResumeStateTracker.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ResumeStateTracker;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends Activity
{
	private String phoneNumber;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_outgoing);
		setTitle(R.string.app_name);

		TextView tv = (TextView)findViewById(R.id.msg);
		phoneNumber = getIntent().getStringExtra("phonenumber");
		
		tv.setText(String.format("%s%s", getString(R.string.do_you_want_to_call_using), getString(R.string.app_name)));
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	}
	
	protected void onResume()
    {
    	super.onResume();
    	ResumeStateTracker.activityResumed();
    }
    
    protected void onPause()
    {
    	super.onPause();
    }
    
    protected void onUserLeaveHint()
    {
    	super.onUserLeaveHint();
    	ResumeStateTracker.activityLeft();
    }
	
	public void onYes(View v)
	{
		
		  Intent intent = new Intent(this,RootActivity.class);
		  // REORDER_TO_FRONT with SINGLE_TOP reuses an existing RootActivity instead of stacking a
		  // new copy.
		  intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		  startActivity(intent);
		
		// Every non-digit is removed, so "+1 (555) 123-4567" becomes "15551234567" before it is
		// broadcast.
		String callnumber=phoneNumber.replaceAll("\\D", "");
		Intent i = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		i.putExtra("startcall", callnumber);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}
	
	public void onNo(View v)
	{
		// The static flag is cleared before the ACTION_CALL intent starts.
		DialerService.catchOutgoingCalls=false;
		Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        
        phoneIntent.setData(Uri.parse("tel:" + urlEncode(phoneNumber)) );
        startActivity(phoneIntent); 
        finish();
        
	}

    /**
     * Percent-encodes the number, a space as %20, so characters such as '#' or '+' survive inside
     * the tel: URI; returns null only if UTF-8 is unsupported.
     */
    private static String urlEncode(CharSequence data) {
        try {
            // Encoding runs before the replace, so a literal '+' is already "%2B" and only the
            // spaces the encoder wrote as '+' turn into "%20": "+1 555" gives "%2B1%20555".
            return URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is treated as No, so the number is still dialled through the system dialer rather
		// than dropped.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onNo(null);
			return true;
		}
		return false;
	}
}
