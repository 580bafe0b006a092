/*
 * createAndStart builds the single instance and runs start(), which sets up logging, creates the
 * core, adds the accounts stored in the default preferences and sets reachability. getInstance and
 * getLc then serve callers until destroy() unregisters the receiver, destroys the core and clears
 * the instance. Calling getInstance or getLc before createAndStart, or after destroy, throws a
 * RuntimeException.
 */
package com.syronor.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.OnlineStatus;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP core while SipService runs: creates it, registers the SIP accounts that
 * WebSipAccount saved, and follows doze and network changes.
 */
public class SipCoreManager {

	/**
	 * A view that holds the SIP address to call and the name to show for it.
	 */
	public interface AddressType {
		/**
		 * TextView's own getText and setText satisfy these two, so AddressText only has to add the
		 * displayed name.
		 */
		CharSequence getText();

		void setText(CharSequence text);

		String getDisplayedName();

		void setDisplayedName(String displayedName);
	}

	/**
	 * Null before createAndStart and after destroy; every static accessor synchronizes on the
	 * class before reading it.
	 */
	private static SipCoreManager instance;
	/**
	 * Package-private, so ContactsManager can reach the content resolver through it.
	 */
	final Context mContext;
	private LinphoneCore mLc;
	private final AudioManager mAudioManager;
	private final ConnectivityManager mConnectivityManager;
	private final DozeReceiver mDozeReceiver = new DozeReceiver();
	/**
	 * Read only by updateNetworkReachability, so setting it changes nothing until that method runs
	 * again.
	 */
	private boolean mDozeModeEnabled;

	private SipCoreManager(Context c) {
		mContext = c;
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		mConnectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Throws rather than replace a running manager; SipService pairs this call with destroy() in
	 * its onCreate and onDestroy.
	 */
	public static synchronized SipCoreManager createAndStart(Context c) {
		if (instance != null) {
			throw new RuntimeException("SipCoreManager is already started");
		}
		instance = new SipCoreManager(c);
		instance.start();
		return instance;
	}

	private void start() {
		// Debug is on unless the disable_every_log preference is set.
		boolean isDebugEnabled = SipCorePreferences.instance().isDebugEnabled();
		LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
		LinphoneCoreFactory.instance().setDebugMode(isDebugEnabled, mContext.getString(com.syrenor.sphonelibs.R.string.app_name));
		mLc = LinphoneCoreFactory.instance().createLinphoneCore();
		registerAccounts();
		// mDozeModeEnabled is still false at this point, so reachability at start follows
		// connectivity alone.
		updateNetworkReachability();
		// The idle-mode broadcast reaches only receivers registered at run time.
		mContext.registerReceiver(mDozeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		Log.i("[Manager] Core started with " + mLc.getProxyConfigList().length + " account(s)");
	}

	/**
	 * Registers each account under the keys that WebSipAccount wrote.
	 */
	private void registerAccounts() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With no count stored, the loop adds no account, and the log below reports 0.
		int count = prefs.getInt("pref_account_count_key", 0);
		for (int i = 0; i < count; i++) {
			String username = prefs.getString("pref_account_username" + i, null);
			String domain = prefs.getString("pref_account_domain" + i, null);
			// A missing server IP falls back to the domain, and a missing port to 5060. For
			// example, user 101 at domain home with neither set gives the identity sip:101@home
			// and the proxy sip:home:5060.
			String proxy = "sip:" + prefs.getString("pref_account_sip_server_ip" + i, domain)
					+ ":" + prefs.getInt("pref_account_sip_server_port" + i, 5060);
			mLc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username,
					prefs.getString("pref_account_passowrd" + i, null), domain));
			mLc.addProxyConfig(mLc.createProxyConfig("sip:" + username + "@" + domain, proxy));
		}
	}

	/**
	 * A second call returns at once. Clearing instance lets createAndStart run again.
	 */
	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		instance.mContext.unregisterReceiver(instance.mDozeReceiver);
		instance.mLc.destroy();
		instance = null;
	}

	public static synchronized SipCoreManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("SipCoreManager should be created before accessed.");
		}
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	/**
	 * For callers that may run after shutdown: this returns null where getLc would throw.
	 */
	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public void setDozeModeEnabled(boolean enabled) {
		mDozeModeEnabled = enabled;
	}

	/**
	 * In doze the network counts as unreachable; otherwise the connectivity manager decides.
	 */
	public void updateNetworkReachability() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// Worked cases: doze on with Wi-Fi connected gives false, and doze off with no active
		// network gives false. Only doze off with a connected network gives true.
		mLc.setNetworkReachable(!mDozeModeEnabled && info != null && info.isConnected());
	}

	public void changeStatusToOnline() {
		mLc.setPresenceInfo(0, null, OnlineStatus.Online);
	}

	public void enableCamera(LinphoneCall call, boolean enable) {
		if (call != null) {
			call.enableCamera(enable);
		}
	}

	/**
	 * Only switches the speaker on; nothing in this class switches it back off.
	 */
	public void routeAudioToSpeaker() {
		mAudioManager.setSpeakerphoneOn(true);
	}

	/**
	 * Calls the typed address with video.
	 */
	public void newOutgoingCall(AddressType address) {
		// The view's text is parsed as the address to call, and the view's displayed name is set
		// as that address's display name.
		LinphoneAddress lAddress = mLc.interpretUrl(address.getText().toString());
		lAddress.setDisplayName(address.getDisplayedName());
		LinphoneCallParams params = mLc.createCallParams();
		// Every outgoing call started here asks for video.
		params.setVideoEnabled(true);
		mLc.inviteAddressWithParams(lAddress, params);
	}
}
