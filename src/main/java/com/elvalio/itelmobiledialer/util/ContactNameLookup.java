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
		// This is the full-size photo; getContactPhotoUri gives the thumbnail instead.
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
			// Any failure, such as no permission or an unreadable file, gives null.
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
		// A null or empty number gives null without any query.
		if (number == null || number.length() == 0) {
			return null;
		}
		// Uri.encode escapes characters such as '#' so the number stays one path segment.
		return queryFirst(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), column, null, null);
	}

	/**
	 * Returns the photo of the phone owner's own contact card, or null when it has none.
	 */
	public static Uri getOwnPhotoUri(Context context) {
		String uri = queryFirst(context, Profile.CONTENT_URI, Profile.PHOTO_URI, null, null);
		return uri == null ? null : Uri.parse(uri);
	}

	/**
	 * The column's value in the first row of the query, or null when there is none or the
	 * provider can't be read (no permission, no provider).
	 */
	public static String queryFirst(Context context, Uri uri, String column, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// Only the one column is requested, so it is index 0 below.
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// A missing permission or provider throws; it is logged and treated as no row.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
