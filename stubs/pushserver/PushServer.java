/*
 * Stand-in for the push server, which can't be had here: a small working one on this machine.
 * It keeps what the SDK sends, per app and device, and answers from that: device registration,
 * tags, alias, user variables, message clicks, locations, error logs, geofence triggers and
 * events, connectors and the chunked polling socket. Its regeocoding and rich media pages are
 * plain stand-ins for those services. Runs in-process (tests, the example) or on its own:
 *   java -cp target/classes:android-all.jar pushserver.PushServer [port] [appId] [secret]
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServer {
	/** What the server keeps of one device of one app. */
	public static class Device {
		public final String appId;
		public final String udid;
		public final String token = UUID.randomUUID().toString().replace("-", "");
		public JSONObject registration;
		public final Set<String> tags = new LinkedHashSet<String>();
		public String alias;
		public final JSONObject userVars = new JSONObject();
		public final List<JSONObject> locations = new ArrayList<JSONObject>();

		Device(String appId, String udid) {
			this.appId = appId;
			this.udid = udid;
		}
	}

	private final Map<String, String> mApps = new HashMap<String, String>();
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, List<JSONObject>> mClicks = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<String>> mLogs = new HashMap<String, List<String>>();
	private final Map<String, JSONArray> mGeofences = new HashMap<String, JSONArray>();
	private final Map<String, List<JSONObject>> mGeofenceEvents = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> mQueues = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> mPages = new HashMap<String, String>();
	private final List<Socket> mPollers = Collections.synchronizedList(new ArrayList<Socket>());
	private int mHeartbeats;
	private HttpServer mHttp;
	private ServerSocket mPolling;

	public synchronized PushServer start(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mHttp = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
		mPolling = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(this::acceptPollers, "PushServer polling");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public void stop() {
		mHttp.stop(0);
		try {
			mPolling.close();
			synchronized (mPollers) {
				for (Socket socket : mPollers) {
					socket.close();
				}
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	public String url() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort();
	}

	public synchronized void addApp(String appId, String secret) {
		mApps.put(appId, secret);
	}

	public synchronized Device device(String appId) {
		for (Device device : mDevices.values()) {
			if (device.appId.equals(appId)) {
				return device;
			}
		}
		return null;
	}

	public synchronized List<JSONObject> clicks(String appId) {
		return list(mClicks, appId);
	}

	public synchronized List<String> logs(String appId) {
		return list(mLogs, appId);
	}

	/** The geofence triggers the app's devices get, as GET /geofences answers them. */
	public synchronized void setGeofences(String appId, JSONArray triggers) {
		mGeofences.put(appId, triggers);
	}

	public synchronized List<JSONObject> geofenceEvents(String triggerId) {
		return list(mGeofenceEvents, triggerId);
	}

	/** Queues a message for the devices polling with that app key. */
	public synchronized void queueMessage(String appKey, JSONObject content) {
		list(mQueues, appKey).add(content);
	}

	public synchronized int queued(String appKey) {
		return list(mQueues, appKey).size();
	}

	public synchronized int heartbeats() {
		return mHeartbeats;
	}

	public synchronized void putPage(String name, String html) {
		mPages.put(name, html);
	}

	private static <T> List<T> list(Map<String, List<T>> map, String key) {
		List<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(key, list);
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		String answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				answer = route(exchange.getRequestMethod(), path, query, body, credentials(exchange));
			}
			status = answer == null ? 404 : 200;
		} catch (SecurityException e) {
			status = 401;
			answer = e.getMessage();
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e);
		}
		byte[] bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The answer's body, or null for what is not there. */
	private String route(String method, String[] path, Map<String, String> query, String body, String[] auth)
			throws Exception {
		String root = path[0];
		if (root.equals("regeocoding")) {
			String[] at = query.get("l").split(",");
			return new JSONObject().put("queryLocation", new JSONArray().put(Double.parseDouble(at[0]))
					.put(Double.parseDouble(at[1]))).put("address", "near " + query.get("l")).toString();
		}
		if (root.equals("pages")) {
			return mPages.get(path[1]);
		}
		if (auth == null) {
			throw new SecurityException("Basic authorization required");
		}
		if (root.equals("devices") && path.length == 1 && method.equals("POST")) {
			return register(new JSONObject(body), auth);
		}
		if (root.equals("devices")) {
			return deviceRequest(method, mDevices.get(path[1]), path[2], body);
		}
		if (root.equals("messages") && path[1].equals("clicks")) {
			JSONObject click = new JSONObject(body);
			Device device = mDevices.get(click.optString("token"));
			if (device == null) {
				return null;
			}
			clicks(device.appId).add(click);
			return "{}";
		}
		if (root.equals("logs")) {
			JSONArray entries = new JSONArray(body);
			for (int i = 0; i < entries.length(); i++) {
				list(mLogs, auth[0]).add(entries.getString(i));
			}
			return "{}";
		}
		if (root.equals("connectors")) {
			return new JSONObject().put("ack", 0)
					.put("addrs", new JSONArray().put("127.0.0.1:" + mPolling.getLocalPort())).toString();
		}
		if (root.equals("geofences") && path.length == 1) {
			Device device = mDevices.get(query.get("token"));
			if (device == null) {
				return null;
			}
			JSONArray triggers = mGeofences.get(device.appId);
			return triggers == null ? "[]" : triggers.toString();
		}
		if (root.equals("geofences") && path.length == 3) {
			JSONObject event = new JSONObject(body);
			Device device = mDevices.get(event.optString("token"));
			if (device == null || !hasTrigger(device.appId, path[1])) {
				return null;
			}
			list(mGeofenceEvents, path[1]).add(event);
			return "{}";
		}
		return null;
	}

	private String register(JSONObject registration, String[] auth) throws Exception {
		if (!auth[1].equals(mApps.get(auth[0]))) {
			throw new SecurityException("unknown app or secret");
		}
		String udid = registration.getString("udid");
		String key = auth[0] + "/" + udid;
		Device device = null;
		for (Device each : mDevices.values()) {
			if ((each.appId + "/" + each.udid).equals(key)) {
				device = each;
			}
		}
		boolean isNew = device == null;
		if (isNew) {
			device = new Device(auth[0], udid);
			mDevices.put(device.token, device);
		}
		device.registration = registration;
		JSONObject answer = new JSONObject().put("token", device.token).put("isNew", isNew);
		if (device.userVars.length() > 0) {
			answer.put("userVars", device.userVars);
		}
		return answer.toString();
	}

	private String deviceRequest(String method, Device device, String part, String body) throws Exception {
		if (device == null) {
			return null;
		}
		if (part.equals("tags")) {
			JSONArray tags = new JSONArray(body);
			for (int i = 0; i < tags.length(); i++) {
				if (method.equals("DELETE")) {
					device.tags.remove(tags.getString(i));
				} else {
					device.tags.add(tags.getString(i));
				}
			}
		} else if (part.equals("alias")) {
			device.alias = new JSONObject(body).getString("alias");
		} else if (part.equals("userVars")) {
			JSONObject vars = new JSONObject(body);
			for (Iterator<String> keys = vars.keys(); keys.hasNext();) {
				String key = keys.next();
				device.userVars.put(key, vars.get(key));
			}
		} else if (part.equals("locations")) {
			JSONArray locations = new JSONObject(body).getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++) {
				device.locations.add(locations.getJSONObject(i));
			}
		} else {
			return null;
		}
		return "{}";
	}

	private boolean hasTrigger(String appId, String triggerId) {
		JSONArray triggers = mGeofences.get(appId);
		for (int i = 0; triggers != null && i < triggers.length(); i++) {
			if (triggerId.equals(triggers.optJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	private static String[] credentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private void acceptPollers() {
		while (!mPolling.isClosed()) {
			try {
				final Socket socket = mPolling.accept();
				mPollers.add(socket);
				Thread poller = new Thread(() -> poll(socket), "PushServer poller");
				poller.setDaemon(true);
				poller.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * One polling connection: the request names the app keys; each queued message goes out as a
	 * chunk, and stays queued until the device acks it with "1". "0" is a heartbeat.
	 */
	private void poll(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder request = new StringBuilder();
			while (request.indexOf("\r\n\r\n") < 0) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				request.append((char) c);
			}
			String target = request.toString().split(" ")[1];
			String[] appKeys = query(target.substring(target.indexOf('?') + 1)).get("appKeys").split(",");
			out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			socket.setSoTimeout(50);
			JSONObject inFlight = null;
			while (!socket.isClosed()) {
				int c = -2;
				try {
					c = in.read();
				} catch (java.net.SocketTimeoutException e) {
					// nothing from the device yet
				}
				if (c == -1) {
					return;
				}
				synchronized (this) {
					if (c == '0') {
						mHeartbeats++;
					} else if (c == '1' && inFlight != null) {
						for (String appKey : appKeys) {
							list(mQueues, appKey).remove(inFlight);
						}
						inFlight = null;
					}
					if (inFlight == null) {
						inFlight = send(out, appKeys);
					}
				}
			}
		} catch (Exception e) {
			// the device went away
		} finally {
			mPollers.remove(socket);
		}
	}

	private JSONObject send(OutputStream out, String[] appKeys) throws Exception {
		for (String appKey : appKeys) {
			List<JSONObject> queue = list(mQueues, appKey);
			if (!queue.isEmpty()) {
				JSONObject content = queue.get(0);
				JSONObject msgs = new JSONObject().put("ack", 0).put("msgs",
						new JSONArray().put(new JSONObject().put("appKey", appKey).put("content", content)));
				byte[] chunk = msgs.toString().getBytes(StandardCharsets.UTF_8);
				out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(chunk);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				return content;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		server.addApp(args.length > 1 ? args[1] : "demo-app", args.length > 2 ? args[2] : "demo-secret");
		System.out.println("Push server at " + server.url());
	}
}
