/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: a SIP address of
 * the form [sip:]user@domain with an optional display name.
 */
package org.linphone.core;

public class LinphoneAddress {
	private final String mUserName;
	private final String mDomain;
	private String mDisplayName;

	LinphoneAddress(String uri) {
		String address = uri.startsWith("sip:") ? uri.substring(4) : uri;
		int at = address.indexOf('@');
		mUserName = at < 0 ? address : address.substring(0, at);
		mDomain = at < 0 ? "" : address.substring(at + 1);
	}

	public String getUserName() {
		return mUserName;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	public String asStringUriOnly() {
		return "sip:" + mUserName + "@" + mDomain;
	}
}
