// Small working replacement for the AppBooster SDK's web server (JDK HttpServer on loopback) for tests and manual runs.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBoosterServer {
	public static final String BASE = "/ws/sdk/generic/v1/";

	/** Each event the client sent, with "deviceid" and "sdktoken" of the sender added. */
	public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Device id -> push token. */
	public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
	/** Each notifications.php request's fields (deviceid, sdktoken, config, autorefresh, timestamp). */
	public final List<Map<String, String>> notificationRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Each posted feedback form's fields (t, did, message). */
	public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final File file;
	private final int port;
	private HttpServer http;

	public AppBoosterServer(File notificationsFile) {
		this(notificationsFile, 0);
	}

	public AppBoosterServer(File notificationsFile, int port) {
		this.file = notificationsFile;
		this.port = port;
	}

	/** Starts serving and returns the base URL, e.g. "http://127.0.0.1:40123". */
	public synchronized String start() {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (JSONException | RuntimeException e) {
					reply(ex, 500, "text/plain", "ERROR " + e);
				} finally {
					ex.close();
				}
			}
		});
		http.start();
		return baseUrl();
	}

	public String baseUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	private void serve(HttpExchange ex) throws IOException, JSONException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		boolean post = method.equals("POST");
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		if (post) q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String name = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
		String token = q.get("sdktoken");
		boolean noToken = token == null || token.isEmpty();
		if (post && name.equals("notifications.php")) {
			notificationRequests.add(q);
			reply(ex, 200, "text/plain", noToken ? "ERROR" : new JSONObject().put("notifications", readNotifications()).toString());
		} else if (post && name.equals("setevents.php")) {
			reply(ex, 200, "text/plain", noToken ? "ERROR" : storeEvents(q));
		} else if (post && name.equals("push_registration_android.php")) {
			String id = q.get("id"), push = q.get("push");
			if (noToken || id == null || id.isEmpty()) {
				reply(ex, 200, "text/plain", "ERROR");
				return;
			}
			if ("unset".equals(push)) pushTokens.remove(id);
			else pushTokens.put(id, push == null ? "" : push);
			reply(ex, 200, "text/plain", "ACK");
		} else if (name.equals("feedback/feedbackForm.php") && (post || method.equals("GET"))) {
			String t = q.get("t");
			if (t == null || t.isEmpty()) {
				reply(ex, 400, "text/html", page("Error", "<p>Missing t.</p>"));
			} else if (post) {
				Map<String, String> f = new HashMap<String, String>();
				for (String k : new String[] { "t", "did", "message" })
					if (q.get(k) != null) f.put(k, q.get(k));
				feedback.add(f);
				reply(ex, 200, "text/html", page("Thank you", "<p>Thank you for your feedback.</p>" + CLOSE));
			} else {
				reply(ex, 200, "text/html", page("Feedback", "<form method=\"post\" action=\"feedbackForm.php\">"
						+ "<input type=\"hidden\" name=\"t\" value=\"" + esc(t) + "\">"
						+ "<input type=\"hidden\" name=\"did\" value=\"" + esc(q.get("did")) + "\">"
						+ "<textarea name=\"message\" rows=\"6\" cols=\"30\"></textarea><br>"
						+ "<input type=\"submit\" value=\"Send\"></form>" + CLOSE
						+ " <a href=\"javascript:Android.refresh()\">Refresh</a>"));
			}
		} else if (method.equals("GET") && name.equals("notification.php")) {
			JSONObject n = findNotification(q.get("nid"));
			if (n == null) reply(ex, 404, "text/html", page("Not found", "<p>No such notification.</p>"));
			else reply(ex, 200, "text/html", page(n.optString("title"), "<p>" + esc(n.optString("text")) + "</p>"));
		} else {
			reply(ex, 404, "text/plain", "Not found");
		}
	}

	private static final String CLOSE = "<p><a href=\"javascript:Android.close()\">Close</a>";

	private String storeEvents(Map<String, String> q) {
		List<JSONObject> got = new ArrayList<JSONObject>();
		try {
			JSONArray a = new JSONArray(q.get("events"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				o.put("deviceid", q.containsKey("deviceid") ? q.get("deviceid") : "");
				o.put("sdktoken", q.get("sdktoken"));
				got.add(o);
			}
		} catch (JSONException | NullPointerException e) {
			return "ERROR";
		}
		events.addAll(got);
		return "ACK";
	}

	private JSONArray readNotifications() throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private JSONObject findNotification(String nid) throws IOException, JSONException {
		JSONArray a = readNotifications();
		for (int i = 0; i < a.length(); i++)
			if (String.valueOf(a.getJSONObject(i).optInt("id")).equals(nid)) return a.getJSONObject(i);
		return null;
	}

	/** Form/query decoding; a bare name without '=' (a null value from the client) decodes to "". */
	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
				+ esc(title) + "</h3>" + body + "</body></html>";
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		AppBoosterServer s = new AppBoosterServer(new File("stubs/server/notifications.json"), port);
		String url = s.start();
		System.out.println("AppBooster server at " + url);
		System.out.println("set -Dappbooster.server=" + url);
	}
}
