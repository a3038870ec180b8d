package com.elvalio.itelmobiledialer.signalling;

/**
 * The SIP account's state as the screens read it.
 */
public class SIPProvider {
	private static SIPProvider instance;

	public static boolean registered = false;
	public static String statusMessage;

	public boolean VOIP = true;

	public static synchronized SIPProvider getInstance() {
		if (instance == null) {
			instance = new SIPProvider();
		}
		return instance;
	}

	public boolean isRegOK() {
		return registered;
	}

	private static final Configuration configuration = new Configuration();

	public static Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * The services the account offers; the chat shows its file and voice note buttons only with
	 * FILE_TRANSFER.
	 */
	public static class Configuration {
		public boolean FILE_TRANSFER = true;
	}
}
