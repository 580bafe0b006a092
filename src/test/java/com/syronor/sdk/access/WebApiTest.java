/*
 * Tests the web APIs against the stub servers started before each test. Each API call is
 * asynchronous and reports to a listener, and the listeners append replies to lists that waitFor
 * polls until the expected count arrives. A successful accessToken stores the token and the user's
 * SIP accounts in default preferences, so the key-case tests fetch a token first; a failed one
 * leaves those preferences untouched. Also covered are a repeated registration, door listing and
 * opening, a token the server never issued, and the MD5 helper.
 */
package com.syronor.sdk.access;

import static com.syrenor.sphonelibs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		StubServers.start();
	}

	/**
	 * Returns the first reply; waitFor blocks until the listener has added it.
	 */
	private WebReponse accessToken(String userName) throws InterruptedException {
		List<WebReponse> replies = new ArrayList<>();
		WebUserApi api = new WebUserApi(app);
		api.setOnAccessTokenListener(new WebUserApi.onAccessTokenListener() {
			@Override
			public void onPreAccessToken() {
			}

			@Override
			public void onPostAccessToken(WebReponse reponse) {
				replies.add(reponse);
			}
		});
		api.accessToken("dev-001", userName);
		waitFor(() -> !replies.isEmpty());
		return replies.get(0);
	}

	@Test
	public void accessTokenSavesTheTokenThenTheSipAccounts() throws Exception {
		assertEquals(200, accessToken("alice").getStatusCode());
		assertFalse(prefs.getString("pref_access_token_key", "").isEmpty());
		// On success the token, the token type and one account indexed 0 are all saved.
		assertEquals("bearer", prefs.getString("pref_access_token_type", null));
		assertEquals(1, prefs.getInt("pref_account_count_key", 0));
		assertEquals("1001", prefs.getString("pref_account_username0", null));
		assertEquals("secret-1001", prefs.getString("pref_account_passowrd0", null));
		assertEquals("yun", prefs.getString("pref_account_domain0", null));
		assertEquals(5060, prefs.getInt("pref_account_sip_server_port0", 0));
		// The open-switch code is stored as a long.
		assertEquals(20001, prefs.getLong("pref_account_open_switch_code0", 0));
	}

	@Test
	public void unknownUserGetsNoToken() throws Exception {
		// A user the server does not know gets 404, and neither the token nor the account count is
		// written.
		assertEquals(404, accessToken("nobody").getStatusCode());
		assertFalse(prefs.contains("pref_access_token_key"));
		assertFalse(prefs.contains("pref_account_count_key"));
	}

	@Test
	public void registerCreatesTheUserOnce() throws Exception {
		List<WebReponse> replies = new ArrayList<>();
		WebUserApi api = new WebUserApi(app);
		api.setOnRegisterListener(new WebUserApi.onRegisterListener() {
			@Override
			public void onPreRegister() {
			}

			@Override
			public void onRegisterFinish() {
			}

			@Override
			public void onPostRegister(WebReponse reponse) {
				replies.add(reponse);
			}
		});
		api.register("dev-001", "dave", "13800000004");
		// Each wait keeps the replies in call order, so index 0 is the first registration.
		waitFor(() -> replies.size() == 1);
		api.register("dev-001", "dave", "13800000004");
		waitFor(() -> replies.size() == 2);
		assertEquals(201, replies.get(0).getStatusCode());
		// The second registration of the same user gets 409 instead of 201.
		assertEquals(409, replies.get(1).getStatusCode());
	}

	/** Collects what WebKeyCaseApi reports. */
	private static class KeyCaseReplies implements WebKeyCaseApi.onKeyCaseListener {
		/**
		 * Holds the lists handed to onKeyCaseFinish, which is null when the fetch fails.
		 */
		final List<List<KeyInfo>> keyCases = new ArrayList<>();
		final List<WebReponse> keyCaseReplies = new ArrayList<>();
		final List<WebReponse> unlockReplies = new ArrayList<>();
		/**
		 * Set once any finish callback runs off the main thread; the |= keeps it set afterwards.
		 */
		boolean finishedOffMainThread;

		@Override
		public void onPreKeyCase() {
		}

		@Override
		public void onPreUnlock() {
		}

		@Override
		public synchronized void onKeyCaseFinish(List<KeyInfo> keyInfos) {
			finishedOffMainThread |= Looper.myLooper() != Looper.getMainLooper();
			keyCases.add(keyInfos);
		}

		@Override
		public void onPostKeyCase(WebReponse reponse) {
			keyCaseReplies.add(reponse);
		}

		@Override
		public void onPostUnlock(WebReponse reponse) {
			unlockReplies.add(reponse);
		}
	}

	@Test
	public void doorsAreListedAndOnlyOwnDoorsOpen() throws Exception {
		// Stores the token that the key-case calls below use.
		accessToken("alice");
		WebKeyCaseApi api = new WebKeyCaseApi(app);
		KeyCaseReplies replies = new KeyCaseReplies();
		api.setOnKeyCaseListener(replies);

		api.getKeyCase("", "dev-001", "alice");
		waitFor(() -> replies.keyCaseReplies.size() == 1);
		assertEquals(200, replies.keyCaseReplies.get(0).getStatusCode());
		List<KeyInfo> doors = replies.keyCases.get(0);
		assertEquals(2, doors.size());
		assertEquals("0101", doors.get(0).getLocalDirectory());
		assertEquals("North gate", doors.get(0).getDeviceName());
		// The finish callback must run on the main thread.
		assertFalse(replies.finishedOffMainThread);
		// A second fetch hands on a list of its own and leaves the first one as it was.
		api.getKeyCase("", "dev-001", "alice");
		waitFor(() -> replies.keyCaseReplies.size() == 2);
		// The second fetch must deliver a new list, and the first list keeps its two doors.
		assertNotSame(doors, replies.keyCases.get(1));
		assertEquals(2, doors.size());

		api.openDoor("", "dev-001", "alice", "0101");
		waitFor(() -> replies.unlockReplies.size() == 1);
		api.openDoor("", "dev-001", "alice", "0201");
		waitFor(() -> replies.unlockReplies.size() == 2);
		assertEquals("unlock successfully", replies.unlockReplies.get(0).getMessage());
		// Opening a door the user does not own is refused with 403.
		assertEquals(403, replies.unlockReplies.get(1).getStatusCode());
		// Unlike the other calls, getAccountByKey returns its result directly.
		assertEquals("D0101", api.getAccountByKey("", "dev-001", "alice", "0101"));
	}

	@Test
	public void badTokenIsRefused() throws Exception {
		// A token the server never issued is put in place of a real one.
		prefs.edit().putString("pref_access_token_key", "not-issued").commit();
		WebKeyCaseApi api = new WebKeyCaseApi(app);
		KeyCaseReplies replies = new KeyCaseReplies();
		api.setOnKeyCaseListener(replies);
		api.getKeyCase("", "dev-001", "alice");
		waitFor(() -> replies.keyCaseReplies.size() == 1);
		assertEquals(401, replies.keyCaseReplies.get(0).getStatusCode());
		// A refused fetch hands the finish callback null, not an empty list.
		assertNull(replies.keyCases.get(0));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// The MD5 digest of "abc" must come back as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", WebUserApi.getMD5("abc"));
	}
}
