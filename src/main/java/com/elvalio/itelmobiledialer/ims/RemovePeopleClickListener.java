/*
 * Passing selectedNumbers as the "members" extra makes ContactChooser list only those numbers
 * instead of all contacts. The chosen number comes back to onActivityResult under request code
 * 1002, with the same "groupname".
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Remove people: picks one of the group's members to remove (result 1002).
 */
final class RemovePeopleClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	RemovePeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(activity, ContactChooser.class);
		intent.putExtra("groupname", activity.groupName);
		intent.putExtra("members", activity.selectedNumbers);
		activity.startActivityForResult(intent, 1002);
	}
}
