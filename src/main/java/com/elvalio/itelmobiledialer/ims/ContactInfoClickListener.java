package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The contact bar of a group chat shows its members.
 */
final class ContactInfoClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	ContactInfoClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// In a one-to-one chat the tap does nothing.
		if (activity.isGroupChat) {
			SendMessageActivity.showGroupMemberDialog(activity, activity.selectedNumbers);
		}
	}
}
