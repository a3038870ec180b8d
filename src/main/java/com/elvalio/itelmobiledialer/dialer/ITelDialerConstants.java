package com.elvalio.itelmobiledialer.dialer;

/**
 * Keys and codes of the login and registration events sent on the dialpad filter.
 */
public interface ITelDialerConstants {
	/**
	 * Extra key whose value is one of the MODE codes below.
	 */
	String INTENT_ARG_NAME_WHAT = "what";

	int MODE_LOGIN_SUCCESSFUL = 1;
	int MODE_LOGIN_FAILED = 2;
	int MODE_REG_STATE = 3;
	int MODE_LOGIN_ATTEMPT_AUTO_UPDATESTATUS = 4;
	int MODE_LOGIN_ATTEMPT = 5;
	int MODE_LOGOUT = 6;
}
