/*
 * Toggles the activity's bottom panel on a tap of the emoticon button, handing the tapped view to
 * the shared static helper.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class EmoticonButtonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    EmoticonButtonClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SendMessageActivity.toggleBottomPanel(activity, v);
    }
}
