package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens the activity's popup anchored at the file transfer button.
 */
final class FileTransferButtonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    FileTransferButtonClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        // The button is the anchor. The emoticon button makes the same call.
        SendMessageActivity.toggleBottomPanel(activity, button);
    }
}
