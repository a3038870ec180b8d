/*
 * Swaps the send and sound buttons as the message field changes: an empty field shows the sound
 * button, and any text shows the send button.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class MessageTextWatcher implements TextWatcher {
    final SendMessageActivity activity;

    MessageTextWatcher(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable input) {
        // Exactly one of the two buttons is visible after each change, and GONE also frees its
        // layout space.
        if (input.length() == 0) {
            activity.soundButton.setVisibility(View.VISIBLE);
            activity.sendButton.setVisibility(View.GONE);
        } else {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.soundButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the final text matters, so the before and during callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
