/*
 * Fetches a user's door keys and asks the server to open a door, each as an authorised GET to port
 * 21664 of the host from WebApiConstants, run off the main thread by an AsyncTask. getKeyCase and
 * openDoor each start a task: its onPreExecute notifies the listener, its doInBackground builds
 * the encoded query URL and sends it with the bearer token, and its onPostExecute hands a
 * WebReponse back on the main thread. A key fetch also parses the JSON array body into KeyInfo
 * objects held in mKeyInfos. The token is read from default SharedPreferences only in the
 * constructor, so it must be committed before this object is created.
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

public class WebKeyCaseApi {


	private static final String TAG = "WebKeyCaseApi";
	private Context mContext;
	SharedPreferences mPreferences;
	private String mTenantCode;
	/**
	 * Read once in the constructor; a token saved to preferences after this instance exists is not
	 * seen by it.
	 */
	private String mAccessToken;
	private onKeyCaseListener mCaseListener;
	/**
	 * Starts empty and is replaced by a fresh list on each successful key fetch; it is handed to
	 * onKeyCaseFinish, or null is passed instead when the status is not 200.
	 */
	List<KeyInfo> mKeyInfos = new ArrayList<KeyInfo>();

	/**
	 * The onPre callbacks run from onPreExecute and the rest from onPostExecute, so every callback
	 * here is made on the main thread.
	 */
	public interface onKeyCaseListener {

		public void onPreKeyCase();

		public void onPreUnlock();

		public void onKeyCaseFinish(List<KeyInfo> keyInfos);

		public void onPostKeyCase(WebReponse reponse);

		public void onPostUnlock(WebReponse reponse);
	}

	public WebKeyCaseApi(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mTenantCode = mPreferences.getString(
				"pref_tenant_code_key", "");
		mAccessToken = mPreferences.getString(
				"pref_access_token_key", "");
	}

	public void setOnKeyCaseListener(onKeyCaseListener listener) {
		this.mCaseListener = listener;
	}

	/**
	 * 获取用户钥匙
	 *
	 * @param tenantCode
	 *            沟通分配的租户代码值
	 *
	 * @param uuid
	 *            开发者代码
	 *
	 * @param username
	 *            开发者用户名
	 */
	public void getKeyCase(String tenantCode, String uuid, String username) {
		// A new task is needed per call because an AsyncTask instance can execute only once; the
		// three strings arrive as params[0] to params[2] in doInBackground.
		new AsynKeyCaseTask().execute(tenantCode, uuid, username);
	}

	/**
	 *
	 * 控制设备开关门
	 *
	 * @param tenantCode
	 *            沟通分配的租户代码值
	 *
	 * @param uuid
	 *            开发者代码
	 *
	 * @param username
	 *            开发者用户名
	 * 
	 * @param device
	 *            设备唯一标识号
	 */
	public void openDoor(String tenantCode, String uuid, String username,
			String device) {
		new AsynOpenDoorTask().execute(tenantCode, uuid, username, device);
	}

	/**
	 *
	 * 根据设备标识号获得对应的账号
	 *
	 * @param tenantCode
	 *            沟通分配的租户代码值
	 *
	 * @param uuid
	 *            开发者代码
	 *
	 * @param username
	 *            开发者用户名
	 * 
	 * @param device
	 *            设备唯一标识号
	 */
	public String getAccountByKey(String tenantCode, String uuid,
			String username, String device) {
		// No request is made: the account is the device id with a D prefix, so device "1203" gives
		// "D1203"; the other parameters are not used.
		return "D" + device;
	}

	private class AsynKeyCaseTask extends AsyncTask<String, Integer, WebReponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCaseListener != null) {
				mCaseListener.onPreKeyCase();
			}
		}

		@Override
		protected WebReponse doInBackground(String... params) {
			// Runs on a worker thread; doKeyCase assigns a response on every path, so
			// onPostExecute never receives null.
			return doKeyCase(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(WebReponse result) {
			super.onPostExecute(result);
			if (mCaseListener != null) {
				// On the main thread, with the list that this fetch alone filled.
				mCaseListener.onKeyCaseFinish(result.getStatusCode() == HttpURLConnection.HTTP_OK ? mKeyInfos : null);
				// The status and message always follow the list callback, so a listener sees the
				// keys (or null) first and the outcome second.
				mCaseListener.onPostKeyCase(result);
			}
		}

	}

	private class AsynOpenDoorTask extends AsyncTask<String, Integer, WebReponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCaseListener != null) {
				mCaseListener.onPreUnlock();
			}
		}

		@Override
		protected WebReponse doInBackground(String... params) {
			// Blocking network work stays on the worker thread; the parameters are in the order
			// openDoor passed them.
			return doUnlock(params[0], params[1], params[2],
					params[3]);
		}

		@Override
		protected void onPostExecute(WebReponse result) {
			super.onPostExecute(result);
			if (mCaseListener != null) {
				mCaseListener.onPostUnlock(result);
			}
		}

	}

	/**
	 * Returns the HTTP status with an empty message on 200, the server's reason phrase otherwise,
	 * or -1 with the exception text when building, sending or parsing fails.
	 */
	private WebReponse doKeyCase(String tenantCode, String uuid, String username) {
		WebReponse mWebReponse = null;
		HttpURLConnection mConnection = null;
		try {
			InputStream mIs = null;
			// Each value is URL-encoded so reserved characters cannot break the query, e.g. a user
			// name "a b&c" is sent as "a+b%26c".
			String mKeyCaseUrl = WebApiConstants.getHttpServer()
					+ ":21664/api/userdoors?tenantCode="
					+ URLEncoder.encode(tenantCode, "UTF-8")
					+ "&developerCode="
					+ URLEncoder.encode(uuid, "UTF-8") + "&userName="
					+ URLEncoder.encode(username, "UTF-8");

			URL mUrl = new URL(mKeyCaseUrl);
			mConnection = (HttpURLConnection) mUrl
					.openConnection();
			// Times are in milliseconds: 10 s to wait for data, 15 s to establish the connection.
			mConnection.setReadTimeout(10000);
			mConnection.setConnectTimeout(15000);
			mConnection.setRequestMethod("GET");
			mConnection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			mConnection.setRequestProperty("Authorization", "Bearer "
					+ mAccessToken);
			mConnection.connect();
			// Reading the response code waits for the server's reply, so the status is known
			// before the body is touched.
			int statusCode = mConnection.getResponseCode();
			Log.e("doKeyCase", "statusCode = " + statusCode);

			if (statusCode == HttpURLConnection.HTTP_OK) {
				mIs = mConnection.getInputStream();
				String result = readResult(mIs);
				// A new list rather than clearing the old one, so keys from an earlier fetch do
				// not carry over; a JSON error part-way still leaves a partial list, but the -1
				// status makes onPostExecute pass null.
				mKeyInfos = new ArrayList<KeyInfo>();
				JSONArray mJsonArray = new JSONArray(result);
				Log.e(TAG, " mJsonArray.length = " + mJsonArray.length());
				for (int i = 0; i < mJsonArray.length(); i++) {
					JSONObject mJsonObject = mJsonArray.getJSONObject(i);
					int vId = mJsonObject.getInt("VillageID");
					String vName = mJsonObject.getString("VillageName");
					String dir = mJsonObject.getString("LocalDirectory");
					String dName = mJsonObject.getString("DeviceName");
					KeyInfo mKeyInfo = new KeyInfo(vId, vName, dir, dName);
					mKeyInfos.add(mKeyInfo);
				}

				mWebReponse = new WebReponse(statusCode, "");

			} else {
				// For a 404 this would be the reason phrase such as "Not Found", which the
				// listener gets as the message.
				mWebReponse = new WebReponse(statusCode,
						mConnection.getResponseMessage());
			}

			if (mIs != null) {
				mIs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mWebReponse = new WebReponse(-1, e.getMessage());
		} finally {
			// Runs on success and failure alike, releasing the connection whatever happened above.
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return mWebReponse;
	}

	/**
	 * Joins the body line by line with '\n' after each, so the result always ends in a newline;
	 * the reader uses the platform default charset, which on Android is UTF-8.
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

	private WebReponse doUnlock(String tenantCode, String uuid,
                                String username, String device) {
		WebReponse mWebReponse = null;
		HttpURLConnection mConnection = null;
		try {
			String mUnlockUrl = WebApiConstants.getHttpServer()
					+ ":21664/api/OpenDoor?tenantCode="
					+ URLEncoder.encode(tenantCode, "UTF-8")
					+ "&developerCode="
					+ URLEncoder.encode(uuid, "UTF-8") + "&userName="
					+ URLEncoder.encode(username, "UTF-8") + "&deviceDirectory="
					+ URLEncoder.encode(device, "UTF-8");
			// The logged URL carries the encoded tenant, developer, user and device values.
			Log.e(TAG, "doUnlock called, mUnlockUrl = " + mUnlockUrl);
			URL mUrl = new URL(mUnlockUrl);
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
			Log.e("doUnlock", "statusCode = " + statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// Only the status is checked here; the body of a successful unlock is not read.
				mWebReponse = new WebReponse(statusCode, "unlock successfully");
			} else {
				mWebReponse = new WebReponse(statusCode,
						mConnection.getResponseMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			mWebReponse = new WebReponse(-1, e.getMessage());
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return mWebReponse;
	}
}
