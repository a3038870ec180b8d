package com.elvalio.itelmobiledialer.dialer;

/**
 * Login and status texts of the dialer, shown by the About and chat screens.
 */
public class ITelMobileDialerGUI {
	public static String loginStatusText;
	public static String statusMessage;
}
