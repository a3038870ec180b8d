package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Add people: picks a contact to add to the chat (result 1001).
 */
final class AddPeopleClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	AddPeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(activity, ContactChooser.class);
		intent.putExtra("groupname", activity.groupName);
		// The activity's result handler must match request code 1001. ContactChooser passes
		// groupname back.
		activity.startActivityForResult(intent, 1001);
	}
}
