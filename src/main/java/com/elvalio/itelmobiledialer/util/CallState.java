package com.elvalio.itelmobiledialer.util;

/**
 * Where the call stands (SIPProvider.callState).
 */
public enum CallState {
	/** No call. */
	READY,
	/** An outgoing call waits for the answer. */
	CALLING,
	/** An incoming call waits for the answer. */
	RINGING,
	/** The call is answered. */
	IN_CALL
}
