/*
 * A mutable holder for one account's settings. Every field starts null or 0, and nothing here
 * checks the values that are set.
 */
package com.syronor.sdk.access;

/**
 * A SIP account of the user and the server it registers with.
 */
public class SipAccountInfo {

	private String mDisplayName;
	private String mAccount;
	private String mPassword;
	private String mDomain;
	private String mSipServerIP;
	private int mSipServerPort;
	/**
	 * The proxy address, the proxy port and mTryTime have getters but no setters, so they keep
	 * their default null or 0.
	 */
	private String mProxyServerIP;
	private int mProxyServerPort;
	private int mTryTime;
	/**
	 * A long, unlike the int ports, so it can hold values beyond the int range.
	 */
	private long mServerCode;

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getSipServerIP() {
		return mSipServerIP;
	}

	public void setSipServerIP(String sipServerIP) {
		mSipServerIP = sipServerIP;
	}

	public int getSipServerPort() {
		return mSipServerPort;
	}

	public void setSipServerPort(int sipServerPort) {
		mSipServerPort = sipServerPort;
	}

	public String getProxyServerIP() {
		return mProxyServerIP;
	}

	public int getProxyServerPort() {
		return mProxyServerPort;
	}

	public int getTryTime() {
		return mTryTime;
	}

	public long getServerCode() {
		return mServerCode;
	}

	public void setServerCode(long serverCode) {
		mServerCode = serverCode;
	}
}
