/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: one call of the
 * stand-in core, with its state, its media parameters, the camera and the DTMF digits sent on it.
 */
package org.linphone.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote,
		CallUpdatedByRemote, CallEnd, CallReleased;

		public int value() {
			return ordinal();
		}
	}

	public interface LinphoneCallListener {
		void onNextVideoFrameDecoded(LinphoneCall call);

		void tmmbrReceived(LinphoneCall call, int streamIndex, int tmmbr);
	}

	private final LinphoneAddress mRemoteAddress;
	private final LinphoneCallParams mParams;
	State mState;
	LinphoneCallListener mListener;
	private boolean mCameraEnabled = true;
	private final StringBuilder mDtmfs = new StringBuilder();

	LinphoneCall(LinphoneAddress remoteAddress, LinphoneCallParams params, State state) {
		mRemoteAddress = remoteAddress;
		mParams = params;
		mState = state;
	}

	public LinphoneAddress getRemoteAddress() {
		return mRemoteAddress;
	}

	public State getState() {
		return mState;
	}

	public LinphoneCallParams getCurrentParams() {
		return mParams;
	}

	public void setListener(LinphoneCallListener listener) {
		mListener = listener;
	}

	public void enableCamera(boolean enabled) {
		mCameraEnabled = enabled;
	}

	public boolean cameraEnabled() {
		return mCameraEnabled;
	}

	void sendDtmf(char digit) {
		mDtmfs.append(digit);
	}

	/** The DTMF digits sent on this call so far. */
	public String getDtmfsSent() {
		return mDtmfs.toString();
	}

	/** Saves the current video frame as a PNG; the stand-in's device sends a blank picture. */
	public void takeSnapshot(String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			android.util.Log.e("LinphoneCall", "snapshot failed: " + e.getMessage());
		}
	}
}
