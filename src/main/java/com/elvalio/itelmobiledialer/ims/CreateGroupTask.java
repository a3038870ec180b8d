package com.elvalio.itelmobiledialer.ims;

/**
 * Asks the dialer to create the group of the chat's members and name.
 */
final class CreateGroupTask implements Runnable {
	final SendMessageActivity activity;

	CreateGroupTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// selectedNumbers and groupName are read when run, not when the task was made.
		SendMessageActivity.createGroup(activity, activity.selectedNumbers, activity.groupName);
	}
}
