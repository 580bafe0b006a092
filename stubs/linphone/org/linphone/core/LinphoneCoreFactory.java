/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: creates the core
 * and holds the logging settings that org.linphone.mediastream.Log follows.
 */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static LinphoneCoreFactory sInstance;
	boolean mDebug;
	String mTag = "Linphone";
	private boolean mLogCollection;

	public static synchronized LinphoneCoreFactory instance() {
		if (sInstance == null) {
			sInstance = new LinphoneCoreFactory();
		}
		return sInstance;
	}

	public void setDebugMode(boolean enable, String tag) {
		mDebug = enable;
		mTag = tag;
	}

	public void enableLogCollection(boolean enable) {
		mLogCollection = enable;
	}

	public LinphoneCore createLinphoneCore() {
		return new LinphoneCore();
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String domain) {
		return new LinphoneAuthInfo(username, password, domain);
	}

	/** Used by org.linphone.mediastream.Log: the tag to log under, or null while logging is off. */
	public String logTag() {
		return mDebug ? mTag : null;
	}
}
