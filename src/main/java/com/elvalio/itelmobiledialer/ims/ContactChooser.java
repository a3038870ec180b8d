/*
 * Lists phone numbers so the user can pick one for a group chat. With a "members" extra it lists
 * those numbers, each named from the contacts where a name is found; without it, it lists every
 * phone number in the contacts provider, sorted by display name. Each row's click is handled by a
 * ContactSelectClickListener given the adapter and that row's contact.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactEntry;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a number for a group chat: from the phone's contacts, or from the numbers given as the
 * "members" extra. The pick is returned as "selectednumbers", with "groupname" passed through.
 */
public class ContactChooser extends ListActivity {

	/**
	 * Even a single pick goes back as a one-element string list, after which the chooser finishes.
	 */
	final OnContactSelectedListener listener = new OnContactSelectedListener() {

		@Override
		public void onContactSelected(String number) {
			ArrayList<String> numbers = new ArrayList<String>();
			numbers.add(number);
			Intent result = new Intent();
			result.putStringArrayListExtra("selectednumbers", numbers);
			result.putExtra("groupname", getIntent().getStringExtra("groupname"));
			setResult(RESULT_OK, result);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<ContactEntry> contacts = new ArrayList<ContactEntry>();
		String[] members = getIntent().getStringArrayExtra("members");
		// A null members array means no member list was passed, so the whole contacts provider is
		// listed instead.
		if (members != null) {
			for (String member : members) {
				String name = ContactNameLookup.getContactName(this, member);
				// A member without a contact name shows its number as the name.
				contacts.add(new ContactEntry(name == null ? member : name, member));
			}
		} else {
			Cursor cursor = null;
			try {
				// The projection order fixes the column indexes read below: 0 is the display name,
				// 1 the number.
				cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
						null, null, Phone.DISPLAY_NAME);
				while (cursor != null && cursor.moveToNext()) {
					contacts.add(new ContactEntry(cursor.getString(0), cursor.getString(1)));
				}
			} catch (Exception e) {
				// A failed query is only printed, and the list keeps whatever rows were read
				// before the failure.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		setListAdapter(new ContactListAdapter(this, contacts));
	}

	static final class ContactListAdapter extends ArrayAdapter<ContactEntry> {
		final ContactChooser owner;

		ContactListAdapter(ContactChooser owner, List<ContactEntry> contacts) {
			super(owner, android.R.layout.simple_list_item_2, contacts);
			this.owner = owner;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView == null
					? owner.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false) : convertView;
			ContactEntry contact = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(contact.name);
			((TextView) view.findViewById(android.R.id.text2)).setText(contact.number);
			// A recycled row gets a new listener bound to this position's contact, replacing the
			// one from its earlier use.
			view.setOnClickListener(new ContactSelectClickListener(this, contact));
			return view;
		}
	}

	interface OnContactSelectedListener {
		void onContactSelected(String number);
	}
}
