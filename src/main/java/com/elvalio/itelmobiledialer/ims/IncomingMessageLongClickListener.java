package com.elvalio.itelmobiledialer.ims;

import android.view.Gravity;
import android.view.View;

/**
 * Long press on an incoming message: shows the popup menu beside it and records the text,
 * number and message date for the chosen action.
 */
final class IncomingMessageLongClickListener implements View.OnLongClickListener {
    final SendMessageActivity.MessageAdapter outer;
    final SendMessageActivity.MessageViewHolder holder;
    final String text;
    final Long dateMillis;

    IncomingMessageLongClickListener(SendMessageActivity.MessageAdapter outer, SendMessageActivity.MessageViewHolder holder, String text, Long dateMillis) {
        this.outer = outer;
        this.holder = holder;
        this.text = text;
        this.dateMillis = dateMillis;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The bubble's screen bounds, kept on the activity as menuRect.
        outer.activity.menuRect = SendMessageActivity.getViewBounds(holder.heLayout);
        // The popup's top is kept at least popupMinTop pixels down so it stays on screen.
        if (outer.activity.menuRect.top < outer.activity.popupMinTop) {
            outer.activity.menuRect.top = outer.activity.popupMinTop;
        }
        // Placed right of the bubble, shifted by incomingPopupOffsetX, at the clamped top plus
        // menuOffsetY.
        outer.activity.popupMenu.showAtLocation(holder.messageHe, Gravity.NO_GRAVITY,
                outer.activity.menuRect.right + outer.activity.incomingPopupOffsetX,
                outer.activity.menuRect.top + outer.activity.menuOffsetY);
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
