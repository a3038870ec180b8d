package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The positive button of ConfirmDialogue: returns RESULT_OK with the action as "Return Action",
 * the typed code as "OperatorCode" and the checked numbers as "NumberPicked".
 */
final class PositiveClickListener implements View.OnClickListener {
	final ConfirmDialogue activity;

	PositiveClickListener(ConfirmDialogue activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// The Action extra must be present, since a null action throws at equals below.
		String action = activity.extras.getString("Action");
		activity.resultIntent.putExtra("Return Action", action);
		if (action.equals("OperatorCodeAlert")) {
			activity.resultIntent.putExtra("OperatorCode", activity.operatorCodeInput.getText().toString());
		} else if (action.startsWith("PickFromMultipleContacts") && activity.phoneNumbers != null) {
			ArrayList<String> picked = new ArrayList<>();
			// checkedStates is read at every index of phoneNumbers, so it must be at least as
			// long.
			for (int i = 0; i < activity.phoneNumbers.size(); i++) {
				if (activity.checkedStates.get(i)) {
					picked.add(activity.phoneNumbers.get(i));
				}
			}
			// If nothing is checked, an empty list is still returned.
			activity.resultIntent.putStringArrayListExtra("NumberPicked", picked);
		}
		activity.setResult(Activity.RESULT_OK, activity.resultIntent);
		activity.finish();
	}
}
