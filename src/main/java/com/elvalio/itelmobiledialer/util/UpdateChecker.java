package com.elvalio.itelmobiledialer.util;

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
		for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
			int difference = part(latest, i) - part(installed, i);
			if (difference != 0) {
				return difference > 0;
			}
		}
		return false;
	}

	private static int part(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		try {
			return Integer.parseInt(parts[index].replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
