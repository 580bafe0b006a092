/*
 * Tests SipService and CallActivity against the Linphone core that SipCoreManager hands out.
 * Covered are saved SIP accounts read from default preferences on creation, the logging switch in
 * CustomPrefManager, doze handling through a broadcast, and incoming calls that open CallActivity
 * for answer, unlock, snapshot and hang-up, with caller names taken from contacts. startService()
 * only creates the service and then fetches the core. idle() drains the main looper, where the
 * core posts every call-state change, so assertions on call states and on activity finishing come
 * after it.
 */
package com.syronor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.ui.CallActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.OnlineStatus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> service;

	@Before
	public void setUp() {
		// The manager needs the application before setBoolean; logging is switched on here so that
		// log assertions see entries, and the one test that disables it overrides this afterwards.
		CustomPrefManager.instance(app);
		CustomPrefManager.setBoolean(CustomPreferences.disable_every_log, false);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private LinphoneCore startService() {
		// Only onCreate runs, which is enough for the core to exist and the service to report
		// ready.
		service = Robolectric.buildService(SipService.class).create();
		return SipCoreManager.getLc();
	}

	private static void idle() {
		// Runs the posted call-state changes and broadcast deliveries waiting on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startRegistersSavedAccountsAndLogs() {
		// Accounts are keyed by index suffix up to the count; they are written before the service
		// starts because it reads them on creation.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("pref_account_count_key", 1)
				.putString("pref_account_username0", "1001")
				.putString("pref_account_domain0", "yun")
				.putString("pref_account_sip_server_ip0", "localhost")
				.putInt("pref_account_sip_server_port0", 5060)
				.commit();
		LinphoneCore lc = startService();

		assertTrue(SipService.isReady());
		assertEquals(1, lc.getProxyConfigList().length);
		// Identity is built as sip:username@domain, here "1001" and "yun".
		assertEquals("sip:1001@yun", lc.getProxyConfigList()[0].getIdentity());
		// Proxy is built as sip:ip:port from the saved server address.
		assertEquals("sip:localhost:5060", lc.getProxyConfigList()[0].getProxy());
		assertTrue(ShadowLog.getLogsForTag(app.getString(R.string.app_name)).stream()
				.anyMatch(log -> log.msg.contains("Core started")));

		service.destroy();
		// Cleared so that tearDown does not destroy the service a second time.
		service = null;
		assertFalse(SipService.isReady());
	}

	@Test
	public void disableEveryLogTurnsCoreLoggingOff() {
		CustomPrefManager.setBoolean(CustomPreferences.disable_every_log, true);
		startService();
		// With the switch on, nothing at all is logged under the app-name tag.
		assertTrue(ShadowLog.getLogsForTag(app.getString(R.string.app_name)).isEmpty());
	}

	@Test
	public void dozeMakesTheNetworkUnreachableUntilItEnds() {
		LinphoneCore lc = startService();
		assertTrue(lc.isNetworkReachable());
		PowerManager pm = app.getSystemService(PowerManager.class);

		// The shadow PowerManager reports idle mode; the broadcast is delivered only when the
		// looper runs.
		shadowOf(pm).setIsDeviceIdleMode(true);
		app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		idle();
		assertFalse(lc.isNetworkReachable());

		shadowOf(pm).setIsDeviceIdleMode(false);
		app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		idle();
		assertTrue(lc.isNetworkReachable());
	}

	@Test
	public void dozeReceiverDoesNothingBeforeTheServiceIsReady() {
		// The factory is put into a known debug state before the receiver runs; no service exists
		// here, so SipService.isReady() is false.
		LinphoneCoreFactory.instance().setDebugMode(false, "before");
		new DozeReceiver().onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		assertNull(LinphoneCoreFactory.instance().logTag());
	}

	private ActivityController<CallActivity> ring(LinphoneCore lc, String from) {
		// The core posts IncomingReceived, and its listener starts CallActivity from the
		// application context, so the intent is read from the app's shadow.
		lc.simulateIncomingCall(from);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen is live.
		return Robolectric.buildActivity(CallActivity.class, started).setup();
	}

	@Test
	public void incomingCallIsAnsweredUnlockedSnappedAndHungUp() throws Exception {
		LinphoneCore lc = startService();
		ActivityController<CallActivity> controller = ring(lc, "sip:door@yun");
		CallActivity activity = controller.get();
		LinphoneCall call = lc.getCurrentCall();
		// With no contacts provider registered, the screen falls back to the user part of the
		// caller's address.
		assertEquals("door", ((TextView) activity.findViewById(R.id.call_house_code_tv)).getText().toString());

		activity.findViewById(R.id.call_answer_ll).performClick();
		idle();
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
		assertTrue(call.getCurrentParams().getVideoEnabled());
		// Speaker mode must be on both in the core and in Android's AudioManager.
		assertTrue(lc.isSpeakerEnabled());
		assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

		activity.findViewById(R.id.call_unlock_iv).performClick();
		assertEquals("#", call.getDtmfsSent());

		activity.findViewById(R.id.call_screenshot_iv).performClick();
		File snapshot = new File(ShadowToast.getTextOfLatestToast());
		assertTrue(snapshot.getParent().endsWith("DCIM"));
		byte[] png = Files.readAllBytes(snapshot.toPath());
		// A PNG file starts with one byte followed by the ASCII letters PNG, so bytes 1 to 3 are
		// checked.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		activity.findViewById(R.id.call_hangup_ll).performClick();
		idle();
		assertEquals(0, lc.getCallsNb());
		assertTrue(activity.isFinishing());

		// The core starts Offline, so Online after teardown shows the app set the status while the
		// call screen closed.
		controller.pause().stop().destroy();
		assertEquals(OnlineStatus.Online, lc.getPresenceInfo());
	}

	@Test
	public void doorCallWhileMonitoringAnswersTheRingingCall() {
		LinphoneCore lc = startService();
		// An outgoing monitor call takes index 0, so getCurrentCall keeps returning it after the
		// door rings.
		lc.inviteAddressWithParams(lc.interpretUrl("sip:D0101@yun"), lc.createCallParams());
		idle();
		CallActivity activity = ring(lc, "sip:door@yun").get();
		// The ringing door call is the second in the list.
		LinphoneCall ringing = lc.getCalls()[1];

		// Answer must accept the ringing call and not the current one; acceptCall throws for any
		// call not in IncomingReceived.
		activity.findViewById(R.id.call_answer_ll).performClick();
		idle();
		assertEquals(LinphoneCall.State.StreamsRunning, ringing.getState());
		// The answer controls are hidden once the call is answered.
		assertEquals(View.GONE, activity.findViewById(R.id.call_answer_parent_ll).getVisibility());
	}

	/** Answers the Android contacts query for one SIP address. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The requested projection becomes the cursor's columns, so a matching row fits only a
			// one-column projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only a lookup whose selection arguments contain door@yun gets a row; any other
			// lookup gets an empty cursor.
			if (Arrays.asList(args).contains("door@yun")) {
				cursor.addRow(new Object[]{"Front door"});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The write and type methods do nothing, because the tests only query.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void callerIsShownByContactNameAndBackEndsTheCall() {
		// Registered under the contacts authority before the service starts, so the call screen's
		// lookup reaches this provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		LinphoneCore lc = startService();
		CallActivity activity = ring(lc, "sip:door@yun").get();
		assertEquals("Front door", ((TextView) activity.findViewById(R.id.call_house_code_tv)).getText().toString());

		// Back on a ringing call ends it, just as hang-up does.
		activity.onBackPressed();
		idle();
		assertEquals(0, lc.getCallsNb());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callScreenClosesWhenTheDeviceHangsUp() {
		LinphoneCore lc = startService();
		CallActivity activity = ring(lc, "sip:door@yun").get();
		lc.terminateCall(lc.getCurrentCall());
		// CallEnd is only posted, so the screen is still open until the looper runs.
		assertFalse(activity.isFinishing());
		idle();
		assertTrue(activity.isFinishing());
	}
}
