/*
 * Confirm action of the group-name dialog: renames the group through the activity when the dialog
 * holds a name, then closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ItemActionClickListener implements View.OnClickListener {
    final ChangeGroupNameClickListener parent;
    final SendMessageActivity.ChangeGroupNameDialog item;

    ItemActionClickListener(ChangeGroupNameClickListener parent, SendMessageActivity.ChangeGroupNameDialog item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // A null name skips the rename, but the dialog is still dismissed.
        if (item.getGroupName() != null) {
            SendMessageActivity.changeGroupName(parent.activity, item.getGroupName());
        }
        item.dismiss();
    }
}
