package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens the activity's popup anchored at the sound button.
 */
final class SoundButtonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    SoundButtonClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        // The button itself is passed so that the popup can be anchored at it.
        SendMessageActivity.toggleBottomPanel(activity, button);
    }
}
