package com.elvalio.itelmobiledialer.dialogues;

import android.widget.CompoundButton;

/**
 * Keeps a number row's check box state in ConfirmDialogue.checkedStates.
 */
final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ConfirmDialogue.NumberListAdapter adapter;
	/**
	 * This is the row's index in the adapter. PositiveClickListener reads the same index in
	 * checkedStates and phoneNumbers.
	 */
	final int position;

	ItemCheckListener(ConfirmDialogue.NumberListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The adapter is made with the dialogue as its context.
		((ConfirmDialogue) adapter.getContext()).checkedStates.set(position, isChecked);
	}
}
