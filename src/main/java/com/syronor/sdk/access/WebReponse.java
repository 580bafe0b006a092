package com.syronor.sdk.access;

/**
 * The outcome of a web API call: the HTTP status and a message.
 */
public class WebReponse {

	private final int mStatusCode;
	private final String mMessage;

	public WebReponse(int statusCode, String message) {
		mStatusCode = statusCode;
		mMessage = message;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
