package com.syronor.sdk;

/**
 * An Android contact found by its SIP address.
 */
public class LinphoneContact extends SipContact {

	private final String mFullName;

	public LinphoneContact(String fullName) {
		mFullName = fullName;
	}

	public String getFullName() {
		return mFullName;
	}
}
