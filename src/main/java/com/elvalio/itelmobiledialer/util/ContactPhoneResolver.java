package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * Finds the phone number of a contact picked from the phone book.
 */
public class ContactPhoneResolver {
	private static ContactPhoneResolver instance;

	public static synchronized ContactPhoneResolver getInstance() {
		if (instance == null) {
			instance = new ContactPhoneResolver();
		}
		return instance;
	}

	/**
	 * The contact's first number, or null when it has none.
	 */
	public String getPhoneNumber(Context context, Uri contact) {
		// The picked URI yields the contact's _ID, which selects its rows among the phone numbers.
		// With several numbers, whichever row the provider returns first is used.
		String id = ContactNameLookup.queryFirst(context, contact, Contacts._ID, null, null);
		return id == null ? null : ContactNameLookup.queryFirst(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + " = ?", new String[] { id });
	}
}
