package com.elvalio.itelmobiledialer.util;

/**
 * Keeps whether one of the app's screens is in front, as the screens report it.
 */
public class ResumeStateTracker {
	private static boolean inFront = false;

	public static void activityResumed() {
		inFront = true;
	}

	public static void activityPaused() {
		inFront = false;
	}

	/**
	 * Leaving the app counts as not in front, the same as a pause.
	 */
	public static void activityLeft() {
		inFront = false;
	}
}
