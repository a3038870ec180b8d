/*
 * Moves the message list to cursorPosition, which the message loader sets to the loaded row count,
 * so the list lands at its end.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToLastPositionTask implements Runnable {
    final SendMessageActivity activity;

    ScrollToLastPositionTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", activity.cursorPosition + "");
        activity.messageList.setSelection(activity.cursorPosition);
    }
}
