/*
 * Prompt for an incoming call that shows the caller's contact name, or the raw "phonenumber" extra
 * when no contact matches, and lets the user accept or reject. Accepting opens
 * CallFrameGUIActivity; both answers are reported to the dialer as a local broadcast whose extra
 * key is the answer and whose value is the number. The back key and leaving the screen unanswered
 * both count as a reject, with the answered flag keeping an accepted call from being rejected
 * afterwards. A receiver registered in onCreate is unregistered in onDestroy, so the two calls
 * must stay paired.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.itelmobiledialer.util.ResumeStateTracker;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public class IncomingCallDialogue extends Activity
{
    private String phoneNumber;

    private BroadcastReceiver receiver = new IncomingCallReceiver(this);
    /**
     * Set only after an accept, so onUserLeaveHint sends no reject for a call already taken.
     */
    private boolean answered = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_incoming);
        setTitle(R.string.app_name);

        TextView tv = (TextView)findViewById(R.id.msg);
        phoneNumber = getIntent().getStringExtra("phonenumber");

        // A null lookup result falls back to the number, so the text reads e.g.
        // "<incoming_call_from> 5551234".
        String name = ContactNameLookup.getContactName(this,phoneNumber);
        if (name == null)
        {
            name = phoneNumber;
        }
        tv.setText( getString(R.string.incoming_call_from) + " " + name);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        // Listens on the dialer's local broadcast action for the whole life of the activity; the
        // matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // These flags let the prompt appear over the lock screen, wake the display and keep it on
        // while it shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering here balances the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("MyApp").reenableKeyguard();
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

    /**
     * Pressing home or switching away without answering rejects the call instead of leaving it
     * pending.
     */
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        ResumeStateTracker.activityLeft();
        if (!answered)
        {
            onNo(null);
        }
    }

    public void onYes(View v)
    {
        Intent i = new Intent(this, CallFrameGUIActivity.class);
        i.putExtra("from_dialer", "incoming");
        i.putExtra("number", phoneNumber);
        
        // Marks the call screen as opened from this prompt rather than from the dialer itself.
        i.putExtra("fromDialogue", true);
        
        startActivity(i);

        // The accept event is sent before answered is set and finish is called.
        sendDialerEvent("acceptcall", phoneNumber);
        answered = true;
        finish();
    }

    public void onNo(View v)
    {
        sendDialerEvent("rejectcall", phoneNumber);
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onNo(null);
            return true;
        }
        return false;
    }

    /**
     * Builds an intent on the dialer GUI action with one extra named by the event, e.g.
     * ("rejectcall", "5551234") gives rejectcall=5551234, and sends it only within this process
     * through LocalBroadcastManager.
     */
    private void sendDialerEvent(String event, String phonenumber)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra(event, phonenumber);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
