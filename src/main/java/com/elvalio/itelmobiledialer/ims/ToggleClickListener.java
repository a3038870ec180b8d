/*
 * Passes any tap on its view to the activity's toggleOptions, whichever view was tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ToggleClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View toggle) {
        activity.toggleOptions();
    }
}
