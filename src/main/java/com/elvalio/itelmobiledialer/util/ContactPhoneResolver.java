package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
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
		String id = first(context, contact, Contacts._ID, null, null);
		return id == null ? null : first(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + " = ?", new String[] { id });
	}

	private static String first(Context context, Uri uri, String column, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
