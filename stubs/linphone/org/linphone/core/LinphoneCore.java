/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native. It plays both the
 * SIP/media engine and the door device at the other end: it keeps the calls and their states and
 * tells the listeners of each change later on the main thread, as the real core does from its
 * timer. The device answers every outgoing call, and can call in (simulateIncomingCall).
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<LinphoneCoreListenerBase> mListeners = new ArrayList<>();
	private final List<LinphoneCall> mCalls = new ArrayList<>();
	private final List<LinphoneProxyConfig> mProxyConfigs = new ArrayList<>();
	private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<>();
	private boolean mNetworkReachable;
	private boolean mSpeakerEnabled;
	private boolean mMicMuted;
	private boolean mVideoCapture;
	private boolean mVideoDisplay;
	private int mVideoDevice;
	private Object mVideoWindow;
	private Object mPreviewWindow;
	private OnlineStatus mPresence = OnlineStatus.Offline;

	LinphoneCore() {
	}

	public synchronized void addListener(LinphoneCoreListenerBase listener) {
		mListeners.add(listener);
	}

	public synchronized void removeListener(LinphoneCoreListenerBase listener) {
		mListeners.remove(listener);
	}

	private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.mState = state;
		mHandler.post(() -> {
			List<LinphoneCoreListenerBase> listeners;
			synchronized (this) {
				listeners = new ArrayList<>(mListeners);
			}
			for (LinphoneCoreListenerBase listener : listeners) {
				listener.callState(this, call, state, message);
			}
			if (state == LinphoneCall.State.StreamsRunning && call.mListener != null) {
				call.mListener.onNextVideoFrameDecoded(call);
			}
		});
	}

	public LinphoneAddress interpretUrl(String url) {
		return new LinphoneAddress(url);
	}

	public LinphoneCallParams createCallParams() {
		return new LinphoneCallParams();
	}

	/** Calls the device at the address; the device answers it once the main thread runs. */
	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
		LinphoneCall call = new LinphoneCall(to, params, LinphoneCall.State.OutgoingInit);
		mCalls.add(call);
		changeState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		mHandler.post(() -> {
			synchronized (this) {
				if (mCalls.contains(call)) {
					changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
				}
			}
		});
		return call;
	}

	/** The device side calls in from the given SIP address. */
	public synchronized LinphoneCall simulateIncomingCall(String from) {
		LinphoneCall call = new LinphoneCall(interpretUrl(from), new LinphoneCallParams(), LinphoneCall.State.IncomingReceived);
		mCalls.add(call);
		changeState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (!mCalls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		// Goes straight to StreamsRunning; the real Linphone core reports Connected before
		// StreamsRunning.
		changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	public synchronized void terminateCall(LinphoneCall call) {
		if (mCalls.remove(call)) {
			changeState(call, LinphoneCall.State.CallEnd, "Call terminated");
			changeState(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			terminateCall(call);
		}
	}

	public boolean isInConference() {
		// Always false here, whereas the real core reports whether calls are merged into a local
		// conference.
		return false;
	}

	/**
	 * Empty here, whereas the real core ends the conference and the calls in it.
	 */
	public void terminateConference() {
	}

	public synchronized LinphoneCall[] getCalls() {
		return mCalls.toArray(new LinphoneCall[0]);
	}

	public synchronized int getCallsNb() {
		return mCalls.size();
	}

	/** The call in progress, a ringing incoming one included. */
	public synchronized LinphoneCall getCurrentCall() {
		return mCalls.isEmpty() ? null : mCalls.get(0);
	}

	public synchronized void sendDtmf(char digit) {
		LinphoneCall call = getCurrentCall();
		if (call != null) {
			call.sendDtmf(digit);
		}
	}

	public void enableSpeaker(boolean enabled) {
		mSpeakerEnabled = enabled;
	}

	public boolean isSpeakerEnabled() {
		return mSpeakerEnabled;
	}

	public void muteMic(boolean muted) {
		mMicMuted = muted;
	}

	public boolean isMicMuted() {
		return mMicMuted;
	}

	public void enableVideo(boolean capture, boolean display) {
		mVideoCapture = capture;
		mVideoDisplay = display;
	}

	public void setVideoDevice(int id) {
		mVideoDevice = id;
	}

	public void setVideoWindow(Object window) {
		mVideoWindow = window;
	}

	public void setPreviewWindow(Object window) {
		mPreviewWindow = window;
	}

	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
		mPresence = status;
	}

	public OnlineStatus getPresenceInfo() {
		return mPresence;
	}

	public void setNetworkReachable(boolean reachable) {
		mNetworkReachable = reachable;
	}

	public boolean isNetworkReachable() {
		return mNetworkReachable;
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy) {
		return new LinphoneProxyConfig(identity, proxy);
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig config) {
		mProxyConfigs.add(config);
	}

	public synchronized LinphoneProxyConfig[] getProxyConfigList() {
		return mProxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		mAuthInfos.add(info);
	}

	/** Ends every call and forgets the listeners. */
	public synchronized void destroy() {
		terminateAllCalls();
		mListeners.clear();
	}
}
