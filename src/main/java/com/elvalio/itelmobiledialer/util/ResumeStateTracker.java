package com.elvalio.itelmobiledialer.util;

/**
 * Tells whether one of the app's screens is in front.
 */
public class ResumeStateTracker {
	private static boolean inFront = false;

	public static boolean isInFront() {
		return inFront;
	}

	public static void activityResumed() {
		inFront = true;
	}

	public static void activityPaused() {
		inFront = false;
	}

	public static void activityLeft() {
		inFront = false;
	}
}
