/*
 * Moves the message list to the activity's stored listPosition, logging the target first; it must
 * run on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToSavedPositionTask implements Runnable {
    final SendMessageActivity activity;

    ScrollToSavedPositionTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", activity.listPosition + "");
        activity.messageList.setSelection(activity.listPosition);
    }
}
