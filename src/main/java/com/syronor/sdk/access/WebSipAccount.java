/*
 * Fetches the SIP voice accounts of a developer user with a bearer-authorised GET to port 21664
 * and stores them in default SharedPreferences. userSipAccount starts a task whose worker step
 * parses the JSON array response into SipAccountInfo objects appended to mSipAccountInfos. Back on
 * the main thread the list is written to numbered preference keys when it is non-empty, and then
 * the listener receives the WebReponse. The access token comes from preferences in the
 * constructor, so it must be committed first, as WebUserApi does before creating this object.
 */
package com.syronor.sdk.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WebSipAccount {

	private static final String DEBUG_TAG = "WebSipAccount";

	private Context mContext;
	SharedPreferences mPreferences;
	/**
	 * Taken from preferences at construction only, so it reflects whatever token was committed
	 * before this object was made.
	 */
	private String mAccessToken;
	private onSipAccountListener mListener;
	/**
	 * Filled by doSipAccount on the worker thread and read by onPostExecute on the main thread;
	 * entries are appended and the list is never cleared here.
	 */
	List<SipAccountInfo> mSipAccountInfos = new ArrayList<SipAccountInfo>();

	interface onSipAccountListener {
		public void onPreSipAccount();

		public void onPostSipAccount(WebReponse reponse);
	}

	WebSipAccount(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mAccessToken = mPreferences.getString(
				"pref_access_token_key", "");
	}

	void setOnSipAccountListener(onSipAccountListener listener) {
		this.mListener = listener;
	}

	/**
	 * 用户获得语音账号
	 *
	 * @param uuid
	 *            开发者代码
	 *
	 * @param username
	 *            开发者用户名
	 *
	 */
	void userSipAccount(String uuid, String username) {
		// The two strings become params[0] and params[1] in doInBackground; each call needs its
		// own task instance.
		new AsynSipAccountTask().execute(uuid, username);
	}

	private class AsynSipAccountTask extends
			AsyncTask<String, Integer, WebReponse> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mListener != null) {
				mListener.onPreSipAccount();
			}
		}

		@Override
		protected WebReponse doInBackground(String... params) {
			return doSipAccount(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(WebReponse result) {
			super.onPostExecute(result);
			// Saving depends only on the list holding entries, not on the response status, and
			// happens before the listener is told so it can read the stored accounts.
			if (mSipAccountInfos.size() > 0) {
				saveAccounts();
			}
			if (mListener != null) {
				mListener.onPostSipAccount(result);
			}
		}
	}

	private WebReponse doSipAccount(String uuid, String username) {
		WebReponse mWebReponse = null;
		HttpURLConnection mConnection = null;
		try {
			InputStream mIs = null;
			// Port 21664 is appended to the host string, and both values are URL-encoded so spaces
			// or '&' cannot split the query.
			String mSipAccountUrl = WebApiConstants.getHttpServer()
					+ ":21664/api/usersipaccounts?developerCode="
					+ URLEncoder.encode(uuid, "UTF-8") + "&userName="
					+ URLEncoder.encode(username, "UTF-8");
			URL mUrl = new URL(mSipAccountUrl);
			mConnection = (HttpURLConnection) mUrl
					.openConnection();
			mConnection.setReadTimeout(10000);
			mConnection.setConnectTimeout(15000);
			mConnection.setRequestMethod("GET");
			mConnection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			mConnection.setRequestProperty("Authorization", "Bearer "
					+ mAccessToken);
			mConnection.connect();
			int statusCode = mConnection.getResponseCode();
			Log.e("doSipAccount", "statusCode = " + statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				mIs = mConnection.getInputStream();
				String result = readResult(mIs);
				// Any missing key or wrong type below throws, which the catch turns into status
				// -1; objects already added before the throw stay in the list.
				JSONArray mJsonArray = new JSONArray(result);

				Log.e("doSipAccount", "mJsonArray.length = " + mJsonArray.length());
				for (int i = 0; i < mJsonArray.length(); i++) {
					JSONObject mObject = mJsonArray.getJSONObject(i);
					SipAccountInfo mAccountInfo = new SipAccountInfo();
					mAccountInfo.setDisplayName(mObject
							.getString("DisplayName"));
					mAccountInfo.setAccount(mObject.getString("Account"));
					mAccountInfo.setPassword(mObject.getString("Password"));

					// Server details sit in a nested SipServer object inside each account entry,
					// not at the account's top level.
					JSONObject mServerObject = mObject
							.getJSONObject("SipServer");
					mAccountInfo.setDomain(mServerObject.getString("Domain"));
					mAccountInfo.setSipServerIP(mServerObject
							.getString("SipServerIP"));
					mAccountInfo.setSipServerPort(mServerObject
							.getInt("SipServerPort"));
					// Read as a long, so values past the int range are kept whole.
					mAccountInfo.setServerCode(mServerObject
							.getLong("OpenSwitchCode"));
					mSipAccountInfos.add(mAccountInfo);

				}
				mWebReponse = new WebReponse(statusCode, "");
			} else {
				// Unlike the other requests, a fixed "failed" text is returned here instead of the
				// server's reason phrase.
				mWebReponse = new WebReponse(statusCode, "failed");
			}
			if (mIs != null) {
				mIs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// -1 marks a local failure and cannot clash with a real HTTP status.
			mWebReponse = new WebReponse(-1, e.getMessage());
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return mWebReponse;
	}

	/**
	 * Returns the whole body with '\n' after every line; the reader uses the platform default
	 * charset, UTF-8 on Android.
	 */
	private String readResult(InputStream is) throws IOException {
		InputStreamReader mInputStreamReader = new InputStreamReader(is);
		BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader);
		StringBuilder mBuilder = new StringBuilder();
		String inputLine = null;
		while ((inputLine = mBufferedReader.readLine()) != null)
			mBuilder.append(inputLine).append('\n');

		mBufferedReader.close();
		mInputStreamReader.close();
		return mBuilder.toString();
	}

	/**
	 * Writes a count plus one group of keys per account, suffixed by its index: two accounts give
	 * pref_account_count_key = 2 and keys such as pref_account_username0 and
	 * pref_account_username1.
	 */
	private void saveAccounts() {
		SharedPreferences.Editor mEditor = mPreferences.edit();
		// Readers should loop up to this count, because keys from an earlier, larger save are not
		// removed.
		mEditor.putInt("pref_account_count_key", mSipAccountInfos.size());
		for (int i = 0; i < mSipAccountInfos.size(); i++) {
			mEditor.putString("pref_account_username" + i, mSipAccountInfos
					.get(i).getAccount());
			mEditor.putString("pref_account_passowrd" + i, mSipAccountInfos
					.get(i).getPassword());
			mEditor.putString("pref_account_displayname" + i, mSipAccountInfos
					.get(i).getDisplayName());
			mEditor.putString("pref_account_domain" + i, mSipAccountInfos
					.get(i).getDomain());
			mEditor.putString("pref_account_sip_server_ip" + i, mSipAccountInfos
					.get(i).getSipServerIP());
			mEditor.putInt("pref_account_sip_server_port" + i, mSipAccountInfos
					.get(i).getSipServerPort());
			mEditor.putString("pref_account_proxy_server_ip" + i, mSipAccountInfos
					.get(i).getProxyServerIP());
			mEditor.putInt("pref_account_proxy_server_port" + i, mSipAccountInfos
					.get(i).getProxyServerPort());
			mEditor.putInt("pref_account_try_time" + i, mSipAccountInfos
					.get(i).getTryTime());
			mEditor.putLong("pref_account_open_switch_code" + i,
					mSipAccountInfos.get(i).getServerCode());
		}
		// commit writes synchronously, so the accounts are stored before onPostSipAccount runs.
		mEditor.commit();
	}
}
