/*
 * Runnable that writes the given text into the activity's info view when it runs. It looks the
 * view up on each run and keeps no reference to it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class InfoTextUpdater implements Runnable {
    final SendMessageActivity activity;
    final CharSequence text;

    InfoTextUpdater(SendMessageActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Touches a view, so it must run on the UI thread.
        TextView infoText = (TextView) activity.findViewById(R.id.info);
        infoText.setText(text);
    }
}
