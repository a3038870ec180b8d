/*
 * Passes the phone number of the contact this listener was built with to the chooser's listener
 * when its row is tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactEntry;

final class ContactSelectClickListener implements View.OnClickListener {
    final ContactChooser.ContactListAdapter outer;
    final ContactEntry contact;

    ContactSelectClickListener(ContactChooser.ContactListAdapter outer, ContactEntry contact) {
        this.outer = outer;
        this.contact = contact;
    }

    @Override
    public final void onClick(View arg0) {
        // The listener is reached through the adapter's owner, so both must be set before the
        // first tap. Only the number leaves this class, not the whole entry.
        outer.owner.listener.onContactSelected(contact.number);
    }
}
