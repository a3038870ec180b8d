/*
 * Cancel action of the group-name dialog: closes the dialog and leaves the group name unchanged.
 * The parent listener is stored but not used here.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ItemDismissClickListener implements View.OnClickListener {
    final ChangeGroupNameClickListener parent;
    final SendMessageActivity.ChangeGroupNameDialog item;

    ItemDismissClickListener(ChangeGroupNameClickListener parent, SendMessageActivity.ChangeGroupNameDialog item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        item.dismiss();
    }
}
