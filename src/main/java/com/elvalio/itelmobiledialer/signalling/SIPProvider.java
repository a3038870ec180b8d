package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.CallState;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The SIP account's state as the screens read it.
 */
public class SIPProvider {
	private static SIPProvider instance;

	public static boolean registered = false;
	public static String statusMessage;
	public static CallState callState = CallState.READY;
	/** The UDP socket of a video call's stream, open while the call is. */
	public static DatagramSocket videoSocket;
	/** Where the video stream goes: the address of the SDP answer's video. */
	public static InetSocketAddress remoteVideoAddress;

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
