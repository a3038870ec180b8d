package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Leave chat: tells the dialer to leave the group and closes the chat.
 */
final class LeaveChatClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	LeaveChatClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		SendMessageActivity.sendDialerExtra(activity, "leavegroup", activity.groupId);
		// The chat closes right after the request is sent, without waiting for any reply.
		activity.finish();
	}
}
