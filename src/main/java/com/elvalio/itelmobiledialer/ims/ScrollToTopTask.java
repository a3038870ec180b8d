/*
 * Moves the message list to its first row and logs that position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToTopTask implements Runnable {
    final SendMessageActivity activity;

    ScrollToTopTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", 0 + "");
        activity.messageList.setSelection(0);
    }
}
