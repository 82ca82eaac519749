// A stand-in for the hosted server that the app logs in to, which cannot be had here: users and
// sessions in memory, and only the paths that the app calls. Plain JDK; run as
//   java stubs/LoginServer.java PORT USER:PASSWORD...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginServer {

	// The path that LoginActivity.login() puts under the server URL.
	static final String LOGIN_PATH = "/infoplus-wms/api/mobile/v1.0/login";

	final Map<String, String> users = new HashMap<>();
	// Session id to username.
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	public HttpServer server;

	public static void main(String[] args) throws IOException {
		LoginServer loginServer = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Login server on http://localhost:" + loginServer.server.getAddress().getPort());
	}

	// Port 0 takes a free one. Each user is given as USER:PASSWORD.
	public static LoginServer start(int port, String... users) throws IOException {
		LoginServer loginServer = new LoginServer();
		for (String user : users) {
			String[] pair = user.split(":", 2);
			loginServer.users.put(pair[0], pair[1]);
		}
		loginServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		loginServer.server.createContext("/", loginServer::handle);
		loginServer.server.start();
		return loginServer;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String session = sessionOf(exchange);
		String user = session == null ? null : sessions.get(session);

		if (path.equals(LOGIN_PATH) && exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String username = field(body, "username");
			String password = field(body, "password");
			if (password != null && password.equals(users.get(username))) {
				String id = UUID.randomUUID().toString();
				sessions.put(id, username);
				send(exchange, 200, "application/json", "{\"sessionUUID\":\"" + id + "\"}");
			} else {
				// The real server answers bad credentials with a 500.
				send(exchange, 500, "application/json", "{\"message\":\"Bad credentials\"}");
			}
		} else if (path.equals("/launcher/rf") && user != null) {
			send(exchange, 200, "text/html", "<html><body><p>Signed in as " + user
					+ ".</p><a href=\"/login/logout\">Log out</a></body></html>");
		} else if (path.equals("/launcher/rf")) {
			exchange.getResponseHeaders().set("Location", "/login/session-expired");
			send(exchange, 302, "text/html", "");
		} else if (path.equals("/login/logout")) {
			if (session != null) {
				sessions.remove(session);
			}
			send(exchange, 200, "text/html", "<html><body><p>Logged out.</p></body></html>");
		} else if (path.equals("/login/session-expired")) {
			send(exchange, 200, "text/html", "<html><body><p>Session expired.</p></body></html>");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	static String sessionOf(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("sessionId")) {
					return pair[1];
				}
			}
		}
		return null;
	}

	// The string value of a top-level field of a JSON object, with its escapes undone (the app's
	// org.json writes "/" as "\/"); null when the field is missing.
	static String field(String json, String name) {
		Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!value.find()) {
			return null;
		}
		Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(value.group(1));
		StringBuilder text = new StringBuilder();
		while (escape.find()) {
			String code = escape.group(1);
			int control = "bfnrt".indexOf(code);
			String c = code.length() == 5 ? String.valueOf((char) Integer.parseInt(code.substring(1), 16))
					: control >= 0 ? "\b\f\n\r\t".substring(control, control + 1) : code;
			escape.appendReplacement(text, Matcher.quoteReplacement(c));
		}
		escape.appendTail(text);
		return text.toString();
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
