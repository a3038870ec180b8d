package com.elvalio.itelmobiledialer.util;

/**
 * A contact's name and one of its numbers.
 */
public class ContactEntry {
	public String name;
	public String number;

	/**
	 * The fields are public and can change; nothing here checks them for null.
	 */
	public ContactEntry(String name, String number) {
		this.name = name;
		this.number = number;
	}
}
