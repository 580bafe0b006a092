/*
 * Stand-in for the outside servers that the library talks to, for runs and tests on this machine
 * (the real ones can't be had here):
 * - the FreeView API, HTTPS on port 443 of the loopback address, reached as thirdparty.example and
 *   intercom-api.example through stubs/hosts (-Djdk.net.hosts.file), with a self-signed
 *   certificate that the build makes and the JVM trusts (-Djavax.net.ssl.trustStore);
 * - the web API, HTTP on ports 9700 (Basic auth) and 21664 (a Bearer token that it issued).
 * Users, SIP accounts, doors and first faces come from stubs/data/users.json; what the clients
 * change is kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

	private static final Gson GSON = new Gson();
	private static final String DATA = "stubs/data/users.json";
	private static final String KEYSTORE = "target/stubs/stub-keystore.p12";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final String BASIC = "Basic " + Base64.getEncoder()
			.encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
	private static final String FACE_PATH = "/FreeViewApi/faces/";
	private static StubServers running;

	static class Data {
		List<User> users;
	}

	static class User {
		String developerCode;
		String userName;
		String mobile;
		List<JsonObject> sipAccounts = new ArrayList<>();
		List<Door> doors = new ArrayList<>();
		List<Face> faces = new ArrayList<>();
	}

	static class Door {
		int VillageID;
		String VillageName;
		String LocalDirectory;
		String DeviceName;
	}

	/** A face as GetFaceList lists it; FaceImage is only read from the data file. */
	static class Face {
		String FaceId;
		String UserId;
		String UserName;
		String FaceImage;
		List<String> Materials;
	}

	private final List<User> users = new ArrayList<>();
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, byte[]> faceImages = new HashMap<>();
	private final List<JsonObject> tempPasswords = new ArrayList<>();
	private int nextFaceId = 1;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("FreeView API: https://thirdparty.example and https://intercom-api.example"
				+ " (127.0.0.1:443); web API: http://localhost:9700 and :21664");
	}

	/** Starts the servers, once for this class loader. */
	public static synchronized void start() throws Exception {
		if (running != null) {
			return;
		}
		StubServers stub = new StubServers();
		try (Reader in = new FileReader(DATA, StandardCharsets.UTF_8)) {
			for (User user : GSON.fromJson(in, Data.class).users) {
				List<Face> seeds = user.faces;
				user.faces = new ArrayList<>();
				for (Face seed : seeds) {
					stub.addFace(user, seed.UserName, Base64.getDecoder().decode(seed.FaceImage));
				}
				stub.users.add(user);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpsServer freeView = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		freeView.setHttpsConfigurator(new HttpsConfigurator(ssl));
		freeView.createContext("/FreeViewApi/", stub::freeView);
		HttpServer accounts = HttpServer.create(new InetSocketAddress(loopback, 9700), 0);
		accounts.createContext("/api/", stub::accounts);
		HttpServer userApi = HttpServer.create(new InetSocketAddress(loopback, 21664), 0);
		userApi.createContext("/api/", stub::userApi);
		freeView.start();
		accounts.start();
		userApi.start();
		running = stub;
	}

	private User findUser(String userName) {
		for (User user : users) {
			if (user.userName.equals(userName)) {
				return user;
			}
		}
		return null;
	}

	private void addFace(User user, String name, byte[] image) {
		Face face = new Face();
		face.FaceId = String.valueOf(nextFaceId++);
		face.UserId = user.userName;
		face.UserName = name;
		face.Materials = List.of("https://thirdparty.example" + FACE_PATH + face.FaceId);
		faceImages.put(face.FaceId, image);
		user.faces.add(face);
	}

	// FreeView API: a JSON body in, {StateCode, ResponseData} out.

	private synchronized void freeView(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(FACE_PATH)) {
			byte[] image = faceImages.get(path.substring(FACE_PATH.length()));
			send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
			return;
		}
		JsonObject request;
		try {
			request = body(exchange);
		} catch (RuntimeException e) {
			send(exchange, 400, "body is not a JSON object");
			return;
		}
		String operation = path.substring(path.lastIndexOf('/') + 1);
		if (operation.equals("DelFace")) {
			if (!request.has("FaceId") || !request.has("UserId")) {
				send(exchange, 400, "FaceId and UserId are required");
				return;
			}
			User owner = findUser(request.get("UserId").getAsString());
			boolean removed = owner != null && owner.faces.removeIf(face -> face.FaceId.equals(request.get("FaceId").getAsString()));
			sendState(exchange, removed ? "SUCCESS" : "FACE_NOT_FOUND", null);
		} else if (operation.equals("AddTempPwd")) {
			String password = request.has("TempPassword") ? request.get("TempPassword").getAsString() : "";
			if (!password.matches("\\d{6}")) {
				sendState(exchange, "INVALID_PASSWORD", null);
			} else if (!request.has("LocalDirectorys") || request.getAsJsonArray("LocalDirectorys").isEmpty()) {
				sendState(exchange, "NO_DEVICE", null);
			} else {
				tempPasswords.add(request);
				sendState(exchange, "SUCCESS", null);
			}
		} else if (!request.has("devUserName")) {
			send(exchange, 400, "devUserName is required");
		} else {
			User user = findUser(request.get("devUserName").getAsString());
			if (user == null) {
				sendState(exchange, "USER_NOT_FOUND", null);
			} else if (operation.equals("GetDeviceList")) {
				sendState(exchange, "SUCCESS", user.doors);
			} else if (operation.equals("GetFaceList")) {
				sendState(exchange, "SUCCESS", user.faces);
			} else if (operation.equals("AddFace")) {
				String image = request.has("FaceImage") ? request.get("FaceImage").getAsString() : "";
				if (image.isEmpty()) {
					sendState(exchange, "NO_FACE_IMAGE", null);
				} else {
					addFace(user, request.has("UserName") ? request.get("UserName").getAsString() : "", Base64.getDecoder().decode(image));
					sendState(exchange, "SUCCESS", null);
				}
			} else {
				send(exchange, 404, "no such operation");
			}
		}
	}

	private static void sendState(HttpExchange exchange, String stateCode, Object data) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("StateCode", stateCode);
		if (data != null) {
			reply.add("ResponseData", GSON.toJsonTree(data));
		}
		send(exchange, 200, reply.toString());
	}

	// Web API on 9700: registration and access tokens, behind Basic auth.

	private synchronized void accounts(HttpExchange exchange) throws IOException {
		if (!BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/register") && exchange.getRequestMethod().equals("POST")) {
			JsonObject request = body(exchange);
			String userName = request.get("DevUserName").getAsString();
			if (findUser(userName) != null) {
				send(exchange, 409, "");
				return;
			}
			User user = new User();
			user.developerCode = request.get("DeveloperCode").getAsString();
			user.userName = userName;
			user.mobile = request.get("Mobile").getAsString();
			users.add(user);
			send(exchange, 201, "");
		} else if (path.equals("/api/appaccesstoken")) {
			Map<String, String> query = query(exchange);
			User user = findUser(query.get("devUserName"));
			if (user == null || !user.developerCode.equals(query.get("developerCode"))) {
				send(exchange, 404, "");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			JsonObject reply = new JsonObject();
			reply.addProperty("access_token", token);
			reply.addProperty("token_type", "bearer");
			send(exchange, 200, reply.toString());
		} else {
			send(exchange, 404, "");
		}
	}

	// Web API on 21664: the token's own user's SIP accounts and doors.

	private synchronized void userApi(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		User user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
		Map<String, String> query = query(exchange);
		if (user == null) {
			send(exchange, 401, "");
			return;
		}
		if (!user.userName.equals(query.get("userName")) || !user.developerCode.equals(query.get("developerCode"))) {
			send(exchange, 403, "");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/usersipaccounts")) {
			send(exchange, 200, GSON.toJson(user.sipAccounts));
		} else if (path.equals("/api/userdoors")) {
			send(exchange, 200, GSON.toJson(user.doors));
		} else if (path.equals("/api/OpenDoor")) {
			boolean own = user.doors.stream().anyMatch(door -> door.LocalDirectory.equals(query.get("deviceDirectory")));
			send(exchange, own ? 200 : 403, "");
		} else {
			send(exchange, 404, "");
		}
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
