package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens the activity's popup anchored at the menu button.
 */
final class MenuClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    MenuClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        SendMessageActivity.toggleBottomPanel(activity, button);
    }
}
