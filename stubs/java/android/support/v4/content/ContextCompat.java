/*
 * Stand-in for the support library's ContextCompat, which the support-v4 r7 served on Maven
 * Central does not have: only the member the app calls, handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int getColor(Context context, int id) {
		// Unlike the support library, this has no fallback below API 23.
		return context.getResources().getColor(id, context.getTheme());
	}
}
