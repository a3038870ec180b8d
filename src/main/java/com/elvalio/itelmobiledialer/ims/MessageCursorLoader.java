/*
 * Loads the conversation's messages on a background thread, choosing group or one-to-one messages
 * from the activity's state. It registers the cursor so that changes to the messages URI trigger a
 * reload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorAsyncLoader;
import com.elvalio.itelmobiledialer.database.DatabaseContract;

final class MessageCursorLoader extends CursorAsyncLoader {
    final SendMessageActivity activity;

    MessageCursorLoader(SendMessageActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    public final Cursor loadCursor() {
        Cursor cursor = null;
        try {
            // A group chat whose id is still null falls back to the phone-number query.
            if (activity.isGroupChat && activity.groupId != null) {
                // The row limit grows with loadCount: with pageSize 20 and loadCount 3, up to 60
                // rows are fetched.
                cursor = activity.contactHelper.getGroupMessages(activity.groupId, activity.pageSize * activity.loadCount);
            } else {
                cursor = activity.contactHelper.getMessages(activity.phoneNumber, activity.pageSize * activity.loadCount);
            }
        } catch (SQLException e) {
            // A failed query leaves cursor null, and null is returned as-is.
            e.printStackTrace();
        }
        if (cursor != null) {
            // cursorPosition is set to the row count so the list can later jump to the newest
            // rows.
            activity.cursorPosition = cursor.getCount();
            registerObserver(cursor, DatabaseContract.MESSAGES_URI);
        }
        return cursor;
    }
}
