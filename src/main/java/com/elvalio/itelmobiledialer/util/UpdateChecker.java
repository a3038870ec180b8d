package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.DisplayPhoto;
import android.text.TextUtils;

/**
 * Compares the installed version with the newest one known, the "latest_version" preference of
 * "MobileDialer", which the dialpad reads into latestVersion when it starts.
 */
public class UpdateChecker {
	public static String latestVersion;

	/**
	 * Versions are compared part by part as numbers, so "1.10" is newer than "1.9"; a missing part
	 * counts as 0.
	 */
	public static boolean isUpdateAvailable() {
		if (latestVersion == null || AppInfo.version == null) {
			return false;
		}
		String[] latest = latestVersion.split("\\.");
		String[] installed = AppInfo.version.split("\\.");
		// Runs to the longer length, so "1.2" and "1.2.0" come out equal and give no update.
		for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
			int difference = part(latest, i) - part(installed, i);
			if (difference != 0) {
				return difference > 0;
			}
		}
		// Equal versions, or ones equal after stripping, are not an update.
		return false;
	}

	/**
	 * The size in pixels of the contact thumbnails the phone book keeps (96 where it does not say).
	 */
	public static int getThumbnailSize(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
					new String[] { DisplayPhoto.THUMBNAIL_MAX_DIM }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// THUMBNAIL_MAX_DIM is the only column asked for, so it is index 0.
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 96;
	}

	public static String join(String separator, String[] parts) {
		return TextUtils.join(separator, parts);
	}

	private static int part(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		try {
			// Non-digits are stripped first, so "3b" counts as 3; an empty or too long part throws
			// and counts as 0.
			return Integer.parseInt(parts[index].replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
