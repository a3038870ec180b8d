package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;

import java.io.InputStream;

/**
 * Finds the phone book entry of a number.
 */
public class ContactNameLookup {

	/**
	 * Returns the display name of the contact with this number, or null when none is known.
	 */
	public static String getContactName(Context context, String number) {
		return find(context, number, PhoneLookup.DISPLAY_NAME);
	}

	/**
	 * Returns the full-size photo of the contact with this number, or null when there is none.
	 */
	public static Bitmap getContactPhoto(Context context, String number) {
		String uri = find(context, number, PhoneLookup.PHOTO_URI);
		if (uri == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the URI of the thumbnail photo of the contact with this number, or null.
	 */
	public static Uri getContactPhotoUri(Context context, String number) {
		String uri = find(context, number, PhoneLookup.PHOTO_THUMBNAIL_URI);
		return uri == null ? null : Uri.parse(uri);
	}

	private static String find(Context context, String number, String column) {
		if (number == null || number.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// Without the contacts permission or provider the number stays unnamed.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns the photo of the phone owner's own contact card, or null when it has none.
	 */
	public static Uri getOwnPhotoUri(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Profile.CONTENT_URI, new String[] { Profile.PHOTO_URI }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return Uri.parse(cursor.getString(0));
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
