/*
 * Sends the typed message on any editor action the text field reports, whatever the action id or
 * key event.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {
    final SendMessageActivity activity;

    EditorActionListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
        SendMessageActivity.sendTypedMessage(activity);
        // Returning false lets the field also run its default handling for the action.
        return false;
    }
}
