package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.util.ContactNameLookup;

import java.io.File;
import java.io.InputStream;

/**
 * Contact pictures decoded at about the size they are shown.
 */
final class ContactImageUtil {

	/** The user's own picture kept by the app, under name or "own_image.jpg". */
	static File getOwnImageFile(Context context, String name) {
		return new File(context.getFilesDir(), name == null ? "own_image.jpg" : name);
	}

	static Bitmap decodeSampledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// For example, a 2000x1500 file asked at 300x300 gets 4 and decodes to 500x375.
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// A null bitmap passes through, so failed decodes need no check by callers.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	static Bitmap decodeBitmapFromUri(Context context, Uri uri, int width, int height) {
		// Any failure returns null, including a null stream, which throws at close.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The stream was consumed by the bounds pass, so it is closed and opened again for the
			// real decode.
			in.close();
			options.inSampleSize = sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The photo of the contact with this number, or null when it has none. */
	static Bitmap getContactPhoto(Context context, String number, int width, int height) {
		String uri = ContactNameLookup.queryFirst(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				PhoneLookup.PHOTO_URI, null, null);
		// Sampling leaves the picture at least the asked size. The scale then forces exact width x
		// height without keeping the aspect ratio.
		return uri == null ? null : scaleBitmap(decodeBitmapFromUri(context, Uri.parse(uri), width, height), width, height);
	}

	// The largest power of two that keeps the decoded picture at least width x height
	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sampleSize = 1;
		// If the source is already smaller than asked, 1 is kept and nothing is enlarged here.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
