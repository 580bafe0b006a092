/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: the media
 * parameters of a call.
 */
package org.linphone.core;

public class LinphoneCallParams {
	private boolean mVideoEnabled;

	public void setVideoEnabled(boolean enabled) {
		mVideoEnabled = enabled;
	}

	public boolean getVideoEnabled() {
		return mVideoEnabled;
	}
}
