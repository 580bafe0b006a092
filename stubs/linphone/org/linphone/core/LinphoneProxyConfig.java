/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: a SIP account the
 * core registers, by its identity and the proxy it registers through.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String mIdentity;
	private final String mProxy;

	LinphoneProxyConfig(String identity, String proxy) {
		mIdentity = identity;
		mProxy = proxy;
	}

	public String getIdentity() {
		return mIdentity;
	}

	public String getProxy() {
		return mProxy;
	}
}
