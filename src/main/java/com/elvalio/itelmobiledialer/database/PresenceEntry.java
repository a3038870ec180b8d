package com.elvalio.itelmobiledialer.database;

/**
 * One row of the presence table.
 */
public class PresenceEntry {
	/**
	 * The row's _id.
	 */
	public long id;
	public String number;
	/** 1 online, 2 busy, 3 away, 4 offline. */
	public int presenceState;
	public String presenceNote;
}
