/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: the credentials of
 * a SIP account.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
	private final String mUsername;
	private final String mPassword;
	private final String mDomain;

	LinphoneAuthInfo(String username, String password, String domain) {
		mUsername = username;
		mPassword = password;
		mDomain = domain;
	}
}
