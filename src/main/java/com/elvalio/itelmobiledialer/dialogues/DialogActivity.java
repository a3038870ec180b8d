package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows one DialogProvider dialog made from the extras "title", "message", "link" and "type" (a
 * DialogType name); OK or cancelling the dialog finishes the activity.
 */
public class DialogActivity extends Activity {
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DialogProvider.Builder builder = DialogProvider.newBuilder(this);
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		String type = getIntent().getStringExtra("type");
		if (title != null) {
			builder.title = title;
		}
		if (message != null) {
			builder.message = message;
		}
		// Unlike title and message, the link is set even when the extra is absent, so a null
		// overwrites any builder default.
		builder.link = getIntent().getStringExtra("link");
		if (type != null) {
			// valueOf throws IllegalArgumentException if the type is not a DialogType name.
			builder.type = DialogProvider.DialogType.valueOf(type);
		}
		// The dialog's OK button runs the builder's cancelListener.
		builder.cancelListener = new FinishClickListener(this);
		// Back or an outside tap finishes the activity too, so it never stays open without a
		// dialog.
		builder.cancelHandler = new FinishCancelListener(this);

		dialog = builder.build();
		dialog.show();
	}
}
