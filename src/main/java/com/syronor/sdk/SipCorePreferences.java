/*
 * Lazily created singleton. isDebugEnabled inverts the stored disable_every_log flag and falls
 * back to that flag's default when it is unset.
 */
package com.syronor.sdk;

/**
 * The SIP core's settings, read through CustomPrefManager.
 */
public class SipCorePreferences {

	private static SipCorePreferences instance;

	public static synchronized SipCorePreferences instance() {
		if (instance == null) {
			instance = new SipCorePreferences();
		}
		return instance;
	}

	public boolean isDebugEnabled() {
		return !CustomPrefManager.getBoolean(CustomPreferences.disable_every_log,
				CustomPreferences.disable_every_log_default);
	}
}
