/*
 * Hides the options panel and sends to the chat's recipients: every selected number in a group
 * chat, otherwise a one-element array with the conversation's number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ShareTargetClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ShareTargetClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.optionsLayout.setVisibility(View.GONE);
        if (activity.isGroupChat) {
            activity.sendToNumbers(activity.selectedNumbers);
        } else {
            activity.sendToNumbers(new String[]{activity.phoneNumber});
        }
    }
}
