package com.syronor.sdk.access;

/**
 * Where the web API runs: scheme and host, without a port (the clients add :9700 and :21664).
 */
public final class WebApiConstants {

	private static String sHttpServer = "http://localhost";

	private WebApiConstants() {
	}

	public static String getHttpServer() {
		return sHttpServer;
	}

	/**
	 * Points the clients at another web API, for example "https://api.example.com".
	 */
	public static void setHttpServer(String httpServer) {
		sHttpServer = httpServer;
	}
}
