/*
 * Sets RESULT_CANCELED with the dialogue's resultIntent and then finishes it; the result has to be
 * set before finish() for the caller to receive it.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

/**
 * The negative button of ConfirmDialogue: returns the cancelled result.
 */
final class NegativeClickListener implements View.OnClickListener {
	final ConfirmDialogue activity;

	NegativeClickListener(ConfirmDialogue activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.setResult(Activity.RESULT_CANCELED, activity.resultIntent);
		activity.finish();
	}
}
