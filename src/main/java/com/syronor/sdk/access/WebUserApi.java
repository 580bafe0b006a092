/*
 * Registers a developer user and gets an access token, then chains into the SIP account fetch,
 * over HTTP to port 9700 with a Basic Authorization header built from a fixed constant.
 * accessToken records the uuid and user name, clears the old token and starts a task whose worker
 * step parses access_token and token_type into fields. On the main thread a non-empty token is
 * committed to default SharedPreferences before a WebSipAccount is created with this object as its
 * listener. The SIP result then reaches onPostSipAccount, which forwards it as the access-token
 * outcome; without a token the token response is forwarded directly. register posts a JSON body
 * and reports through its own listener.
 */
package com.syronor.sdk.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebUserApi implements WebSipAccount.onSipAccountListener {

	/**
	 * Base64-encoded with NO_WRAP into the Basic Authorization header of both the register and
	 * token requests.
	 */
	private static final String HTTP_USERNAME_PASSWORD = "API_USER:API_PASSWORD";
	private static final String TAG = "WebUserApi";
	private Context mContext;
	private SharedPreferences mPreferences;
	private static WebUserApi instance;
	private String mTenantCode;
	/**
	 * Kept from accessToken so the chained SIP fetch runs for the same developer code and user
	 * name.
	 */
	private String mUUID;
	private String mUserName;
	/**
	 * Written by doAccessToken on the worker thread and read in onPostExecute; AsyncTask makes
	 * fields set in doInBackground visible in onPostExecute.
	 */
	private String mAccessToken;
	private String mTokenType;
	private onRegisterListener mRegisterListener;
	private onAccessTokenListener mAccessTokenListener;

	public WebUserApi(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public interface onRegisterListener {
		public void onPreRegister();

		public void onRegisterFinish();

		public void onPostRegister(WebReponse reponse);
	}

	public interface onAccessTokenListener {
		public void onPreAccessToken();

		public void onPostAccessToken(WebReponse reponse);
	}

	protected void setOnRegisterListener(onRegisterListener listener) {
		mRegisterListener = listener;
	}

	public void setOnAccessTokenListener(onAccessTokenListener listener) {
		mAccessTokenListener = listener;
	}

	/**
	 * 注册用户接口
	 * 
	 * @param uuid
	 *            开发者代码
	 * @param username
	 *            开发者用户名
	 * @param mobile
	 *            手机号码
	 */
	void register(String uuid, String username, String mobile) {
		// Each call runs a fresh task; uuid, username and mobile map to params[0..2].
		new AsynRegisterTask().execute(uuid, username, mobile);
	}

	/**
	 * 获取访问令牌，随后获取SIP服务器的账号
	 *
	 * @param uuid
	 *            开发者代码
	 *
	 * @param username
	 *            开发者用户名
	 *
	 */
	public void accessToken(String uuid, String username) {
		// Stored before the task starts because onPostExecute needs them to start the SIP fetch.
		mUUID = uuid;
		mUserName = username;
		// A failed request must not leave an earlier token to fetch the SIP accounts with.
		mAccessToken = null;
		new AsynAccessTokenTask().execute(uuid, username);

	}

	private class AsynRegisterTask extends
			AsyncTask<String, Integer, WebReponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mRegisterListener != null) {
				mRegisterListener.onPreRegister();
			}
		}

		@Override
		protected WebReponse doInBackground(String... params) {
			return userRegister(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(WebReponse result) {
			super.onPostExecute(result);
			if (mRegisterListener != null) {
				mRegisterListener.onPostRegister(result);
			}

		}
	}

	private class AsynAccessTokenTask extends
			AsyncTask<String, Integer, WebReponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected WebReponse doInBackground(String... params) {
			return doAccessToken(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(WebReponse result) {
			super.onPostExecute(result);
			// A null or empty token covers both a failed request and a 200 without a usable token
			// string, and either way the chain stops here.
			if (mAccessToken != null && mAccessToken.length() > 0) {
				SharedPreferences.Editor mEditor = mPreferences.edit();
				mEditor.putString("pref_access_token_key",
						mAccessToken);
				mEditor.putString("pref_access_token_type",
						mTokenType);
				// The commit must complete before the WebSipAccount constructor runs, since that
				// constructor reads pref_access_token_key.
				mEditor.commit();
				WebSipAccount mWebSipAccount = new WebSipAccount(mContext);
				mWebSipAccount.setOnSipAccountListener(WebUserApi.this);
				// The access-token listener is not told yet; it hears the final result through
				// onPostSipAccount once the SIP fetch ends.
				mWebSipAccount.userSipAccount(mUUID, mUserName);
			} else {
				if (mAccessTokenListener != null) {
					// Without a token the listener gets the token request's own status, e.g. 401
					// with its reason phrase or -1 for an exception.
					mAccessTokenListener.onPostAccessToken(result);
				}
			}
		}
	}

	/**
	 * Success here is 201 Created, not 200; any other status returns the server's reason phrase,
	 * and an exception returns -1 with its message.
	 */
	WebReponse userRegister(String uuid, String username, String mobile) {
		WebReponse mWebReponse = null;
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("DeveloperCode", uuid);
			mJsonObject.put("DevUserName", username);
			mJsonObject.put("Mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String mUserRegisterUrl = WebApiConstants.getHttpServer()
				+ ":9700/api/register";
		HttpURLConnection mConnection = null;
		try {
			URL mUrl = new URL(mUserRegisterUrl);
			mConnection = (HttpURLConnection) mUrl
					.openConnection();
			mConnection.setReadTimeout(10000);
			mConnection.setConnectTimeout(15000);
			mConnection.setRequestMethod("POST");
			mConnection.setDoInput(true);
			mConnection.setDoOutput(true);
			// Passing 0 selects the default chunk size, so the body is streamed without knowing
			// its length in advance.
			mConnection.setChunkedStreamingMode(0);
			mConnection.setRequestProperty("Content-type", "application/json");
			mConnection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(HTTP_USERNAME_PASSWORD.getBytes(),
							Base64.NO_WRAP));

			OutputStream out = new BufferedOutputStream(
					mConnection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(out, "UTF-8"));
			writer.write(mJsonObject.toString());
			writer.flush();
			// Closing the writer ends the request body, before the status is read.
			writer.close();
			out.close();
			// The body was written already, which has started the request; connect is then a no-op
			// and getResponseCode waits for the reply.
			mConnection.connect();
			int statusCode = mConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_CREATED) {
				mWebReponse = new WebReponse(statusCode, "");
			} else {
				mWebReponse = new WebReponse(statusCode,
						mConnection.getResponseMessage());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			mWebReponse = new WebReponse(-1, e1.getMessage());
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return mWebReponse;
	}

	/**
	 * Sets mAccessToken and mTokenType only on a 200 whose JSON holds both keys; a missing key
	 * throws, giving -1 and leaving mTokenType untouched.
	 */
	private WebReponse doAccessToken(String uuid, String username) {
		WebReponse mWebReponse = null;
		HttpURLConnection mConnection = null;
		try {
			InputStream mIs = null;
			// Port 9700 is appended to the host string, with both query values URL-encoded.
			String mAccessTokenUrl = WebApiConstants.getHttpServer()
					+ ":9700/api/appaccesstoken?developerCode="
					+ URLEncoder.encode(uuid, "UTF-8") + "&devUserName="
					+ URLEncoder.encode(username, "UTF-8");
			URL mUrl = new URL(mAccessTokenUrl);
			mConnection = (HttpURLConnection) mUrl
					.openConnection();
			mConnection.setReadTimeout(10000);
			mConnection.setConnectTimeout(15000);
			mConnection.setRequestMethod("GET");
			mConnection.setDoInput(true);
			mConnection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			mConnection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(HTTP_USERNAME_PASSWORD.getBytes(),
							Base64.NO_WRAP));

			mConnection.connect();
			int statusCode = mConnection.getResponseCode();
			Log.e("doAccessToken", "statusCode = " + statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				mIs = mConnection.getInputStream();
				String result = readResult(mIs);
				JSONObject mObject = new JSONObject(result);
				mAccessToken = mObject.getString("access_token");
				mTokenType = mObject.getString("token_type");
				// The message is fixed text; the token itself travels through the fields, not the
				// response.
				mWebReponse = new WebReponse(statusCode, "successfully!");

			} else {
				Log.e("doAccessToken", " failed.");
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
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return mWebReponse;
	}

	/**
	 * Returns the body with a '\n' after every line, decoded with the platform default charset.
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
	 * Returns the UTF-8 MD5 digest as 32 lowercase hex digits, or null when hashing fails.
	 */
	public static String getMD5(String str) {
		MessageDigest messageDigest = null;
		byte[] byteArray = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			byteArray = messageDigest.digest(str.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (byteArray != null) {
			StringBuilder md5StrBuff = new StringBuilder(byteArray.length * 2);
			for (int i = 0; i < byteArray.length; i++) {
				// Pads bytes below 0x10 so each byte takes two digits: 0x0A becomes "0a", and -1
				// masked to 255 becomes "ff".
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
					md5StrBuff.append("0").append(
							Integer.toHexString(0xFF & byteArray[i]));
				else
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
			return md5StrBuff.toString();
		}
		return null;
	}

	/**
	 * Nothing is signalled when the chained SIP fetch starts.
	 */
	@Override
	public void onPreSipAccount() {

	}

	/**
	 * Reports the SIP fetch status as the access-token outcome, so a listener sees 200 only when
	 * both the token and the SIP request succeeded.
	 */
	@Override
	public void onPostSipAccount(WebReponse reponse) {
		if (mAccessTokenListener != null) {
			mAccessTokenListener.onPostAccessToken(reponse);
		}
	}
}
