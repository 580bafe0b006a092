/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: the listener that
 * the stand-in core tells of call changes, on the main thread.
 */
package org.linphone.core;

public class LinphoneCoreListenerBase {
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
	}

	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
	}
}
