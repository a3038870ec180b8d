package com.elvalio.itelmobiledialer.util;

/**
 * Facts about the installed app, filled in when the dialpad starts.
 */
public class AppInfo {
	/** The manifest's versionName. */
	public static String version;
}
