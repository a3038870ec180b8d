package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvalio.itelmobiledialer.util.ContactNameLookup;

public class FileUtils {

	/**
	 * The file path of a file URI, or of a content URI whose provider names its file; else null.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// The first row's DATA column is taken as the file path.
			return ContactNameLookup.queryFirst(context, uri, MediaStore.MediaColumns.DATA, null, null);
		}
		return null;
	}

	/** Whether the path is on the phone rather than a web address. */
	public static boolean isLocal(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}
}
