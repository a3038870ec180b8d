/*
 * Send button handler that calls the same sendTypedMessage as the editor action listener, so both
 * paths send identically.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    SendClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        SendMessageActivity.sendTypedMessage(activity);
    }
}
