/*
 * Builds the group-rename dialog fragment and wires its OK and cancel buttons to
 * ItemActionClickListener and ItemDismissClickListener, each given this listener and the dialog,
 * then shows it under the tag "changegroupname".
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The Change group name option: shows the rename dialog.
 */
final class ChangeGroupNameClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	ChangeGroupNameClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		SendMessageActivity.ChangeGroupNameDialog dialog = new SendMessageActivity.ChangeGroupNameDialog();
		dialog.setOkClickListener(new ItemActionClickListener(this, dialog))
				.setCancelClickListener(new ItemDismissClickListener(this, dialog));
		dialog.show(activity.getSupportFragmentManager(), "changegroupname");
	}
}
