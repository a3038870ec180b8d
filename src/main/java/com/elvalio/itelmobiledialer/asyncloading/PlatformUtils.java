/*
 * Tells whether the device runs Android 2.2 (Froyo) or newer.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

public class PlatformUtils {
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
