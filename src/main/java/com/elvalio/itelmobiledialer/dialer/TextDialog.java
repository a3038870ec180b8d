/*
 * A long press opens a focusable popup, anchored below the pressed view, holding one Copy button
 * handled by CopyTextClickListener. The popup is stored in the activity's popup field, where other
 * code can reach it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * Long press on the dialpad's number: shows the popup with the Copy button.
 */
final class TextDialog implements View.OnLongClickListener {
	final RootActivity activity;

	TextDialog(RootActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View view) {
		Button copyButton = new Button(activity);
		copyButton.setText(R.string.copy);
		copyButton.setOnClickListener(new CopyTextClickListener(this));
		activity.popup = new PopupWindow(copyButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		activity.popup.showAsDropDown(view);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
