package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The long-press menu of a message. Forward asks for a contact once the menu has closed
 * (SendMessageActivity.onDismiss); Resend sends the message again.
 */
public final class ChatPopupWindow extends PopupWindow implements View.OnClickListener {
	final SendMessageActivity activity;

	ChatPopupWindow(SendMessageActivity activity) {
		super(activity.getLayoutInflater().inflate(R.layout.ims_chat_popup, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		// Touches outside the menu close it.
		setOutsideTouchable(true);
		getContentView().findViewById(R.id.forward).setOnClickListener(this);
		getContentView().findViewById(R.id.resend).setOnClickListener(this);
	}

	@Override
	public final void onClick(View button) {
		if (button.getId() == R.id.forward) {
			// Forward only sets the flag. The contact pick starts once the dismiss below reaches
			// the activity's onDismiss.
			SendMessageActivity.pendingContactPick = true;
		} else {
			// Any other button, which is resend, goes through ShareTargetClickListener.
			new ShareTargetClickListener(activity).onClick(button);
		}
		dismiss();
	}
}
