/*
 * onCreate prepares CustomPrefManager, starts SipCoreManager, adds the call listener and only then
 * marks the service ready. onDestroy clears the ready flag first and then tears the core down.
 */
package com.syronor.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrenor.sphonelibs.ui.CallActivity;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The service a host app starts: it runs the SIP core and opens CallActivity for each incoming
 * call.
 */
public class SipService extends Service {

	private static SipService instance;

	private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// Every other call state is ignored here.
			if (state == LinphoneCall.State.IncomingReceived) {
				Intent intent = new Intent(SipService.this, CallActivity.class);
				// Needed because the activity is started from a service context, outside any task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	};

	public static boolean isReady() {
		return instance != null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run first, because SipCoreManager's start reads the debug flag through
		// CustomPrefManager.
		CustomPrefManager.instance(this);
		SipCoreManager.createAndStart(this);
		SipCoreManager.getLc().addListener(mListener);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		SipCoreManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
