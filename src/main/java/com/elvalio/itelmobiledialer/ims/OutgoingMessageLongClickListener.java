package com.elvalio.itelmobiledialer.ims;

import android.view.Gravity;
import android.view.View;

/**
 * Long press on an own message: shows the popup left of its bubble and records the text, number
 * and message date for the chosen action.
 */
final class OutgoingMessageLongClickListener implements View.OnLongClickListener {
    final SendMessageActivity.MessageAdapter outer;
    final SendMessageActivity.MessageViewHolder holder;
    final String text;
    final Long dateMillis;

    OutgoingMessageLongClickListener(SendMessageActivity.MessageAdapter outer, SendMessageActivity.MessageViewHolder holder, String text, Long dateMillis) {
        this.outer = outer;
        this.holder = holder;
        this.text = text;
        this.dateMillis = dateMillis;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The bubble's screen bounds, kept on the activity as ownMessageRect.
        outer.activity.ownMessageRect = SendMessageActivity.getViewBounds(holder.meLayout);
        // The popup's top is kept at least popupMinTop pixels down so it stays on screen.
        if (outer.activity.ownMessageRect.top < outer.activity.popupMinTop) {
            outer.activity.ownMessageRect.top = outer.activity.popupMinTop;
        }
        // Placed at the bubble's left edge plus popupMarginX, at the clamped top plus menuOffsetY.
        outer.activity.popupMenu.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY,
                outer.activity.ownMessageRect.left + outer.activity.popupMarginX,
                outer.activity.ownMessageRect.top + outer.activity.menuOffsetY);
        // Kept in statics for the popup action chosen later. Each long press overwrites the
        // previous values.
        SendMessageActivity.pendingCompose = text;
        // This is the chat's number, not one taken from the message.
        SendMessageActivity.pendingNumber = outer.activity.phoneNumber;
        SendMessageActivity.lastTimestamp = dateMillis;
        // Returning false lets the long press go on to other handlers too.
        return false;
    }
}
