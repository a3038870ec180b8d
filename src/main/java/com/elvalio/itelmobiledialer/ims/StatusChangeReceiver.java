/*
 * Broadcast receiver bound to the chat activity that applies status extras to it. A presence code
 * updates the presence icon. Otherwise the first key present is handled, checked in this order:
 * balance, registration image, group creation, rename, members, info, leave, join, image update.
 * Only one branch runs per broadcast, and group events act only when their id equals the
 * activity's groupId, so events for other groups are ignored.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class StatusChangeReceiver extends BroadcastReceiver {
    final SendMessageActivity activity;

    StatusChangeReceiver(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context arg0, Intent arg1) {
        Bundle data = arg1.getExtras();
        // Broadcasts without extras are ignored.
        if (data == null) return;

        int status_changed;
        // -1 marks an absent presence code, which lets the keyed branches below run instead.
        status_changed = data.getInt("status_changed", -1);
        if (status_changed != -1) {
            // Code 1 maps to online, 2 to busy, 3 to away and 4 to offline; any other code leaves
            // the icon unchanged.
            if (status_changed == 1) {
                activity.presenceIcon.setImageResource(android.R.drawable.presence_online);
            } else if (status_changed == 4) {
                activity.presenceIcon.setImageResource(android.R.drawable.presence_offline);
            } else if (status_changed == 2) {
                activity.presenceIcon.setImageResource(android.R.drawable.presence_busy);
            } else if (status_changed == 3) {
                activity.presenceIcon.setImageResource(android.R.drawable.presence_away);
            }
        } else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
            activity.setStatus(data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
        } else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
            activity.setActiveIndicator(data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
        } else if (data.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
            // Only a group chat still waiting for its id adopts the new one, and an existing id is
            // kept.
            if (activity.isGroupChat && activity.groupId == null) {
                activity.groupId = data.getString("com.elvalio.itelmobiledialer.message.group_created");
                // Once the id is known, the input is opened for typing.
                activity.messageInput.setEnabled(true);
                activity.messageInput.setHint("Enter your text");
            }
        } else if (data.containsKey("update_group_name")) {
            String id = data.getString("update_group_name");
            // equals is called on the extra, so the key must carry a non-null id.
            if (id.equals(activity.groupId)) {
                // The name is re-read from the database rather than taken from the broadcast.
                activity.groupName = activity.contactHelper.getGroupName(activity.groupId);
                activity.nameText.setText(activity.groupName);
            }
        } else if (data.containsKey("update_group_members")) {
            String id = data.getString("update_group_members");
            if (id.equals(activity.groupId)) {
                // Members are re-read from the database before the participant display is
                // refreshed.
                activity.selectedNumbers = activity.contactHelper.getGroupMembers(activity.groupId);
                activity.updateParticipants();
            }
        } else if (data.containsKey("update_group_info")) {
            String id = data.getString("update_group_info");
            // Does both the member refresh and the name refresh from the two branches above.
            if (id.equals(activity.groupId)) {
                activity.selectedNumbers = activity.contactHelper.getGroupMembers(activity.groupId);
                activity.updateParticipants();
                activity.groupName = activity.contactHelper.getGroupName(activity.groupId);
                activity.nameText.setText(activity.groupName);
            }
        } else if (data.containsKey("group_left")) {
            String id = data.getString("group_left");
            if (id.equals(activity.groupId)) {
                // Closes the chat when this group was left, then shows a toast using the activity
                // as its context.
                activity.finish();
                Toast.makeText(activity, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
            }
        } else if (data.containsKey("group_joined")) {
            String id = data.getString("group_joined");
            if (id.equals(activity.groupId)) {
                // Joining this group re-enables sending through the activity's static helper.
                SendMessageActivity.enableMessageSending(activity);
            }
        } else if (data.containsKey("image_updated")) {
            String path = data.getString("image_updated");
            // The path is added to the activity's image list, and the adapter is told to redraw.
            activity.imagePaths.add(path);
            activity.messageAdapter.notifyDataSetChanged();
        }
    }
}
